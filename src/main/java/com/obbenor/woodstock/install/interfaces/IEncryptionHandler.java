package com.obbenor.woodstock.install.interfaces;

/**
 * A pluggable encryption of stored passwords and other values.
 */
public interface IEncryptionHandler {
	/** True if value is in this handler's encrypted form. */
	boolean shouldDecrypt(String value);

	String decrypt(String value) throws Exception;

	/** May throw UnsupportedOperationException when the handler only decrypts. */
	String encrypt(String value) throws Exception;
}
