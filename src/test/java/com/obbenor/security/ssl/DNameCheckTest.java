package com.obbenor.security.ssl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class DNameCheckTest {

    @Test
    void hostNameCheckAcceptsTheCnOfTheHostAndDirectTrustNeedsTheLeafInTheTrustedList() throws Exception {
        KeyPair caKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate ca = TestSupport.selfSigned("CN=Name Check CA", caKey);
        KeyPair leafKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate host = TestSupport.cert("CN=localhost, O=Test", leafKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        X509Certificate other = TestSupport.cert("CN=other.example, O=Test", leafKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        X509Certificate noCn = TestSupport.cert("O=localhost", leafKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        DNameCheck check = new DNameCheck("localhost");

        assertTrue(check.certificateCallback(new X509Certificate[] {host, ca}, 0, List.of()));
        assertFalse(check.certificateCallback(new X509Certificate[] {other, ca}, 0, List.of()));
        assertFalse(check.certificateCallback(new X509Certificate[] {noCn, ca}, 0, List.of()));

        // an untrusted chain (16) is accepted only when its leaf is one of the trusted certificates
        assertTrue(check.certificateCallback(new X509Certificate[] {other, ca}, 16, List.of(ca.getEncoded(), other.getEncoded())));
        assertFalse(check.certificateCallback(new X509Certificate[] {host, ca}, 16, List.of(ca.getEncoded())));
    }
}
