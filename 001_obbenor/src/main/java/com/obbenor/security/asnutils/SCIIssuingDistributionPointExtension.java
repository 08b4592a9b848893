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
 * The distribution point name and the reason flags are kept as their contents octets.
 **/
public class SCIIssuingDistributionPointExtension extends SCIBERElement {

	public byte[] m_bDistributionPoint = null;
	public boolean m_bOnlyContainsUserCerts = false;
	public boolean m_bOnlyContainsCACerts = false;
	public byte[] m_bOnlySomeReasons = null;
	public boolean m_bIndirectCRL = false;
	public boolean m_bOnlyContainsAttributeCerts = false;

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
			if (iTag == 0) {
				m_bDistributionPoint = bValue;
			}
			else if (iTag == 3) {
				m_bOnlySomeReasons = bValue;
			}
			else {
				if (bValue.length != 1) {
					throw new SCISMIMEException("Boolean expected");
				}
				boolean bFlag = bValue[0] != 0;
				if (iTag == 1) {
					m_bOnlyContainsUserCerts = bFlag;
				}
				else if (iTag == 2) {
					m_bOnlyContainsCACerts = bFlag;
				}
				else if (iTag == 4) {
					m_bIndirectCRL = bFlag;
				}
				else {
					m_bOnlyContainsAttributeCerts = bFlag;
				}
			}
		}
	}
}
