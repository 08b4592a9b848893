/*
 * Goes through the system key store end to end: add a key with a two-certificate chain, read it by
 * name, ID and listing, edit its name and owner, change its passwords, export it under an export
 * password and import it in a child JVM with its own database. Each child prints the values the
 * parent checks, and the parent builds the expected line from the original key and chain. Other
 * child runs convert a row whose store is only in the old RAW_STORE format, and check that
 * PrivateKeyInfo's main prints an entry, logs an audit line and deletes it.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obbenor.security.TestSupport;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;

/** The system key store and its print-and-delete main. */
class SystemKeyStoreTest {

    /**
     * Shared by the exporting test and the importing child, which must use the same password.
     */
    private static final String EXPORT_PASSWORD = "export pw";

    @Test
    void keyIsAddedReadEditedMovedToASecondSystemAndDeleted(@TempDir Path dir) throws Exception {
        String name = TestSupport.unique("sks");
        TestSupport.Chain chain = TestSupport.chain("CN=" + name);
        String id = PrivateKeyInfo.add(null, name, "admin", chain.certs, chain.key.getPrivate(), "store pass", "key pass");

        PrivateKeyInfo byName = PrivateKeyInfo.getInstanceByName(null, name);
        assertEquals(id, byName.getObjectID());
        assertArrayEquals(chain.certs, byName.getCertificates());
        assertEquals(name, PrivateKeyInfo.getInstanceByID(null, id).getName());
        assertTrue(PrivateKeyInfo.listIdAndName().stream().anyMatch(p -> id.equals(p.getObjectID()) && name.equals(p.getName())));

        // Passing the existing ID as the last argument updates that record and returns the same
        // ID, instead of adding a new row.
        assertEquals(id, PrivateKeyInfo.add(null, name + "e", "operator", chain.certs, chain.key.getPrivate(), "store pass", "key pass", "none", true, id));
        PrivateKeyInfo edited = PrivateKeyInfo.getInstance(id);
        assertEquals(name + "e", edited.getName());
        assertEquals("operator", edited.getUserName());

        byte[] system = "test-passphrase".getBytes(StandardCharsets.US_ASCII);
        // After this call the stored key store opens only with the new passwords, which getKeyPass
        // then reflects.
        edited.updatePasswords(null, system, system, "store pass 2", "key pass 2");
        assertEquals("key pass 2", new String(PrivateKeyInfo.getInstance(id).getKeyPass()));

        // The export opens the stored key store with the new passwords; a second system imports it.
        SystemCertificateInfoExport export = PrivateKeyInfo.getInstanceForExport(null, id, EXPORT_PASSWORD);
        File file = dir.resolve("export.ser").toFile();
        TestSupport.write(file, TestSupport.fields(SystemCertificateInfoExportData.class, export));
        // The child receives the export file and the edited name, which is the name the record
        // carries in the export.
        TestSupport.Run imported = TestSupport.runWith(TestSupport.settingsCopy(Map.of()), null,
                ImportOnSecondSystem.class.getName(), file.getPath(), name + "e");
        // The expected line uses values taken before the edit: usage bits from byName, 2 for the
        // two-certificate chain, the original private exponent and the first certificate's start
        // time.
        assertTrue(imported.output.contains("imported " + id + " usage " + Arrays.toString(byName.getKeyUsageBits())
                + " chain 2 key " + ((RSAPrivateKey) chain.key.getPrivate()).getPrivateExponent()
                + " from " + chain.certs[0].getNotBefore().getTime()), imported.output);

        PrivateKeyInfo.delete(null, id);
        // After delete, getInstance returns null rather than throwing.
        assertNull(PrivateKeyInfo.getInstance(id));
    }

