package com.obbenor.security.ocsp;

import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

/**
 * OCSP logger that hands on to the framework log service, through one named logger. Debug
 * messages are written only when that logger has debug on.
 */
public class SCIOCSPTempLogger implements ISCIOCSPLogger
{
    private static final String OCSP_LOGID = "ocsplogger";
    private static Logger logger = null;

    private static Logger get()
    {
        // The logger is fetched on the first call and the same one is used after that.
        if( logger == null )
            logger = LogService.getLogger( OCSP_LOGID );
        return logger;
    }

    public void logDebug( String ssMessage )
    {
        if( get().debug )
            get().logDebug( ssMessage );
    }

    public void logError( String ssMessage )
    {
        get().logError( ssMessage );
    }

    public void logException( String ssMessage, Throwable e )
    {
        get().logException( ssMessage, e );
    }
}
