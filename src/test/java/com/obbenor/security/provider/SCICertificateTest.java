/*
 * Builds a certificate with SCICertificate's setters, signs it with a separate issuer key, exports
 * it as PEM with saveCertificate and parses the text back with the JDK's X.509 factory. The parsed
 * certificate must verify under the issuer's public key. It must also carry the serial, subject
 * key, issuer and subject names, and key usage that were set, so one round trip checks both
 * generation and PEM encoding.
 */
package com.obbenor.security.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import com.ibm.security.x509.X500Name;
import com.obbenor.security.TestSupport;

class SCICertificateTest {

    @Test
    void builtCertificateIsSignedByTheIssuerKeyAndPemEncoded() throws Exception {
        KeyPair issuer = TestSupport.keyPair("RSA", 2048);
        KeyPair subject = TestSupport.keyPair("RSA", 2048);
        // Bits in the order of the X.509 KeyUsage list, with bits 0 and 2 set; getKeyUsage must
        // return the same nine-element array after the round trip.
        boolean[] keyUsage = {true, false, true, false, false, false, false, false, false};
        SCICertificate sc = new SCICertificate();
        sc.setSerialNum(BigInteger.valueOf(77));
        sc.setValidity(30);
        sc.setSubjectKeyInfo(subject.getPublic());
        sc.setIssuerName(new X500Name("CN=Issuer CA, O=Example Corp"));
        sc.setSubjectName("US", "State", "Town", "Example Corp", "Unit", "Some One", "one@mail.example");
        sc.setKeyUsage(keyUsage);
        sc.setSignatureAlg("SHA256withRSA");
        sc.generateCertificate(issuer.getPrivate());

        String pem = SCICertificate.saveCertificate((X509Certificate) sc.getCertificate());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        cert.verify(issuer.getPublic());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        assertEquals(BigInteger.valueOf(77), cert.getSerialNumber());
        assertEquals(subject.getPublic(), cert.getPublicKey());
        // getName gives RFC 2253 form, which drops the space after each comma.
        assertEquals("CN=Issuer CA,O=Example Corp", cert.getIssuerX500Principal().getName());
        // The subject comes out with CN first and C last, and the last argument of setSubjectName
        // follows as a dotted identifier with a hex value, because RFC 2253 output has no keyword
        // for that attribute.
        assertEquals("CN=Some One,OU=Unit,O=Example Corp,L=Town,ST=State,C=US,1.2.840.113549.1.9.1=#16106f6e65406d61696c2e6578616d706c65",
                cert.getSubjectX500Principal().getName());
        assertArrayEquals(keyUsage, cert.getKeyUsage());
    }
}
