/*
 * Parses and builds the OCSP CertID structure: a SEQUENCE holding a hash algorithm, an issuer name
 * hash, an issuer key hash and a certificate serial number. The DER constructors read these four
 * elements in that order, and encode writes them back in the same order, so an encoded value can
 * be parsed again. The field constructor stores caller-supplied values after rejecting nulls.
 * equals compares all four parts and logs each step through the shared static logger.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class CertID {
    private AlgorithmId hashAlg = null;
    private BigInteger certSerialNum = null;
    private byte[] issuerNameHash = null;
    private byte[] issuerKeyHash = null;
    private static ISCIOCSPLogger m_Logger = null;
    private final static String CLASS_NAME = "CertID";

    static {
        m_Logger = new SCIOCSPTempLogger();
    }

    public CertID(byte[] encodedData) throws IOException{
        DerValue val = new DerValue(encodedData);
        // Indexes 0 to 3 are read below, so a sequence with fewer than four elements fails with an
        // array index exception rather than an IOException.
        DerValue[] derValues = new DerInputStream(val.toByteArray()).getSequence(2);
        hashAlg = AlgorithmId.parse(derValues[0]);
        issuerNameHash = derValues[1].getOctetString();
        issuerKeyHash = derValues[2].getOctetString();
		// re-parse the serial number INTEGER to read its raw content bytes
		byte[] serialNumberAsByteArray1 = derValues[3].toByteArray();
		// The INTEGER is parsed again on its own so that getDataBytes yields only its content
		// octets, without tag and length.
		DerValue myDerValue = new DerValue (serialNumberAsByteArray1);
		byte[] serialNumberAsByteArray2 = myDerValue.getDataBytes();
		// BigInteger reads the content as big-endian two's complement: content 00 80 gives 128,
		// while 80 alone gives -128.
		certSerialNum = new BigInteger ( serialNumberAsByteArray2 );
    }

    public CertID(DerValue der) throws IOException{
        this(der.toByteArray());
    }

    /**
     * The first null argument found is logged and reported as an IllegalArgumentException. The
     * arrays are stored as given, without copying, so later changes the caller makes to them show
     * up in this object.
     */
    public CertID(byte[] issuerNameHash, byte[] issuerKeyHash,
        BigInteger certSerialNum, AlgorithmId hashAlg) {

        if (issuerNameHash == null) {
			SCIOCSPException e = new SCIOCSPException("error issuerNameHash is null");
			m_Logger.logException(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
        }

        if (issuerKeyHash == null) {
			SCIOCSPException e = new SCIOCSPException("error issuerKeyHash is null");
			m_Logger.logException(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
        }

        if (certSerialNum == null) {
			SCIOCSPException e = new SCIOCSPException("error certSerialNum is null");
			m_Logger.logException(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
        }

        if (hashAlg == null) {
			SCIOCSPException e = new SCIOCSPException("error hashAlg is null");
			m_Logger.logException(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
        }

        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
        this.certSerialNum = certSerialNum;
        this.hashAlg = hashAlg;
    }

    /**
     * equals calls this on the other object, so algorithms are matched by name rather than by OID.
     */
    public String getHashAlgorithm() {
        return hashAlg.getName();
    }

    /**
     * Any exception while building the text is logged, and the text built so far is returned.
     */
    public String toString() {
        StringBuffer ar = new StringBuffer();
        try{
            ar.append("CertId \n");
            ar.append("Algorithm: " + hashAlg.toString() + "\n");
            ar.append("\nissuerNameHash:\n");
            ar.append(SCIOCSPBase.hexDump(issuerNameHash));
            ar.append("\nissuerKey: \n");
            ar.append(SCIOCSPBase.hexDump(issuerKeyHash));
            ar.append("\ncertSerialNum:\n");
            ar.append("\n" + certSerialNum.toString());
        }catch(Exception e){
            m_Logger.logException(e.getMessage(), e);
        }
        return ar.toString();
    }

    /**
     * Elements are written in the same order the byte constructor reads them: algorithm, name
     * hash, key hash, serial.
     */
    public byte[] encode() throws IOException{
        DerOutputStream out = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();

        if (hashAlg == null) {
                throw new IOException("hash alg is null");
        }
        hashAlg.encode(out);
		out.putOctetString(issuerNameHash);
		out.putOctetString(issuerKeyHash);

		// INTEGER built directly from the two's-complement bytes of the serial number
		byte[]	certSerialNumAsByteArray = certSerialNum.toByteArray();
		// Serial 128 gives toByteArray 00 80, so the INTEGER content is 00 80, which the byte
		// constructor reads back as 128.
		DerValue derValueOfCertSerialNum = new DerValue ((byte) 0x2, certSerialNumAsByteArray);
		out.putDerValue(derValueOfCertSerialNum);

        // write(tag, bytes) adds the SEQUENCE tag and the length in front of the concatenated
        // elements.
        temp.write(DerValue.tag_Sequence, out.toByteArray());
        return temp.toByteArray();
    }

    /**
     * Returns false for null and for objects that are not CertID. Hash arrays are compared by
     * content, and the serial by numeric value.
     */
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj != null && obj instanceof CertID) {

            CertID tst = (CertID)obj;

            m_Logger.logDebug("CertID equal, hash alg: " + this.hashAlg.getName() +
	                ", tst hash alg: " + tst.getHashAlgorithm());

            if (this.hashAlg.getName().equals(tst.getHashAlgorithm()) &&
                        Arrays.equals(this.issuerNameHash, tst.issuerNameHash)) {

                m_Logger.logDebug("CertID equal, name hash is equal");

                if (Arrays.equals(this.issuerKeyHash, tst.issuerKeyHash)) {

                    m_Logger.logDebug("CertID equal, key hash is equal");

                    if (this.certSerialNum.equals(tst.certSerialNum)) {

                        m_Logger.logDebug("CertID equal, serial number is equal");
                        return true;
                    }
                }
            }
        }

       return false;
    }

    /**
     * The getters return the internal objects and arrays themselves, not copies.
     */
    public BigInteger getTargetCertSerialNumber() {
        return certSerialNum;
    }

    public byte[] getIssuerNameHash() {
        return issuerNameHash;
    }

    public byte[] getIssuerKeyHash() {
        return issuerKeyHash;
    }

    /**
     * Returns the algorithm OID in dotted-decimal string form.
     */
    public String getHashAlgOID() {
        return hashAlg.getOID().toString();
    }
}
