/*
 * Runs SCICrypto, SCICertificateFactory and SCICipher with SCISecurityMode.SECURITY_MODE set to 2
 * before each test and restored after it. In that mode, names such as SHA1withRSA, MD5 and DES,
 * RSA keys and certificate keys of 1024 bits, and certificates signed with SHA1withRSA must raise
 * InvalidAlgorithmException with a reason code. A true flag on the factory and cipher calls, or
 * mode 1, lets the same inputs through. The RSA keys are generated once for all tests.
 */
package com.obbenor.security.nist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

/** The NIST SP800-131a checks and the checked cipher and certificate factory, in restricted mode. */
class SCICryptoTest {

    /**
     * Generated once in makeKeys, because RSA key generation is slow and every test reuses the
     * same pairs.
     */
    private static KeyPair rsa1024;
    private static KeyPair rsa2048;
    /**
     * The mode is a static field, so each test saves it and puts it back.
     */
    private int savedMode;

    @BeforeAll
    static void makeKeys() throws Exception {
        rsa1024 = TestSupport.keyPair("RSA", 1024);
        rsa2048 = TestSupport.keyPair("RSA", 2048);
    }

    @BeforeEach
    void restricted() {
        savedMode = SCISecurityMode.SECURITY_MODE;
        // Mode 2 is the restricted mode the checks in this class expect.
        SCISecurityMode.SECURITY_MODE = 2;
    }

    @AfterEach
    void restore() {
        // Restoring after each test keeps this class's mode setting out of other tests.
        SCISecurityMode.SECURITY_MODE = savedMode;
    }

    private static X509Certificate selfSigned(KeyPair kp, String sigAlg) throws Exception {
        return TestSupport.cert("CN=nist test", kp, null, null, true, sigAlg);
    }

    @Test
    void sha1SignaturesAndMd5AreRefusedButSha1DigestsAndSha256SignaturesPass() throws Exception {
        SCICrypto.AlgorithmRestrictionCheck("SHA256withRSA");
        // A plain SHA1 digest passes; only SHA1 used in a signature name is refused.
        SCICrypto.AlgorithmRestrictionCheck("SHA1");
        SCICrypto.AlgorithmRestrictionCheck("AES");
        InvalidAlgorithmException e = assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheck("SHA1withRSA"));
        // The reason code tells a refused algorithm apart from a key that is too short.
        assertEquals(SCICrypto.ALGORITHM_NOT_ALLOWED, e.reasonCode);
        assertThrows(InvalidAlgorithmException.class, () -> SCICrypto.AlgorithmRestrictionCheck("MD5"));
        assertThrows(InvalidAlgorithmException.class, () -> SCICrypto.AlgorithmRestrictionCheck("DES"));
    }

    @Test
    void rsaKeysUnder2048BitsAreRefused() throws Exception {
        SCICrypto.AlgorithmRestrictionCheck(rsa2048.getPrivate(), "SHA256withRSA");
        InvalidAlgorithmException e = assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheck(rsa1024.getPrivate(), "SHA256withRSA"));
        assertEquals(SCICrypto.KEY_TOO_SHORT, e.reasonCode);
    }

    @Test
    void certificatesAreCheckedBySignatureAndKeyAndNullPasses() throws Exception {
        SCICrypto.AlgorithmRestrictionCheck(selfSigned(rsa2048, "SHA256withRSA"));
        // A null certificate returns without throwing.
        SCICrypto.AlgorithmRestrictionCheck((X509Certificate) null);
        assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheckWithAlias(selfSigned(rsa2048, "SHA1withRSA"), "old"));
        assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheck(selfSigned(rsa1024, "SHA256withRSA")));
    }

    @Test
    void modeOneLetsEverythingPass() throws Exception {
        // Set inside the test only; restore puts back the saved mode afterwards.
        SCISecurityMode.SECURITY_MODE = 1;
        SCICrypto.AlgorithmRestrictionCheck("MD5withRSA");
        SCICrypto.AlgorithmRestrictionCheck(rsa1024.getPrivate(), "SHA1withRSA");
        SCICrypto.AlgorithmRestrictionCheck(selfSigned(rsa1024, "SHA1withRSA"));
    }

    @Test
    void certificateFactoryParsesAndChecksCertificates() throws Exception {
        X509Certificate good = selfSigned(rsa2048, "SHA256withRSA");
        X509Certificate sha1 = selfSigned(rsa2048, "SHA1withRSA");
        SCICertificateFactory cf = SCICertificateFactory.getInstance("X.509");
        assertEquals(good, cf.generateCertificate(new ByteArrayInputStream(good.getEncoded())));
        // Without the flag, the SHA1-signed certificate is refused during parsing; with true it is
        // returned unchecked.
        assertThrows(InvalidAlgorithmException.class, () -> cf.generateCertificate(new ByteArrayInputStream(sha1.getEncoded())));
        assertEquals(sha1, cf.generateCertificate(new ByteArrayInputStream(sha1.getEncoded()), true));

        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(good.getEncoded());
        both.write(sha1.getEncoded());
        // Two DER certificates in a row: one refused certificate fails the whole call unless the
        // flag is true, and then both come back.
        assertThrows(InvalidAlgorithmException.class, () -> cf.generateCertificates(new ByteArrayInputStream(both.toByteArray())));
        assertEquals(2, cf.generateCertificates(new ByteArrayInputStream(both.toByteArray()), true).size());
    }

    @Test
    void cipherComesFromTheMappingAfterTheKeyCheck() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey aes = kg.generateKey();
        // The mapping constant supplies the transformation "AES/CBC/PKCS5Padding" after the key
        // passes the check.
        Cipher enc = SCICipher.getInstance(aes, AlgMapping.AES128_CBC_PKCS5PADDING);
        assertEquals("AES/CBC/PKCS5Padding", enc.getAlgorithm());
        enc.init(Cipher.ENCRYPT_MODE, aes);
        Cipher dec = SCICipher.getInstance(aes, AlgMapping.AES128_CBC_PKCS5PADDING, "SunJCE");
        // CBC needs the same IV on both sides, so the decrypting cipher takes the parameters the
        // encrypting one generated.
        dec.init(Cipher.DECRYPT_MODE, aes, enc.getParameters());
        assertArrayEquals("text".getBytes(), dec.doFinal(enc.doFinal("text".getBytes())));

        SecretKeySpec des = new SecretKeySpec(new byte[8], "DES");
        assertThrows(InvalidAlgorithmException.class, () -> SCICipher.getInstance(des, AlgMapping.DES56_CBC_PKCS5PADDING));
        // The true flag lets the DES cipher be created even though the check refuses DES.
        SCICipher.getInstance(des, AlgMapping.DES56_CBC_PKCS5PADDING, true);

        X509Certificate cert2048 = selfSigned(rsa2048, "SHA256withRSA");
        assertEquals("RSA", SCICipher.getInstance(cert2048, AlgMapping.RSA_CBC_PKCS1PADDING).getAlgorithm());
        X509Certificate cert1024 = selfSigned(rsa1024, "SHA256withRSA");
        // The RSA check uses the certificate's public key, so a 1024-bit key is refused even with
        // a SHA-256 signature.
        assertThrows(InvalidAlgorithmException.class, () -> SCICipher.getInstance(cert1024, AlgMapping.RSA_CBC_PKCS1PADDING));
    }
}
