package com.obbenor.security.asnutils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * An ASN.1 OBJECT IDENTIFIER, decoded from BER into its dotted form (e.g. "2.5.4.3").
 **/
public class SCICMSObjectIdentifier extends SCIBERElement {

	// dotted value
	public String m_ssValue = null;

	/**
	 *  Decodes a BER encoded OBJECT IDENTIFIER from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		byte[] bContents = decodeUniversal(iStream, TAG_OBJECT_IDENTIFIER, "Object identifier");
		if ((bContents.length == 0) || ((bContents[bContents.length - 1] & 0x80) != 0)) {
			throw new SCISMIMEException("Invalid object identifier");
		}
		StringBuffer sbValue = new StringBuffer();
		BigInteger biArc = BigInteger.ZERO;
		boolean bFirst = true;
		for (int i = 0; i < bContents.length; i++) {
			biArc = biArc.shiftLeft(7).or(BigInteger.valueOf(bContents[i] & 0x7f));
			if ((bContents[i] & 0x80) != 0) {
				continue;
			}
			if (bFirst) {
				// the first subidentifier holds the first two arcs: 40 * X + Y
				int iFirstArc = (biArc.compareTo(BigInteger.valueOf(80)) < 0) ? biArc.intValue() / 40 : 2;
				sbValue.append(iFirstArc).append('.').append(biArc.subtract(BigInteger.valueOf(40L * iFirstArc)));
				bFirst = false;
			}
			else {
				sbValue.append('.').append(biArc);
			}
			biArc = BigInteger.ZERO;
		}
		m_ssValue = sbValue.toString();
	}

	public String toString() {
		return m_ssValue;
	}
}
