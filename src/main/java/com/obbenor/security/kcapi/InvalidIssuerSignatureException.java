package com.obbenor.security.kcapi;

import java.security.SignatureException;

/**
 * Thrown while building a chain when the signature of an intermediate CA certificate does not
 * verify; the cause is the original SignatureException.
 */
public class InvalidIssuerSignatureException extends SignatureException
{
	public InvalidIssuerSignatureException(String ssMessage, SignatureException cause)
	{
		super(ssMessage, cause);
	}
}
