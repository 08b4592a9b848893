/*
 * Static factories that run the inherited AlgorithmRestrictionCheck on the key or certificate
 * together with the mapping's short name, then return an uninitialized Cipher for the mapping's
 * printable name. Each overload without a legacy flag forwards false, so the check runs unless the
 * caller passes true.
 */
package com.obbenor.security.nist;

import java.security.Key;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class SCICipher extends SCICrypto {

    public static Cipher getInstance(Key key, AlgMapping alg) throws Exception {
    	return SCICipher.getInstance(key, alg, false);
    }
	
    public static Cipher getInstance(Key key, AlgMapping alg, boolean legacy) throws Exception {
    	if(!legacy) {
    		AlgorithmRestrictionCheck(key, alg.getShortName());
    	}
    	
        // The check uses getShortName while the lookup uses getPrintableName, so both must
        // describe the same transformation; the key is only checked and never used to init the
        // Cipher, so callers must call init themselves.
        Cipher cipher = Cipher.getInstance(alg.getPrintableName());
        return cipher;
    }

    public static Cipher getInstance(Key key, AlgMapping alg, String provider) throws Exception {
    	return SCICipher.getInstance(key, alg, provider, false);
    }
	
    public static Cipher getInstance(Key key, AlgMapping alg, String provider, boolean legacy) throws Exception {
    	
    	if(!legacy) {
    		AlgorithmRestrictionCheck(key, alg.getShortName());
    	}
    	
        Cipher cipher = Cipher.getInstance(alg.getPrintableName(), provider);
        return cipher;
    }
    
    public static Cipher getInstance(Key key, AlgMapping alg, Provider provider) throws Exception {
    	return SCICipher.getInstance(key, alg, provider, false);
    }
    
    public static Cipher getInstance(Key key, AlgMapping alg, Provider provider, boolean legacy) throws Exception {
    	
    	if(!legacy) {
    		AlgorithmRestrictionCheck(key, alg.getShortName());
    	}

        Cipher cipher = Cipher.getInstance(alg.getPrintableName(), provider);
        return cipher;
    }
	
    public static Cipher getInstance(X509Certificate cert, AlgMapping alg) throws Exception {
    	return SCICipher.getInstance(cert, alg, false);
    }
	
    /**
     * Certificates can only be paired with the default provider, since no certificate overload
     * takes a provider.
     */
    public static Cipher getInstance(X509Certificate cert, AlgMapping alg, boolean legacy) throws Exception {
    	
    	if(!legacy) {
    		AlgorithmRestrictionCheck(cert, alg.getShortName());
    	}

		Cipher cipher = Cipher.getInstance(alg.getPrintableName());
		return cipher;
	}
}
