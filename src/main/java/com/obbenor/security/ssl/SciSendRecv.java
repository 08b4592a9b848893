package com.obbenor.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the command and reply lines of an FTP control connection ("FTP" is the only
 * protocol). Lines end with CRLF. Input is read one byte at a time, so nothing after a line is
 * consumed: the TLS handshake that follows AUTH finds its bytes on the stream.
 */
public class SciSendRecv {

    private String proto = null;
    private InputStream in = null;
    private OutputStream out = null;

    public SciSendRecv(String proto, InputStream in, OutputStream out) {
        this.proto = proto;
        this.in = in;
        this.out = out;
    }

    /**
     * Reads one reply. A multi-line reply starts with "NNN-" and ends with the line that starts
     * with the same code followed by a space.
     *
     * @return FtpProtReply
     */
    public Object readReply() throws IOException {
        String line = readLine();
        if (line.length() < 3 || !Character.isDigit(line.charAt(0)) || !Character.isDigit(line.charAt(1))
                || !Character.isDigit(line.charAt(2)) || (line.length() > 3 && " -".indexOf(line.charAt(3)) < 0)) {
            throw new IOException("Invalid " + proto + " reply: " + line);
        }
        String code = line.substring(0, 3);
        StringBuffer message = new StringBuffer(line.length() > 3 ? line.substring(4) : "");
        if (line.length() > 3 && line.charAt(3) == '-') {
            do {
                line = readLine();
                boolean last = line.startsWith(code + " ") || line.equals(code);
                message.append('\n').append(last ? line.substring(3).trim() : line);
                if (last) {
                    break;
                }
            } while (true);
        }
        return new FtpProtReply(Integer.parseInt(code), message.toString());
    }

    /**
     * Sends a command and reads the reply.
     *
     * @return FtpProtReply
     */
    public Object command(String cmd) throws IOException {
        writeLine(cmd);
        return readReply();
    }

    /**
     * Sends a reply line.
     */
    public void reply(String reply) throws IOException {
        writeLine(reply);
    }

    /**
     * Reads one command line.
     *
     * @return FtpProtCmd
     */
    public Object readCmd() throws IOException {
        return new FtpProtCmd(readLine());
    }

    public void setInput(InputStream in) {
        this.in = in;
    }

    public void setOutput(OutputStream out) {
        this.out = out;
    }

    /**
     * Lets go of the streams without closing them: they belong to the connection, which stays
     * open.
     */
    public void close() {
        in = null;
        out = null;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException(proto + " connection closed");
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
    }

    private void writeLine(String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
