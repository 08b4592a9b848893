/*
 * Runs the OCSP configuration programs SCICertAuthority, SCIOCSPResponder,
 * SetAuthorityCertificatesOCSPInfo and SCIOCSPRequestBroker through TestSupport, checking exit
 * codes and printed output. It then reads the stored rows back with the same classes. storeCA
 * stores one self-signed CA once for the class, and every test shares it; the rows each test adds
 * get unique names. Name and key hashes are checked against BouncyCastle CertificateIDs from
 * OCSPCodecTest.certId, and after a test zeroes the hashes, -u2 must recompute them. The OCSP-info
 * tool is also called directly in this JVM so its effect on the system certificate cache can be
 * seen.
 */
package com.obbenor.security.ocsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Map;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.obbenor.woodstock.util.frame.cache.CacheManager;

import org.bouncycastle.cert.ocsp.CertificateID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OCSP configuration programs run as bin/run starts them, on a CA stored in the CA store.
 */
class OCSPToolsTest {

    /**
     * Set once in storeCA; caOid is the CA-store object ID that the authority and responder rows
     * refer to.
     */
    private static KeyPair CA_KEY;
    private static X509Certificate CA;
    private static String caOid;

    @BeforeAll
    static void storeCA() throws Exception {
        CA_KEY = TestSupport.keyPair("RSA", 2048);
        CA = TestSupport.selfSigned("CN=" + TestSupport.unique("OCSP tools CA "), CA_KEY);
        caOid = TestSupport.store(new CACertificateInfo(), CA, "none").getObjectID();
    }

    private static String storeTrusted(X509Certificate cert) throws Exception {
        return TestSupport.store(new TrustedCertificateInfo(), cert, "none").getObjectID();
    }

    /**
     * Signs with the shared CA's key, so the certificate's issuer hashes match the authority rows
     * built on caOid.
     */
    private static X509Certificate issued(String cn, KeyPair key) throws Exception {
        return TestSupport.cert("CN=" + cn, key, CA, CA_KEY.getPrivate(), false, "SHA256withRSA");
    }

    /**
     * Requires exit code 0 and passes the output as the failure message, then returns the output
     * for content checks.
     */
    private static String run(String mainClass, String... args) throws Exception {
        TestSupport.Run r = TestSupport.run(null, mainClass, args);
        assertEquals(0, r.exitCode, r.output);
        return r.output;
    }

    @Test
    void certAuthorityToolAddsListsRehashesAndDeletes() throws Exception {
        String name = TestSupport.unique("authority");
        String tool = SCICertAuthority.class.getName();
        // an unknown "when" falls back to never; the policy printed is the one stored
        String out = run(tool, "-a", name, "admin", "SHA1", caOid, "sometimes,end-user", "crl");
        assertTrue(out.contains("Creating authority with OCSP policy never,end-user"), out);
        SCICertAuthority auth = new SCICertAuthority();
        auth.getByName(name);
        assertEquals("never", auth.getOCSPWhenPolicy());
        assertEquals("end-user", auth.getOCSPWhatPolicy());
        // Given "crl" as the last argument, no CRL policy is expected to be stored.
        assertNull(auth.getCRLPolicy());
        // The CA's SHA-1 hashes; serial 1 is arbitrary, since the hashes depend only on the
        // issuer.
        CertificateID id = OCSPCodecTest.certId(CA, CertificateID.HASH_SHA1, 1);
        assertArrayEquals(id.getIssuerNameHash(), auth.getNameHash());
        assertArrayEquals(id.getIssuerKeyHash(), auth.getKeyHash());
        assertTrue(run(tool, "-l").contains("NAME: " + name));

        // Both hashes are zeroed in the row (SHA-1 digests are 20 bytes), so the reload after -u2
        // shows they were recomputed from the CA.
        auth.setNameHash(new byte[20]);
        auth.setKeyHash(new byte[20]);
        auth.update();
        run(tool, "-u2", auth.getObjectID());
        auth.getByOID(auth.getObjectID());
        assertArrayEquals(id.getIssuerNameHash(), auth.getNameHash());
        assertArrayEquals(id.getIssuerKeyHash(), auth.getKeyHash());

        run(tool, "-d", auth.getObjectID());
        // Once the row is deleted, loading it by object ID throws SQLException.
        assertThrows(SQLException.class, () -> new SCICertAuthority().getByOID(auth.getObjectID()));
    }

