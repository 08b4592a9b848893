/*
 * Stand-in for com.ibm.security.x509.CertificateVersion, which no registry serves.
 * It is JDK 17 sun.security.x509.CertificateVersion under this name.
 */
package com.ibm.security.x509;

import java.io.IOException;

/**
 * The version attribute of an X509CertInfo; 2 means v3.
 */
public class CertificateVersion extends sun.security.x509.CertificateVersion {

    public CertificateVersion(int version) throws IOException {
        super(version);
    }
}
