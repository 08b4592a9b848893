/*
 * Exercises DNameCheck's two callbacks with certificates issued on the spot by a throwaway CA. The
 * certificate callback must accept a chain only when the leaf's common name equals the host name
 * given to the constructor. A chain reported as untrusted is accepted only when the leaf's
 * encoding is in the trusted list. The status callback must pass only when the error code it
 * receives is zero.
 */
package com.obbenor.security.ssl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.trustpoint.pkix.ocsp.OCSPResponse;

class DNameCheckTest {

    @Test
    void hostNameCheckAcceptsTheCnOfTheHostAndDirectTrustNeedsTheLeafInTheTrustedList() throws Exception {
        KeyPair caKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate ca = TestSupport.selfSigned("CN=Name Check CA", caKey);
        KeyPair leafKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate host = TestSupport.cert("CN=localhost, O=Test", leafKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        X509Certificate other = TestSupport.cert("CN=other.example, O=Test", leafKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        // No CN attribute at all, only an O that equals the host name, so the check must not match
        // the host against other attributes.
        X509Certificate noCn = TestSupport.cert("O=localhost", leafKey, ca, caKey.getPrivate(), false, "SHA256withRSA");
        DNameCheck check = new DNameCheck("localhost");

        assertTrue(check.certificateCallback(new X509Certificate[] {host, ca}, 0, List.of()));
        assertFalse(check.certificateCallback(new X509Certificate[] {other, ca}, 0, List.of()));
        assertFalse(check.certificateCallback(new X509Certificate[] {noCn, ca}, 0, List.of()));

        // an untrusted chain (16) is accepted only when its leaf is one of the trusted certificates
        assertTrue(check.certificateCallback(new X509Certificate[] {other, ca}, 16, List.of(ca.getEncoded(), other.getEncoded())));
        // The leaf is missing from the trusted list here, so a matching host name alone does not
        // let the untrusted chain through.
        assertFalse(check.certificateCallback(new X509Certificate[] {host, ca}, 16, List.of(ca.getEncoded())));

        // the OCSP status of the chain: refused when the responses report an error, such as a revoked certificate
        assertTrue(check.certificateStatusCallback(new X509Certificate[] {host, ca}, new OCSPResponse[0], 0));
        // The code in the last argument decides the result even with no OCSP responses: 0 passes
        // and 1 is refused.
        assertFalse(check.certificateStatusCallback(new X509Certificate[] {host, ca}, new OCSPResponse[0], 1));
    }
}
