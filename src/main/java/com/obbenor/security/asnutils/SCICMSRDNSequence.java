package com.obbenor.security.asnutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 *  An extension to the SCIBERElement class to support ASN.1 RDN Sequence object.
 *
 **/
public class SCICMSRDNSequence extends SCIBERElement {
	// common name OID
	public static final String COMMON_NAME_OID = "2.5.4.3";

	// country name OID
	public static final String COUNTRY_NAME_OID = "2.5.4.6";

	// locality name OID
	public static final String LOCALITY_NAME_OID = "2.5.4.7";

	// state or province name
	public static final String STATE_OR_PROVINCE_NAME_OID = "2.5.4.8";

	// organization name
	public static final String ORGANIZATION_NAME_OID = "2.5.4.10";

	// organization unit name
	public static final String ORGANIZATION_UNIT_NAME_OID = "2.5.4.11";


	/**
	 *  Elements of set of RelativeDistinguishedName -- objects of type
	 *  SCICMSAttributeTypesAndValues
	 **/
	public Vector m_Elements = null;

	
	/**
	 * Returns a normalized subset of the RDN sequence as a string in X.509/Distinguished
	 * Name format, upper case.
	 *
	 *  @return String the normalized value
	 **/
	public String getNormalizedValueSubset() {
		StringBuffer sbOutput = null;
		if (m_Elements == null) {
			return null;
		}

		String ssCN = null;
		String ssO = null;
		String ssOU = null;
		String ssL = null;
		String ssS = null;
		String ssC = null;
		sbOutput = new StringBuffer();
		
		// for each element in the RDNSequence
		Iterator anIterator = m_Elements.iterator();
		while (anIterator.hasNext()){
			SCICMSAttributeTypesAndValues tempInfo = (SCICMSAttributeTypesAndValues)anIterator.next();
			// get the first element in the SCICMSAttributeTypesAndValues
      if (tempInfo.m_TypesAndValues != null) {
				SCICMSAttributeTypeAndValue tempInfo2 = (SCICMSAttributeTypeAndValue) tempInfo.m_TypesAndValues.firstElement();
				if (tempInfo2.getOID() != null) {
					String ssOIDValue = tempInfo2.getOIDValue();
					if (ssOIDValue.compareToIgnoreCase(COMMON_NAME_OID) == 0) {
						if (ssCN != null) {
							ssCN += tempInfo2.toString();
						}
						else {
							ssCN = tempInfo2.toString();
						}
					}
					else if (ssOIDValue.compareToIgnoreCase(ORGANIZATION_NAME_OID) == 0) {
						if (ssO != null) {
							ssO += tempInfo2.toString();
						}
						else {
							ssO = tempInfo2.toString();
						}
					}
					else if (ssOIDValue.compareToIgnoreCase(ORGANIZATION_UNIT_NAME_OID) == 0) {
						if (ssOU != null) {
							ssOU += tempInfo2.toString();
						}
						else {
							ssOU = tempInfo2.toString();
						}
					}
					else if (ssOIDValue.compareToIgnoreCase(LOCALITY_NAME_OID) == 0) {
						if (ssL != null) {
							ssL += tempInfo2.toString();
						}
						else {
							ssL = tempInfo2.toString();
						}
					}
					else if (ssOIDValue.compareToIgnoreCase(STATE_OR_PROVINCE_NAME_OID) == 0) {
						if (ssS != null) {
							ssS += tempInfo2.toString();
						}
						else {
							ssS = tempInfo2.toString();
						}
					}
					else if (ssOIDValue.compareToIgnoreCase(COUNTRY_NAME_OID) == 0) {
						if (ssC != null) {
							ssC += tempInfo2.toString();
						}
						else {
							ssC = tempInfo2.toString();
						}
					}
				}
			}
		}	
		
		
	  // build in a fixed order: CN, O, OU, L, S, C
		if (ssCN != null) {
			sbOutput.append("CN=");
			sbOutput.append(ssCN.toUpperCase());
		}
		if (ssO != null) {
			sbOutput.append("O=");
			sbOutput.append(ssO.toUpperCase());
		}
		if (ssOU != null) {
			sbOutput.append("OU=");
			sbOutput.append(ssOU.toUpperCase());
		}
		if (ssL != null) {
			sbOutput.append("L=");
			sbOutput.append(ssL.toUpperCase());
		}
		if (ssS != null) {
			sbOutput.append("S=");
			sbOutput.append(ssS.toUpperCase());
		}
		if (ssC != null) {
			sbOutput.append("C=");
			sbOutput.append(ssC.toUpperCase());
		}

		// limit the result to 254 characters
		if (sbOutput.length() > 254) {
		  return sbOutput.substring(0, 254).trim();
		}

  	return sbOutput.toString().trim();		
	}


