package com.obbenor.security.asnutils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * An ASN.1 INTEGER, decoded from BER.
 **/
public class SCICMSInteger extends SCIBERElement {

	// the decoded value
	public BigInteger m_biValue = null;

	/**
	 *  Decodes a BER encoded INTEGER from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		byte[] bContents = decodeUniversal(iStream, getExpectedTag(), getTypeName());
		if (bContents.length == 0) {
			throw new SCISMIMEException(getTypeName() + " without contents");
		}
		m_biValue = new BigInteger(bContents);
	}

	/**
	 *  @return the universal tag this element is encoded with
	 **/
	protected int getExpectedTag() {
		return TAG_INTEGER;
	}

	/**
	 *  @return the ASN.1 type name for messages
	 **/
	protected String getTypeName() {
		return "Integer";
	}
}
