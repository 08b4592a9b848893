package com.obbenor.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import com.obbenor.security.acl.SCIRole;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.woodstock.util.frame.jdbc.Conn;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Shared test helpers: key pairs and certificates made with BouncyCastle, a program started the way
 * bin/run starts it (a separate JVM on the test class path), and a copy of the test settings with
 * other values (for example another database).
 */
public final class TestSupport {

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestSupport() {
    }

    /** A name no other test uses, for keys and certificates stored in the shared test database. */
    public static String unique(String prefix) {
        return prefix + SERIAL.incrementAndGet();
    }

    public static KeyPair keyPair(String alg, int bits) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        kpg.initialize(bits);
        return kpg.generateKeyPair();
    }

    /** A certificate for subject/subjectKey signed by issuerCert's key (self-signed when issuerCert is null). */
    public static X509Certificate cert(String subject, KeyPair subjectKey, X509Certificate issuerCert,
            PrivateKey issuerKey, boolean ca, String sigAlg) throws Exception {
        return cert(subject, subjectKey, issuerCert, issuerKey, ca, sigAlg, 0);
    }

    /** The same with a key usage extension of these BouncyCastle KeyUsage bits (none when 0). */
    public static X509Certificate cert(String subject, KeyPair subjectKey, X509Certificate issuerCert,
            PrivateKey issuerKey, boolean ca, String sigAlg, int keyUsage) throws Exception {
        return cert(subject, subjectKey, issuerCert, issuerKey, ca, sigAlg, keyUsage, null);
    }

    /** The same with an Authority Information Access extension naming this OCSP responder address (none when null). */
    public static X509Certificate cert(String subject, KeyPair subjectKey, X509Certificate issuerCert,
            PrivateKey issuerKey, boolean ca, String sigAlg, int keyUsage, String ocspUrl) throws Exception {
        X500Principal subjectName = new X500Principal(subject);
        X500Principal issuerName = issuerCert == null ? subjectName : issuerCert.getSubjectX500Principal();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 3600000L),
                new Date(now + 365L * 86400000L), subjectName, subjectKey.getPublic());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(subjectKey.getPublic()));
        if (issuerCert != null)
            b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerCert));
        if (keyUsage != 0)
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (ocspUrl != null)
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        PrivateKey signer = issuerCert == null ? subjectKey.getPrivate() : issuerKey;
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).build(signer)));
    }

    public static X509Certificate selfSigned(String subject, KeyPair kp) throws Exception {
        return cert(subject, kp, null, null, true, "SHA256withRSA");
    }

    public static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** An RSA key pair with its chain: its certificate (digitalSignature usage) issued by a new CA, then the CA's. */
    public static final class Chain {
        public final KeyPair key;
        public final X509Certificate[] certs;

        Chain(KeyPair key, X509Certificate[] certs) {
            this.key = key;
            this.certs = certs;
        }
    }

    public static Chain chain(String subject) throws Exception {
        KeyPair caKey = keyPair("RSA", 2048);
        X509Certificate ca = selfSigned("CN=CA of " + subject, caKey);
        KeyPair kp = keyPair("RSA", 2048);
        return new Chain(kp, new X509Certificate[] {
                cert(subject, kp, ca, caKey.getPrivate(), false, "SHA256withRSA", KeyUsage.digitalSignature), ca });
    }

    /**
     * Makes the system key "OpsKey" in the test database unless it is there: the key that the system
     * passphrase (passphrase= in the test settings) is checked against.
     */
    public static void ensureOpsKey() throws Exception {
        ensureSystemKey("OpsKey");
    }

    /** Makes the system key of this name (RSA, self-signed) in the test database unless it is there. */
    public static synchronized void ensureSystemKey(String name) throws Exception {
        if (PrivateKeyInfo.getInstanceByName(null, name) == null) {
            KeyPair kp = keyPair("RSA", 2048);
            PrivateKeyInfo.add(null, name, "admin", selfSigned("CN=" + name, kp), kp.getPrivate(), "store pass", "key pass");
        }
    }

    /** Stores cert under a new name in the store of info (CA or trusted), checked on use as verifyOnUse says. */
    public static <T extends CertificateInfoBase> T store(T info, X509Certificate cert, String verifyOnUse) throws Exception {
        boolean ca = info instanceof CACertificateInfo;
        info.getCertificateInfoFromRawCert(cert);
        info.setName(unique("cert"));
        info.setVerifyOnUse(verifyOnUse);
        info.addToLocalUserDBTable(ca ? "CA_CERT_INFO" : "TRUSTED_CERT_INFO", ca ? "RAW_CA_CERTIFICATE" : "RAW_TRUSTED_CERT",
                null);
        return info;
    }

    /** A key/certificate user as the user database and the permission checks take it. */
    public static SCIUserContext user(String name, String credential, SCIRole role) {
        SCIUserContext uctx = new SCIUserContext();
        uctx.setPrincipal(name);
        uctx.setCredential(credential);
        uctx.setRole(role);
        return uctx;
    }

    /** The private key of an encrypted PKCS#8 structure (as PEMParser reads it), decrypted with password. */
    public static PrivateKey decrypt(Object encrypted, String password) throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        return new JcaPEMKeyConverter().setProvider(bc).getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) encrypted).decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bc).build(password.toCharArray())));
    }

    /** The public fields that type declares, by name, of data: an export record as it goes to another system. */
    public static HashMap<String, Object> fields(Class<?> type, Object data) throws Exception {
        HashMap<String, Object> fields = new HashMap<>();
        for (Field f : type.getFields())
            fields.put(f.getName(), f.get(data));
        return fields;
    }

    /** Writes fields to file for read, in this program or another. */
    public static void write(File file, HashMap<String, Object> fields) throws IOException {
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file))) {
            os.writeObject(fields);
        }
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> read(File file) throws Exception {
        try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(file))) {
            return (HashMap<String, Object>) is.readObject();
        }
    }

    /** Sets these fields on the public fields of data, by name; returns data. */
    public static <T> T set(T data, Map<String, Object> fields) throws Exception {
        for (Map.Entry<String, Object> e : fields.entrySet())
            data.getClass().getField(e.getKey()).set(data, e.getValue());
        return data;
    }

    /** Runs a statement on the test database; for a query, the first column of its first row. */
    public static String sql(String statement, String... values) throws Exception {
        Connection c = Conn.getConnection();
        try (PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++)
                ps.setString(i + 1, values[i]);
            if (!ps.execute())
                return null;
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            Conn.freeConnection(c);
        }
    }

    /** The test settings folder that surefire names. */
    public static File settings() {
        return new File(System.getProperty("security.properties.dir"));
    }

    /**
     * A copy of the test settings in a new folder, with its own database, and with the given keys
     * changed in the named sets (set name to key/value pairs; a null value removes the key).
     */
    public static File settingsCopy(Map<String, Map<String, String>> changes) throws IOException {
        Path dir = Files.createTempDirectory(settings().getParentFile().toPath(), "settings");
        for (File f : settings().listFiles())
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        Path jdbc = dir.resolve("jdbc.properties");
        Files.writeString(jdbc, Files.readString(jdbc).replace("file=../testdb/security", "file=db/security"));
        for (Map.Entry<String, Map<String, String>> set : changes.entrySet()) {
            Path p = dir.resolve(set.getKey() + ".properties");
            Properties props = new Properties();
            if (Files.exists(p))
                props.load(Files.newInputStream(p));
            set.getValue().forEach((k, v) -> { if (v == null) props.remove(k); else props.put(k, v); });
            try (OutputStream os = Files.newOutputStream(p)) {
                props.store(os, null);
            }
        }
        return dir.toFile();
    }

    /** The same on the shared test database (with its OpsKey) instead of a database of its own. */
    public static File sharedDbSettings(Map<String, Map<String, String>> changes) throws IOException {
        Map<String, Map<String, String>> all = new HashMap<>(changes);
        all.put("jdbc", Map.of("file", new File(settings(), "../testdb/security").getCanonicalPath()));
        return settingsCopy(all);
    }

    /** What a program printed (standard output and error together) and its exit code. */
    public static final class Run {
        public final int exitCode;
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Starts mainClass in a new JVM as bin/run does, with the test settings, feeding it stdin. */
    public static Run run(String stdin, String mainClass, String... args) throws Exception {
        return runWith(settings(), stdin, mainClass, args);
    }

    public static Run runWith(File settingsDir, String stdin, String mainClass, String... args) throws Exception {
        return runWithOptions(settingsDir, List.of(), stdin, mainClass, args);
    }

    /** As runWith, with extra JVM options (for example -Dsecurity.debug=true) before the main class. */
    public static Run runWithOptions(File settingsDir, List<String> jvmOptions, String stdin, String mainClass,
            String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "-Dsecurity.properties.dir=" + settingsDir.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(jvmOptions);
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null)
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        return new Run(p.exitValue(), out.toString(StandardCharsets.UTF_8));
    }
}
