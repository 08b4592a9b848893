/*
 * Stand-in for com.ibm.security.pkcs10.CertificationRequest, which no registry serves.
 * It reads the PKCS#10 request with BouncyCastle and writes it as PEM.
 */
package com.ibm.security.pkcs10;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Base64;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;

/**
 * A PKCS#10 certificate signing request.
 */
public class CertificationRequest {
    private final PKCS10CertificationRequest m_request;

    /**
     * Parses the DER request and checks its signature against the public key it carries.
     */
    public CertificationRequest(byte[] der)
        throws IOException, OperatorCreationException, PKCSException, SignatureException {
        m_request = new PKCS10CertificationRequest(der);
        if (!m_request.isSignatureValid(
                new JcaContentVerifierProviderBuilder().build(m_request.getSubjectPublicKeyInfo()))) {
            throw new SignatureException("certificate request signature does not verify");
        }
    }

    /**
     * Writes the request to the file as Base64 between PEM header and footer lines.
     */
    public void writeBASE64(String fileName) throws IOException {
        String pem = "-----BEGIN NEW CERTIFICATE REQUEST-----\n"
            + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(m_request.getEncoded())
            + "\n-----END NEW CERTIFICATE REQUEST-----\n";
        try (OutputStream out = new FileOutputStream(fileName)) {
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
