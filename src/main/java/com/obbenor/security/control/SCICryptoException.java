package com.obbenor.security.control;

/**
 * A failure inside a crypto operation (for example SCISignature.initSign), with its message.
 */
public class SCICryptoException extends Exception {

	public SCICryptoException(String message) {
		super(message);
	}
}
