/*
 * Stand-in for com.ibm.security.x509.X509Key, which no registry serves.
 * It is JDK 17 sun.security.x509.X509Key, with getKey returning the stand-in BitArray.
 */
package com.ibm.security.x509;

import com.ibm.security.util.BitArray;

/**
 * A public key held as its SubjectPublicKeyInfo encoding.
 */
public class X509Key extends sun.security.x509.X509Key {
    private static final long serialVersionUID = 1L;

    /**
     * The key bits of the BIT STRING.
     */
    protected BitArray getKey() {
        sun.security.util.BitArray key = super.getKey();
        return new BitArray(key.length(), key.toByteArray());
    }
}
