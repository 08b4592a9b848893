package com.obbenor.security.ocsp;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.obbenor.security.control.SCIKeyReference;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.control.SCISignature;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents a BasicOCSPResponse as defined in RFC2560. The ASN.1 definition of this 
 * type follows:
 * PLEASE NOTE: This class is not intended for public consumption and is not part of 
 * a published interface.
 * 
 * <pre>
	* BasicOCSPResponse ::= SEQUENCE {
	*     tbsResponseData      ResponseData,
	*     signatureAlgorithm   AlgorithmIdentifier,
	*     signature            BIT STRING,
	*     certs             [0] IMPLICIT SEQUENCE OF Certificate OPTIONAL }
	* 
	* ResponseData ::= SEQUENCE { 
	*     version              [0] EXPLICIT Version DEFAULT v1,
	*     responderID              ResponderID, 
	*     producedAt               GeneralizedTime,
	*     responses                SEQUENCE OF SingleResponse,
	*     responseExtensions   [1] EXPLICIT Extensions OPTIONAL }
	* 
	* Version ::= INTEGER { v1(0) }
	* 
	* ResponderID ::= CHOICE {
	*      byName   [1] Name, -- note explicit tag in RFC 2560 Appendix B
	*      byKey    [2] KeyHash }
	* 
	* SingleResponse ::= SEQUENCE {
	*      certID                   CertID,
	*      certStatus               CertStatus,
	*      thisUpdate               GeneralizedTime,
	*      nextUpdate       [0]     EXPLICIT GeneralizedTime OPTIONAL,
	*      singleExtensions [1]     EXPLICIT Extensions OPTIONAL }
	* 
	* CertStatus ::= CHOICE {
	*      good                     IMPLICIT NULL,
	*      revoked         [1] IMPLICIT RevokedInfo,
	*      unknown         [2] IMPLICIT UnknownInfo }
	* 
	* RevokedInfo ::= SEQUENCE {
	*      revocationTime           GeneralizedTime, 
	*      revocationReason [0]     EXPLICIT CRLReason OPTIONAL } 
 * 
 * </pre>
 *
 */
class BasicOCSPResponse
{
    /**
     * Construct a BasicResponse from a DER encoding of one.
     * @param encodedData the DER encoding of the BasicResponse
     * @exception IOException the encodedData is not the correct
     * encoding.
     */
	public BasicOCSPResponse(byte[] encodedData) throws IOException
	{
		DerInputStream dis = new DerInputStream(encodedData);
		DerValue[] ders = dis.getSequence(4);
		
		m_Logger.logDebug("BasicOCSPResponse length of sequence: " + ders.length);
		
		DerValue[] responseDataParts = new DerInputStream(ders[0].toByteArray()).getSequence(5);
		responseData = ders[0].toByteArray();
		
		algID = AlgorithmId.parse(ders[1]).getName();
		try
		{
		SCICrypto.AlgorithmRestrictionCheck(algID);
		}
		catch (InvalidAlgorithmException e)
		{
			// A non-compliant algorithm is only logged, not rejected.
			m_Logger.logDebug("BasicOCSPResponseFailure: OCSP response uses a non NIST SP800-131a compliant signature algorithm: " + algID + ". " + e.getMessage());
		}
		
		sig = ders[2].getBitString();
		
		if (ders.length == 4) {
			DerInputStream temp = ders[3].getData();
			DerValue[] values = temp.getSequence(1);
			certs = new X509Certificate[values.length];
			
			for (int j = 0; j < values.length; j++) {				
				try {
					certs[j] = new X509CertImpl(values[j]);
				} catch (CertificateException e) {
					throw new IOException(e.getMessage());
				}
			}
		}
		
		int index = 0;
		
		int firsttagvalue = responseDataParts[0].getTag() & 0x1F;
		if (firsttagvalue == 0)
		{
			// skip the optional [0] version field
			index++;
		}
		responderid = new ResponderID(responseDataParts[index]);
		id = responderid.getName();
		index++;
		
		producedAt = responseDataParts[index].getGeneralizedTime();
		index++;
		
		DerValue[] singleResponseDers = new DerInputStream(responseDataParts[index].toByteArray()).getSequence(5);
		SingleResponse[] sr = new SingleResponse[singleResponseDers.length];
		for (int i = 0; i < singleResponseDers.length; i++) {
			sr[i] = new SingleResponse(singleResponseDers[i]);
		}
		responses = sr;
		
        if (responseDataParts.length > index+1)
        {
				index++;
		        int tag = responseDataParts[index].getTag() & 0x1F;
		        
		        switch (tag) {
		        case 1:
		        	DerInputStream temp = responseDataParts[index].getData();
					DerValue[] values = temp.getSequence(2);
					ext = new Extension[values.length];

					for (int j = 0; j < values.length; j++) {
						ext[j] = new Extension(values[j]);
					}
		        	break;
		        }
        }        
	}
	
