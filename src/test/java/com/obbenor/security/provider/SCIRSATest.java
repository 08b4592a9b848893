/*
 * Round-trips RSA encryption and signatures through SCIRSA, which takes SCIKeyReference wrappers,
 * and through SCIRSAOld, which takes raw JDK keys. Data encrypted with the public key must decrypt
 * to the same bytes with the private key. Signatures must verify only over the data they signed.
 * An explicit SHA384withRSA algorithm must work when it is given to both sign and verify.
 */
package com.obbenor.security.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.control.SCIKeyReference;

class SCIRSATest {

    private static final byte[] DATA = "rsa data".getBytes(StandardCharsets.UTF_8);

    @Test
    void keyReferencesEncryptDecryptSignAndVerify() throws Exception {
        KeyPair rsa = TestSupport.keyPair("RSA", 2048);
        SCIKeyReference publicRef = new SCIKeyReference("t", rsa.getPublic());
        SCIKeyReference privateRef = new SCIKeyReference("t", rsa.getPrivate());
        assertArrayEquals(DATA, SCIRSA.decrypt(SCIRSA.encrypt(DATA, publicRef), privateRef));
        byte[] sig = SCIRSA.sign(DATA, privateRef);
        assertTrue(SCIRSA.verify(DATA, sig, publicRef));
        // A signature over different bytes makes verify return false rather than throw.
        assertFalse(SCIRSA.verify("other".getBytes(), sig, publicRef));
        assertTrue(SCIRSA.verify(DATA, SCIRSA.sign(DATA, privateRef, "SHA384withRSA"), publicRef, "SHA384withRSA"));
    }

    @Test
    void rawKeysEncryptDecryptSignAndVerify() throws Exception {
        KeyPair rsa = TestSupport.keyPair("RSA", 2048);
        assertArrayEquals(DATA, SCIRSAOld.decrypt(SCIRSAOld.encrypt(DATA, rsa.getPublic()), rsa.getPrivate()));
        assertTrue(SCIRSAOld.verify(DATA, SCIRSAOld.sign(DATA, rsa.getPrivate()), rsa.getPublic()));
    }
}
