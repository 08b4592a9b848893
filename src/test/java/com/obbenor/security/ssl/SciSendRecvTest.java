/*
 * Drives SciSendRecv in FTP mode over in-memory streams to check how it writes a command and how
 * it parses replies into an FtpProtReply.
 */
package com.obbenor.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SciSendRecvTest {

    @Test
    void commandWritesTheLineAndReadsOnlyItsReply() throws Exception {
        // the byte after the reply belongs to the TLS handshake and must stay on the stream
        ByteArrayInputStream in = new ByteArrayInputStream("234 AUTH TLS OK.\r\n\u0016".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // command writes the line ended by CRLF and then reads one reply; getType is the first
        // digit of the code, so 234 gives type 2.
        FtpProtReply reply = (FtpProtReply) new SciSendRecv("FTP", in, out).command("AUTH TLS");

        assertEquals("AUTH TLS\r\n", out.toString(StandardCharsets.ISO_8859_1));
        assertEquals(234, reply.getCode());
        assertEquals(2, reply.getType());
        assertEquals("AUTH TLS OK.", reply.getMessage());
        // The 0x16 byte is still readable, so reading stopped at the LF that ends the reply.
        assertEquals(0x16, in.read());
    }

    @Test
    void multiLineReplyRunsToTheLineWithItsCodeAndASpace() throws Exception {
        String lines = "211-Extensions supported:\r\n AUTH TLS\r\n211-PBSZ\r\n211 End\r\n";
        SciSendRecv ssr = new SciSendRecv("FTP", new ByteArrayInputStream(lines.getBytes(StandardCharsets.ISO_8859_1)), null);

        FtpProtReply reply = (FtpProtReply) ssr.readReply();

        assertEquals(211, reply.getCode());
        // The reply ends only at "211 End": the "211-PBSZ" line in between keeps its prefix, the
        // first and last lines lose their code and separator, and the lines are joined with LF.
        assertEquals("Extensions supported:\n AUTH TLS\n211-PBSZ\nEnd", reply.getMessage());
    }
}
