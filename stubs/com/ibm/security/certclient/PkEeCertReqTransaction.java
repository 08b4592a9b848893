/*
 * Stand-in for com.ibm.security.certclient.PkEeCertReqTransaction,
 * which no registry serves. It only holds the PKCS#10 request that PkEeCertReqFactory built; no
 * certificate authority is contacted.
 */
package com.ibm.security.certclient;

/**
 * The result of a certificate request: the DER-encoded PKCS#10 request.
 */
public class PkEeCertReqTransaction {
    private final byte[] m_pkcs10;

    PkEeCertReqTransaction(byte[] pkcs10) {
        m_pkcs10 = pkcs10;
    }

    public byte[] getPKCS10CertReq() {
        return m_pkcs10.clone();
    }
}
