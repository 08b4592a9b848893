/*
 * Checks ImportJKSStore against a JKS file that holds one certificate entry, a CA certificate
 * signed by a fresh self-signed root. The program runs three times in its own JVM with scripted
 * standard input. With -c ca it must print the certificate's details and store it in CA_CERT_INFO
 * under the key store alias. With -c trusted it stores the certificate in TRUSTED_CERT_INFO under
 * a label typed at the prompt. With a wrong store password it must report the error and list no
 * entries.
 */
package com.obbenor.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;

class ImportJKSStoreTest {

    @Test
    void certificateEntriesAreShownAndStoredInTheChosenStore() throws Exception {
        KeyPair rootKey = TestSupport.keyPair("RSA", 2048);
        X509Certificate root = TestSupport.selfSigned("CN=" + TestSupport.unique("jksRoot"), rootKey);
        X509Certificate cert = TestSupport.cert("CN=" + TestSupport.unique("jksCA"), TestSupport.keyPair("RSA", 2048), root,
                rootKey.getPrivate(), true, "SHA256withRSA");
        String alias = TestSupport.unique("jks");
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry(alias, cert);
        // The store is saved to a temp file with the password storepass, which the later runs pass
        // as their last argument.
        File file = File.createTempFile("import", ".jks");
        try (OutputStream os = new FileOutputStream(file)) {
            ks.store(os, "storepass".toCharArray());
        }
        // Fingerprints and extension values are expected in the output as upper-case hex with no
        // separators.
        HexFormat hex = HexFormat.of().withUpperCase();

        // -c ca, keeping the key store alias as the name
        TestSupport.Run ca = TestSupport.run("Y\n\n", ImportJKSStore.class.getName(), "-c", "ca", file.getPath(), "JKS",
                "storepass");
        assertTrue(ca.output.contains("Serial: " + cert.getSerialNumber()), ca.output);
        assertTrue(ca.output.contains("SHA1: " + hex.formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))));
        assertTrue(ca.output.contains("RSA modulus size: 2048"));
        // getExtensionValue returns the DER-encoded OCTET STRING wrapping the extension, so the
        // printed value must be those full bytes, not the bare identifier.
        assertTrue(ca.output.contains("Subject Key Identifier (2.5.29.14) extension value is: "
                + hex.formatHex(cert.getExtensionValue("2.5.29.14"))));
        assertTrue(ca.output.contains("Authority Key Identifier (2.5.29.35) extension value is: "
                + hex.formatHex(cert.getExtensionValue("2.5.29.35"))));
        CACertificateInfo caInfo = new CACertificateInfo();
        // Reads the row named by the alias back from the RAW_CA_CERTIFICATE column.
        // X509Certificate equality compares encoded bytes, so the stored certificate must be byte
        // for byte the one in the file.
        caInfo.getFromDB(alias, "CA_CERT_INFO", "RAW_CA_CERTIFICATE", true);
        assertEquals(cert, caInfo.getRawCertificate());

        // -c trusted under a label typed at the prompt
        String label = TestSupport.unique("jksLabel");
        TestSupport.Run trustedRun = TestSupport.run("Y\n" + label + "\n", ImportJKSStore.class.getName(), "-c", "trusted",
                file.getPath(), "JKS", "storepass");
        assertTrue(trustedRun.output.contains("user console create trusted certificate " + label), trustedRun.output);
        // Creating the trusted certificate must not print the audit-event failure message.
        assertFalse(trustedRun.output.contains("FAIL TO FIRE ADMIN AUDIT EVENT"));
        TrustedCertificateInfo trusted = new TrustedCertificateInfo();
        trusted.getFromDB(label, "TRUSTED_CERT_INFO", "RAW_TRUSTED_CERT", true);
        assertEquals(cert, trusted.getRawCertificate());

        // This run has no -c option and empty input. With the wrong password the store cannot be
        // loaded, so no Certificate Entry line may appear.
        TestSupport.Run wrong = TestSupport.run("", ImportJKSStore.class.getName(), file.getPath(), "JKS", "wrongpass");
        assertTrue(wrong.output.contains("password was incorrect"), wrong.output);
        assertFalse(wrong.output.contains("Certificate Entry"));
    }
}
