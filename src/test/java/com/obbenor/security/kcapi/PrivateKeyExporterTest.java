/*
 * Stores a key with a two-certificate chain, creates a role that grants only KEYCERT_VIEW, and has
 * a user with that role export the key as encrypted PEM, encrypted PKCS#8 DER and PKCS#12, and
 * then as a keycert PEM bundle. Each form is decoded with the password given for that export and
 * compared with the original private exponent, and the certificate stream with the first chain
 * certificate. A user with no role must get an exception.
 */
package com.obbenor.security.kcapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.acl.SCIPermission;
import com.obbenor.security.acl.SCIRole;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.acl.SCIUserDB;

/** Export of a system key as encrypted PEM, encrypted PKCS#8 DER, PKCS#12 and keycert bundle. */
class PrivateKeyExporterTest {

    /**
     * Decrypts a PEM or PKCS#8 encrypted object with the password, then compares private exponents
     * through the overload below.
     */
    private static void assertSameKey(TestSupport.Chain chain, Object encrypted, String password) throws Exception {
        assertSameKey(chain, TestSupport.decrypt(encrypted, password));
    }

    private static void assertSameKey(TestSupport.Chain chain, PrivateKey key) {
        assertEquals(((RSAPrivateKey) chain.key.getPrivate()).getPrivateExponent(), ((RSAPrivateKey) key).getPrivateExponent());
    }

    private static Certificate certificate(ByteArrayOutputStream os) throws Exception {
        // CertificateFactory reads either PEM or DER, so one helper serves both certificate
        // streams.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(os.toByteArray()));
    }

    @Test
    void exportsTheStoredKeyInEachFormatToAUserWhoMayView() throws Exception {
        String name = TestSupport.unique("pke");
        TestSupport.Chain chain = TestSupport.chain("CN=" + name);
        // The key is stored with separate store and key passwords, which the PKCS#12 export must
        // keep apart.
        String id = PrivateKeyInfo.add(null, name, "admin", chain.certs, chain.key.getPrivate(), "store pass", "key pass");
        SCIRole viewer = new SCIRole(TestSupport.unique("viewer"), SCIPermission.KEYCERT_VIEW);
        SCIUserDB.addRole(viewer);
        SCIUserContext user = TestSupport.user(TestSupport.unique("exporter"), "password", viewer);
        SCIUserDB.addUser(user);
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        ByteArrayOutputStream cert = new ByteArrayOutputStream();

        // PEM, with the key password and no store password as the example main passes them
        PrivateKeyExporter.getInstance(id).get(key, cert, "welcome", null, user);
        assertSameKey(chain, new PEMParser(new StringReader(key.toString())).readObject(), "welcome");
        assertEquals(chain.certs[0], certificate(cert));

        // The streams are reset so each format is checked on its own bytes.
        key.reset();
        cert.reset();
        PrivateKeyExporter.getInstance(id, PrivateKeyExporter.DERFormat).get(key, cert, "der pass", null, user);
        assertSameKey(chain, new PKCS8EncryptedPrivateKeyInfo(key.toByteArray()), "der pass");
        assertEquals(chain.certs[0], certificate(cert));

        // Only the key stream is reset, because the PKCS#12 check reads only the key bytes.
        key.reset();
        PrivateKeyExporter.getInstance(id, PrivateKeyExporter.PKCS12Format).get(key, cert, "key pass", "store pass", user);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The store password opens the file, and the key password opens the entry under the alias
        // "export_pkcs12".
        p12.load(new ByteArrayInputStream(key.toByteArray()), "store pass".toCharArray());
        assertSameKey(chain, (PrivateKey) p12.getKey("export_pkcs12", "key pass".toCharArray()));

        // The bundle holds the encrypted key and then both chain certificates in order, read one
        // after another from the same parser.
        PEMParser keycert = new PEMParser(new StringReader(PrivateKeyExporter.getKeycert(id, "kc pass", user)));
        assertSameKey(chain, keycert.readObject(), "kc pass");
        assertArrayEquals(chain.certs[0].getEncoded(), ((X509CertificateHolder) keycert.readObject()).getEncoded());
        assertArrayEquals(chain.certs[1].getEncoded(), ((X509CertificateHolder) keycert.readObject()).getEncoded());

        // an unknown user gets an error, not empty output
        assertThrows(Exception.class, () -> PrivateKeyExporter.getInstance(id).get(new ByteArrayOutputStream(),
                new ByteArrayOutputStream(), "welcome", null, TestSupport.user(TestSupport.unique("nobody"), "password", null)));
    }
}
