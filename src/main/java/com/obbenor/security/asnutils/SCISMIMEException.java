package com.obbenor.security.asnutils;

/**
 * Checked exception for failures while decoding or decompressing ASN.1 (BER) objects of the
 * Cryptographic Message Syntax.
 **/
public class SCISMIMEException extends Exception {

	public SCISMIMEException(String ssMessage) {
		super(ssMessage);
	}

	public SCISMIMEException(String ssMessage, Throwable cause) {
		super(ssMessage, cause);
	}

	public SCISMIMEException(Throwable cause) {
		super(cause);
	}
}
