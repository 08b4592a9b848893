/*
 * Stand-in for com.ibm.security.x509.CertificateX509Key, which no registry serves.
 * It is JDK 17 sun.security.x509.CertificateX509Key under this name.
 */
package com.ibm.security.x509;

import java.security.PublicKey;

/**
 * The subject public key attribute of an X509CertInfo.
 */
public class CertificateX509Key extends sun.security.x509.CertificateX509Key {

    public CertificateX509Key(PublicKey key) {
        super(key);
    }
}
