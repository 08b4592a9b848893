package com.obbenor.security.ocsp;

import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

/**
 * OCSP logger that hands on to the framework log service, through one named logger. Debug
 * messages are written only when that logger has debug on.
 */
public class SCIOCSPTempLogger implements ISCIOCSPLogger
{
    private static final Logger logger = LogService.getLogger( "ocsplogger" );

    public void logDebug( String ssMessage )
    {
        logger.logDebug( ssMessage );
    }

    public void logError( String ssMessage )
    {
        logger.logError( ssMessage );
    }

    public void logException( String ssMessage, Throwable e )
    {
        logger.logException( ssMessage, e );
    }
}