    /** The second system: imports the export fields in args[0] and prints the entry args[1] as stored. */
    public static class ImportOnSecondSystem {
        public static void main(String[] args) throws Exception {
            SystemCertificateInfoExportData data = TestSupport.set(new SystemCertificateInfoExportData(),
                    TestSupport.read(new File(args[0])));
            // Decrypts with the same EXPORT_PASSWORD the parent used, then writes the entry into
            // this JVM's database.
            PrivateKeyInfo.importToLocalDB(null, data, EXPORT_PASSWORD);
            PrivateKeyInfo info = PrivateKeyInfo.getInstanceByName(null, args[1]);
            System.out.println("imported " + info.getObjectID() + " usage " + Arrays.toString(info.getKeyUsageBits()) + " chain "
                    + info.getCertificates().length + " key " + ((RSAPrivateKey) info.getPrivateKey()).getPrivateExponent()
                    + " from " + info.getKeyNotBefore().getTime());
        }
    }

    @Test
    void oldKeyStoresAreConverted() throws Exception {
        // Only key store types with an encryption provider in KeyStoreProviderMap are converted.
        File settings = TestSupport.settingsCopy(Map.of("security", Map.of("KeyStoreProviderMap", "SCIKS,SCIKS,false,NULL,SunJCE")));
        // The child gets a settings copy whose KeyStoreProviderMap entry makes SCIKS eligible for
        // conversion.
        TestSupport.Run run = TestSupport.runWith(settings, null, ConvertOnOldSystem.class.getName());
        assertTrue(run.output.contains("converted key true chain 2"), run.output);
    }

    /**
     * A system whose one key row holds its store in the old format (RAW_STORE) and none in the new
     * one (RAW_STORE_NEW): converts it and prints whether the key and chain read back.
     */
    public static class ConvertOnOldSystem {
        public static void main(String[] args) throws Exception {
            TestSupport.Chain chain = TestSupport.chain("CN=old");
            // Adding the key first creates the row and its blobs in the current format.
            String id = PrivateKeyInfo.add(null, "old", "admin", chain.certs, chain.key.getPrivate(), "store pass", "key pass");
            // Registering the converter provider makes the old "SCIConvertKS" store type
            // available, so a store in the old format can be written.
            Security.addProvider(new SCIConvertKS());
            KeyStore old = KeyStore.getInstance("SCIConvertKS");
            old.load(null, null);
            old.setKeyEntry("Key", chain.key.getPrivate(), "key pass".toCharArray(), chain.certs);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            old.store(os, "store pass".toCharArray());
            // RAW_STORE holds a reference to the blob, which updateBlob then uses to replace the
            // content with the old-format store.
            String blob = TestSupport.sql("SELECT RAW_STORE FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ?", id);
            try (Connection c = Conn.getConnection()) {
                JDBCService.updateBlob(c, blob, os.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
            }
            // With RAW_STORE_NEW cleared, the row has a store only in the old format, which is the
            // state convertKeyStores looks for.
            TestSupport.sql("UPDATE CERTS_AND_PRI_KEY SET RAW_STORE_NEW = NULL WHERE OBJECT_ID = ?", id);
            PrivateKeyInfo.convertKeyStores();
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(id);
            // Prints whether the converted store yields the same private exponent, and the chain
            // length, which should be 2.
            System.out.println("converted key " + ((RSAPrivateKey) chain.key.getPrivate()).getPrivateExponent()
                    .equals(((RSAPrivateKey) info.getPrivateKey()).getPrivateExponent()) + " chain " + info.getCertificates().length);
        }
    }

    @Test
    void mainPrintsTheEntryThenDeletesIt() throws Exception {
        String name = TestSupport.unique("p9");
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        PrivateKeyInfo.add(null, name, "admin", TestSupport.selfSigned("CN=" + name, kp), kp.getPrivate(), "store pass", "key pass");

        // Runs main with the system passphrase and the entry name; it prints the entry and then
        // deletes it.
        TestSupport.Run run = TestSupport.run(null, PrivateKeyInfo.class.getName(), "test-passphrase", name);
        assertTrue(run.output.contains("Name= " + name), run.output);
        // The delete must also write an audit line through the logger.
        assertTrue(run.output.contains("[audit] INFO: admin audit 1 NORMAL: user UserID delete system certificate "), run.output);
        assertNull(PrivateKeyInfo.getInstanceByName(null, name));
    }
}
