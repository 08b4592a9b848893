package com.obbenor.security.kcapi;

/**
 * Thrown when a certificate, or an issuer in its chain, is on hold: stored status HELD or CRL
 * reason code 6 (certificateHold). Not a CertificateException, so callers can catch it apart.
 */
public class CertificateHeldException extends Exception
{
	public CertificateHeldException(String ssMessage)
	{
		super(ssMessage);
	}
}
