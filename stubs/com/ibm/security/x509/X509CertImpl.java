/*
 * Stand-in for com.ibm.security.x509.X509CertImpl, which no registry serves.
 * It is JDK 17 sun.security.x509.X509CertImpl, plus a constructor that takes the stand-in DerValue.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.security.cert.CertificateException;

/**
 * An X.509 certificate that can be built from an X509CertInfo and signed.
 */
public class X509CertImpl extends sun.security.x509.X509CertImpl {
    private static final long serialVersionUID = 1L;

    public X509CertImpl(X509CertInfo info) {
        super(info);
    }

    public X509CertImpl(DerValue der) throws CertificateException {
        super(der.toJdk());
    }
}
