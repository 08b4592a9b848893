/*
 * Stand-in for com.ibm.security.x509.CertificateValidity, which no registry serves.
 * It is JDK 17 sun.security.x509.CertificateValidity under this name.
 */
package com.ibm.security.x509;

import java.util.Date;

/**
 * The validity period attribute of an X509CertInfo.
 */
public class CertificateValidity extends sun.security.x509.CertificateValidity {

    public CertificateValidity(Date notBefore, Date notAfter) {
        super(notBefore, notAfter);
    }
}
