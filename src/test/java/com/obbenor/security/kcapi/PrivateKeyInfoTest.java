package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class PrivateKeyInfoTest {

    @Test
    void addedSystemKeyIsReadBackByNameWithItsCertificateAndKey() throws Exception {
        PrivateKeyInfo.setRootPassphrase("test-passphrase".getBytes("US-ASCII"));
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        String name = TestSupport.unique("pki");
        X509Certificate cert = TestSupport.selfSigned("CN=" + name, kp);

        String id = PrivateKeyInfo.add(null, name, "admin", cert, kp.getPrivate(), "store pass", "key pass");
        assertNotNull(id);

        PrivateKeyInfo info = PrivateKeyInfo.getInstanceByName(null, name);
        assertEquals(id, info.getObjectID());
        assertEquals(cert, info.getCertificate());
        // The key may come back with p and q swapped; modulus and private exponent stay the same.
        RSAPrivateKey key = (RSAPrivateKey) info.getPrivateKey();
        RSAPrivateKey original = (RSAPrivateKey) kp.getPrivate();
        assertEquals(original.getModulus(), key.getModulus());
        assertEquals(original.getPrivateExponent(), key.getPrivateExponent());
    }
}
