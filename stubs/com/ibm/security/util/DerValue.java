/*
 * Stand-in for com.ibm.security.util.DerValue, which no registry serves.
 * It wraps JDK 17 sun.security.util.DerValue and offers only the members this project calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * One DER value: tag, length and contents.
 */
public class DerValue {
    public static final byte TAG_CONTEXT = sun.security.util.DerValue.TAG_CONTEXT;
    public static final byte tag_Sequence = sun.security.util.DerValue.tag_Sequence;
    public static final byte tag_OctetString = sun.security.util.DerValue.tag_OctetString;

    private final sun.security.util.DerValue m_value;
    // Wraps the JDK's own contents stream, so every getData call reads on from the same position.
    private DerInputStream m_data;

    public DerValue(byte[] encoding) throws IOException {
        m_value = new sun.security.util.DerValue(encoding);
    }

    public DerValue(byte tag, byte[] contents) {
        m_value = new sun.security.util.DerValue(tag, contents);
    }

    DerValue(sun.security.util.DerValue value) {
        m_value = value;
    }

    /**
     * The wrapped JDK value; used by the other stand-ins.
     */
    public sun.security.util.DerValue toJdk() {
        return m_value;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return sun.security.util.DerValue.createTag(tagClass, constructed, number);
    }

    public byte getTag() {
        return m_value.getTag();
    }

    public void resetTag(byte tag) {
        m_value.resetTag(tag);
    }

    public byte[] toByteArray() throws IOException {
        return m_value.toByteArray();
    }

    public DerInputStream getData() {
        if (m_data == null) {
            m_data = new DerInputStream(m_value.getData());
        }
        return m_data;
    }

    public DerInputStream toDerInputStream() throws IOException {
        return new DerInputStream(m_value.toDerInputStream());
    }

    public BigInteger getEnumerated() throws IOException {
        return BigInteger.valueOf(m_value.getEnumerated());
    }

    public Date getGeneralizedTime() throws IOException {
        return m_value.getGeneralizedTime();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(m_value.getOID());
    }

    public byte[] getOctetString() throws IOException {
        return m_value.getOctetString();
    }

    public byte[] getBitString() throws IOException {
        return m_value.getBitString();
    }

    public byte[] getDataBytes() throws IOException {
        return m_value.getDataBytes();
    }

    public String toString() {
        return m_value.toString();
    }
}
