/*
 * Runs GenCertificate's main in a child process and parses its output: first the
 * password-protected private key, then the self-signed certificate, which must verify with its own
 * key and share the key's modulus. The second test sets a name on a generator object, saves the
 * certificate with a chosen signature algorithm, stores certificate and key as a system key, and
 * reads the key back by name to compare ID, certificate and private exponent.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.openssl.PEMParser;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class GenCertificateTest {

    @Test
    void mainPrintsAnEncryptedKeyAndItsSelfSignedCertificate() throws Exception {
        TestSupport.Run run = TestSupport.run(null, GenCertificate.class.getName());
        assertEquals(0, run.exitCode, run.output);
        // The output may start with other text, so parsing begins at the first PEM marker; the
        // first object there is the encrypted key.
        PEMParser pem = new PEMParser(new StringReader(run.output.substring(run.output.indexOf("-----BEGIN"))));
        RSAPrivateKey key = (RSAPrivateKey) TestSupport.decrypt(pem.readObject(), "password");
        // The certificate is read from its own marker onwards, skipping the key block that comes
        // before it.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(run.output.substring(run.output.indexOf("-----BEGIN CERTIFICATE")).getBytes(StandardCharsets.US_ASCII)));
        // Verifying with the certificate's own public key shows that it is self-signed.
        cert.verify(cert.getPublicKey());
        assertEquals("CN=testcert", cert.getSubjectX500Principal().getName());
        // Equal moduli show that the printed key belongs to the printed certificate.
        assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), key.getModulus());
    }

    @Test
    void savedCertificateAndKeyAreReadBackAsASystemKey() throws Exception {
        String name = TestSupport.unique("gencert");
        GenCertificate gen = new GenCertificate(2048, 30, BigInteger.valueOf(4711), false);
        gen.setName(name, "Example Corp", "US");
        // saveCert returns the certificate as PEM text, signed with the algorithm given.
        String pem = gen.saveCert("SHA512withRSA");
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"), pem);
        assertEquals("SHA512withRSA", gen.getPublicCert().getSigAlgName());

        // The returned object ID must match the record later found by name.
        String id = gen.saveCertAndKey(null, name, "admin");
        PrivateKeyInfo info = PrivateKeyInfo.getInstanceByName(null, name);
        assertEquals(id, info.getObjectID());
        assertEquals(gen.getPublicCert(), info.getCertificate());
        assertEquals(((RSAPrivateKey) gen.getPrivateKey()).getPrivateExponent(),
                ((RSAPrivateKey) info.getPrivateKey()).getPrivateExponent());
    }
}
