/*
 * Stand-in for com.ibm.security.util.ObjectIdentifier, which no registry serves.
 * It wraps JDK 17 sun.security.util.ObjectIdentifier (a final class with no public constructor).
 */
package com.ibm.security.util;

import java.io.IOException;

/**
 * An ASN.1 object identifier such as 1.3.6.1.5.5.7.48.1.1.
 */
public class ObjectIdentifier {
    private final sun.security.util.ObjectIdentifier m_oid;

    /**
     * @param oid the dotted form
     */
    public ObjectIdentifier(String oid) throws IOException {
        m_oid = sun.security.util.ObjectIdentifier.of(oid);
    }

    /**
     * Wraps a JDK identifier; used by the other stand-ins.
     */
    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        m_oid = oid;
    }

    /**
     * The wrapped JDK identifier; used by the other stand-ins.
     */
    public sun.security.util.ObjectIdentifier toJdk() {
        return m_oid;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ObjectIdentifier) && m_oid.equals(((ObjectIdentifier) obj).m_oid);
    }

    public int hashCode() {
        return m_oid.hashCode();
    }

    /**
     * The dotted form.
     */
    public String toString() {
        return m_oid.toString();
    }
}
