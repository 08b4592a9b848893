package com.obbenor.security.ssl;

/**
 * An FTP server refused a security command (AUTH, PBSZ or PROT) with a permanent error reply.
 */
public class FtpSSLError extends Exception {

    public FtpSSLError(String msg) {
        super(msg);
    }
}
