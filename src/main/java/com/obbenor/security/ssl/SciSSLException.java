package com.obbenor.security.ssl;

/**
 * Checked exception for failures while setting up a secure (TLS) connection.
 */
public class SciSSLException extends Exception {

    public SciSSLException(String msg) {
        super(msg);
    }
}
