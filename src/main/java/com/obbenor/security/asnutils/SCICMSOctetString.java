package com.obbenor.security.asnutils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An ASN.1 OCTET STRING, decoded from BER: primitive, or constructed from segments (definite or
 * indefinite length), whose data are joined.
 **/
public class SCICMSOctetString extends SCIBERElement {

	// the octets
	private byte[] m_bData = null;

	/**
	 *  Decodes a BER encoded OCTET STRING from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		byte[] bContents = decodeUniversal(iStream, TAG_OCTET_STRING, "Octet string");
		if (!m_bConstructed) {
			m_bData = bContents;
			return;
		}
		// constructed: the contents are OCTET STRING segments
		ByteArrayInputStream isSegments = new ByteArrayInputStream(bContents);
		ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
		while (isSegments.available() > 0) {
			SCICMSOctetString aSegment = new SCICMSOctetString();
			aSegment.decode(isSegments);
			bOutput.write(aSegment.getData());
		}
		m_bData = bOutput.toByteArray();
	}

	/**
	 *  @return the octets, or null before decode
	 **/
	public byte[] getData() {
		return m_bData;
	}
}