    @Test
    void responderToolAddsListsRehashesAndDeletes() throws Exception {
        X509Certificate respCert = issued(TestSupport.unique("responder"), TestSupport.keyPair("RSA", 2048));
        String respOid = storeTrusted(respCert);
        String oid = TestSupport.unique("responder-oid");
        String tool = SCIOCSPResponder.class.getName();
        // The arguments are name, owner, hash algorithm, CA OID, responder certificate OID,
        // "false" for the certificate being a CA, TTL 300, transport tp1, bp1, wait 30, "no" for
        // sending a nonce, "yes" for requiring one, and the object ID. The assert below reads
        // these back as sendNonce false, requireNonce true and responderCertIsCA false.
        run(tool, "-a", "resp " + oid, "admin", "SHA1", caOid, respOid, "false", "300", "tp1", "bp1", "30", "no",
                "yes", oid);
        SCIOCSPResponder resp = new SCIOCSPResponder();
        resp.getByOID(oid);
        // All the stored fields are joined into one string, so a single failure shows every value.
        assertEquals("300|tp1|bp1|30|false|true|false|" + respOid, resp.getCacheTTL() + "|" + resp.getTransportOID()
                + "|" + resp.getCommBP() + "|" + resp.getCommWait() + "|" + resp.getSendNonce() + "|"
                + resp.getRequireNonce() + "|" + resp.getResponderCertIsCA() + "|" + resp.getResponderCertOID());
        assertEquals(respCert, resp.getResponderCertificate());
        // the name hash is the CA's, the key hash the responder certificate's
        byte[] nameHash = OCSPCodecTest.certId(CA, CertificateID.HASH_SHA1, 1).getIssuerNameHash();
        byte[] keyHash = OCSPCodecTest.certId(respCert, CertificateID.HASH_SHA1, 1).getIssuerKeyHash();
        assertArrayEquals(nameHash, resp.getNameHash());
        assertArrayEquals(keyHash, resp.getKeyHash());
        // The lookup key is 40 bytes: the 20-byte name hash at offsets 0 to 19, then the 20-byte
        // key hash at 20 to 39.
        byte[] both = new byte[40];
        System.arraycopy(nameHash, 0, both, 0, 20);
        System.arraycopy(keyHash, 0, both, 20, 20);
        SCIOCSPResponder found = new SCIOCSPResponder();
        found.getByNameAndKeyHash(both);
        assertEquals(respOid, found.getResponderCertOID());
        assertTrue(run(tool, "-l").contains("OBJECT_ID: " + oid));

        // Only the key hash is zeroed; -u2 must restore it from the responder certificate.
        resp.setKeyHash(new byte[20]);
        resp.update();
        run(tool, "-u2", oid);
        resp.getByOID(oid);
        assertArrayEquals(keyHash, resp.getKeyHash());

        run(tool, "-d", oid);
        assertThrows(SQLException.class, () -> new SCIOCSPResponder().getByOID(oid));
    }

