/*
 * Wraps the OCSP response status code, which is encoded as an ENUMERATED. Codes are not
 * range-checked: a value such as 4, or any value outside the named constants, is stored and
 * encoded as given, and getStatusAsString reports it as "invalid status". The DER constructors
 * read the ENUMERATED value directly from the given value.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class OCSPResponseStatus {

    private int status = 0;
    public final static int SUCCESS = 0;
    public final static int MALFORMEDREQUEST = 1;
    public final static int INTERNALERROR = 2;
    public final static int TRYLATER = 3;
    //4 is not used
    public final static int SIGREQUIRED = 5;
    public final static int UNAUTHORIZED = 6;

    public OCSPResponseStatus (int code) {
        this.status = code;
    }

    public OCSPResponseStatus(DerValue der) throws IOException{
        this.status = der.getEnumerated().intValue();
    }

    public OCSPResponseStatus(byte[] data) throws IOException{
        this(new DerValue(data));
    }

    public int getStatus() {
        return status;
    }

    public byte[] encode()  throws IOException{
        DerOutputStream dos = new DerOutputStream();
        // The stored int is written as an ENUMERATED, the same type the DerValue constructor
        // reads.
        dos.putEnumerated(BigInteger.valueOf(status));
        return dos.toByteArray();
    }

    public String getStatusAsString() {
        switch (status) {
        case SUCCESS:
            return "success";
        case MALFORMEDREQUEST:
            return "malformed request";
        case INTERNALERROR:
            return "internal error";
        case TRYLATER:
            return "try later";
        case SIGREQUIRED:
            return "signature required";
        case UNAUTHORIZED:
            return "unauthorized";
        default:
            return "invalid status";
        }
    }
}
