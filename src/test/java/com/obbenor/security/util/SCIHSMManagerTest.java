package com.obbenor.security.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.opsutilities.DBPasswords;
import com.obbenor.security.opsutilities.WPasswords;
import com.obbenor.woodstock.util.frame.Manager;

/**
 * The HSM jobs over the SoftHSM2 token that .ci/run sets up and names in SECURITY_HSM_CONFIG (its
 * SunPKCS11 configuration); without it these tests are skipped. The tests delete every entry of
 * that token. Programs run in their own JVM, with settings that turn the HSM on.
 */
class SCIHSMManagerTest {

    static final String TOKEN_CONFIG = System.getenv("SECURITY_HSM_CONFIG");

    /** The token's user PIN, as the test settings name it. */
    static final String PIN = Manager.getProperties("hsm").getProperty("HSM_PASSWORD");

    @TempDir
    Path dir;

    /** Settings on the shared test database with the HSM on and the given HSM_PASSWORD. */
    static File hsmSettings(String password) throws Exception {
        assumeTrue(TOKEN_CONFIG != null && new File(TOKEN_CONFIG).isFile(), "no SoftHSM2 token (SECURITY_HSM_CONFIG)");
        return TestSupport.sharedDbSettings(Map.of("hsm", Map.of("HSM_ENABLED", "true",
                "HSM_CONFIG_FILE_LOCATION", TOKEN_CONFIG, "HSM_PASSWORD", password)));
    }

    static String hsm(File settings, String alias, String action) throws Exception {
        TestSupport.Run run = TestSupport.runWith(settings, null, SCIHSMManager.class.getName(), alias, action);
        assertFalse(run.output.contains("Usage:"), run.output);
        return run.output;
    }

    /**
     * Started with HSM settings: without arguments prints what the manager gives, with a system key
     * name prints its key store type, its certificate's issuer and whether its key signs for its certificate.
     */
    public static class Probe {
        public static void main(String[] args) throws Exception {
            SCIHSMManager m = SCIHSMManager.getInstance();
            if (args.length == 0) {
                KeyStore ks = m.getHSMKeyStore();
                SecureRandom random = m.getRandomNumberGenerator();
                random.nextBytes(new byte[16]);
                System.out.println("probe: " + m.isHSMEnabled() + " " + m.getHSMPassword() + " " + ks.getType() + " "
                        + ks.getProvider().getName() + " " + random.getAlgorithm() + " " + random.getProvider().getName());
            } else {
                PrivateKeyInfo info = PrivateKeyInfo.getInstanceByName(null, args[0]);
                X509Certificate cert = (X509Certificate) info.getCertificate();
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initSign(info.getPrivateKey());
                sig.update(args[0].getBytes());
                byte[] signature = sig.sign();
                sig.initVerify(cert);
                sig.update(args[0].getBytes());
                System.out.println("probe: " + info.getKeyStoreType() + " " + cert.getIssuerX500Principal().getName()
                        + " " + sig.verify(signature));
            }
            System.exit(0);
        }
    }

    @Test
    void managerOpensTheTokenWithThePasswordInEachForm() throws Exception {
        // The test settings keep the HSM off: no key store, nothing to open.
        SCIHSMManager off = SCIHSMManager.getInstance();
        assertFalse(off.isHSMEnabled());
        assertNull(off.getHSMKeyStore());

        for (String password : List.of(PIN, "OBSCURED:" + WPasswords.encrypt(PIN), "ENCRYPTED:" + DBPasswords.encrypt(PIN))) {
            TestSupport.Run run = TestSupport.runWith(hsmSettings(password), null, Probe.class.getName());
            assertTrue(run.output.contains("probe: true " + PIN + " PKCS11IMPLKS IBMPKCS11Impl PKCS11DeviceRNG IBMPKCS11Impl"),
                    run.output);
        }
    }

    /**
     * Makes a request on the HSM with the request tool, then drops its row (the test deletes the
     * key); returns the alias of its key entry on the token.
     */
    String tokenEntry(File settings) throws Exception {
        String name = TestSupport.unique("hsmentry");
        File props = CertificateSigningRequestTest.props(dir, name, "keystoretype", "PKCS11IMPLKS");
        TestSupport.Run run = CertificateSigningRequestTest.csr(settings, "create", props);
        TestSupport.sql("DELETE FROM CERT_SIGNING_REQ WHERE NAME = ?", name);
        Matcher m = Pattern.compile("Using keystore alias (\\S+)").matcher(run.output);
        assertTrue(m.find(), run.output);
        return m.group(1);
    }

    @Test
    void entriesOnTheTokenAreShownAndDeleted() throws Exception {
        File settings = hsmSettings(PIN);
        String first = tokenEntry(settings);
        String second = tokenEntry(settings);

        String shown = hsm(settings, first, "show");
        assertTrue(shown.contains("Certificate: ") && shown.contains("Private key: "), shown);
        assertTrue(hsm(settings, first, "delete").contains("Deleted alias=" + first));
        assertFalse(hsm(settings, first, "show").contains("Certificate: "));

        String all = hsm(settings, "all", "show");
        assertTrue(all.contains("Alias: " + second) && !all.contains("Alias: " + first), all);
        hsm(settings, "all", "delete");
        assertFalse(hsm(settings, "all", "show").contains("Alias: "));
    }
}
