/*
 * Builds certificate chains with TestSupport, stores them as CA and trusted certificate records,
 * and checks what happens when they are loaded. The first test builds a root, an intermediate and
 * a leaf, and checks the chain that verifyCert returns. It also checks that getRawCertificate
 * refuses an unknown issuer, a bad signature, a held status and an expired certificate. The second
 * test stores a 1024-bit intermediate signed with SHA1withRSA. It shows that the NIST compliance
 * checks pass under security mode 1 and fail under mode 2.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.security.provider.SCICertVerifier;

class CertificateChainTest {

    @Test
    void leafChainIsBuiltFromTheCAStoreAndCheckedOnUse() throws Exception {
        String n = "CN=" + TestSupport.unique("chain");
        KeyPair rootKey = TestSupport.keyPair("RSA", 2048);
        KeyPair intKey = TestSupport.keyPair("RSA", 2048);
        KeyPair otherKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate root = TestSupport.cert(n + " Root", rootKey, null, null, true, "SHA256withRSA");
        X509Certificate inter = TestSupport.cert(n + " Int", intKey, root, rootKey.getPrivate(), true, "SHA256withRSA");
        CACertificateInfo rootInfo = TestSupport.store(new CACertificateInfo(), root, "none");
        TestSupport.store(new CACertificateInfo(), inter, "none");
        X509Certificate leaf = TestSupport.cert(n + " Leaf", otherKey, inter, intKey.getPrivate(), false, "SHA256withRSA");
        TrustedCertificateInfo leafInfo = TestSupport.store(new TrustedCertificateInfo(), leaf, "validity,authchain");

        // The leaf is stored with the validity and authchain options, and loading it is expected
        // to return it unchanged.
        assertEquals(leaf, TrustedCertificateInfo.getInstance(leafInfo.getObjectID()).getRawCertificate());
        // The returned Vector runs from the leaf up to the root, as the subject names below show.
        Vector chain = CertificateInfoBase.verifyCert("CA_CERT_INFO", "RAW_CA_CERTIFICATE", leafInfo, null, true, null);
        assertEquals(List.of(n + " Leaf", n + " Int", n + " Root"),
                chain.stream().map(c -> ((CertificateInfoBase) c).getSubjectRDN()).collect(Collectors.toList()));
        // a stored CA certificate is found in the CA store by SCICertVerifier
        assertTrue(CACertificateInfo.getInstance(rootInfo.getObjectID()).verify().bIsVerified);

        // refused: issuer not in the store, signature not made by the stored issuer, held, expired
        X509Certificate orphan = TestSupport.cert(n + " Orphan", otherKey,
                TestSupport.cert(n + " Unknown CA", otherKey, null, null, true, "SHA256withRSA"), otherKey.getPrivate(), false,
                "SHA256withRSA");
        assertThrows(IssuerNotFoundException.class,
                () -> TestSupport.store(new TrustedCertificateInfo(), orphan, "authchain").getRawCertificate());
        // Forged names the stored intermediate as its issuer but is signed with otherKey, so its
        // signature does not match.
        X509Certificate forged = TestSupport.cert(n + " Forged", otherKey, inter, otherKey.getPrivate(), false, "SHA256withRSA");
        assertThrows(SignatureException.class,
                () -> TestSupport.store(new TrustedCertificateInfo(), forged, "authchain").getRawCertificate());
        TrustedCertificateInfo held = TrustedCertificateInfo.getInstance(leafInfo.getObjectID());
        // The held status is written to the stored record, and a fresh load then throws
        // CertificateHeldException.
        held.setStatus(CertificateInfoBase.STATUS_HELD);
        held.updateLocalUserDBTable(null);
        assertThrows(CertificateHeldException.class,
                () -> TrustedCertificateInfo.getInstance(leafInfo.getObjectID()).getRawCertificate());
        long now = System.currentTimeMillis();
        // Built here to set its validity from 20 days ago to 10 days ago (86400000 ms a day); the
        // serial is the current time in ms.
        X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                inter.getSubjectX500Principal(), BigInteger.valueOf(now), new Date(now - 20 * 86400000L),
                new Date(now - 10 * 86400000L), new X500Principal(n + " Expired"), otherKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(intKey.getPrivate())));
        assertThrows(CertificateExpiredException.class,
                () -> TestSupport.store(new TrustedCertificateInfo(), expired, "validity").getRawCertificate());
        // SCICertVerifier reports the result through bIsVerified, so the expired certificate gives
        // false here rather than an exception.
        assertTrue(SCICertVerifier.verify(leaf, inter, null).bIsVerified);
        assertFalse(SCICertVerifier.verify(expired, inter, null).bIsVerified);
    }

    @Test
    void sha1Or1024BitIssuerFailsTheNistChecksInMode2Only() throws Exception {
        String n = "CN=" + TestSupport.unique("nist");
        KeyPair rootKey = TestSupport.keyPair("RSA", 2048);
        KeyPair weakKey = TestSupport.keyPair("RSA", 1024);
        KeyPair leafKey = TestSupport.keyPair("RSA", 2048);
        // SECURITY_MODE is shared static state, so it is saved here and restored in finally.
        int mode = SCISecurityMode.SECURITY_MODE;
        try {
            // The certificates are made and stored under mode 1.
            SCISecurityMode.SECURITY_MODE = 1;
            X509Certificate root = TestSupport.cert(n + " Root", rootKey, null, null, true, "SHA256withRSA");
            X509Certificate weak = TestSupport.cert(n + " Weak", weakKey, root, rootKey.getPrivate(), true, "SHA1withRSA");
            TestSupport.store(new CACertificateInfo(), root, "none");
            CACertificateInfo weakInfo = TestSupport.store(new CACertificateInfo(), weak, "none");
            X509Certificate good = TestSupport.cert(n + " Good", leafKey, root, rootKey.getPrivate(), false, "SHA256withRSA");
            X509Certificate underWeak = TestSupport.cert(n + " Under", leafKey, weak, weakKey.getPrivate(), false, "SHA256withRSA");
            TrustedCertificateInfo goodInfo = TestSupport.store(new TrustedCertificateInfo(), good, "authchain");
            TrustedCertificateInfo underInfo = TestSupport.store(new TrustedCertificateInfo(), underWeak, "authchain");

            // In mode 1, the SHA1-signed 1024-bit CA and the leaf under it count as compliant, and
            // the chain check throws nothing.
            assertTrue(weakInfo.isNISTCompliant());
            assertTrue(underInfo.isNISTCompliant());
            assertDoesNotThrow(() -> CertificateInfoBase.isCertAuthChainNISTCompliant(underWeak));

            // Under mode 2, the chain through the 2048-bit root signed with SHA256withRSA still
            // passes. The weak CA, the leaf under it and the leaf's auth chain all fail, and the
            // static chain check throws InvalidAlgorithmException.
            SCISecurityMode.SECURITY_MODE = 2;
            assertTrue(goodInfo.isNISTCompliant());
            assertDoesNotThrow(() -> CertificateInfoBase.isCertAuthChainNISTCompliant(good));
            assertFalse(weakInfo.isNISTCompliant());
            // The leaf under the weak CA is reloaded by id before the mode 2 checks.
            TrustedCertificateInfo under = TrustedCertificateInfo.getInstance(underInfo.getObjectID());
            assertFalse(under.isNISTCompliant());
            assertFalse(under.isAuthChainValidationSuccessful());
            assertThrows(InvalidAlgorithmException.class, () -> CertificateInfoBase.isCertAuthChainNISTCompliant(underWeak));
        } finally {
            // Restores the saved mode even if an assert failed.
            SCISecurityMode.SECURITY_MODE = mode;
        }
    }
}
