/*
 * Stand-in for com.trustpoint.pkcs.pkcs12.PKCS12, which no registry serves.
 * It keeps the private key and its certificate chain in a JDK KeyStore of type "PKCS12", which
 * makes and reads the real PKCS#12 PFX (shrouded key bag, password MAC).
 */
package com.trustpoint.pkcs.pkcs12;

import com.trustpoint.pkix.pkix1explicit.Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, as held in a PKCS#12 PFX.
 */
public class PKCS12 {
    private static final String ALIAS = "key";

    private Certificate[] m_certs;
    // The key in clear: as given, or after decryptKey.
    private PrivateKey m_key;
    // The PKCS#12 content once the key is encrypted, or once a PFX has passed its MAC check.
    private KeyStore m_store;
    private PFX m_pfx;

    public PKCS12(Certificate[] certs, PrivateKey key) {
        m_certs = certs;
        m_key = key;
    }

    /**
     * Its content can be read after verifyMac.
     */
    public PKCS12(PFX pfx) {
        m_pfx = pfx;
    }

    public Certificate[] getCertificates() {
        return m_certs;
    }

    public PrivateKey getPrivateKey() {
        return m_key;
    }

    /**
     * Encrypts the key under password; afterwards it is only had again through decryptKey.
     *
     * @param cipher "DESede/CBC/PKCS5Padding" with keyBits 192, i.e. PKCS#12
     *               pbeWithSHAAnd3-KeyTripleDES-CBC
     */
    public void encryptKey(String cipher, char[] password, int keyBits) throws GeneralSecurityException, IOException {
        if (!cipher.startsWith("DESede/") || keyBits != 192) {
            throw new NoSuchAlgorithmException(cipher + " with a " + keyBits + "-bit key");
        }
        X509Certificate[] chain = new X509Certificate[m_certs.length];
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < m_certs.length; i++) {
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(m_certs[i].encode(2)));
        }
        m_store = KeyStore.getInstance("PKCS12");
        m_store.load(null, null);
        m_store.setEntry(ALIAS, new KeyStore.PrivateKeyEntry(m_key, chain),
                         new KeyStore.PasswordProtection(password, "PBEWithSHA1AndDESede", null));
        m_key = null;
    }

    /**
     * Decrypts the key; a wrong password throws.
     */
    public void decryptKey(char[] password) throws GeneralSecurityException {
        m_key = (PrivateKey) m_store.getKey(ALIAS, password);
    }

    /**
     * The PFX of this content, its MAC made with the password of key.
     */
    public PFX mac(PKCS12PasswordKey key) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m_store.store(out, key.getPassword());
        return new PFX(out.toByteArray());
    }

    /**
     * Checks the MAC of the PFX this was built from, and on success reads its content.
     */
    public boolean verifyMac(PKCS12PasswordKey key) throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try {
            store.load(new ByteArrayInputStream(m_pfx.getEncoded()), key.getPassword());
        } catch (IOException e) {
            return false;
        }
        java.security.cert.Certificate[] chain = store.getCertificateChain(ALIAS);
        Certificate[] certs = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = new Certificate();
            certs[i].decode(new ByteArrayInputStream(chain[i].getEncoded()));
        }
        m_store = store;
        m_certs = certs;
        return true;
    }
}
