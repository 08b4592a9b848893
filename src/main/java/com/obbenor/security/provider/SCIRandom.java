package com.obbenor.security.provider;

import com.obbenor.security.control.Controller;
import com.obbenor.woodstock.util.frame.Manager;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Supplies SecureRandom instances. The primary algorithm is SHA2DRBG unless
 * another one is given by the property RandomNumberAlgorithm in the "security" properties.
 * 
 * If the primary algorithm is not available, SHA1PRNG of the FIPS provider (when that is Certicom)
 * or IBMSecureRandom is used, and as a last resort the default SecureRandom.
 * 
 * Use this class instead of creating a SecureRandom directly.
 */
public class SCIRandom
{

  private static String randomNumberAlgorithm = "SHA2DRBG";
  
  private static boolean fipsMode = Controller.getFIPSMode();
  private static String fipsProvider = Controller.getFIPSProvider();

  static
  {
    Properties securityProps = Manager.getProperties("security");
    if (securityProps != null)
    {    
        String prop = securityProps.getProperty("RandomNumberAlgorithm");
        if (prop != null)
           randomNumberAlgorithm = prop;
        System.out.println("RandomNumberAlgorithm=" + randomNumberAlgorithm);
    }
     
    try{
    	//test whether the algorithm is available
    	SecureRandom.getInstance(randomNumberAlgorithm);
    }catch (Exception e){
    	System.out.println (e.getMessage());
    }
  
  }

  public static SecureRandom getRandomWithoutSeed()
  {
    SecureRandom rnd = null;
    try {
    	rnd = SecureRandom.getInstance(randomNumberAlgorithm);

    } catch (Exception e) {
        		
    	//try other algorithms
    	rnd = tryOtherAlgorithm(false);
    }
    return rnd;
  }

  public static SecureRandom getRandom()
  {
    SecureRandom rnd = null;
    try
    {
      rnd = SecureRandom.getInstance(randomNumberAlgorithm);
      byte[] seed = rnd.generateSeed(32);
      rnd.setSeed(seed);
    } 
    catch (Exception e)
    {
    	//try other algorithms
    	rnd = tryOtherAlgorithm(true);
    }
    return rnd;
  }
  
  private static SecureRandom tryOtherAlgorithm(boolean withSeed)
  {
    SecureRandom rnd = null;
	try{

		if ("Certicom".equalsIgnoreCase(fipsProvider))
		{
			rnd = SecureRandom.getInstance("SHA1PRNG", fipsProvider);
		} else
		{
			rnd = SecureRandom.getInstance("IBMSecureRandom");
		}
		
		//add seed as required
	    if (withSeed)
	    	rnd.setSeed(rnd.generateSeed(32));
	      
		return rnd;
    } catch (Exception ex) {
        ex.printStackTrace();

        // No other Secure Random algorithm available
        try
        {
            System.out.println("Using the default Secure Random generator ...");
            rnd = new SecureRandom();
            
            //add seed as required
      	    if (withSeed)
      	    	rnd.setSeed(rnd.generateSeed(32));
            
            return rnd;
        } catch (Exception e)
        {
          e.printStackTrace();
          System.out.println("SecureRandom not available " + e.getMessage());
          return null;
        }
     }

  }
}
