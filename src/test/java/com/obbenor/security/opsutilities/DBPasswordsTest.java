/*
 * Runs the DBPasswords program through TestSupport and reads the last line of its output. One test
 * checks that -encrypt output carries the ENCRYPTED: prefix and that -decrypt returns the
 * original, including under -gui with no display. The other feeds passphrase lines on standard
 * input, using shared database settings with no stored passphrase, to check the prompt. That test
 * expects one retry to succeed and five wrong entries to end the program with an error.
 */
package com.obbenor.security.opsutilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.TestSupport.Run;

class DBPasswordsTest {

    /**
     * The class is named as a string and started through TestSupport, not called directly.
     */
    static final String MAIN = "com.obbenor.security.opsutilities.DBPasswords";

    /** Settings on the shared test database (with its OpsKey), without the clear passphrase, with these security keys. */
    static File sharedDbSettings(Map<String, String> security) throws Exception {
        // A HashMap copy is needed because Map.of rejects null values and the caller's map may be
        // immutable; mapping passphrase to null leaves no clear passphrase in the settings.
        Map<String, String> sec = new HashMap<>(security);
        sec.put("passphrase", null);
        return TestSupport.sharedDbSettings(Map.of("security", sec));
    }

    /**
     * Trims the output, splits on any line break and returns the last line trimmed; "a\nb\n" gives
     * "b", and empty output gives "".
     */
    static String lastLine(String output) {
        String[] lines = output.trim().split("\\R");
        return lines[lines.length - 1].trim();
    }

    @Test
    void encryptedValueDecryptsToTheOriginal() throws Exception {
        TestSupport.ensureOpsKey();
        Run enc = TestSupport.run(null, MAIN, "-encrypt", "a secret value");
        assertEquals(0, enc.exitCode, enc.output);
        String value = lastLine(enc.output);
        assertTrue(value.startsWith("ENCRYPTED:"), enc.output);

        Run dec = TestSupport.run(null, MAIN, "-decrypt", value);
        assertEquals(0, dec.exitCode, dec.output);
        assertEquals("a secret value", lastLine(dec.output));

        // -gui without a display reads the passphrase from standard input
        Run gui = TestSupport.runWith(sharedDbSettings(Map.of()), "test-passphrase\n", MAIN, "-gui", "-decrypt", value);
        assertEquals("a secret value", lastLine(gui.output), gui.output);
    }

    @Test
    void typedPassphraseIsCheckedAgainstOpsKeyUpToFiveTimes() throws Exception {
        TestSupport.ensureOpsKey();
        File settings = sharedDbSettings(Map.of());
        // One wrong line, then the right one: after the first failure 4 retries remain, and
        // encryption goes ahead.
        Run retry = TestSupport.runWith(settings, "wrong\ntest-passphrase\n", MAIN, "-encrypt", "x");
        assertEquals(0, retry.exitCode, retry.output);
        assertTrue(retry.output.contains("Remaining retries = '4'"), retry.output);
        assertTrue(retry.output.contains("Encrypted string is:"), retry.output);

        // Five wrong lines use up every attempt, so the sixth line is never used and the program
        // exits with a nonzero code.
        Run fail = TestSupport.runWith(settings, "a\nb\nc\nd\ne\ntest-passphrase\n", MAIN, "-encrypt", "x");
        assertNotEquals(0, fail.exitCode, fail.output);
        assertTrue(fail.output.contains("Incorrect Passphrase Entered!"), fail.output);
        assertFalse(fail.output.contains("Encrypted string is:"), fail.output);
    }
}
