package com.obbenor.security.ocsp;

/**
 * Logging used by the OCSP classes.
 */
public interface ISCIOCSPLogger
{
    void logDebug( String ssMessage );

    void logError( String ssMessage );

    void logException( String ssMessage, Throwable e );
}
