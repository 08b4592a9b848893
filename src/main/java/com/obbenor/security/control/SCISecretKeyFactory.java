/*
 * Returns a SecretKeyFactory for the algorithm. The FIPS flag and provider name are read once at
 * class load, and in FIPS mode only that provider is asked.
 */
package com.obbenor.security.control;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKeyFactory;

public class SCISecretKeyFactory {

    private static boolean fipsMode = Controller.getFIPSMode();
    private static String fipsProvider = Controller.getFIPSProvider();

    public static SecretKeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {

        if (!fipsMode) {
            return SecretKeyFactory.getInstance(algorithm);
        } else {
            return SecretKeyFactory.getInstance(algorithm, fipsProvider);
        }
    }

}
