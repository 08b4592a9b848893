/*
 * Stand-in for com.ibm.security.pkcs8.EncryptedPrivateKeyInfo, which no registry serves.
 * It encrypts with the JDK's password-based ciphers and encodes with
 * javax.crypto.EncryptedPrivateKeyInfo.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * PKCS#8 EncryptedPrivateKeyInfo of a PrivateKeyInfo under a password.
 */
public class EncryptedPrivateKeyInfo {
    private static final int ITERATIONS = 2048;
    private final byte[] m_encoded;

    /**
     * @param digest e.g. "SHA1"
     * @param cipher e.g. "3KeyTripleDES"; with "SHA1" this is PKCS#12 pbeWithSHAAnd3-KeyTripleDES-CBC
     */
    public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo info, String digest, String cipher)
        throws GeneralSecurityException, IOException {
        String algorithm = "PBEWith" + digest + "And" + ("3KeyTripleDES".equals(cipher) ? "DESede" : cipher);
        byte[] salt = new byte[20];
        new SecureRandom().nextBytes(salt);
        SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
        Cipher c = Cipher.getInstance(algorithm);
        c.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, ITERATIONS));
        m_encoded = new javax.crypto.EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(info.encode())).getEncoded();
    }

    public byte[] encode() {
        return m_encoded.clone();
    }
}
