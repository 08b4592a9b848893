package com.obbenor.security.control;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SCIKeyFactory {
	/**
	 * The FIPS settings are read once at class load, so later changes in Controller are not seen
	 * here.
	 */
	private static boolean fipsMode = false;
	private static String fipsProvider = "";

  static {
	 fipsMode = Controller.getFIPSMode();
	 fipsProvider = Controller.getFIPSProvider();
  }

	/**
	 * Retrieves an instance of KeyFactory
	 * 
	 * @param algorithm
	 *            the name of the algorithm requested.
	 * 
	 * @exception NoSuchAlgorithmException
	 * 
	 * @return a KeyFactory instance that implements the requested algorithm
	 */
	public static KeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		return getInstance(algorithm, (String)null);
	}
	

	/**
	 * Retrieves an instance of KeyFactory.
	 * 
	 * @param algorithm
	 *            the name of the algorithm requested.
	 * @param provider
	 *            the name of the provider to use; ignored in FIPS mode
	 * 
	 * @exception NoSuchAlgorithmException
	 * 
	 * @return a KeyFactory instance that implements the requested algorithm
	 */
	public static KeyFactory getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyFactory kf = null;
		
		// Outside FIPS mode, null means the platform's default provider order.
		if (!fipsMode) {
		   if (provider == null) {
			  kf = KeyFactory.getInstance(algorithm);
		   }
		   else {
			  kf = KeyFactory.getInstance(algorithm,provider);
		   }
	    }
	    else {
		   // In FIPS mode the caller's provider, whether null or another name, is ignored without
		   // error. SCIAlgorithmParameters refuses a foreign provider instead.
		   kf = KeyFactory.getInstance(algorithm,fipsProvider);
	    }
		return kf;
	}

}
