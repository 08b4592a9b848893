/*
 * Runs a trusted-certificate record through its whole database life: the uniqueness checks,
 * insert, lookup by ID and by name, listing, a status update that keeps the creation time, and
 * delete inside a transaction connection. A second test exports a CA record as a map of field
 * names to values and writes it to a file. A child JVM with its own settings copy imports that map
 * and writes its own export back to the same file. The maps must then match apart from the two
 * timestamp fields.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class CertificateStoreTest {

    /**
     * Info table and raw-certificate table names, passed to the lookup and delete calls as a pair.
     */
    private static final String TRUSTED = "TRUSTED_CERT_INFO";
    private static final String RAW_TRUSTED = "RAW_TRUSTED_CERT";

    private static X509Certificate newCert(String name) throws Exception {
        return TestSupport.selfSigned("CN=" + name + ", O=Store Test", TestSupport.keyPair("RSA", 2048));
    }

    @Test
    void trustedRecordIsStoredReadListedUpdatedAndDeleted() throws Exception {
        String name = TestSupport.unique("store");
        X509Certificate cert = newCert(name);
        TrustedCertificateInfo info = new TrustedCertificateInfo();
        info.getCertificateInfoFromRawCert(cert);
        info.setName(name);
        info.setUserName("admin");
        // Before insertion neither the certificate nor the name exists; after it both uniqueness
        // checks must fail.
        assertTrue(info.isCertUnique(TRUSTED));
        assertTrue(info.addToLocalUserDBTable(null));
        String id = info.getObjectID();
        // The upper-cased name still counts as taken, so the name check ignores case.
        assertFalse(CertificateInfoBase.isNameUnique(name.toUpperCase(), TRUSTED));
        assertFalse(info.isCertUnique(TRUSTED));

        TrustedCertificateInfo byId = TrustedCertificateInfo.getInstance(id);
        assertEquals(name, byId.getName());
        assertEquals(cert, byId.getRawCertificate());
        // Comparing getTime values compares instants, whatever Date subtype the record returns.
        assertEquals(cert.getNotBefore().getTime(), byId.getNotBefore().getTime());
        assertEquals(cert.getNotAfter().getTime(), byId.getNotAfter().getTime());
        TrustedCertificateInfo byName = new TrustedCertificateInfo();
        byName.getFromDB(name, TRUSTED, RAW_TRUSTED, true);
        assertEquals(id, byName.getObjectID());

        assertTrue(TrustedCertificateInfo.getCertificateInfos().stream()
                .anyMatch(o -> id.equals(((CertificateInfoBase) o).getObjectID())));
        // A parameterised condition on the NAME column, with the name as its value.
        ResultSet where = CertificateInfoBase.listWhere(TRUSTED, RAW_TRUSTED, "NAME = ?", name, null);
        assertTrue(where.next());
        assertEquals(id, where.getString("OBJECT_ID"));

        // a status update keeps the creation time
        Timestamp created = byId.getCreateDate();
        byId.setStatus(CertificateInfoBase.STATUS_HELD);
        // Only the status changes here; the reloaded record must keep the original creation
        // timestamp.
        byId.updateLocalUserDBTable(null);
        TrustedCertificateInfo held = TrustedCertificateInfo.getInstance(id);
        assertEquals(CertificateInfoBase.STATUS_HELD, held.getStatus());
        assertEquals(created, held.getCreateDate());

        Connection c = CertificateInfoBase.getDBTransConnection();
        try {
            // The delete runs on a transaction connection that the finally block returns, even if
            // the delete throws.
            held.deleteFromLocalDB(c, null, null, null, null, TRUSTED, RAW_TRUSTED);
        } finally {
            CertificateInfoBase.freeDBTransConnection(c);
        }
        // Once the row is gone, a lookup by ID throws rather than returning null, and the name
        // becomes free again.
        assertThrows(CertificateException.class, () -> TrustedCertificateInfo.getInstance(id));
        assertTrue(CertificateInfoBase.isNameUnique(name, TRUSTED));
    }

    @Test
    void exportedRecordImportsIntoASecondDatabaseUnchanged() throws Exception {
        String name = TestSupport.unique("export");
        X509Certificate cert = newCert(name);
        CACertificateInfo info = new CACertificateInfo();
        info.getCertificateInfoFromRawCert(cert);
        info.setName(name);
        info.setUserName("admin");
        info.setVerifyOnUse("validity");
        info.addToLocalUserDBTable(null);

        // Turns the export object into a map of field names to values, so the map can be written
        // to a file and compared.
        HashMap<String, Object> exported = TestSupport.fields(TrustedOrCACertificateInfoExportData.class,
                CertificateInfoBase.getForExport(info.getObjectID(), "CA_CERT_INFO", "RAW_CA_CERTIFICATE"));
        File data = File.createTempFile("export", ".ser");
        TestSupport.write(data, exported);
        // The Importer runs in a separate JVM with a copied settings file, so it works on its own
        // database.
        TestSupport.Run run = TestSupport.runWith(TestSupport.settingsCopy(Map.of()), null, Importer.class.getName(),
                data.getPath());
        // A nonzero exit, for example 1 from a failed import, fails the test and shows the child's
        // output.
        assertEquals(0, run.exitCode, run.output);

        Map<String, Object> imported = TestSupport.read(data);
        assertEquals(cert.getNotBefore().getTime(), ((java.util.Date) imported.get("m_NotBefore")).getTime());
        // the import stamps its own creation and modification times
        for (String stamped : new String[] { "m_Createdate", "m_Modifieddate" }) {
            exported.remove(stamped);
            imported.remove(stamped);
        }
        assertEquals(exported, imported);
    }

    /** Runs in a second JVM on its own database: imports the record in the file, exports it again into it. */
    public static class Importer {
        public static void main(String[] args) throws Exception {
            TrustedOrCACertificateInfoImport in = TestSupport.set(new TrustedOrCACertificateInfoImport(),
                    TestSupport.read(new File(args[0])));
            // Exit code 1 tells the parent test that the import failed.
            if (!CertificateInfoBase.importToLocalDB(in))
                System.exit(1);
            // Overwrites the input file with the re-exported fields; the parent test reads it back
            // after the child exits.
            TestSupport.write(new File(args[0]), TestSupport.fields(TrustedOrCACertificateInfoExportData.class,
                    CertificateInfoBase.getForExport(in.m_ssObjectID, in.m_ssInfoLocalTableName, in.m_ssRawCertLocalTableName)));
        }
    }
}
