/*
 * Runs the CertificateSigningRequest tool in child processes, each with a request settings file
 * written by props, and checks the store and the files after every action. create writes a PEM
 * request, and getpkcs10 and getcacert rewrite the request and the CA answer. update imports the
 * certificate that answer() issues from the parsed request, list shows the request state, and
 * delete removes the request. These steps depend on each other in that order, since update needs
 * the answer file and the answer needs the request. Other tests repeat parts of the cycle with an
 * EC key and a forced database failure, and on an HSM key store.
 */
package com.obbenor.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.kcapi.PrivateKeyInfo;

class CertificateSigningRequestTest {

    private static final String MAIN = CertificateSigningRequest.class.getName();
    /**
     * Passing a provider instance to setProvider lets Bouncy Castle verify the request and extract
     * its key without being registered in the JVM.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * The CA key and certificate are made once for the class, and answer signs every issued
     * certificate with them.
     */
    private static KeyPair caKey;
    private static X509Certificate caCert;

    /**
     * Each test gets its own directory, so the req.pem and answer.pem paths written into its
     * settings file never meet another test's files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.ensureOpsKey();
        caKey = TestSupport.keyPair("RSA", 2048);
        caCert = TestSupport.selfSigned("CN=CSR Test CA, O=Example Corp", caKey);
    }

    /** A request settings file for name in dir, with the keys given as key/value pairs changed or (value null) left out. */
    static File props(Path dir, String name, String... changes) throws Exception {
        Properties p = new Properties();
        // The defaults are split over two Map.of calls because Map.of takes at most ten pairs; the
        // first call holds ten and the second seven.
        p.putAll(Map.of("certificate.request.Name", name, "keystoretype", "SCIKS", "store.password", "store pass",
                "key.password", "key pass", "algorithm", "RSA", "key.length", "2048",
                "signature.algorithm", "SHA256withRSA", "CN", name, "O", "Example Corp", "C", "US"));
        p.putAll(Map.of("OU", "Test", "L", "Town", "ST", "State", "add.trusted", "true",
                "csr.file", dir.resolve("req.pem").toString(), "ca.cert.file", dir.resolve("answer.pem").toString()));
        // changes is read as key/value pairs, so ("algorithm", "EC", "signature.algorithm", null)
        // sets EC and drops the signature algorithm; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null)
                p.remove(changes[i]);
            else
                p.put(changes[i], changes[i + 1]);
        }
        // The file is named after the request, so requests with unique names get separate files.
        File f = dir.resolve(name + ".properties").toFile();
        try (FileWriter w = new FileWriter(f)) {
            p.store(w, null);
        }
        return f;
    }

    static TestSupport.Run csr(File settings, String action, File props) throws Exception {
        // Every action gets test-passphrase on standard input and the settings file through -p.
        return TestSupport.runWith(settings, "test-passphrase\n", MAIN, "-a", action, "-p", props.getPath());
    }

    /** The CSR in the csr.file, checked against its own signature. */
    PKCS10CertificationRequest readCsr() throws Exception {
        try (PEMParser pem = new PEMParser(new FileReader(dir.resolve("req.pem").toFile()))) {
            PKCS10CertificationRequest req = (PKCS10CertificationRequest) pem.readObject();
            // Verifying with the public key inside the request shows the request was signed by the
            // key it carries.
            assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                    .build(req.getSubjectPublicKeyInfo())));
            return req;
        }
    }

    /** The CA's answer to the CSR in ca.cert.file: the issued certificate followed by the CA certificate. */
    X509Certificate answer(PKCS10CertificationRequest req) throws Exception {
        PublicKey pub = new JcaPKCS10CertificationRequest(req).setProvider(BC).getPublicKey();
        // The subject is carried over as an RFC 2253 string, so the issued certificate names the
        // same subject as the request.
        String subject = new X500Principal(req.getSubject().getEncoded()).getName();
        // Only the public half is known from the request, so the private half is null; the CA key
        // does the signing.
        X509Certificate issued = TestSupport.cert(subject, new KeyPair(pub, null), caCert,
                caKey.getPrivate(), false, "SHA256withRSA");
        try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(dir.resolve("answer.pem").toFile()))) {
            w.writeObject(issued);
            w.writeObject(caCert);
        }
        return issued;
    }

    @Test
    void requestLifeCycleEndsInASystemKeyAndATrustedEntry() throws Exception {
        String name = TestSupport.unique("csr");
        File props = props(dir, name);
        File settings = TestSupport.settings();

        TestSupport.Run create = csr(settings, "create", props);
        assertEquals(0, create.exitCode, create.output);
        assertTrue(create.output.contains("-----BEGIN CERTIFICATE REQUEST-----"), create.output);
        PKCS10CertificationRequest req = readCsr();
        // The printed subject lists the attributes in their encoded order, C first and CN last.
        assertEquals("C=US,ST=State,L=Town,OU=Test,O=Example Corp,CN=" + name, req.getSubject().toString());
        // (?s) lets . cross line breaks, so the name and its state can sit anywhere in the
        // multi-line listing.
        assertTrue(csr(settings, "list", props).output.matches("(?s).*" + name + "\\s+SCIKS\\s+REQUEST_PENDING.*"));

        // After the file is deleted, getpkcs10 must write byte-identical output, so the request is
        // rebuilt from stored data and not from the file.
        byte[] csrBytes = Files.readAllBytes(dir.resolve("req.pem"));
        Files.delete(dir.resolve("req.pem"));
        assertEquals(0, csr(settings, "getpkcs10", props).exitCode);
        assertArrayEquals(csrBytes, Files.readAllBytes(dir.resolve("req.pem")));

        X509Certificate issued = answer(req);
        TestSupport.Run update = csr(settings, "update", props);
        assertEquals(0, update.exitCode, update.output);
        // The system key is looked up by the request's name; its certificate must be the issued
        // one, and its private key must share the certificate's RSA modulus.
        PrivateKeyInfo key = PrivateKeyInfo.getInstanceByName(null, name);
        assertEquals(issued, key.getCertificate());
        assertEquals(((RSAPublicKey) issued.getPublicKey()).getModulus(), ((RSAPrivateKey) key.getPrivateKey()).getModulus());
        // The name is no longer unique among trusted entries, which shows that update added one,
        // as add.trusted is true.
        assertFalse(CertificateInfoBase.isNameUnique(name, "TRUSTED_CERT_INFO"));
        assertTrue(csr(settings, "list", props).output.matches("(?s).*" + name + "\\s+SCIKS\\s+CERTIFICATE ISSUED.*"));

        byte[] answer = Files.readAllBytes(dir.resolve("answer.pem"));
        Files.delete(dir.resolve("answer.pem"));
        // The same check for the CA answer: getcacert must rewrite answer.pem exactly as it was.
        assertEquals(0, csr(settings, "getcacert", props).exitCode);
        assertArrayEquals(answer, Files.readAllBytes(dir.resolve("answer.pem")));

        assertEquals(0, csr(settings, "delete", props).exitCode);
        assertFalse(csr(settings, "list", props).output.matches("(?s).*" + name + "\\s+SCIKS.*"));

        // An action the tool does not know ends with exit code 1 and the usage text.
        TestSupport.Run usage = csr(settings, "renew", props);
        assertEquals(1, usage.exitCode);
        assertTrue(usage.output.contains("usage: GenCSR.sh"), usage.output);
    }

    /**
     * Without signature.algorithm an EC key signs with SHA1withECDSA; when the system key cannot be
     * stored, update fails and leaves the request pending and no trusted entry.
     */
    @Test
    void defaultEcSignatureAndAFailedUpdate() throws Exception {
        String name = TestSupport.unique("csrfail");
        File props = props(dir, name, "algorithm", "EC", "key.length", "256", "signature.algorithm", null);
        // Keys stored under their GUID alias, which also becomes the system key's object id.
        File settings = TestSupport.sharedDbSettings(Map.of("security", Map.of("KeyStoreProviderMap", "SCIKS,SCIKS,true")));
        assertEquals(0, csr(settings, "create", props).exitCode);
        PKCS10CertificationRequest req = readCsr();
        // The algorithm is compared by its OID, the form the request itself carries.
        assertEquals("1.2.840.10045.4.1", req.getSignatureAlgorithm().getAlgorithm().getId());
        answer(req);

        // A system key that already holds the request's object id makes the insert fail.
        String id = TestSupport.sql("SELECT ALIAS FROM CERT_SIGNING_REQ WHERE NAME = ?", name);
        TestSupport.sql("INSERT INTO CERTS_AND_PRI_KEY (OBJECT_ID, NAME) VALUES (?, ?)", id, name + "-other");
        // The finally block removes the blocking row and the request again, since the shared
        // database outlives the test.
        try {
            TestSupport.Run update = csr(settings, "update", props);
            assertNotEquals(0, update.exitCode, update.output);
            // The name is still unique among trusted entries, so the failed update left no trusted
            // certificate behind.
            assertTrue(CertificateInfoBase.isNameUnique(name, "TRUSTED_CERT_INFO"));
            assertTrue(csr(settings, "list", props).output.matches("(?s).*" + name + "\\s+SCIKS\\s+REQUEST_PENDING.*"));
        } finally {
            TestSupport.sql("DELETE FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ?", id);
            csr(settings, "delete", props);
        }
    }

    /**
     * On the HSM the key pair is made on the token; update stores a system key that signs there,
     * and deleting a pending request removes its key from the token.
     */
    @Test
    void requestLifeCycleOnTheHsm() throws Exception {
        File settings = SCIHSMManagerTest.hsmSettings(SCIHSMManagerTest.PIN);
        String name = TestSupport.unique("hsmcsr");
        // The request is made on the HSM key store with add.trusted off, so update is not asked to
        // add a trusted entry.
        File props = props(dir, name, "keystoretype", "PKCS11IMPLKS", "add.trusted", "false");
        assertEquals(0, csr(settings, "create", props).exitCode);
        PKCS10CertificationRequest req = readCsr();
        assertEquals(0, csr(settings, "getpkcs10", props).exitCode);
        assertArrayEquals(req.getEncoded(), Files.readAllBytes(dir.resolve("req.pem")));

        answer(req);
        TestSupport.Run update = csr(settings, "update", props);
        assertEquals(0, update.exitCode, update.output);
        // Probe runs in a child JVM with the HSM settings, and the expected line names the
        // PKCS11IMPLKS store and the test CA as issuer.
        TestSupport.Run probe = TestSupport.runWith(settings, null, SCIHSMManagerTest.Probe.class.getName(), name);
        assertTrue(probe.output.contains("probe: PKCS11IMPLKS CN=CSR Test CA,O=Example Corp true"), probe.output);
        TestSupport.runWith(settings, null, PrivateKeyInfo.class.getName(), "test-passphrase", name);
        TestSupport.sql("DELETE FROM CERT_SIGNING_REQ WHERE NAME = ?", name);

        String pending = TestSupport.unique("hsmcsr");
        props = props(dir, pending, "keystoretype", "PKCS11IMPLKS");
        assertEquals(0, csr(settings, "create", props).exitCode);
        // The token lists the key under the makeXMLSafeGUID form of the request's ALIAS column, so
        // the alias is converted before the listing is searched.
        String alias = SecurityUtil.makeXMLSafeGUID(
                TestSupport.sql("SELECT ALIAS FROM CERT_SIGNING_REQ WHERE NAME = ?", pending));
        assertTrue(SCIHSMManagerTest.hsm(settings, "all", "show").contains("Alias: " + alias));
        // Deleting the still-pending request must also take its key off the token, which the
        // second listing checks.
        TestSupport.Run delete = csr(settings, "delete", props);
        assertEquals(0, delete.exitCode, delete.output);
        assertFalse(SCIHSMManagerTest.hsm(settings, "all", "show").contains("Alias: " + alias));
    }
}
