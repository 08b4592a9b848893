package com.obbenor.security.asnutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AlgorithmIdentifier, decoded from BER.
 *
 * AlgorithmIdentifier ::= SEQUENCE {
 *     algorithm OBJECT IDENTIFIER,
 *     parameters ANY DEFINED BY algorithm OPTIONAL
 * }
 *
 * The parameters are read past and not kept.
 **/
public class SCICMSAlgorithmIdentifier extends SCIBERElement {

	// the algorithm
	public SCICMSObjectIdentifier m_OID = null;

	/**
	 *  Decodes a BER encoded AlgorithmIdentifier from an InputStream
	 *
	 *  @param iStream is the InputStream to read
	 **/
	public void decode(InputStream iStream) throws IOException, SCISMIMEException {
		byte[] bContents = decodeUniversal(iStream, TAG_SEQUENCE, "Sequence");
		m_OID = new SCICMSObjectIdentifier();
		m_OID.decode(new ByteArrayInputStream(bContents));
	}
}
