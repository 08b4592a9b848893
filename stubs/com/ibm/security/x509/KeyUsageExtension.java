/*
 * Stand-in for com.ibm.security.x509.KeyUsageExtension, which no registry serves.
 * It is JDK 17 sun.security.x509.KeyUsageExtension under this name.
 */
package com.ibm.security.x509;

import java.io.IOException;

/**
 * The key usage extension.
 */
public class KeyUsageExtension extends sun.security.x509.KeyUsageExtension {

    /**
     * @param bits the usages in X.509 order, digitalSignature first
     */
    public KeyUsageExtension(boolean[] bits) throws IOException {
        super(bits);
    }
}
