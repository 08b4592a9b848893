package com.obbenor.security.asnutils;

import com.obbenor.woodstock.util.frame.Manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** 
 * A Cryptographic Message Syntax object for compressed data
 *
 * ASN.1 notation:
 *
 * CompressedData ::= SEQUENCE {
 *     version CMSVersion,
 *     compressionAlgorithm CompressionAlgorithmIdentifier,
 *     encapContentInfo EncapsulatedContentInfo
 * }
 *
 * CompressionAlgorithmIdentifier ::= AlgorithmIdentifier
 *
 * This implementation only supports zlib compression.  The OID 
 * for this is 1.2.840.113549.1.9.16.3.8.
 *
 **/
public class SCICMSCompressedData extends SCIBERElement {

	// version is a CMSVersion
	public SCICMSInteger m_Version = null;

	// compressionAlgorithm is a CompressionAlgorithmIdentifier
	public SCICMSAlgorithmIdentifier m_AlgorithmID = null;

	// encapContentInfo is an EncapsulatedContentInfo
	public SCICMSContentInfo m_Content = null;

	// expected OID if any
	public static final String m_ssExpectedOID =	"1.2.840.113549.1.9.16.9";

	// ZLIB OID 1.2.840.113549.1.9.16.3.8
	public static final String m_ssZLIBOID = "1.2.840.113549.1.9.16.3.8";	
	
	// for the possible ediint/InflateBufferSize setting
	public static final String m_ssPropKey = "ediint";
	public static final String m_ssPropName = "InflateBufferSize";
	
	/**
	 *  Converts the compressed information to a byte array and returns the
	 *  decompressed data
	 *
	 *  @return byte array of decompressed data if decompressed successfully,
	 *    otherwise null is returned
	 *  @exception SCISMIMEException if the data can't be decompressed
	 *
	 **/
	public byte[] getDecompressedData() throws SCISMIMEException {
		byte[] bReturn = null;
		ByteArrayOutputStream bOutput = null;
		try {
			if ((m_Content != null) && (m_Content.m_Content != null)){
				if (m_Content.m_Content instanceof SCICMSData) {
					SCICMSData aData = (SCICMSData)m_Content.m_Content;
					SCICMSOctetString octetData = aData.getData();
					byte[] bTemp = octetData.getData();
					if (bTemp != null) {
						if (m_AlgorithmID == null) {
							throw new SCISMIMEException(
								"decompression-failed: Algorithm ID not found");						
						}
						if (m_AlgorithmID.m_OID == null) {
							throw new SCISMIMEException(
								"decompression-failed: Algorithm ID not found");						
						}
						if (m_AlgorithmID.m_OID.m_ssValue.compareToIgnoreCase(m_ssZLIBOID) != 0) {
							throw new SCISMIMEException(
								"decompression-failed: Only zlib compression supported");						
						}
						// reach this and we should have zlib compressed data
						bOutput = new ByteArrayOutputStream();
						Inflater anInflater = new Inflater();
						try {
						anInflater.setInput(bTemp);
						byte[] bBuffer = new byte[2048];
						int iInflated = 1;
						while (iInflated > 0) {
							iInflated = anInflater.inflate(bBuffer);
							if (iInflated > 0) {
								bOutput.write(bBuffer, 0, iInflated);								
							}
						}
						if (!anInflater.finished()) {
							throw new SCISMIMEException(
								"decompression-failed: incomplete compressed data");
						}
						}
						finally {
							anInflater.end();
						}
						bReturn = bOutput.toByteArray();
					}
				}
			}
		}
		catch (DataFormatException e) {
			throw new SCISMIMEException("decompression-failed",e);
		}
		catch (SCISMIMEException smimeEx) {
			throw new SCISMIMEException("decompression-failed",smimeEx);
		}
		finally {
			try {
				if (bOutput != null) {
					bOutput.close();
				}
			}
			catch (Exception ex){

			}
		}
		return bReturn;
	}

