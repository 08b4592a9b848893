/*
 * Stand-in for com.ibm.security.x509.CertificateSerialNumber, which no registry serves.
 * It is JDK 17 sun.security.x509.CertificateSerialNumber under this name.
 */
package com.ibm.security.x509;

import java.math.BigInteger;

/**
 * The serial number attribute of an X509CertInfo.
 */
public class CertificateSerialNumber extends sun.security.x509.CertificateSerialNumber {

    public CertificateSerialNumber(BigInteger serial) {
        super(serial);
    }
}
