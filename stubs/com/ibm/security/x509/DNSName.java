/*
 * Stand-in for com.ibm.security.x509.DNSName, which no registry serves.
 * It is JDK 17 sun.security.x509.DNSName under this name.
 */
package com.ibm.security.x509;

import java.io.IOException;

/**
 * A DNS host name as a GeneralName.
 */
public class DNSName extends sun.security.x509.DNSName {

    public DNSName(String name) throws IOException {
        super(name);
    }
}
