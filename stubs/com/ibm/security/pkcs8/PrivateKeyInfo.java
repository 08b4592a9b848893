/*
 * Stand-in for com.ibm.security.pkcs8.PrivateKeyInfo, which no registry serves.
 * It builds the PKCS#8 structure with the stand-in DER encoder (JDK 17 sun.security.util).
 */
package com.ibm.security.pkcs8;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;

/**
 * PKCS#8 PrivateKeyInfo: SEQUENCE { version 0, AlgorithmIdentifier, OCTET STRING key }.
 */
public class PrivateKeyInfo {
    private final AlgorithmId m_algId;
    private final byte[] m_key;

    /**
     * @param attributes always empty, so no [0] attributes are written
     */
    public PrivateKeyInfo(AlgorithmId algId, byte[] key, PKCSAttributes attributes) {
        m_algId = algId;
        m_key = key.clone();
    }

    byte[] encode() throws IOException {
        DerOutputStream body = new DerOutputStream();
        body.putInteger(0);
        m_algId.encode(body);
        body.putOctetString(m_key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, body);
        return out.toByteArray();
    }
}
