/*
 * Holds an OCSP request: an array of single requests, a parallel array with each request's CertID,
 * an optional requestor name, extensions and signature bytes. The array constructors fill certIDs
 * so that index i is the CertID of requests[i]. The byte constructor walks the TBSRequest elements
 * and dispatches on tag number. encode rebuilds TBSRequest as version, name, request list and
 * extensions, and wraps it in the outer OCSPRequest SEQUENCE. The getters expose the internal
 * arrays directly.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.GeneralName;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

public class OCSPRequest {
    private GeneralName reqName = null;
    private Extension[] exts = null;
    private SingleRequest[] requests = null;
    private CertID[] certIDs = null;
    private byte[] sig = null;

    private static ISCIOCSPLogger m_Logger = null;
    private final static String CLASS_NAME = "OCSPRequest";

    static {
        m_Logger = new SCIOCSPTempLogger();
    }

    /**
     * A null array is only logged at this point. Each certIDs entry is taken from the matching
     * request.
     */
    public OCSPRequest( SingleRequest[] requests){
        if(requests == null){
            SCIOCSPException e = new SCIOCSPException("request is null");
			m_Logger.logException(e.getMessage(), e);
        }
        this.requests = requests;
        this.certIDs = new CertID[requests.length];
        for(int i=0; i<requests.length; i++){
            this.certIDs[i] = requests[i].getCertID();
        }
    }

    public OCSPRequest(SingleRequest[] requests, GeneralName requestorName, Extension[] exts, byte[] signature){
        if(requests == null){
            SCIOCSPException e = new SCIOCSPException("request is null");
			m_Logger.logException(e.getMessage(), e);
        }
        this.reqName = requestorName;
        this.exts = exts;
        this.requests = requests;

        certIDs = new CertID[requests.length];
        for(int i=0; i<requests.length; i++){
            certIDs[i] = requests[i].getCertID();
        }

        this.sig = signature;
    }

    /**
	*  Constructor for OCSPRequest
	*
	* OCSPRequest ::=     SEQUENCE {
    *    tbsRequest              TBSRequest,
    *    optionalSignature   [0] EXPLICIT Signature OPTIONAL }
    *
    *  TBSRequest ::=      SEQUENCE {
    *      version             [0] EXPLICIT Version DEFAULT v1,
    *      requestorName       [1] EXPLICIT GeneralName OPTIONAL,
    *      requestList         SEQUENCE OF Request,
    *      requestExtensions   [2] EXPLICIT Extensions OPTIONAL }
	*/
    public OCSPRequest(byte[] encodedData) throws IOException {

        DerInputStream dis = new DerInputStream(encodedData);
		// Only the first element, tbsRequest, is parsed further below.
		DerValue[] ders = dis.getSequence(1);
		if (ders.length == 0) {
			throw new IOException("encoded data of OCSPRequest is empty");
		}

		dis = new DerInputStream(ders[0].toByteArray());

		ders = dis.getSequence(2);
		int tag = 0;
		for (int i = 0; i < ders.length; i++) {
			// Context tags [0], [1] and [2] are version, requestorName and extensions. The
			// universal SEQUENCE tag 0x30 gives 0x30 & 0x1f = 16, so the request list reaches the
			// default branch.
			tag = ders[i].getTag() & 0x1f;
            switch (tag) {
            case 0:
                // getData steps inside the explicit [0]. Only version 0 (v1) is accepted.
                int version = ders[i].getData().getBigInteger().intValue();
                if (version != 0) {
                    throw new IOException("Unsupport OCSPRequest version");
                }
                break;

			case 1:
				reqName = new GeneralName(ders[i].getData().getDerValue());
                m_Logger.logDebug("OCSPRequest get request name: " + reqName);
                break;

			case 2:
				DerInputStream dis2 = ders[i].getData();
				// The content of [2] is a SEQUENCE of Extension, and each element becomes one
				// Extension.
				DerValue[] ders2 = dis2.getSequence(1);
                exts = new Extension[ders2.length];
				for (int j = 0; j < ders2.length; j++) {
					exts[j] = new Extension(ders2[j]);
				}

                break;

            default:
				// SEQUENCE OF Request
                if (ders[i].getTag() == DerValue.tag_Sequence) {
					DerValue[] ders3 = new DerInputStream(ders[i].toByteArray()).getSequence(1);

					requests = new SingleRequest[ders3.length];
					// certIDs starts null in this constructor, so it is sized to the request list
					// that is read.
					if (certIDs == null) {
						certIDs = new CertID[ders3.length];
					}
					for (int j = 0; j < ders3.length; j++) {
						requests[j] = new SingleRequest(ders3[j]);
						certIDs[j] = requests[j].getCertID();
					}
                }
				else {
                    throw new IOException("invalid tag");
                }
            }
        }
    }

    public OCSPRequest(DerValue der) throws IOException {
        this(der.toByteArray());
    }

    public byte[] encode() throws IOException{
        ArrayList<DerValue> alist = new ArrayList<DerValue>();
        DerOutputStream dos = new DerOutputStream();
        // The version is always written as explicit [0] INTEGER 0, which is the only value the
        // parser accepts.
        dos.putInteger(new BigInteger("0"));

        // v1
        DerValue der1 = new DerValue(
			DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)0), dos.toByteArray());

        alist.add(der1);

        // The name is wrapped in a constructed [1], matching the parser's case 1.
        if(reqName != null){
            dos = new DerOutputStream();
            reqName.encode(dos);
            DerValue der2 = new DerValue(
				DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)1), dos.toByteArray());
            alist.add(der2);
        }

        //SequenceOf
        m_Logger.logDebug("OCSPRequest request length: " + requests.length);
        DerOutputStream innerst = new DerOutputStream();
        // A request whose encoding throws is logged and left out, so the encoded list can have
        // fewer entries than requests.
        for(int i=0; i< requests.length; i++){
            try{
                innerst.write(requests[i].encode());
            }catch(Exception ex){
                m_Logger.logException(ex.getMessage(), ex);
            }
        }

        dos = new DerOutputStream();
        // 0x30 is the SEQUENCE tag, so the concatenated request encodings form the SEQUENCE OF
        // Request.
        DerValue der3 = new DerValue((byte) 0x30, innerst.toByteArray());
        alist.add(der3);

        if(exts != null){
            // A null extension leaves a null slot in ders3.
            DerValue[] ders3 = new DerValue[exts.length];
            for(int i=0; i< ders3.length; i++){
                dos = new DerOutputStream();
                if(exts[i] != null){
                    exts[i].encode(dos);
                    ders3[i] = new DerValue(dos.toByteArray());
                }
            }

            dos = new DerOutputStream();
            //put extensions
            if(ders3.length > 0){
                // The [2] element is added only when at least one extension encoded. An empty or
                // all-null array writes no extensions.
                boolean allNull = true;
                for(int i=0; i<ders3.length; i++){
                    if(ders3[i] != null){
                        allNull = false;
                        break;
                    }
                }

                if(!allNull){
                    dos.putSequence(ders3);
                    DerValue der4 = new DerValue(
						DerValue.createTag((byte)DerValue.TAG_CONTEXT, true, (byte)2), dos.toByteArray());
                    alist.add(der4);
                }
            }

        }

        // The list order (version, name, requests, extensions) follows the TBSRequest field order
        // that the parser expects.
        DerValue[] temp = new DerValue[alist.size()];
        alist.toArray(temp);
        dos = new DerOutputStream();
        dos.putSequence(temp);
        DerValue value = new DerValue(dos.toByteArray());

        dos = new DerOutputStream();
        // The outer OCSPRequest SEQUENCE holds only the tbsRequest value.
        dos.putSequence(new DerValue[]{value});

        return dos.toByteArray();
    }

    public String toString(){
        String data = "";
        if(reqName != null){
            data = data + "RequesterName\n" + reqName.toString();
        }

        data = data + "CertID's\n";
        for(int c=0; c<certIDs.length;c++){
            data = data + certIDs[c].toString();
        }

        return data;
    }

    public CertID[] getCertIDs(){
        return certIDs;
    }

    public void setRequester(GeneralName requesterName){
        this.reqName = requesterName;
    }

    public GeneralName getRequester(){
        return this.reqName;
    }

    public SingleRequest[] getRequests(){
        return requests;
    }

    public Extension[] getExtensions(){
        return this.exts;
    }
}
