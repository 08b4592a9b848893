package com.obbenor.security.asnutils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the ASN.1 decoders: reads the identifier and length octets of one BER encoded element
 * (definite or indefinite length) and its contents octets.
 *
 * Identifier octet: bits 8-7 class (0 universal, 1 application, 2 context-specific, 3 private),
 * bit 6 constructed, bits 5-1 tag number (31 = the tag number follows in base 128 digits).
 **/
public class SCIBERElement {

	// universal tag numbers used by the decoders
	public static final int TAG_INTEGER = 2;
	public static final int TAG_OCTET_STRING = 4;
	public static final int TAG_OBJECT_IDENTIFIER = 6;
	public static final int TAG_ENUMERATED = 10;
	public static final int TAG_SEQUENCE = 16;

	// class of the last identifier read
	public static final int CLASS_UNIVERSAL = 0;
	public static final int CLASS_CONTEXT = 2;

	// tag number of the last identifier read
	public int m_iTag = 0;

	// class of the last identifier read
	protected int m_iClass = 0;

	// true when the last identifier read is of a constructed element
	protected boolean m_bConstructed = false;

	/**
	 *  Reads the identifier octets of the next element
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decodeIdentifierOctets(InputStream iStream) throws IOException, SCISMIMEException {
		int iOctet = readOctet(iStream);
		m_iClass = (iOctet >> 6) & 0x03;
		m_bConstructed = (iOctet & 0x20) != 0;
		m_iTag = iOctet & 0x1f;
		if (m_iTag == 0x1f) {
			// high tag number form
			m_iTag = 0;
			do {
				iOctet = readOctet(iStream);
				m_iTag = (m_iTag << 7) | (iOctet & 0x7f);
			} while ((iOctet & 0x80) != 0);
		}
	}

	/**
	 *  Reads the length octets of the element whose identifier was just read
	 *
	 *  @param iStream is the InputStream to read
	 *  @return the number of contents octets, or -1 for the indefinite length form
	 **/
	public int decodeSizeOctets(InputStream iStream) throws IOException, SCISMIMEException {
		int iOctet = readOctet(iStream);
		if (iOctet < 0x80) {
			return iOctet;
		}
		if (iOctet == 0x80) {
			return -1;
		}
		int iCount = iOctet & 0x7f;
		if (iCount > 4) {
			throw new SCISMIMEException("Length too large");
		}
		int iSize = 0;
		for (int i = 0; i < iCount; i++) {
			iSize = (iSize << 8) | readOctet(iStream);
		}
		if (iSize < 0) {
			throw new SCISMIMEException("Length too large");
		}
		return iSize;
	}

	/**
	 *  @return the class of the last identifier read (0 universal, 1 application,
	 *    2 context-specific, 3 private)
	 **/
	public int getClassTag() {
		return m_iClass;
	}

	/**
	 *  @return the tag number of the last identifier read
	 **/
	public int getTag() {
		return m_iTag;
	}

	/**
	 *  Reads the identifier of the next element, which must be the given universal tag, and
	 *  returns its contents octets
	 **/
	protected byte[] decodeUniversal(InputStream iStream, int iTag, String ssName)
		throws IOException, SCISMIMEException {
		decodeIdentifierOctets(iStream);
		if ((m_iClass != CLASS_UNIVERSAL) || (m_iTag != iTag)) {
			throw new SCISMIMEException(ssName + " expected");
		}
		return readContents(iStream);
	}

	/**
	 *  Reads the length and contents octets of the element whose identifier was just read and
	 *  returns the contents octets.  With the indefinite length form the nested elements are
	 *  read up to the end-of-contents octets, which are consumed and left out; nested elements
	 *  are returned in the definite length form.
	 **/
	protected byte[] readContents(InputStream iStream) throws IOException, SCISMIMEException {
		int iSize = decodeSizeOctets(iStream);
		if (iSize >= 0) {
			return readOctets(iStream, iSize);
		}
		if (!m_bConstructed) {
			throw new SCISMIMEException("Definite length encoding expected");
		}
		ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
		SCIBERElement aNested = new SCIBERElement();
		while (true) {
			aNested.decodeIdentifierOctets(iStream);
			if (aNested.isEndOfContents(iStream)) {
				break;
			}
			aNested.writeElement(bOutput, aNested.readContents(iStream));
		}
		return bOutput.toByteArray();
	}

	/**
	 *  True when the identifier just read starts the end-of-contents octets; the second octet
	 *  is then read as well
	 **/
	protected boolean isEndOfContents(InputStream iStream) throws IOException, SCISMIMEException {
		if ((m_iClass != CLASS_UNIVERSAL) || (m_iTag != 0) || m_bConstructed) {
			return false;
		}
		if (readOctet(iStream) != 0x00) {
			throw new SCISMIMEException("End of contents octet expected");
		}
		return true;
	}

	/**
	 *  Writes the last identifier read with the given contents octets, in the definite length
	 *  form
	 **/
	protected void writeElement(ByteArrayOutputStream bOutput, byte[] bContents) {
		int iFirst = (m_iClass << 6) | (m_bConstructed ? 0x20 : 0);
		if (m_iTag < 0x1f) {
			bOutput.write(iFirst | m_iTag);
		}
		else {
			bOutput.write(iFirst | 0x1f);
			int iShift = 28;
			while ((iShift > 0) && ((m_iTag >>> iShift) == 0)) {
				iShift -= 7;
			}
			for (; iShift > 0; iShift -= 7) {
				bOutput.write(((m_iTag >>> iShift) & 0x7f) | 0x80);
			}
			bOutput.write(m_iTag & 0x7f);
		}
		int iLength = bContents.length;
		if (iLength < 0x80) {
			bOutput.write(iLength);
		}
		else {
			int iCount = (iLength > 0xffffff) ? 4 : (iLength > 0xffff) ? 3 : (iLength > 0xff) ? 2 : 1;
			bOutput.write(0x80 | iCount);
			for (int i = iCount - 1; i >= 0; i--) {
				bOutput.write(iLength >>> (8 * i));
			}
		}
		bOutput.write(bContents, 0, iLength);
	}

	/**
	 *  Reads one octet; the end of the stream is an error
	 **/
	protected static int readOctet(InputStream iStream) throws IOException {
		int iOctet = iStream.read();
		if (iOctet < 0) {
			throw new EOFException("Unexpected end of BER data");
		}
		return iOctet;
	}

	/**
	 *  Reads exactly iSize octets
	 **/
	protected static byte[] readOctets(InputStream iStream, int iSize) throws IOException {
		byte[] bBytes = iStream.readNBytes(iSize);
		if (bBytes.length != iSize) {
			throw new EOFException("Unexpected end of BER data");
		}
		return bBytes;
	}
}
