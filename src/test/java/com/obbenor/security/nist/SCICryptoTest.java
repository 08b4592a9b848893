package com.obbenor.security.nist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SCICryptoTest {

    private static KeyPair rsa1024;
    private static KeyPair rsa2048;
    private int savedMode;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        rsa1024 = kpg.generateKeyPair();
        kpg.initialize(2048);
        rsa2048 = kpg.generateKeyPair();
    }

    @BeforeEach
    void restricted() {
        savedMode = SCISecurityMode.SECURITY_MODE;
        SCISecurityMode.SECURITY_MODE = 2;
    }

    @AfterEach
    void restore() {
        SCISecurityMode.SECURITY_MODE = savedMode;
    }

    private static X509Certificate selfSigned(KeyPair kp, String sigAlg) throws Exception {
        X500Principal name = new X500Principal("CN=nist test");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate())));
    }

    @Test
    void sha1SignaturesAndMd5AreRefusedButSha1DigestsAndSha256SignaturesPass() throws Exception {
        SCICrypto.AlgorithmRestrictionCheck("SHA256withRSA");
        SCICrypto.AlgorithmRestrictionCheck("SHA1");
        SCICrypto.AlgorithmRestrictionCheck("AES");
        InvalidAlgorithmException e = assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheck("SHA1withRSA"));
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
        SCICrypto.AlgorithmRestrictionCheck((X509Certificate) null);
        assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheckWithAlias(selfSigned(rsa2048, "SHA1withRSA"), "old"));
        assertThrows(InvalidAlgorithmException.class,
                () -> SCICrypto.AlgorithmRestrictionCheck(selfSigned(rsa1024, "SHA256withRSA")));
    }

    @Test
    void modeOneLetsEverythingPass() throws Exception {
        SCISecurityMode.SECURITY_MODE = 1;
        SCICrypto.AlgorithmRestrictionCheck("MD5withRSA");
        SCICrypto.AlgorithmRestrictionCheck(rsa1024.getPrivate(), "SHA1withRSA");
        SCICrypto.AlgorithmRestrictionCheck(selfSigned(rsa1024, "SHA1withRSA"));
    }
}
