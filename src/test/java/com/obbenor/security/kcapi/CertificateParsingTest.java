/*
 * Checks how CertificateInfoBase normalises distinguished names from an encoded certificate and
 * from text, how it shows unreadable attribute values as a hex dump with decoded text, and how it
 * splits blobs of PEM and DER certificates, including skipping and reporting a damaged PEM item.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class CertificateParsingTest {

    @Test
    void distinguishedNamesAreNormalisedAndParsed() throws Exception {
        // In the DN, 0x41 bytes decode to the 130 "A" characters the test expects. In "#158182"
        // the length bytes 81 82 are the DER long form for 130, which matches the content length.
        String hexValue = "41".repeat(130); // a VideotexString the DN shows as a long-form hex dump
        X509Certificate cert = TestSupport.selfSigned("EMAILADDRESS=a@b.example, CN=Test, OU=Dev, OU=Ops, O=Acme, "
                + "L=Town, ST=State, C=US, DC=example, 1.2.3.4=#158182" + hexValue, TestSupport.keyPair("RSA", 2048));

        // The expected form lists CN, DC, OU, O, L, ST, C and then E, with no separators. The two
        // OU values are joined as "DevOps" and the OID attribute is dropped.
        String normalized = "CN=TestDC=exampleOU=DevOpsO=AcmeL=TownST=StateC=USE=a@b.example";
        assertEquals(normalized, CertificateInfoBase.getNormalizedDNInfo(cert.getEncoded(), 1));
        // Long attribute names in any case must normalise to the same string as the short names in
        // the certificate.
        assertEquals(normalized, CertificateInfoBase.getNormalizedDNInfo("emailaddress=a@b.example, commonname=Test, "
                + "ORGANIZATIONUNIT=Dev, OU=Ops, O=Acme, LOCALITY=Town, ST=State, COUNTRY=US, DOMAINCOMPONENT=example"));

        TrustedCertificateInfo info = new TrustedCertificateInfo();
        info.getCertificateInfoFromRawCert(cert);
        // The parsed subject keys the unknown attribute as "OID.1.2.3.4". Its value is the hex
        // dump, then CRLF, a space and the decoded text in brackets.
        assertEquals("#158182" + hexValue + "\r\n [" + "A".repeat(130) + "]",
                info.getParsedSubjectData().getValue("OID.1.2.3.4"));
        assertEquals("#0C03414243\r\n [ABC]", CertificateInfoBase.processHexDump("#0C03414243"));
    }

    @Test
    void blobsOfPemAndDerCertificatesAreParsed() throws Exception {
        X509Certificate a = TestSupport.selfSigned("CN=" + TestSupport.unique("blobA"), TestSupport.keyPair("RSA", 2048));
        X509Certificate b = TestSupport.selfSigned("CN=" + TestSupport.unique("blobB"), TestSupport.keyPair("RSA", 2048));
        // Text before and between the PEM blocks must be ignored.
        String pem = "Bag attributes\n" + TestSupport.pem(a) + "text between\n" + TestSupport.pem(b);

        assertEquals(List.of(a, b), CertificateInfoBase.parseCertificateBlob(pem.getBytes(StandardCharsets.US_ASCII)));
        // A single DER certificate, with no PEM armour, is also accepted.
        assertEquals(List.of(a), CertificateInfoBase.parseCertificateBlob(a.getEncoded()));

        LinkedList errors = new LinkedList();
        String broken = "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n" + TestSupport.pem(b);
        // With this overload, the damaged first block is skipped and the valid second one is still
        // returned. The error goes into the list with the given prefix, and items are numbered
        // from 1.
        assertEquals(List.of(b), CertificateInfoBase.parseCertificateBlob(broken.getBytes(StandardCharsets.US_ASCII), false,
                errors, null, "blob: "));
        assertEquals(1, errors.size());
        assertTrue(((String) errors.getFirst()).startsWith("blob: Item 1"));
    }
}