	/**
	 *  Decodes a DER encoded ASN.1 RDNSequence object from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 *  @throws SCISMIMEException if an exception occurs while decoding the BER
	 *    encoded ASN.1 object
	 **/
	public void decode(InputStream iStream) throws SCISMIMEException {
		ByteArrayInputStream isTemp = null;
		InputStream bisTemp = null;
		boolean bIndefiniteLength = false;
		try {
			decodeIdentifierOctets(iStream);
			// universal SEQUENCE tag
			if (m_iTag != 16) {
				throw new SCISMIMEException("Sequence expected");
			}
			int iSize = decodeSizeOctets(iStream);
			if (iSize == -1) {
				bIndefiniteLength = true;
			}
			if (!bIndefiniteLength) {
				byte[] bBytes = new byte[iSize];
				int iRead = 0;
				while (iRead < iSize) {
					int iCount = iStream.read(bBytes, iRead, iSize - iRead);
					if (iCount < 0) {
						throw new SCISMIMEException("Failure reading input stream");
					}
					iRead += iCount;
				}
				bisTemp = new ByteArrayInputStream(bBytes);
			}
			else {
				bisTemp = iStream;
			}
			if (iSize > 0 || iSize < 0) {
				boolean bDone = false;
				while (!bDone) {
					if (!bIndefiniteLength && bisTemp.available() == 0) {
						bDone = true;
						continue;
					}
  				decodeIdentifierOctets(bisTemp);

					//	in inner loop -- check for indefinite length and EOC octets
					if (bIndefiniteLength && 
        					(getClassTag() == 0) &&
    							(getTag() == 0)) {					
						// should be followed by EOC octet
						int iEOCOctet = bisTemp.read();
						if (iEOCOctet != 0x00) {
							throw new SCISMIMEException("End of contents octet expected");
						}
						bDone = true;
					}
					if (!bDone) {
						// universal SET tag
						if (m_iTag != 17) {
							throw new SCISMIMEException("Set expected");
						}
						iSize = decodeSizeOctets(bisTemp);
						if (iSize == -1) {
							throw new SCISMIMEException("Definite length encoding expected");
						}
						// decode each element and add it to the elements
						byte[] bTemp = new byte[iSize];
						if (bisTemp.read(bTemp) != iSize) {
							throw new SCISMIMEException("Failure reading input stream");
						}
						SCICMSAttributeTypesAndValues anElement =	new SCICMSAttributeTypesAndValues();
						isTemp = new ByteArrayInputStream(bTemp);
						anElement.decode(isTemp);
						if (m_Elements == null) {
							m_Elements = new Vector();
						}
						m_Elements.add(anElement);
					}
				}
			}
  	}
  	catch (IOException e) {
			throw new SCISMIMEException(e);
  	}
		finally {
			if (isTemp != null) {
				try {
					isTemp.close();
				}
				catch (Exception ex) { }
			}
			if (bisTemp != null && bisTemp != iStream) {
				try {
					bisTemp.close();
				}
				catch (Exception ex) { }
			}
		}
	}

	
	
}
