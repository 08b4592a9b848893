package com.obbenor.security.asnutils;

import com.obbenor.security.ocsp.SCIOCSPBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An attribute of a distinguished name, decoded from BER.
 *
 * AttributeTypeAndValue ::= SEQUENCE {
 *     type OBJECT IDENTIFIER,
 *     value ANY DEFINED BY type
 * }
 *
 * The value is shown as text when it is one of the string types, otherwise as "#" followed by
 * the hex digits of its encoding.
 **/
public class SCICMSAttributeTypeAndValue extends SCIBERElement {

	// the attribute type
	private SCICMSObjectIdentifier m_OID = null;

	// the value as text
	private String m_ssValue = null;

	/**
	 *  Decodes a BER encoded AttributeTypeAndValue from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		ByteArrayInputStream isContents = new ByteArrayInputStream(decodeUniversal(iStream, TAG_SEQUENCE, "Sequence"));
		m_OID = new SCICMSObjectIdentifier();
		m_OID.decode(isContents);
		SCIBERElement aValue = new SCIBERElement();
		aValue.decodeIdentifierOctets(isContents);
		byte[] bValue = aValue.readContents(isContents);
		Charset aCharset = null;
		if (aValue.getClassTag() == CLASS_UNIVERSAL) {
			switch (aValue.getTag()) {
				case 12:	// UTF8String
					aCharset = StandardCharsets.UTF_8;
					break;
				case 18:	// NumericString
				case 19:	// PrintableString
				case 20:	// TeletexString
				case 22:	// IA5String
				case 26:	// VisibleString
					aCharset = StandardCharsets.ISO_8859_1;
					break;
				case 28:	// UniversalString
					aCharset = Charset.forName("UTF-32BE");
					break;
				case 30:	// BMPString
					aCharset = StandardCharsets.UTF_16BE;
					break;
				default:
					break;
			}
		}
		if (aCharset != null) {
			m_ssValue = new String(bValue, aCharset);
		}
		else {
			ByteArrayOutputStream bEncoded = new ByteArrayOutputStream();
			aValue.writeElement(bEncoded, bValue);
			m_ssValue = "#" + SCIOCSPBase.hexDump(bEncoded.toByteArray());
		}
	}

	/**
	 *  @return the attribute type, or null before decode
	 **/
	public SCICMSObjectIdentifier getOID() {
		return m_OID;
	}

	/**
	 *  @return the attribute type in dotted form
	 **/
	public String getOIDValue() {
		return (m_OID == null) ? null : m_OID.m_ssValue;
	}

	/**
	 *  @return the value as text
	 **/
	public String toString() {
		return m_ssValue;
	}
}
