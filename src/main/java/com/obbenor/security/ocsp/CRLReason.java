/*
 * Models a revocation reason as one integer code, with one shared instance per defined value.
 * encode writes the code as a DER ENUMERATED, and toString maps the shared instances to readable
 * text. Equality is the identity test inherited from Object, so only the constants themselves get
 * text.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Represents CRLReason. The ASN.1 defined at RFC2459 is as follows:
 * <pre>
 *  CRLReason ::= ENUMERATED {
 *    unspecified	(0),
 *    keyCompromise	(1),
 *    cACompromise	(2),
 *    affiliationChanged	(3),
 *    superseded	(4),
 *    cessationOfOperation	(5),
 *    certificateHold	(6),
 *  --value 7 is not used
 *    removeFromCRL	(8),
 *    privilegeWithdrawn	(9),
 *    aACompromise  (10)
 *  } 
 * </pre>
 *
 */
public class CRLReason {
    /**
     * Raw enumerated value; the constructor does no range check, so any int, including 7, can be
     * held.
     */
    private int code;

    public static final CRLReason UNSPECIFIED = new CRLReason(0);
    public static final CRLReason KEY_COMPROMISE = new CRLReason(1);
    public static final CRLReason CA_COMPROMISE = new CRLReason(2);
    public static final CRLReason AFFILIATION_CHANGED = new CRLReason(3);
    public static final CRLReason SUPERSEDED = new CRLReason(4);
    public static final CRLReason CESSATION_OF_OPERATION = new CRLReason(5);
    public static final CRLReason CERTIFICATE_HOLD = new CRLReason(6);
    /**
     * Values jump from 6 to 8 because 7 is unused in the enumeration.
     */
    public static final CRLReason REMOVE_FROM_CRL = new CRLReason(8);
    public static final CRLReason PRIVILEGE_WITHDRAWN = new CRLReason(9);    // rfc2459bis
    public static final CRLReason AA_COMPROMISE = new CRLReason(10);       // rfc2459bis

    // Package access lets SCIOCSPSingleResponseObject send the reason code it holds.
    CRLReason(int code) {
	this.code = code;
    }

    public int getCode() {
	return code;
    }

    public byte[] encode() throws IOException {
	DerOutputStream dos = new DerOutputStream();
	// For example, code 1 encodes as tag 0x0A, length 1, content 0x01, giving the bytes 0A 01 01.
	dos.putEnumerated(BigInteger.valueOf(code));
	return dos.toByteArray();
    }

    @Override
    public String toString() {
	// equals is not overridden, so each test is by reference: a separately built CRLReason(1)
	// matches none of these branches.
	if (this.equals(UNSPECIFIED)) {
	    return "CRLReason: unspecified";
	} else if (this.equals(KEY_COMPROMISE)) {
	    return "CRLReason: key compromise";
	} else if (this.equals(CA_COMPROMISE)) {
	    return "CRLReason: ca compromise";
	} else if (this.equals(AFFILIATION_CHANGED)) {
	    return "CRLReason: affiliation changed";
	} else if (this.equals(SUPERSEDED)) {
	    return "CRLReason: superseded";
	} else if (this.equals(CESSATION_OF_OPERATION)) {
	    return "CRLReason: cessation of operation";
	} else if (this.equals(CERTIFICATE_HOLD)) {
	    return "CRLReason: certificate hold";
	} else if (this.equals(REMOVE_FROM_CRL)) {
	    return "CRLReason: remove from crl";
	} else if (this.equals(PRIVILEGE_WITHDRAWN)) {
	    return "CRLReason: privilege withdrown";
	} else if (this.equals(AA_COMPROMISE)) {
	    return "CRLReason: aa compromise";
	}
	// Reached for any instance that is not one of the constants above, whatever its code.
	return null;
    }
}
