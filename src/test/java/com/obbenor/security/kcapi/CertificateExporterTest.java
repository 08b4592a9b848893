/*
 * Stores one self-signed certificate as both a CA record and a trusted record, exports each
 * through CertificateExporter (PEM for the CA record, DER for the trusted one) into temp files,
 * and has the openssl command line read each file back. The test passes only if openssl reports
 * the same SHA-256 fingerprint as the digest computed in memory from the certificate's encoding.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class CertificateExporterTest {

    /** The SHA-256 fingerprint that openssl reads from the file. */
    private static String opensslFingerprint(File file, String form) throws Exception {
        // Error output is merged into standard output so that any openssl complaint ends up in the
        // returned text.
        Process p = new ProcessBuilder("openssl", "x509", "-inform", form, "-in", file.getPath(), "-noout", "-fingerprint",
                "-sha256").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        p.waitFor();
        // For output such as "... Fingerprint=AB:CD:..." this keeps the part after '=' and drops
        // the colons. If openssl prints no '=', indexOf gives -1, so the whole output is returned
        // and the assertion shows it.
        return out.substring(out.indexOf('=') + 1).replace(":", "");
    }

    private static File export(String id, int format, String type) throws Exception {
        // Any format other than DERFormat gets a .pem suffix.
        File file = File.createTempFile("export", format == CertificateExporter.DERFormat ? ".der" : ".pem");
        try (OutputStream os = new FileOutputStream(file)) {
            CertificateExporter.getInstance(id, format).get(os, type);
        }
        return file;
    }

    @Test
    void storedCaAndTrustedCertificatesAreWrittenAsPemAndDerThatOpensslReads() throws Exception {
        X509Certificate cert = TestSupport.selfSigned("CN=" + TestSupport.unique("exporter"), TestSupport.keyPair("RSA", 2048));
        // Uppercase hex with no separators, the same shape opensslFingerprint returns.
        String fingerprint = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        CACertificateInfo ca = TestSupport.store(new CACertificateInfo(), cert, "none");
        TrustedCertificateInfo trusted = TestSupport.store(new TrustedCertificateInfo(), cert, "none");

        assertEquals(fingerprint, opensslFingerprint(export(ca.getObjectID(), CertificateExporter.BASE64Format, "ca"), "PEM"));
        assertEquals(fingerprint,
                opensslFingerprint(export(trusted.getObjectID(), CertificateExporter.DERFormat, "trusted"), "DER"));
    }
}
