package com.obbenor.security.kcapi;

/**
 * Thrown when a certificate, or an issuer in its chain, is revoked: stored status REVOKED, a CRL
 * reason code other than 6 and 8, or a failed OCSP check (then built from the OCSP exception).
 * Not a CertificateException, so callers can catch it apart.
 */
public class CertificateRevokedException extends Exception
{
	public CertificateRevokedException(String ssMessage)
	{
		super(ssMessage);
	}

	public CertificateRevokedException(Throwable cause)
	{
		super(cause);
	}
}
