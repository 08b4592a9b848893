/*
 * Stand-in for com.ibm.security.util.DerOutputStream, which no registry serves.
 * It extends JDK 17 sun.security.util.DerOutputStream, adding the overloads this project calls
 * with the stand-in DerValue and ObjectIdentifier and with a BigInteger ENUMERATED.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes DER values into a byte buffer.
 */
public class DerOutputStream extends sun.security.util.DerOutputStream {

    public void putEnumerated(BigInteger value) throws IOException {
        // BigInteger gives the shortest two's-complement form, which is what DER requires.
        write(sun.security.util.DerValue.tag_Enumerated, value.toByteArray());
    }

    public void putSequence(DerValue[] values) throws IOException {
        sun.security.util.DerValue[] jdkValues = new sun.security.util.DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            jdkValues[i] = values[i].toJdk();
        }
        putSequence(jdkValues);
    }

    public void putDerValue(DerValue value) throws IOException {
        putDerValue(value.toJdk());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        putOID(oid.toJdk());
    }
}
