package com.obbenor.security.asnutils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CMS data content type (Data ::= OCTET STRING), and the content of an
 * EncapsulatedContentInfo.
 **/
public class SCICMSData extends SCIBERElement {

	// the content octets
	private SCICMSOctetString m_Data = null;

	/**
	 *  Decodes the BER encoded OCTET STRING of the content from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		m_Data = new SCICMSOctetString();
		m_Data.decode(iStream);
	}

	/**
	 *  @return the content octets, or null before decode
	 **/
	public SCICMSOctetString getData() {
		return m_Data;
	}
}
