package com.obbenor.security.ocsp;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.Extension;

import java.io.IOException;

/*
	OCSP RFC 2560
   TBSRequest      ::=     SEQUENCE {
       version             [0] EXPLICIT Version DEFAULT v1,
       requestorName       [1] EXPLICIT GeneralName OPTIONAL,
       requestList         SEQUENCE OF Request,
       requestExtensions   [2] EXPLICIT Extensions OPTIONAL }


   Request         ::=     SEQUENCE {
       reqCert                    CertID,
       singleRequestExtensions    [0] EXPLICIT Extensions OPTIONAL }

*/


/**
 * The SingleRequest is defined in by RFC 2560 to be, in ASN notation
 * <pre>
 * Request         ::=     SEQUENCE {
 *     reqCert                    CertID,
 *     singleRequestExtensions    [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 *
 */
public class SingleRequest {

	
	private Extension[] ext = null;
	private CertID certId = null;
	private static ISCIOCSPLogger m_Logger = null;
    static
    {
    	m_Logger = new SCIOCSPTempLogger();
    }
	/**
	 * Constructor for the SingleRequest class.
	 * A missing CertID is logged as an exception.
	 */
	public SingleRequest(CertID id, Extension[] extx)  {
		// A missing id is only logged. The object is still built with a null CertID.
		if (id == null) {
			SCIOCSPException e = new SCIOCSPException("missing CertID");
			m_Logger.logException(e.getMessage(), e);
		}
		certId = id;
		ext = extx;
	}

	
	public SingleRequest(DerValue der) throws IOException {
		DerInputStream dis = new DerInputStream(der.toByteArray());
		// The argument is a capacity hint. Element 0 is the CertID, and an optional element 1 is
		// the [0] EXPLICIT extensions wrapper. Any further elements are ignored.
		DerValue[] ders = dis.getSequence(1);
		if (ders.length == 0) {
			throw new IOException("SingleRequest does not contain a Cert ID");
		}
		certId = new CertID(ders[0]);
		if (ders.length == 2) {
			// getData yields the wrapper's contents, which is the SEQUENCE OF Extension.
			DerInputStream dis2 = ders[1].getData();
			DerValue[] values = dis2.getSequence(2);
			ext = new Extension[values.length];
			for (int i=0; i<values.length; i++) {
				ext[i] = new Extension(values[i]);
			}
		}
	}
	
	public CertID getCertID() {
		return certId;
	}
	public Extension[] getExtensions() {
		return ext;
	}
	

	public byte[] encode() throws IOException {
		DerOutputStream dos = new DerOutputStream();
		dos.write(certId.encode());
		if (ext != null) {
			DerOutputStream dos2 = null;
			DerValue[] ders = new DerValue[ext.length];
			for (int i=0; i<ext.length; i++) {
				dos2 = new DerOutputStream();
				ext[i].encode(dos2);
				ders[i] = new DerValue(dos2.toByteArray());
			}
			dos2 = new DerOutputStream();
			dos2.putSequence(ders);
			// Tag class 0x80 with the constructed flag and number 0 gives 0xA0, the [0] EXPLICIT
			// wrapper.
			dos.write(DerValue.createTag((byte)0x80, true, (byte)0), dos2);
		}
		DerOutputStream temp = new DerOutputStream();
		// 0x30 wraps the CertID and extensions in the outer SEQUENCE.
		temp.write((byte)0x30, dos);
		return temp.toByteArray();
	}
	
}
