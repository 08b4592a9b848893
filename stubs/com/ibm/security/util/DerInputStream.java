/*
 * Stand-in for com.ibm.security.util.DerInputStream, which no registry serves.
 * It wraps JDK 17 sun.security.util.DerInputStream and offers only the members this project calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream {
    private final sun.security.util.DerInputStream m_in;

    public DerInputStream(byte[] data) throws IOException {
        m_in = new sun.security.util.DerInputStream(data);
    }

    DerInputStream(sun.security.util.DerInputStream in) {
        m_in = in;
    }

    /**
     * The wrapped JDK stream; used by the other stand-ins.
     */
    public sun.security.util.DerInputStream toJdk() {
        return m_in;
    }

    /**
     * Reads a SEQUENCE and returns its elements. The argument is only a size hint.
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        sun.security.util.DerValue[] values = m_in.getSequence(startLen);
        DerValue[] result = new DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = new DerValue(values[i]);
        }
        return result;
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(m_in.getDerValue());
    }

    public BigInteger getEnumerated() throws IOException {
        return BigInteger.valueOf(m_in.getEnumerated());
    }

    public BigInteger getBigInteger() throws IOException {
        return m_in.getBigInteger();
    }

    public Date getGeneralizedTime() throws IOException {
        return m_in.getGeneralizedTime();
    }

    /**
     * The bytes not read yet.
     */
    public byte[] toByteArray() {
        return m_in.toByteArray();
    }
}
