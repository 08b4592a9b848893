package com.obbenor.security.control;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyAgreement;

/**
 * Factory class which will create KeyAgreement objects. Provides the same method signature as
 * javax.crypto.KeyAgreement.getInstance; in FIPS mode the configured FIPS provider is used.
 * 
 * @see javax.crypto.KeyAgreement
 */
public class SCIKeyAgreement {
	/**
	 * The FIPS settings are read once at class load, so changing them later in Controller has no
	 * effect here.
	 */
	private static boolean fipsMode = false;
	private static String fipsProvider = "";

	static {
		fipsMode = Controller.getFIPSMode();
		fipsProvider = Controller.getFIPSProvider();
	}

	/**
	 * retrieves the provider to be used based off of the call and the properties existing.
	 * 
	 * @param algorithm
	 *            the requested algorithm
	 * 
	 * @return a KeyAgreement instance that implements the requested algorithm.
	 */
	public static KeyAgreement getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {

		KeyAgreement ka = null;
		// Outside FIPS mode, the platform picks the first provider that supports the algorithm. In
		// FIPS mode, only the FIPS provider is asked.
		if (!fipsMode) {
			ka = KeyAgreement.getInstance(algorithm);
		} else {
			ka = KeyAgreement.getInstance(algorithm, fipsProvider);
		}
		
		return ka;
	}

}
