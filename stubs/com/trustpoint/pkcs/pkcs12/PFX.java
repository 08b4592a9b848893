/*
 * Stand-in for com.trustpoint.pkcs.pkcs12.PFX, which no registry serves.
 * It holds the encoding of a PKCS#12 PFX; BouncyCastle checks its structure on decode.
 */
package com.trustpoint.pkcs.pkcs12;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.Pfx;

/**
 * A PKCS#12 PFX: the authenticated safe with its MAC.
 */
public class PFX {
    private byte[] m_encoded;

    public PFX() {
    }

    PFX(byte[] encoded) {
        m_encoded = encoded;
    }

    /**
     * @param rules the encoding rules; the encoding is always DER
     */
    public void encode(OutputStream out, int rules) throws IOException {
        out.write(m_encoded);
    }

    /**
     * @param rules the encoding rules; DER and BER are both read
     */
    public void decode(byte[] encoded, int rules) throws IOException {
        Pfx.getInstance(ASN1Primitive.fromByteArray(encoded));
        m_encoded = encoded.clone();
    }

    byte[] getEncoded() {
        return m_encoded;
    }
}
