/*
 * Stand-in for com.ibm.security.x509.Extension, which no registry serves.
 * It wraps JDK 17 sun.security.x509.Extension, so that getExtensionId returns the stand-in ObjectIdentifier.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * One X.509 extension: identifier, criticality and value.
 */
public class Extension {
    private final sun.security.x509.Extension m_ext;

    public Extension(DerValue der) throws IOException {
        m_ext = new sun.security.x509.Extension(der.toJdk());
    }

    /**
     * @param value a DER OCTET STRING; its contents become the extension value
     */
    public Extension(ObjectIdentifier id, boolean critical, byte[] value) throws IOException {
        m_ext = new sun.security.x509.Extension(id.toJdk(), critical, value);
    }

    public void encode(DerOutputStream out) throws IOException {
        m_ext.encode(out);
    }

    public ObjectIdentifier getExtensionId() {
        return new ObjectIdentifier(m_ext.getExtensionId());
    }

    public byte[] getExtensionValue() {
        return m_ext.getExtensionValue();
    }

    public String toString() {
        return m_ext.toString();
    }
}
