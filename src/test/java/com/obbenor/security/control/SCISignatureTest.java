/*
 * Tests SCISignature in four areas: its main self test, and signing and verifying with stored and
 * raw RSA and EC keys. It also covers the choice of provider and of hash from a list, and the
 * refusal of weak algorithms under security modes 2 and 3. The sign and verify helpers run init,
 * update and then sign or verify, in that order, on the instance they are given.
 */
package com.obbenor.security.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCISecurityMode;

class SCISignatureTest {

    private static final byte[] DATA = "to be signed".getBytes(StandardCharsets.UTF_8);

    private static byte[] sign(SCISignature s) throws Exception {
        s.initSign();
        s.update(DATA);
        return s.sign();
    }

    /**
     * Takes the data separately from DATA so that a mismatch can be checked.
     */
    private static boolean verify(SCISignature s, byte[] data, byte[] sig) throws Exception {
        s.initVerify();
        s.update(data);
        return s.verify(sig);
    }

    @Test
    void selfTestPrintsThreeGoodResults() throws Exception {
        TestSupport.Run run = TestSupport.run(null, SCISignature.class.getName());
        // Counts occurrences of the phrase. The limit -1 keeps trailing empty parts, so an output
        // that ends in the phrase, with three occurrences in all, still splits into four parts.
        assertEquals(3, run.output.split("The result is true", -1).length - 1, run.output);
    }

    @Test
    void storedAndRawRsaAndEcKeysSignAndVerify() throws Exception {
        KeyPair rsa = TestSupport.keyPair("RSA", 2048);
        String name = TestSupport.unique("sign");
        // add stores the key with its self-signed certificate and returns the id used for signing
        // below.
        String id = PrivateKeyInfo.add(null, name, "admin", TestSupport.selfSigned("CN=" + name, rsa), rsa.getPrivate(),
                "store pass", "key pass");
        // stored key by id signs; the same key by name verifies with its certificate
        byte[] sig = sign(SCISignature.getInstance(new SCIKeyReference("t", id), "SHA256withRSA"));
        SCIKeyReference byName = new SCIKeyReference("t", PrivateKeyInfo.getInstanceByName(null, name));
        assertTrue(verify(SCISignature.getInstance(byName, "SHA256withRSA"), DATA, sig));
        assertFalse(verify(SCISignature.getInstance(byName, "SHA256withRSA"), "other".getBytes(), sig));

        KeyPair ec = TestSupport.keyPair("EC", 256);
        byte[] ecSig = sign(SCISignature.getInstance(new SCIKeyReference("t", ec.getPrivate()), "SHA256withECDSA"));
        // Given only the hash SHA256 and an EC key, the algorithm is expected to become
        // SHA256withECDSA.
        SCISignature ecVerify = SCISignature.getInstance(new SCIKeyReference("t", ec.getPublic()), new String[] { "SHA256" });
        assertEquals("SHA256withECDSA", ecVerify.getAlgorithm());
        assertTrue(verify(ecVerify, DATA, ecSig));
    }

    @Test
    void providersAndHashListChooseTheSignature() throws Exception {
        KeyPair rsa = TestSupport.keyPair("RSA", 2048);
        // only a key store provider named: the signature comes from any provider
        SCIKeyReference keyStoreOnly = new SCIKeyReference("t", rsa.getPrivate(), "SCIKS", null, null);
        byte[] sig = sign(SCISignature.getInstance(keyStoreOnly, "SHA256withRSA"));
        // a hash no provider offers is passed over for the next one in the list
        SCISignature fallback = SCISignature.getInstance(new SCIKeyReference("t", rsa.getPublic()), new String[] { "MD6", "SHA256" });
        // MD6 is passed over, so getHashUsed reports SHA256, and the signature made with the
        // private key checks out against the public key.
        assertEquals("SHA256", fallback.getHashUsed());
        assertTrue(verify(fallback, DATA, sig));
        // A list whose only hash no provider offers throws NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class,
                () -> SCISignature.getInstance(new SCIKeyReference("t", rsa.getPublic()), new String[] { "MD6" }));
    }

    @Test
    void nistRefusedAlgorithmsAreRefusedInModes2And3() throws Exception {
        KeyPair rsa = TestSupport.keyPair("RSA", 2048);
        SCIKeyReference ref = new SCIKeyReference("t", rsa.getPrivate());
        // SECURITY_MODE is a shared static field, so it is saved here and put back in finally for
        // the other tests.
        int saved = SCISecurityMode.SECURITY_MODE;
        try {
            SCISecurityMode.SECURITY_MODE = 2;
            assertThrows(InvalidAlgorithmException.class, () -> SCISignature.getInstance(ref, "SHA1withRSA"));
            // Mode 2 refuses MD5withRSA even when no key is given.
            assertThrows(InvalidAlgorithmException.class, () -> SCISignature.getInstance("MD5withRSA"));
            // The third argument, true, lets SHA1withRSA through in mode 2.
            sign(SCISignature.getInstance(ref, "SHA1withRSA", true));
            SCISecurityMode.SECURITY_MODE = 3;
            // In mode 3 the hash-list form refuses SHA1 and accepts SHA256.
            assertThrows(InvalidAlgorithmException.class, () -> SCISignature.getInstance(ref, new String[] { "SHA1" }));
            sign(SCISignature.getInstance(ref, new String[] { "SHA256" }));
        } finally {
            SCISecurityMode.SECURITY_MODE = saved;
        }
    }
}
