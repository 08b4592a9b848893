package com.obbenor.security.asnutils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The members of a RelativeDistinguishedName (SET OF AttributeTypeAndValue), decoded from
 * the BER contents octets of the SET.
 **/
public class SCICMSAttributeTypesAndValues extends SCIBERElement {

	// objects of type SCICMSAttributeTypeAndValue
	public Vector m_TypesAndValues = null;

	/**
	 *  Decodes the AttributeTypeAndValue elements up to the end of the stream
	 *
	 *  @param iStream is the InputStream holding the contents of the SET
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		m_TypesAndValues = new Vector();
		while (iStream.available() > 0) {
			SCICMSAttributeTypeAndValue anElement = new SCICMSAttributeTypeAndValue();
			anElement.decode(iStream);
			m_TypesAndValues.add(anElement);
		}
		if (m_TypesAndValues.isEmpty()) {
			throw new SCISMIMEException("AttributeTypeAndValue expected");
		}
	}
}
