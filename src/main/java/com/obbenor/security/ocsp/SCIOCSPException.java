package com.obbenor.security.ocsp;

/**
 * Checked exception for OCSP failures: bad request or response data, a certificate that fails
 * the algorithm restrictions, or no OCSP implementation available.
 */
public class SCIOCSPException extends Exception
{
    public SCIOCSPException( String ssMessage )
    {
        super( ssMessage );
    }

    public SCIOCSPException( Throwable cause )
    {
        super( cause );
    }
}
