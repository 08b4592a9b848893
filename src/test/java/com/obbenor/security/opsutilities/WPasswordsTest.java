/*
 * Checks that a passphrase obscured by WPasswords can serve as the enc_pass setting of
 * DBPasswords, which then encrypts without asking for a passphrase. It also checks that an
 * enc_pass that yields no usable passphrase sends DBPasswords back to its prompt. The -q mode of
 * WPasswords is driven through standard input, and the enc_pass it prints is decrypted back with
 * WPasswords.decrypt.
 */
package com.obbenor.security.opsutilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.TestSupport.Run;

class WPasswordsTest {

    private static final String MAIN = "com.obbenor.security.opsutilities.WPasswords";

    @Test
    void obscuredPassphraseIsAcceptedAsEncPass() throws Exception {
        // Called before any child run, so that WPasswords in the child process and the direct
        // decrypt call below work with the same ops key.
        TestSupport.ensureOpsKey();
        Run w = TestSupport.run(null, MAIN, "test-passphrase");
        assertEquals(0, w.exitCode, w.output);
        // The obscured value is the last line WPasswords prints, so lastLine skips any text
        // printed before it.
        String encPass = DBPasswordsTest.lastLine(w.output);

        Run db = TestSupport.runWith(DBPasswordsTest.sharedDbSettings(Map.of("enc_pass", encPass)), null,
                DBPasswordsTest.MAIN, "-encrypt", "x");
        assertEquals(0, db.exitCode, db.output);
        assertFalse(db.output.contains("Enter passphrase"), db.output);
        assertTrue(db.output.contains("Encrypted string is:"), db.output);

        // -q asks twice until both entries are the same
        Run q = TestSupport.run("a\nb\nsecond\nsecond\n", MAIN, "-q");
        assertTrue(q.output.contains("please retry"), q.output);
        // The first pair "a"/"b" does not match, so "second" is the value that gets obscured; the
        // regex takes the token after "enc_pass = ".
        Matcher m = Pattern.compile("enc_pass = (\\S+)").matcher(q.output);
        assertTrue(m.find(), q.output);
        assertEquals("second", WPasswords.decrypt(m.group(1)));
    }

    @Test
    void encPassThatDoesNotDecryptLeadsToThePrompt() throws Exception {
        TestSupport.ensureOpsKey();
        // A value from WPasswords.encrypt with other inputs than the obscuring uses, so
        // DBPasswords gets no passphrase from it; the passphrase is then supplied on standard
        // input.
        String otherKey = WPasswords.encrypt("another", "key", "test-passphrase");
        Run db = TestSupport.runWith(DBPasswordsTest.sharedDbSettings(Map.of("enc_pass", otherKey)),
                "test-passphrase\n", DBPasswordsTest.MAIN, "-encrypt", "x");
        assertEquals(0, db.exitCode, db.output);
        assertTrue(db.output.contains("Enter passphrase"), db.output);
        assertTrue(db.output.contains("Encrypted string is:"), db.output);
    }
}
