package com.obbenor.security.control;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The FIPS settings are read once, when the class is loaded. A later change in Controller does not
 * reach this class.
 */
public class SCIAlgorithmParameters {
	private static boolean fipsMode = false;
	private static String fipsProvider = "";
	
	static {
		fipsMode = Controller.getFIPSMode();
		fipsProvider = Controller.getFIPSProvider();
	}

	/**
	 * Retrieves an instance of AlgorithmParameters
	 * 
	 * @param algorithm
	 *            the name of the algorithm requested.
	 * 
	 * @exception NoSuchAlgorithmException
	 * @exception NoSuchProviderException
	 * 
	 * @return an AlgorithmParameters instance that implements the requested algorithm
	 * 
	 * @see java.security.AlgorithmParameters#getInstance
	 */
	public static AlgorithmParameters getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		// A null provider means no preference. Outside FIPS mode that is the platform's default
		// provider order; inside it, the FIPS provider.
		return getInstance(algorithm, (String)null);
	}

	/** 
	 * Retrieves an instance of AlgorithmParameters
	 * 
	 * @param algorithm  the name of the algorithm requested.
	 * @param provider   the name of the provider to use
	 * 
	 * @exception NoSuchAlgorithmException
	 * @exception NoSuchProviderException  when in FIPS mode a provider other than the FIPS provider is requested
	 * 
	 * @return an AlgorithmParameters instance that implements the requested algorithm
	 *
	 * @see java.security.AlgorithmParameters#getInstance
	 */
	public static AlgorithmParameters getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		AlgorithmParameters ap = null;
		
	    if (!fipsMode) {
		   if (provider == null) {
			  ap = AlgorithmParameters.getInstance(algorithm);
		   }
		   else {
			  ap = AlgorithmParameters.getInstance(algorithm,provider);
		   }
	    }
	    else {
		   // The name is matched ignoring case, but the lookup always passes fipsProvider as
		   // configured. Any other named provider is refused here rather than silently replaced.
		   if (provider == null || provider.equalsIgnoreCase(fipsProvider)) {
			  ap = AlgorithmParameters.getInstance(algorithm,fipsProvider);
		   }
		   else {
			   throw new NoSuchProviderException("In FIPS mode cannot use requested provider "+provider);
		   }
	    }
	    
		return ap;
	}
	
}
