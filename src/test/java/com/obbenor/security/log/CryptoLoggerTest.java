/*
 * Sends a message and an exception through CryptoLogger while System.err is captured, and checks
 * that the error line carries the cryptologger prefix and the exception's text.
 */
package com.obbenor.security.log;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CryptoLoggerTest {

    @Test
    void cryptoMessagesGoToTheCryptoLog() {
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before err is read.
        System.setErr(new PrintStream(err, true));
        try {
            CryptoLogger.get().logException("Problem instantiating SHA256", new Exception("no such algorithm"));
        } finally {
            // Restored in finally so a failure cannot leave later tests writing into the buffer.
            System.setErr(saved);
        }
        String text = err.toString();
        assertTrue(text.contains("[cryptologger] ERROR: Problem instantiating SHA256"), text);
        assertTrue(text.contains("no such algorithm"), text);
    }
}
