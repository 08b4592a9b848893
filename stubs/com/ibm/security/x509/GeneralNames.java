/*
 * Stand-in for com.ibm.security.x509.GeneralNames, which no registry serves.
 * It is JDK 17 sun.security.x509.GeneralNames, plus encoding to any OutputStream.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.util.DerOutputStream;

/**
 * A SEQUENCE OF GeneralName.
 */
public class GeneralNames extends sun.security.x509.GeneralNames {

    /**
     * Writes the DER encoding of the whole sequence.
     */
    public void encode(OutputStream out) throws IOException {
        DerOutputStream der = new DerOutputStream();
        encode(der);
        out.write(der.toByteArray());
    }
}