    /**
     * A public constructor which builds a response from its parts.
     *@param tbsResponseData the DER encoded ResponseData that the signature covers
     *@param sr the SingleResponse's to return in the BasicResponse
     *@param algID corresponding signature Algorithm
     *@param signature the signature delivered with the response
     *@param name the responder name used to build the ResponderID.
     */
    public BasicOCSPResponse(byte[] tbsResponseData, SingleResponse[] sr, String algID, 
		  byte[] signature, String name) {
		responseData = tbsResponseData;
		this.algID = algID;
		sig = signature;
		version = 1;
		responses = sr;
		producedAt = new Date();
		try{
			this.responderid= new ResponderID(name);
			this.id=responderid.getName();
		} catch(IOException e){
			m_Logger.logException(e.getMessage(),e);
		}
	}
    
    
    /**
     * Constructs a BasicResponse from its DER encoded form.
     * @param der the der encoded form of this object.
     * @exception IOException on a parsing error.
     */
    public BasicOCSPResponse(DerValue der) throws IOException {
    	this(der.toByteArray());
    }

    /**
     * Returns the encoded form of this object.
     * @return the der encoded form of this object
     * @exception IOException on a encoding error
     */
    public byte[] encode() throws IOException {
		ArrayList<DerValue> alist = new ArrayList<DerValue>();
		// The tbsResponseData is written as the very bytes that were signed.
		alist.add(new DerValue(responseData));

		// Add Signature Algorithm
	    DerValue algDer=null;
	    try
	    {
		 algDer = new DerValue(AlgorithmId.get(algID).encode());
	    }
	    catch(NoSuchAlgorithmException e)
	    {
	    	m_Logger.logException(e.getMessage(),e);
	    	throw new IOException(e.getMessage());
	    }
	    alist.add(new DerValue(algDer.toByteArray()));
		DerOutputStream respData = new DerOutputStream();
		respData.putBitString(sig);
		alist.add(new DerValue(respData.toByteArray()));

		if (certs != null) {
			DerOutputStream contentOut = new DerOutputStream();
			for (int i = 0; i < certs.length; i++) {
				X509CertImpl cert = (X509CertImpl)certs[i];

				try {
					cert.encode(contentOut);
				} catch (CertificateEncodingException e) {
					throw new IOException(e.getMessage());
				}
			}
			DerValue certsDer = new DerValue(DerValue.createTag
					(DerValue.TAG_CONTEXT, true,(byte)0), contentOut.toByteArray());
			alist.add(new DerValue(certsDer.toByteArray()));			
		}

		DerValue[] values = new DerValue[alist.size()];
		alist.toArray(values);
	    respData = new DerOutputStream();
	    respData.putSequence(values);						
	    return respData.toByteArray();
	}

    /**
     * Return an array of certificates.
     * @return an array of certificates or
     * null if no certificates were returned.
     */
    public X509Certificate[] getCertChain() {
		return certs;
	}

    /**
     * Return the ResponderID.
     * @return the ResponderID
     */
    public ResponderID getResponderID() {
		return responderid;
	}

    /**
     * Get the ProducedTime field.
     * @return the ProducedTime field.
     */
    public Date getProducedTime() {
		return producedAt;
	}

    /**
     * Return the array of SingleResponses.
     * @return an array of all SingleResponses.
     */
    public SingleResponse[] getSingleResponses() {
		return responses;
	}

    /**
     * Get the SingleResponse for a particular CertID.
     * @param id the CertID
     * @return the SingleResponse matching the id, or null
     * if none were found.
     */
    public SingleResponse getSingleResponse(CertID id) {
		for (int i = 0; i < responses.length; i++) {
		    if (id.equals(responses[i].getCertID())) {
				return responses[i];
	    }
		}
		return null;
	}

    public Extension[] getExtensions() {
		return ext;
	}
    
