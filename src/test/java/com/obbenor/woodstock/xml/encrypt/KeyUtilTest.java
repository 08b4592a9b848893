/*
 * Checks KeyUtil against entries stored through the kcapi classes. A new RSA pair and a
 * self-signed certificate are added as a private key entry and as a trusted certificate under
 * unique names, then looked up by alias. The tests also cover secret key generation and the
 * KeyUtilException raised for unknown aliases and for a SHA1-signed certificate under security
 * mode 2.
 */
package com.obbenor.woodstock.xml.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.obbenor.security.nist.SCISecurityMode;

class KeyUtilTest {

    @Test
    void keysAreFoundByAliasAndSecretKeysAreMade() throws Exception {
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        String name = TestSupport.unique("xmlenc");
        X509Certificate cert = TestSupport.selfSigned("CN=" + name + ",O=Obbenor", kp);
        // Stores the private key with its certificate under name, protected by the store and key
        // passwords.
        PrivateKeyInfo.add(null, name, "admin", cert, kp.getPrivate(), "store pass", "key pass");
        String trusted = TestSupport.store(new TrustedCertificateInfo(), cert, "none").getName();

        KeyUtil util = new KeyUtil();
        assertEquals(kp.getPublic(), util.getTrustedCert(trusted));
        // The expected DN has a space after the comma, unlike the one given at creation.
        assertEquals("CN=" + name + ", O=Obbenor", util.getDNInfo());
        // Only the private exponent is compared, not the key objects themselves.
        assertEquals(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent(),
                ((RSAPrivateKey) util.getPrivateKey(name)).getPrivateExponent());
        // With no key material given, the AES key comes out at 16 bytes.
        assertEquals(16, util.generateSecretKey("AES").getEncoded().length);
        // 24 bytes is the length of the DESede key material passed in.
        assertEquals("DESede", util.generateSecretKey("DESede", new byte[24]).getAlgorithm());
    }

    @Test
    void unknownAliasesAndNonCompliantCertificatesGiveKeyUtilException() throws Exception {
        KeyUtil util = new KeyUtil();
        String unknown = TestSupport.unique("nokey");
        assertThrows(KeyUtilException.class, () -> util.getPrivateKey(unknown));
        assertThrows(KeyUtilException.class, () -> util.getTrustedCert(unknown));

        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        String sha1 = TestSupport.store(new TrustedCertificateInfo(),
                TestSupport.cert("CN=sha1", kp, null, null, true, "SHA1withRSA"), "none").getName();
        // SECURITY_MODE is a shared static, so it is saved here and restored in finally to keep
        // other tests on the original mode.
        int saved = SCISecurityMode.SECURITY_MODE;
        try {
            // With the mode at 2, getTrustedCert rejects the SHA1-signed certificate with a
            // message that cites NIST SP800-131a.
            SCISecurityMode.SECURITY_MODE = 2;
            KeyUtilException e = assertThrows(KeyUtilException.class, () -> util.getTrustedCert(sha1));
            assertTrue(e.getMessage().contains("NIST SP800-131a"), e.getMessage());
        } finally {
            SCISecurityMode.SECURITY_MODE = saved;
        }
    }
}
