package com.obbenor.security.control;

import com.obbenor.security.util.SCIHSMManager;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Factory class which will create KeyPairGenerator objects. Provides the same method signatures as
 * java.security.KeyPairGenerator.getInstance; in FIPS mode the configured FIPS provider is used.
 * 
 * @see java.security.KeyPairGenerator
 */

public class SCIKeyPairGenerator {

	/**
	 * The FIPS settings are read once at class load, so a later change in Controller is not seen.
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
	 * @return a KeyPairGenerator instance that implements the requested algorithm
	 */
	public static KeyPairGenerator getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		return getInstance(algorithm, (String)null);
	}

	/**
	 * retrieves the provider to be used based off of the call and the properties existing.
	 * 
	 * @param algorithm
	 *            the requested algorithm
	 * @param provider
	 *            the name of the provider to use; ignored in FIPS mode
	 * 
	 * @return a KeyPairGenerator instance that implements the requested algorithm
	 */
	public static KeyPairGenerator getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator kpg = null;
		if (!fipsMode) {
			if (provider != null) {
				// The name is compared case-sensitively, and only outside FIPS mode. In FIPS mode
				// the provider argument is ignored, so the HSM step never runs.
				if ("IBMPKCS11Impl".equals(provider)) {
					// Any failure while the HSM manager starts is logged and surfaced as
					// NoSuchProviderException, so callers handle it like an unknown provider. The
					// original exception appears only in the log.
					try {
						SCIHSMManager.getInstance(); // make sure SCIHSMManager is initialized.
					} catch (Exception ex) {
						LogService.out.logException("Exception is thrown during IBMPKCS11Impl initialization for HSM", ex);
						throw new NoSuchProviderException("Exception is thrown during IBMPKCS11Impl initialization for HSM");
					}
				}
				kpg = KeyPairGenerator.getInstance(algorithm, provider);
			}
			else {
				kpg = KeyPairGenerator.getInstance(algorithm);	
			}
		} else {
			kpg = KeyPairGenerator.getInstance(algorithm, fipsProvider);
		}
		return kpg;
	}

}
