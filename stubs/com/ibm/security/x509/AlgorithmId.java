/*
 * Stand-in for com.ibm.security.x509.AlgorithmId, which no registry serves.
 * It is JDK 17 sun.security.x509.AlgorithmId, plus the get/parse forms that return this type.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * An algorithm identifier: an OID with optional parameters.
 */
public class AlgorithmId extends sun.security.x509.AlgorithmId {
    private static final long serialVersionUID = 1L;

    private AlgorithmId(sun.security.util.ObjectIdentifier oid) {
        super(oid);
    }

    private AlgorithmId(sun.security.util.ObjectIdentifier oid, sun.security.util.DerValue params)
        throws IOException {
        super(oid, params);
    }

    /**
     * @param algname a standard name such as "SHA1" or "SHA256withRSA"
     */
    public static AlgorithmId get(String algname) throws NoSuchAlgorithmException {
        // The JDK builds the identifier from the OID alone, without parameters.
        return new AlgorithmId(sun.security.x509.AlgorithmId.get(algname).getOID());
    }

    public static AlgorithmId parse(DerValue der) throws IOException {
        sun.security.x509.AlgorithmId id = sun.security.x509.AlgorithmId.parse(der.toJdk());
        byte[] params = id.getEncodedParams();
        return new AlgorithmId(id.getOID(), (params == null) ? null : new sun.security.util.DerValue(params));
    }
}
