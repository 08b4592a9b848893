/*
 * Stand-in for com.trustpoint.pkcs.pkcs12.PKCS12PasswordKey, which no
 * registry serves. It holds the password that protects a PFX's integrity (MAC).
 */
package com.trustpoint.pkcs.pkcs12;

/**
 * The password for the MAC of a PFX.
 */
public class PKCS12PasswordKey {
    private final char[] m_password;

    public PKCS12PasswordKey(char[] password) {
        m_password = password;
    }

    char[] getPassword() {
        return m_password;
    }
}
