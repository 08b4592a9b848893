package com.obbenor.security.control;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;

/**
 * Factory class which will create KeyGenerator objects. In FIPS mode the configured FIPS provider is used.
 */
public class SCIKeyGenerator {

	/**
	 * The FIPS settings are read once when the class loads, so a later change in Controller is not
	 * picked up.
	 */
	private static boolean fipsMode = false;
	private static String fipsProvider = "";

	static {
		fipsMode = Controller.getFIPSMode();
		fipsProvider = Controller.getFIPSProvider();
	}

	/**
	 * Retrieves an instance of a secret key generator for the specified algorithm.
	 * 
	 * @param algorithm
	 *            the name of the algorithm requested.
	 * 
	 * @exception NoSuchAlgorithmException
	 * 
	 * @return a KeyGenerator instance that implements the requested algorithm
	 */
	public static KeyGenerator getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator kg = null;
		// There is no provider overload. The default provider order applies outside FIPS mode, and
		// the FIPS provider inside it.
		if (!fipsMode) {
			kg = KeyGenerator.getInstance(algorithm);
		} else {
			kg = KeyGenerator.getInstance(algorithm, fipsProvider);
		}
		return kg;
	}

}
