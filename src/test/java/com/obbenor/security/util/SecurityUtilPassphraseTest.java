/*
 * Tests SecurityUtil's passphrase, password-hash and signed-command helpers against the system
 * keys in the test database. The passphrase test sets a wrong passphrase and checks that both
 * validators reject it. It unsets that passphrase in finally, then restores the one from the test
 * settings. The signature test checks the query string from getSecureSig against the OpsKey
 * certificate.
 */
package com.obbenor.security.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.ValidateSystemPassphrase;

class SecurityUtilPassphraseTest {

    @Test
    void systemPassphraseIsCheckedAgainstTheSystemKeys() throws Exception {
        TestSupport.ensureOpsKey();
        TestSupport.ensureSystemKey("OpsDrv");
        try {
            SecurityUtil.setPassphrase("not the passphrase".getBytes());
            assertFalse(ValidateSystemPassphrase.validateSystemPassphrase());
            SecurityUtil.setPassphrase("not the passphrase".getBytes());
            assertFalse(SecurityUtil.testPassphrase());
        } finally {
            SecurityUtil.unsetPassphrase();
        }
        SecurityUtil.ensurePassphraseSet(); // passphrase= of the test settings
        assertTrue(ValidateSystemPassphrase.validateSystemPassphrase());
        assertTrue(SecurityUtil.testPassphrase());
    }

    @Test
    void passwordHashMatchesOnlyTheSamePassword() {
        // The hash must accept the exact password and reject one that differs only in case. A
        // second hashPassword of the same password must still match the first through
        // validateEncodedPasswordHash.
        String hash = SecurityUtil.hashPassword("s3cret");
        assertTrue(SecurityUtil.validatePasswordHash("s3cret", hash));
        assertFalse(SecurityUtil.validatePasswordHash("S3cret", hash));
        assertTrue(SecurityUtil.validateEncodedPasswordHash(SecurityUtil.hashPassword("s3cret"), hash));
        assertFalse(SecurityUtil.validateEncodedPasswordHash(SecurityUtil.hashPassword("other"), hash));
    }

    @Test
    void signedCommandVerifiesWithTheOpsKeyCertificate() throws Exception {
        TestSupport.ensureOpsKey();
        // a signature with another key first: the command is still signed with OpsKey
        String other = TestSupport.unique("signer");
        TestSupport.ensureSystemKey(other);
        // A signature is first made with a different system key, so the test shows that
        // getSecureSig does not pick up that key.
        SecurityUtil.createSignature("other", other);
        String query = SecurityUtil.getSecureSig("shutdown", true);
        // The query must have the form ?sig=<URL-encoded Base64 signature>&seckey=<URL-encoded
        // signed text>. matches() requires the whole string to fit that pattern.
        Matcher m = Pattern.compile("\\?sig=([^&]+)&seckey=(.+)").matcher(query);
        assertTrue(m.matches(), query);
        String secKey = URLDecoder.decode(m.group(2), StandardCharsets.US_ASCII);
        assertTrue(secKey.startsWith("shutdown:"), secKey);

        // The signature is verified with SHA256withRSA over the decoded seckey text as US-ASCII
        // bytes, using the OpsKey certificate's public key.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(PrivateKeyInfo.getInstanceByName(null, "OpsKey").getCertificate().getPublicKey());
        verifier.update(secKey.getBytes(StandardCharsets.US_ASCII));
        assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(m.group(1), StandardCharsets.US_ASCII))));
    }
}