	/**
	 *  Stores the decompressed data information in the OutputStream provided
	 *  by the caller.  Returns success
	 *
	 * @param bOutput is the output stream to write to, it will not be closed
	 *   by this method
	 *
	 *  @return boolean true if successful, otherwise false
	 *  @exception SCISMIMEException if the data can't be decompressed
	 *
	 **/
	public boolean getDecompressedData(OutputStream bOutput) throws SCISMIMEException {
		boolean bReturn = false;
		try {
			if ((m_Content != null) && (m_Content.m_Content != null)){
				if (m_Content.m_Content instanceof SCICMSData) {
					SCICMSData aData = (SCICMSData)m_Content.m_Content;
					SCICMSOctetString octetData = aData.getData();
					byte[] bTemp = octetData.getData();
					if (bTemp != null) {
						if (m_AlgorithmID == null) {
							throw new SCISMIMEException(
								"decompression-failed: Algorithm ID not found");						
						}
						if (m_AlgorithmID.m_OID == null) {
							throw new SCISMIMEException(
								"decompression-failed: Algorithm ID not found");						
						}
						if (m_AlgorithmID.m_OID.m_ssValue.compareToIgnoreCase(m_ssZLIBOID) != 0) {
							throw new SCISMIMEException(
								"decompression-failed: Only zlib compression supported");						
						}
						// reach this and we should have zlib compressed data
						Inflater anInflater = new Inflater();
						try {
						anInflater.setInput(bTemp);
						int InflateBufferSize = 32768;
						try {
							Properties props = Manager.getProperties(m_ssPropKey);
							if (props != null) {
								String ssTemp = props.getProperty(m_ssPropName);
								if (ssTemp != null) {
									int tmpSize = Integer.parseInt(ssTemp.trim());
									if (tmpSize > 0){
										InflateBufferSize = tmpSize;
										System.out.println("SCICMSCompressedData.getDecompressedData new buffer size " + InflateBufferSize);
									}
								}
							}
						}
						catch (Exception ex) {
							// just use the default buffer size
						}
						byte[] bBuffer = new byte[InflateBufferSize];
						int iInflated = 1;
						int iTotal = 0;
						int iWritten = 0;
						while (iInflated > 0) {
							iInflated = anInflater.inflate(bBuffer);
							if (iInflated > 0) {								
								iTotal = iTotal+iInflated;
								bOutput.write(bBuffer, 0, iInflated);								
							}
						}
						if (!anInflater.finished()) {
							throw new SCISMIMEException(
								"decompression-failed: incomplete compressed data");
						}
						}
						finally {
							anInflater.end();
						}
						bOutput.flush();
						bReturn = true;
					}
				}
			}
		}
		catch (IOException e) {
			throw new SCISMIMEException("decompression-failed",e);			
		}
		catch (DataFormatException e) {
			throw new SCISMIMEException("decompression-failed",e);
		}
		catch (SCISMIMEException smimeEx) {
			throw new SCISMIMEException("decompression-failed",smimeEx);
		}
		System.out.println("SCICMSCompressedData.getDe3compressedData returns " + bReturn);
		return bReturn;
	}


	/**
	 *  Decodes a DER encoded ASN.1 Cryptographic Message Syntax object for
	 *  compressed data
	 *
	 *  @param iStream is the InputStream to read
	 *  @throws SCISMIMEException if an exception occurs while decoding the BER
	 *    encoded ASN.1 object
	 **/
	public void decode(InputStream iStream) throws SCISMIMEException {
		try {
			decodeIdentifierOctets(iStream);
			// universal SEQUENCE tag
			if (m_iTag != 16) {
				throw new SCISMIMEException(
					"Sequence expected");
			}
			
			// size of contents
			int iSize = decodeSizeOctets(iStream);    
			
			// Version is the first element
			m_Version = new SCICMSInteger();
			m_Version.decode(iStream);

			// CompressionAlgorithmIdentifier is the second element
			m_AlgorithmID = new SCICMSAlgorithmIdentifier();
			m_AlgorithmID.decode(iStream);

			// EncapsulatedContentInfo is the third element
 			m_Content = new SCICMSContentInfo();
			m_Content.decode(iStream,true);

			if (iSize == -1) {		
				int iEOCOctet = iStream.read();
				if (iEOCOctet != 0x00) {
					throw new SCISMIMEException("End of contents octet expected");
				}
				iEOCOctet = iStream.read();
				if (iEOCOctet != 0x00) {
					throw new SCISMIMEException("End of contents octet expected");
				}

			}

		}
		catch (IOException e) {
			throw new SCISMIMEException(e);
		}
	}
}
