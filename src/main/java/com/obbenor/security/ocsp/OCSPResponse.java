/*
 * Represents an OCSP response: a response status plus optional response bytes, tagged with a
 * response-type OID. Only the type in basicResponseType is produced or accepted. The response data
 * is held as already-encoded bytes: the object constructor encodes a BasicOCSPResponse at once,
 * and init copies them out of the OCTET STRING. encode rebuilds the SEQUENCE of status and the [0]
 * ResponseBytes, which mirrors what init reads.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class OCSPResponse {

    private OCSPResponseStatus status;
    private byte[] responseData;
    private ObjectIdentifier responseType;
    public static final ObjectIdentifier basicResponseType;
    private static ISCIOCSPLogger m_Logger = null;

    static {
        m_Logger = new SCIOCSPTempLogger();
        // The OID is built through temp so that the final field is assigned exactly once after the
        // try; if construction throws, the field stays null.
        ObjectIdentifier temp = null;
        try {
            temp = new ObjectIdentifier("1.3.6.1.5.5.7.48.1.1");
        }
        catch (Exception e) {
            // ignore
        }
        basicResponseType = temp;
    }

    /**
     * The response is encoded here, so later changes to the response object are not reflected. An
     * encoding failure is logged and leaves responseData null, and encode then writes only the
     * status.
     */
    public OCSPResponse(OCSPResponseStatus status, BasicOCSPResponse response) {
        if (status == null) {
            throw new IllegalArgumentException("status can not be null");
        }

        this.status = status;
		if (response != null) {
			try {
				responseData = response.encode();
			}
			catch (IOException ex) {
				m_Logger.logException(ex.getMessage(), ex);
			}
			responseType = basicResponseType;
		}
    }

    public OCSPResponse(byte[] encodedData) throws IOException{
        init(new DerInputStream(encodedData));
    }

    public OCSPResponse(DerValue der) throws IOException{
        init(new DerInputStream(der.toByteArray()));
    }

    /**
     * Shared by both parsing constructors.
     */
    void init(DerInputStream indata) throws IOException{
        DerValue[] ders = indata.getSequence(2);

        if (ders.length > 0) {

            status = new OCSPResponseStatus(ders[0]);

            // get response bytes
            if (ders.length > 1) { // is response byte is set?
                int tag = (ders[1].getTag() & 0x1f);
                // ResponseBytes must carry tag [0]; getData then steps inside the explicit wrapper
                // to reach its SEQUENCE.
                if (tag == 0x0) { // is response byte set?

                    indata = ders[1].getData();
                    DerValue[] ders2 = indata.getSequence(2);
                    // ResponseBytes must have exactly two elements: the type OID and the OCTET
                    // STRING of response data.
                    if (ders2.length == 2) {
                        //get type information - i.e. basic response type
                        if (ders2[0].getOID().equals(OCSPResponse.basicResponseType)) {
                            //getdata
                            responseData = ders2[1].getOctetString();
                            responseType = OCSPResponse.basicResponseType;

                        } else { // other types to be implemented here
                            throw new IOException("unknown response type, oid=" + ders2[0].getOID());
                        }
                    } else {
                        throw new IOException("invalid sequence of ResponseBytes, length=" + ders2.length);
                    }
                } else {
                    throw new IOException("invalid tag of ResponseBytes: " + tag);
                }
            }
        } else {
            throw new IOException("input data does not contain valid OCSPResponse value");
        }
    }

    public byte[] encode() throws IOException {
        DerValue[] ders = null;
        // The array length records whether responseBytes is written: 1 for status only, 2 with
        // response data.
        if (responseData == null) {
            ders =new DerValue[1];
        } else {
            ders = new DerValue[2];
        }

        ders[0] = new DerValue(status.encode());
        // encode responseBytes
        if (ders.length == 2) {
            DerValue[] ders2 = new DerValue[2];

            DerOutputStream dos = new DerOutputStream();
            // The type written is always basicResponseType, the only type either constructor sets.
            dos.putOID(OCSPResponse.basicResponseType);
            ders2[0] = new DerValue(dos.toByteArray());

            dos = new DerOutputStream();
            dos.putOctetString(responseData);
            ders2[1] = new DerValue(dos.toByteArray());

            dos=new DerOutputStream();
            dos.putSequence(ders2);
            // A constructed [0] wraps SEQUENCE {OID, OCTET STRING}, the form init unpacks.
            ders[1] = new DerValue(DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)0),dos.toByteArray());
        }

        DerOutputStream temp = new DerOutputStream();
        temp.putSequence(ders);
        return temp.toByteArray();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("OCSPResponse:[\n");
        sb.append("  status: " + status.getStatusAsString() + "\n");
        if (responseData != null) {
            sb.append("  response type: " + responseType.toString() + "\n");
            sb.append("  response data: \n" + SCIOCSPBase.hexDump(responseData));
        }
        sb.append("  ]");
        return sb.toString();
    }

    public OCSPResponseStatus getResponseStatus() {
        return this.status;
    }

    public ObjectIdentifier getResponseType() {
        return this.responseType;
    }

    public byte[] getResponseData() {
        return this.responseData;
    }
}
