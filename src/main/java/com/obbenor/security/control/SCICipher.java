package com.obbenor.security.control;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class SCICipher {
	/**
	 * The FIPS settings are read once, when the class is loaded. A later change in Controller does
	 * not reach this class.
	 */
	private static boolean fipsMode = false;
	private static String fipsProvider = "";

	static {
		fipsMode = Controller.getFIPSMode();
		fipsProvider = Controller.getFIPSProvider();
	}

	/**
	 * Retrieves an instance of Cipher.
	 * 
	 * @param algorithm
	 *            the name of the cipher requested.
	 * 
	 * @return a Cipher instance that implements the requested algorithm
	 */
	public static Cipher getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		return getInstance(algorithm, (String)null);
	}

	/**
	 * Retrieves an instance of Cipher.
	 * 
	 * @param algorithm
	 *            the name of the cipher requested.
	 * @param provider
	 *            the name of the provider to use
	 * 
	 * @return a Cipher instance that implements the requested algorithm
	 */
	public static Cipher getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		Cipher ci = null;

		// Outside FIPS mode, a null provider uses the platform's default provider order.
		if (!fipsMode) {
			if (provider == null) {
				ci = Cipher.getInstance(algorithm);
			} else {
				ci = Cipher.getInstance(algorithm, provider);
			}
		} else {
			// In FIPS mode the configured FIPS provider is used, whatever provider is named.
			ci = Cipher.getInstance(algorithm, fipsProvider);
		}

		return ci;
	}
}