    public void verify(Set<TrustAnchor> trustAnchors) throws SCIOCSPException
    {
    	
    	ObjectIdentifier ocspSigningOid = null;
    	
		try {
		    ocspSigningOid = new ObjectIdentifier("1.3.6.1.5.5.7.3.9");
		}catch (IOException e) {
			throw new SCIOCSPException(e.getMessage());
		}
		
		if (certs != null)
		{
		   m_Logger.logDebug("BasicOCSPResponse cert chain length: " + certs.length);
			for (int i = 0; i < certs.length; i++)
				m_Logger.logDebug("BasicOCSPResponse " + certs[i]);

		}
		if (certs != null) {
			// search cert chain to find an OCSP_SIGNING cert
			boolean hasCert = false;
			try
			{
				for (int i = 0; i < certs.length; i++)
				{
					X509CertImpl c = (X509CertImpl)certs[i];
				    List ekus = c.getExtendedKeyUsage();
				    if (ekus == null) {
				    	continue;
				    }
				    Iterator iter = ekus.iterator();
				    if (iter == null) {
				    	continue;
				    }
		
				    while (iter.hasNext()) 
				    {
					    String eku = (String)iter.next();
					    if (eku.equals("1.3.6.1.5.5.7.3.9")) {
						    // the responder cert must be a trusted cert or issued by a trust anchor
						    hasCert = isIssuedByTrustAnchor(certs[i], trustAnchors);
						    if (hasCert) {
							    m_Logger.logDebug("BasicOCSPResponse found responder cert");
						    }
						    break;
					    }
				    }
		
				    if (hasCert)
				    {
					    // verify signature using the public key in the cert found
					    PublicKey key = certs[i].getPublicKey();
					    verifySignature(key, algID, sig, responseData);
					    return;
				    }
				}
				
				if (!hasCert)
				{
					// This OCSP responder cert is not found, try to retrieve cert from trust anchor
					TrustAnchor ta = getResponderTA(trustAnchors);
					if (ta == null) {
						m_Logger.logDebug("BasicOCSPResponse Missing certificate. Not able to verify signature on BasicOCSPResponse.");
						throw new SCIOCSPException("Missing certificate. Not able to verify signature on BasicOCSPResponse.");
					}
			        X509Certificate cert = ta.getTrustedCert();

			        if (cert != null) {
			        	// Compare the cert in certs array that matches the cert specfied by the trust anchor if any
			        	for (int i = 0; i < certs.length; i++)
			    		{
			        		if (certs[i].equals(cert))
			        		{
			        			m_Logger.logDebug("BasicOCSPResponse found the signer cert match the trusted cert");
			        			PublicKey key = certs[i].getPublicKey();
							    verifySignature(key, algID, sig, responseData);
							    return;
			        		}
			    		}
			        }else {
			        	// No trusted cert in the trust anchor, compare subject name and public key
			        	// in certs with the CA name and key specfied by the trust anchor
			        	PublicKey pkey = ta.getCAPublicKey();
				        String caName = ta.getCAName();
			        	for (int i = 0; i < certs.length; i++)
			    		{
			        		if (certs[i].getSubjectX500Principal().getName("RFC2253").equals(caName) 
			        				&& certs[i].getPublicKey().equals(pkey))
			        		{
			        			PublicKey key = certs[i].getPublicKey();
							    verifySignature(key, algID, sig, responseData);
							    return;
			        		}
			    		}
			        }
			        m_Logger.logDebug("BasicOCSPResponse missing certificate. Not able to verify signature");
			        throw new SCIOCSPException("missing certificate to verify signature");
				}
			}
			catch (CertificateParsingException e)
			{
				throw new SCIOCSPException(e.getMessage());
			} 
		}else {
			// No certs in the response, need to get the key from the trust anchor
			try {
			
				TrustAnchor ta = getResponderTA(trustAnchors);
				if (ta == null) {
					m_Logger.logDebug("BasicOCSPResponse verify():  Missing certificate. Not able to verify signature on BasicOCSPResponse.");
					throw new SCIOCSPException("Missing certificate. Not able to verify signature on BasicOCSPResponse.");
				}
				
				// If there is a trusted certificate, get its public key, otherwise get the PublicKey of the CA
				
				X509Certificate myTACert = ta.getTrustedCert();
				PublicKey key = null;
				
					if (myTACert != null)
					{
						key = myTACert.getPublicKey();
						
					}else
						key = ta.getCAPublicKey();
					
				
				m_Logger.logDebug("BasicOCSPResponse verify():  The TrustAnchor's PublicKey from the cert PLUS tag and length is:");
				byte[] keydata = key.getEncoded();
				for (int k=0; k<keydata.length; k++)
				{
					Formatter fmt = new Formatter();
					fmt.format("%X ", keydata[k]);
					m_Logger.logDebug(fmt.toString());
				}
				m_Logger.logDebug("");
						
				verifySignature(key, algID, sig, responseData);
			}
			catch(Exception ex) {
				throw new SCIOCSPException(ex.getMessage());
			}
		}
       
    }

