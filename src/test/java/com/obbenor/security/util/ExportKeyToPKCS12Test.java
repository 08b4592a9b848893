/*
 * Checks that the export programs write a stored system key and its certificate chain to a PKCS#12
 * file. Each export program runs in its own JVM through TestSupport.run. Each test first stores a
 * fresh key under a unique name with storedKey. It then runs the exporter with that name, an
 * output path and two passwords. Last, it reopens the file with the JDK's PKCS12 key store and
 * compares the chain and private key with the ones it stored.
 */
package com.obbenor.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;

/** Export of a system key and its chain to PKCS#12. */
class ExportKeyToPKCS12Test {

    /**
     * Adds a new chain and private key under the given name after making sure the ops key exists,
     * and returns the chain so the caller can compare the exported file against it.
     */
    private static TestSupport.Chain storedKey(String name) throws Exception {
        TestSupport.ensureOpsKey();
        TestSupport.Chain chain = TestSupport.chain("CN=" + name);
        PrivateKeyInfo.add(null, name, "admin", chain.certs, chain.key.getPrivate(), "store pass", "key pass");
        return chain;
    }

    /**
     * Opens the file with storePass and reads the entry under alias with keyPass. The chain must
     * match element by element. The key is compared by its RSA private exponent, so both keys must
     * be RSA keys.
     */
    private static void assertHoldsKeyAndChain(Path file, String storePass, String keyPass, String alias, TestSupport.Chain chain)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, storePass.toCharArray());
        }
        assertArrayEquals(chain.certs, ks.getCertificateChain(alias));
        assertEquals(((RSAPrivateKey) chain.key.getPrivate()).getPrivateExponent(),
                ((RSAPrivateKey) ks.getKey(alias, keyPass.toCharArray())).getPrivateExponent());
    }

    @Test
    void writesTheStoredKeyAndChain(@TempDir Path dir) throws Exception {
        String name = TestSupport.unique("p3");
        TestSupport.Chain chain = storedKey(name);
        Path out = dir.resolve("out.p12");
        // The "BC" key store protects the key with the store password, so both are the same here.
        TestSupport.Run run = TestSupport.run(null, ExportKeyToPKCS12.class.getName(), name, out.toString(), "p12 pass", "p12 pass");
        assertTrue(run.output.contains("Exporting " + name + " is done."), run.output);
        assertHoldsKeyAndChain(out, "p12 pass", "p12 pass", name, chain);
    }

    @Test
    void noMaskReadsThePassphraseFromStandardInput(@TempDir Path dir) throws Exception {
        String name = TestSupport.unique("p4");
        TestSupport.Chain chain = storedKey(name);
        Path out = dir.resolve("out.p12");
        // The first argument is fed to the program as standard input, one passphrase line. Unlike
        // the masked export, this run uses different store and key passwords.
        TestSupport.Run run = TestSupport.run("test-passphrase\n", ExportKeyToPKCS12NoMask.class.getName(), name, out.toString(),
                "store pass", "key pass");
        assertTrue(Files.exists(out), run.output);
        assertHoldsKeyAndChain(out, "store pass", "key pass", name, chain);
    }
}
