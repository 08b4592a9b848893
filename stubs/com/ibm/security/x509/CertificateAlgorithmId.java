/*
 * Stand-in for com.ibm.security.x509.CertificateAlgorithmId, which no registry serves.
 * It is JDK 17 sun.security.x509.CertificateAlgorithmId, with getName giving the algorithm name.
 */
package com.ibm.security.x509;

import java.io.IOException;

/**
 * The signature algorithm attribute of an X509CertInfo.
 */
public class CertificateAlgorithmId extends sun.security.x509.CertificateAlgorithmId {

    public CertificateAlgorithmId(AlgorithmId algId) {
        super(algId);
    }

    /**
     * The name of the algorithm held, e.g. "SHA256withRSA" (the JDK gives the attribute name).
     */
    public String getName() {
        try {
            return get(ALGORITHM).getName();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
