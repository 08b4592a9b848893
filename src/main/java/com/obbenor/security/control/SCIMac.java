/*
 * Returns a JCA Mac for the algorithm, from the FIPS provider if FIPS mode was on when the class
 * loaded, otherwise from the default provider search.
 */
package com.obbenor.security.control;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;

public class SCIMac {

    private static boolean fipsMode = Controller.getFIPSMode();
    private static String fipsProvider = Controller.getFIPSProvider();

    public static Mac getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {

        if (!fipsMode) {
            return Mac.getInstance(algorithm);
        } else {
            return Mac.getInstance(algorithm, fipsProvider);
        }
    }

}
