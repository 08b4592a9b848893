/*
 * Stand-in for com.ibm.security.x509.IPAddressName, which no registry serves.
 * It is JDK 17 sun.security.x509.IPAddressName under this name.
 */
package com.ibm.security.x509;

import java.io.IOException;

/**
 * An IPv4 or IPv6 address as a GeneralName.
 */
public class IPAddressName extends sun.security.x509.IPAddressName {

    /**
     * @param address 4 bytes for IPv4, 16 for IPv6
     */
    public IPAddressName(byte[] address) throws IOException {
        super(address);
    }
}
