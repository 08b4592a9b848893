package com.obbenor.security.asnutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The issuing distribution point CRL extension (OID 2.5.29.28), decoded from BER.
 *
 * IssuingDistributionPoint ::= SEQUENCE {
 *     distributionPoint          [0] DistributionPointName OPTIONAL,
 *     onlyContainsUserCerts      [1] BOOLEAN DEFAULT FALSE,
 *     onlyContainsCACerts        [2] BOOLEAN DEFAULT FALSE,
 *     onlySomeReasons            [3] ReasonFlags OPTIONAL,
 *     indirectCRL                [4] BOOLEAN DEFAULT FALSE,
 *     onlyContainsAttributeCerts [5] BOOLEAN DEFAULT FALSE
 * }
 *
 * The values are checked, not kept: CRLInfo only asks whether the extension decodes.
 **/
public class SCIIssuingDistributionPointExtension extends SCIBERElement {

	/**
	 *  Decodes a BER encoded IssuingDistributionPoint from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		ByteArrayInputStream isContents = new ByteArrayInputStream(decodeUniversal(iStream, TAG_SEQUENCE, "Sequence"));
		int iLastTag = -1;
		while (isContents.available() > 0) {
			SCIBERElement anElement = new SCIBERElement();
			anElement.decodeIdentifierOctets(isContents);
			int iTag = anElement.getTag();
			if ((anElement.getClassTag() != CLASS_CONTEXT) || (iTag > 5) || (iTag <= iLastTag)) {
				throw new SCISMIMEException("Unexpected element in issuing distribution point");
			}
			iLastTag = iTag;
			byte[] bValue = anElement.readContents(isContents);
			// [0] and [3] hold a name and bit flags; the others are BOOLEANs
			if ((iTag != 0) && (iTag != 3) && (bValue.length != 1)) {
				throw new SCISMIMEException("Boolean expected");
			}
		}
	}
}