    private boolean isIssuedByTrustAnchor(X509Certificate cert, Set<TrustAnchor> trustAnchors) {
    	if (trustAnchors == null) {
    		return false;
    	}
    	for (TrustAnchor ta : trustAnchors) {
    		X509Certificate taCert = ta.getTrustedCert();
    		if (taCert != null && taCert.equals(cert)) {
    			return true;
    		}
    		PublicKey taKey = (taCert != null) ? taCert.getPublicKey() : ta.getCAPublicKey();
    		if (taKey == null) {
    			continue;
    		}
    		try {
    			cert.verify(taKey);
    			return true;
    		} catch (Exception e) {
    			m_Logger.logDebug("BasicOCSPResponse responder cert is not signed by trust anchor: " + e.getMessage());
    		}
    	}
    	return false;
    }

    private TrustAnchor getResponderTA(Set<TrustAnchor> trustAnchors) {
 		
 	   // Use the responderID in the response to locate the TrustAnchor.
 	   //		a) If the ResponderID is a X500 name, then use it to compare to the name of a CA when listing through
 	   //         the TrustAnchors.
 	   //		b) If the ResponderID is a keyhash, then use it to compare to the hash of the public key when listing 
 	   //         through the TrustAnchors.
 	   //	 c) If no TrustAnchor matches, return null to indicate that the corresponding
 	   //       TrustAnchor was not located.
 	   
 	   X500Name respName = id;
 	   if (respName != null){
 	      //The responderId is a X500 name.
 		   Iterator<TrustAnchor> it = trustAnchors.iterator();
 		   while (it.hasNext()) {
 			   TrustAnchor ta = it.next();	   			
 				if (ta.getCAName() != null){
		 		   if (ta.getCAName().equals(respName.getRFC2253Name())) {
		 			   return ta;
		 		   }
 				}
 				else if (ta.getTrustedCert() != null){
     		   // A trust anchor given by a trusted cert is returned when its subject matches the name.
     		   if (ta.getTrustedCert().getSubjectX500Principal().getName("RFC2253").equals(respName.getRFC2253Name())) {
     			   return ta;
     		   }
		   	   }
 	       }
 	   }
 	   else {
 		   //  Do this routine if the responderId is a key hash. 
 		   byte[] keyhash = responderid.getKeyHash();
 		   
 		   // Get the hash as a byte array without the tag and length defined in RFC2560.
 		   try {
	 		   DerValue myResponderIdDerValue = new DerValue(keyhash);
	 		   keyhash = myResponderIdDerValue.getDataBytes();
 		   }
 		   catch(IOException e)
 		   {
 			   m_Logger.logDebug("BasicOCSPResponse getResponderTA():  A failure was encountered while processing the responderId.");
 			   m_Logger.logException(e.getMessage(), e );
 			   return null;
 		   }
 		   Iterator<TrustAnchor> it = trustAnchors.iterator();
 		   while (it.hasNext()) {
 			   TrustAnchor ta = it.next();
 			   X509Certificate myTACert = ta.getTrustedCert();
 			   byte[] keydata = null;
 			   
 				if (myTACert != null)
 				{
 					keydata = myTACert.getPublicKey().getEncoded();
 					
 					m_Logger.logDebug("BasicOCSPResponse getResponderTA():  The TrustAnchor's PublicKey from the TrustAnchor cert PLUS tag and length is:");
 					for (int k=0; k<keydata.length; k++)
 					{
 						Formatter fmt = new Formatter();
 						fmt.format("%X ", keydata[k]);
 						m_Logger.logDebug(fmt.toString());
 					}
 					
 				}else {
 					PublicKey myCAPublicKey = ta.getCAPublicKey();
 					if (myCAPublicKey == null)
 						continue;
 					keydata = myCAPublicKey.getEncoded();
 				}
 				
 				
 				X509KeyForCertPath myX509Key = new X509KeyForCertPath();
 				
 				try {
 					myX509Key.decode(keydata);
 				}
 				catch (InvalidKeyException e) {
 					m_Logger.logDebug("BasicOCSPResponse getResponderTA():  An invalid TrustAnchor key was encountered while processing the following TrustAnchor:");
 					m_Logger.logDebug(ta.toString());
 					m_Logger.logException(e.getMessage(),e);
 				}
 				
 				BitArray x509KeyBitArray = myX509Key.getKey();
 				byte[] x509KeyByteArray = x509KeyBitArray.toByteArray();
 				
 				m_Logger.logDebug("BasicOCSPResponse getResponderTA():  The key 'ONLY' is:");
 				for (int k=0; k<x509KeyByteArray.length; k++)
 				{
 					Formatter fmt = new Formatter();
 					fmt.format("%X ", x509KeyByteArray[k]);
 					m_Logger.logDebug(fmt.toString());
 				}
 				m_Logger.logDebug("");
 				
 				// Compute SHA1 hash of KEY on X509Key byte array
 				SCIMessageDigest sha1 = null;
 				byte [] computedHash = new byte[20];
 				
 				try 
 				{
					sha1 = SCIMessageDigest.getInstance("SHA1");
				}
 				catch(NoSuchAlgorithmException ex)
 				{
 					m_Logger.logException(ex.getMessage(), ex);
 					return null;
 				}
 				catch(NoSuchProviderException ex)
 				{
 					m_Logger.logException(ex.getMessage(), ex);
 					return null;
 				}
 				catch(InvalidAlgorithmException ex)
 				{
 					m_Logger.logException(ex.getMessage(),ex);
 					return null;
 				}
 				
 				sha1.update(x509KeyByteArray);
 				computedHash = sha1.digest();
 				
 				m_Logger.logDebug("BasicOCSPResponse Comparing the keyhash from the responderId of the BasicOCSPResponse...");
 				for (int k=0; k<keyhash.length; k++)
 				{	
 					Formatter fmt = new Formatter();
 					fmt.format("%X ", keyhash[k]);
 					m_Logger.logDebug(fmt.toString());
 				}
 				m_Logger.logDebug("");
 				m_Logger.logDebug("BasicOCSPResponse To the keyhash from the TrustAnchor...");
 				for (int k=0; k<computedHash.length; k++)
 				{
 					Formatter fmt = new Formatter();
 					fmt.format("%X ", computedHash[k]);
 					m_Logger.logDebug(fmt.toString());
 				}
 				m_Logger.logDebug("");
 				
 				
 				if (Arrays.equals(keyhash, computedHash))
 				{
 					m_Logger.logDebug("BasicOCSPResponse getResponderTA():  The hash of this TrustAnchor's public key matches the one in the BasicOCSPResponse.");
 					m_Logger.logDebug("                                            Return this TrustAnchor to the caller.");
 					return ta;
 				}
 				else 
 				{
 					m_Logger.logDebug("BasicOCSPResponse getResponderTA():  The hash of this TrustAnchors public key DOES NOT match the one in the BasicOCSPResponse.");
 					m_Logger.logDebug("                                            Examine the next TrustAnchor, if any.");
 				}
 			}
 	   }
		
        return null;
    }
	
