/*
 * Stand-in for com.trustpoint.pkix.pkix1explicit.Certificate, which no
 * registry serves. It decodes and encodes through the JDK's X.509 CertificateFactory.
 */
package com.trustpoint.pkix.pkix1explicit;

import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate as an ASN.1 value.
 */
public class Certificate {
    private X509Certificate m_cert;

    /**
     * Reads one DER-encoded certificate.
     */
    public void decode(InputStream in) throws CertificateException {
        m_cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * The DER encoding.
     *
     * @param rules the encoding rules; the encoding is always DER
     */
    public byte[] encode(int rules) throws CertificateEncodingException {
        return m_cert.getEncoded();
    }
}