    @Test
    void ocspInfoIsSetOnlyOnCertificatesIssuedByTheAuthority() throws Exception {
        // Five certificates are stored: trusted and system are issued by the CA; responder is also
        // issued by the CA but is registered as a responder; otherTrusted and otherSystem are
        // self-signed under a different key and must not be touched.
        TestSupport.ensureOpsKey();
        String trusted = storeTrusted(issued("trusted", TestSupport.keyPair("RSA", 2048)));
        String responder = storeTrusted(issued("responder", TestSupport.keyPair("RSA", 2048)));
        KeyPair otherKey = TestSupport.keyPair("RSA", 2048);
        String otherTrusted = storeTrusted(TestSupport.selfSigned("CN=" + TestSupport.unique("other"), otherKey));
        KeyPair key = TestSupport.keyPair("RSA", 2048);
        String systemName = TestSupport.unique("ocspkey");
        String system = PrivateKeyInfo.add(null, systemName, "admin", issued("system", key), key.getPrivate(), "sp", "kp");
        String otherSystem = PrivateKeyInfo.add(null, TestSupport.unique("ocspkey"), "admin",
                TestSupport.selfSigned("CN=other system", otherKey), otherKey.getPrivate(), "sp", "kp");
        // a responder certificate kept outside the CA store keeps its setting
        String respOid = new SCIOCSPResponder().add(null, TestSupport.unique("resp"), "admin", "SHA1", caOid, "300",
                "tp", "bp", "30", true, true, false, responder);
        // the authority hashes with SHA256: certificates are matched with the same algorithm
        String name = TestSupport.unique("authority");
        new SCICertAuthority().add(null, name, "admin", "SHA256", caOid, "always,both", null);
        String tool = SetAuthorityCertificatesOCSPInfo.class.getName();
        // the system certificate cache keeps what it read until the tool empties it, here in this JVM
        assertFalse("yes".equals(((PrivateKeyInfo) CacheManager.get("SYSTEM_CERTIFICATE_INFOS", systemName)).getOCSPInfo()));
        String out;
        try {
            SetAuthorityCertificatesOCSPInfo.main(new String[] {"-n", name, "yes"});
            assertEquals("yes", ((PrivateKeyInfo) CacheManager.get("SYSTEM_CERTIFICATE_INFOS", systemName)).getOCSPInfo());
            assertEquals("yes", new TrustedCertificateInfo(trusted).getOCSPInfo());
            assertEquals("yes", PrivateKeyInfo.getInstance(system).getOCSPInfo());
            assertFalse("yes".equals(new TrustedCertificateInfo(responder).getOCSPInfo()));
            assertFalse("yes".equals(new TrustedCertificateInfo(otherTrusted).getOCSPInfo()));
            assertFalse("yes".equals(PrivateKeyInfo.getInstance(otherSystem).getOCSPInfo()));
        } finally {
            // Runs in finally so the flags are set back to "no" and the responder row is removed
            // even if an assertion above fails; its output is checked afterwards.
            out = run(tool, "-n", name, "no");
            SCIOCSPResponder.delete(respOid);
        }
        assertFalse(out.contains("Failure"), out);
        assertEquals("no", new TrustedCertificateInfo(trusted).getOCSPInfo());
        assertEquals("no", PrivateKeyInfo.getInstance(system).getOCSPInfo());
    }

    @Test
    void requestBrokerReportsTheNistCheckOfStoredCertificates() throws Exception {
        TestSupport.ensureOpsKey();
        // A 1024-bit self-signed SHA1withRSA certificate is expected to be refused under the
        // strict mode.
        KeyPair weakKey = TestSupport.keyPair("RSA", 1024);
        String weak = storeTrusted(TestSupport.cert("CN=" + TestSupport.unique("weak"),
                weakKey, null, null, true, "SHA1withRSA"));
        KeyPair key = TestSupport.keyPair("RSA", 2048);
        String system = PrivateKeyInfo.add(null, TestSupport.unique("ocspkey"), "admin", issued("strong", key),
                key.getPrivate(), "sp", "kp");
        // strict NIST mode, on the shared test database
        File strict = TestSupport.sharedDbSettings(Map.of("security", Map.of("SECURITY_MODE", "3")));
        String tool = SCIOCSPRequestBroker.class.getName();
        // -t checks a trusted certificate by object ID; the weak one stops with the NIST message
        // before "Done calling" is printed.
        String out = TestSupport.runWith(strict, null, tool, "-t", weak).output;
        assertTrue(out.contains("SHA1withRSA is not allowed by NIST SP800-131a"), out);
        assertFalse(out.contains("Done calling"), out);
        // -s checks a system certificate, and the strong one completes.
        out = TestSupport.runWith(strict, null, tool, "-s", system).output;
        assertTrue(out.contains("Done calling getCertificate for system certificate " + system), out);
    }
}
