package com.obbenor.security.kcapi;

/**
 * Thrown when building a certificate chain finds no issuer certificate for a link. Not a
 * CertificateException, so callers can catch it apart.
 */
public class IssuerNotFoundException extends Exception
{
	public IssuerNotFoundException(String ssMessage)
	{
		super(ssMessage);
	}
}
