/*
 * Tests SCICertVerifier in two ways. Its main method runs in a child JVM with security.debug on
 * and must report a fresh self-signed certificate as self-signed, verified and not revoked. verify
 * must accept a certificate stored in the CA store while it is within its validity dates, and
 * reject one whose dates have passed. Each stored certificate gets a unique common name, so
 * repeated runs against the same store do not collide.
 */
package com.obbenor.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.CACertificateInfo;

class SCICertVerifierTest {

    @Test
    void mainVerifiesAFreshSelfSignedCertificate() throws Exception {
        // The assertions match the text main prints literally, so they follow its exact spelling.
        TestSupport.Run run = TestSupport.runWithOptions(TestSupport.settings(), List.of("-Dsecurity.debug=true"), null,
                SCICertVerifier.class.getName());
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("IsSelfsigned true"), run.output);
        assertTrue(run.output.contains("IsVerfied true"), run.output);
        assertTrue(run.output.contains("IsRevoked false"), run.output);
    }

    @Test
    void aCertificateOfTheCaStoreIsVerifiedOnlyWhileItIsValid() throws Exception {
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        X509Certificate valid = TestSupport.selfSigned("CN=" + TestSupport.unique("valid"), kp);
        TestSupport.store(new CACertificateInfo(), valid, "none");
        assertTrue(SCICertVerifier.verify(valid, null, true).bIsVerified);

        X500Principal name = new X500Principal("CN=" + TestSupport.unique("expired"));
        // Not-before two days ago and not-after one day ago put the whole validity period in the
        // past; the certificate is still self-signed with the same key pair, so expiry is the only
        // difference from the valid case.
        long day = 86400000L, now = System.currentTimeMillis();
        X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 2 * day), new Date(now - day), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        TestSupport.store(new CACertificateInfo(), expired, "none");
        assertFalse(SCICertVerifier.verify(expired, null, true).bIsVerified);
    }
}
