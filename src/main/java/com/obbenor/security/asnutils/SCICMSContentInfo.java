package com.obbenor.security.asnutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS ContentInfo or EncapsulatedContentInfo, decoded from BER.
 *
 * ContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     content [0] EXPLICIT ANY DEFINED BY contentType
 * }
 *
 * EncapsulatedContentInfo ::= SEQUENCE {
 *     eContentType ContentType,
 *     eContent [0] EXPLICIT OCTET STRING OPTIONAL
 * }
 *
 * The content is kept as SCICMSData when it is an OCTET STRING: always for an
 * EncapsulatedContentInfo, and for the data content type of a ContentInfo.  Other content
 * types of a ContentInfo are not supported; the content then stays null.
 **/
public class SCICMSContentInfo extends SCIBERElement {

	// OID of the data content type
	public static final String DATA_OID = "1.2.840.113549.1.7.1";

	// content, null when absent or not supported
	public SCIBERElement m_Content = null;

	/**
	 *  Decodes a BER encoded ContentInfo or EncapsulatedContentInfo from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 *  @param bEncapsulated true for an EncapsulatedContentInfo, false for a ContentInfo
	 **/
	public void decode(InputStream iStream, boolean bEncapsulated) throws IOException, SCISMIMEException {
		ByteArrayInputStream isContents = new ByteArrayInputStream(decodeUniversal(iStream, TAG_SEQUENCE, "Sequence"));
		// contentType or eContentType
		SCICMSObjectIdentifier aContentType = new SCICMSObjectIdentifier();
		aContentType.decode(isContents);
		m_Content = null;
		if (isContents.available() == 0) {
			if (!bEncapsulated) {
				throw new SCISMIMEException("Content expected");
			}
			return;
		}
		SCIBERElement aExplicit = new SCIBERElement();
		aExplicit.decodeIdentifierOctets(isContents);
		if ((aExplicit.getClassTag() != CLASS_CONTEXT) || (aExplicit.getTag() != 0)) {
			throw new SCISMIMEException("Content [0] expected");
		}
		byte[] bExplicit = aExplicit.readContents(isContents);
		if (bEncapsulated || DATA_OID.equals(aContentType.m_ssValue)) {
			SCICMSData aData = new SCICMSData();
			aData.decode(new ByteArrayInputStream(bExplicit));
			m_Content = aData;
		}
	}
}
