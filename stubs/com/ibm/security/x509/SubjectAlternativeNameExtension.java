/*
 * Stand-in for com.ibm.security.x509.SubjectAlternativeNameExtension, which no registry serves.
 * It is JDK 17 sun.security.x509.SubjectAlternativeNameExtension, built from encoded GeneralNames.
 */
package com.ibm.security.x509;

import java.io.IOException;

/**
 * The subject alternative name extension.
 */
public class SubjectAlternativeNameExtension extends sun.security.x509.SubjectAlternativeNameExtension {

    /**
     * @param value the DER encoding of the GeneralNames
     */
    public SubjectAlternativeNameExtension(boolean critical, byte[] value) throws IOException {
        super(Boolean.valueOf(critical), value);
    }
}