	/**
     * Returns the version of this object.
     * @return the version of this object.
     */
    public int getVersion() {
		return version;
	}
    
    private void verifySignature(Key key, String algorithm, byte[] signature, byte[] dataToVerify) 
    	throws SCIOCSPException {
    	try {
    		SCISignature sign = SCISignature
                    .getInstance(new SCIKeyReference(null, key), algorithm);
            sign.initVerify();
            sign.update(dataToVerify);
            boolean isGood = sign.verify(signature);
    
	    	if (!isGood) {
	    		m_Logger.logDebug("BasicOCSPResponse verify signature failed");
				throw new SCIOCSPException("verify signature failed");
			}else{
				m_Logger.logDebug("BasicOCSPResponse signature verify");
			}
    	}catch (Exception ex) {
			throw new SCIOCSPException(ex.getMessage());
		}
	}
    
	private X509Certificate[] certs = null;	
	private X500Name id = null;
	private ResponderID responderid = null;
	private int version = 1;
	private String algID = "SHA1"; // Default Algorithm
	private byte[] sig = null;
	private Date producedAt = null;
	private SingleResponse[] responses = null;
	private Extension[] ext = null;
    private byte[] responseData = null;
    private static final String CLASS_NAME = "BasicOCSPResponse";
	private static ISCIOCSPLogger m_Logger = null;
	
    static {    	
    	m_Logger = new SCIOCSPTempLogger();
    }
}
