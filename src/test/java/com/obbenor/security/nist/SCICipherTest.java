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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class SCICipherTest {

    private int savedMode;

    @BeforeEach
    void restricted() {
        savedMode = SCISecurityMode.SECURITY_MODE;
        SCISecurityMode.SECURITY_MODE = 2;
    }

    @AfterEach
    void restore() {
        SCISecurityMode.SECURITY_MODE = savedMode;
    }

    @Test
    void certificateFactoryParsesAndChecksCertificates() throws Exception {
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        X509Certificate good = TestSupport.selfSigned("CN=good", kp);
        X509Certificate sha1 = TestSupport.cert("CN=sha1", kp, null, null, false, "SHA1withRSA");
        SCICertificateFactory cf = SCICertificateFactory.getInstance("X.509");
        assertEquals(good, cf.generateCertificate(new ByteArrayInputStream(good.getEncoded())));
        assertThrows(InvalidAlgorithmException.class, () -> cf.generateCertificate(new ByteArrayInputStream(sha1.getEncoded())));
        assertEquals(sha1, cf.generateCertificate(new ByteArrayInputStream(sha1.getEncoded()), true));

        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(good.getEncoded());
        both.write(sha1.getEncoded());
        assertThrows(InvalidAlgorithmException.class, () -> cf.generateCertificates(new ByteArrayInputStream(both.toByteArray())));
        assertEquals(2, cf.generateCertificates(new ByteArrayInputStream(both.toByteArray()), true).size());
    }

    @Test
    void cipherComesFromTheMappingAfterTheKeyCheck() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey aes = kg.generateKey();
        Cipher enc = SCICipher.getInstance(aes, AlgMapping.AES128_CBC_PKCS5PADDING);
        assertEquals("AES/CBC/PKCS5Padding", enc.getAlgorithm());
        enc.init(Cipher.ENCRYPT_MODE, aes);
        Cipher dec = SCICipher.getInstance(aes, AlgMapping.AES128_CBC_PKCS5PADDING, "SunJCE");
        dec.init(Cipher.DECRYPT_MODE, aes, enc.getParameters());
        assertArrayEquals("text".getBytes(), dec.doFinal(enc.doFinal("text".getBytes())));

        SecretKeySpec des = new SecretKeySpec(new byte[8], "DES");
        assertThrows(InvalidAlgorithmException.class, () -> SCICipher.getInstance(des, AlgMapping.DES56_CBC_PKCS5PADDING));
        SCICipher.getInstance(des, AlgMapping.DES56_CBC_PKCS5PADDING, true);

        X509Certificate cert2048 = TestSupport.selfSigned("CN=rsa", TestSupport.keyPair("RSA", 2048));
        assertEquals("RSA", SCICipher.getInstance(cert2048, AlgMapping.RSA_CBC_PKCS1PADDING).getAlgorithm());
        X509Certificate cert1024 = TestSupport.selfSigned("CN=short", TestSupport.keyPair("RSA", 1024));
        assertThrows(InvalidAlgorithmException.class, () -> SCICipher.getInstance(cert1024, AlgMapping.RSA_CBC_PKCS1PADDING));
    }
}
