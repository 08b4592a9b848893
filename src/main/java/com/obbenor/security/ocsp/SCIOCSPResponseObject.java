package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.X500Name;
import com.obbenor.security.control.SCIKeyReference;
import com.obbenor.security.control.SCISignature;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * class to represent an OCSP response The OCSP Response is defined in RFC 6960
 * section 4.2.1
 *
 * Responses may contain several extensions, however, only the nonce extension is decoded in this implementation.
 * Responder supported response extensions definition is here:
 * Extensions Syntax:
 * Extensions  ::=     SEQUENCE SIZE (1..MAX) OF Extension 
 * Extension ::=       SEQUENCE { 
 *           extnID      OBJECT IDENTIFIER, 
 *           critical    BOOLEAN DEFAULT FALSE, 
 *           extnValue   OCTET STRING } 
 * The object identifier for the nonce extension is id-pkix-Oscp-nonce OBJECT IDENTIFIER ::= { id-pkix-ocsp 2 }
 * For the nonce extension, if present, its value is specified as follows: 
 * OCSPNonce ::= OCTET STRING
 * defines the response for a list of certificates
 * Syntax is
 * BasicOCSPResponse ::= SEQUENCE {
 *  tbsResponseData ResponseData, 
 *  signatureAlgorithm AlgorithmIdentifier, 
 *  signature BIT STRING, 
 *  certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL 
 *    }

 * Response ::= SEQUENCE { 
 * tbsResponseData ResponseData, 
 * signatureAlgorithm AlgorithmIdentifier, 
 * signature BIT STRING, 
 * certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL 
 * }

 */
public class SCIOCSPResponseObject extends SCIOCSPBase {
	/** log prefix */
	public static final transient String CLASS_NAME = "SCIOCSPResponseObject ";

	/** verify signature of OCSP response or not */
	private boolean m_bValidateSignature = true;
	
	/**the certificate to be used to verify the signature */
	private Certificate m_VerificationCert = null;
	
	/** OCSP response status as specified in the response */
	private OCSPResponseStatus m_iResponseStatus = new OCSPResponseStatus(0);

	/** the time when the OCSP responder signed the response */
	Calendar m_ProducedAt = null;

	/** 
	 * name of the responder, set if ResponderID CHOICE is byName
	 */
	X500Name m_ResponderName = null;
	//hash of the key, set if ResponderID CHOICE is byKey
	byte[] m_bResponderKeyHash = null;

	/** the list of cert IDs and and their status */
	private LinkedList <SCIOCSPSingleResponseObject> m_SingleResponses = null;

	/** nonce extension, if present */
	private byte[] m_Nonce = null;

	public SCIOCSPResponseObject()
	{
		
	}
	
	/**
	 * gets the switch for signature on the response
	 * 	
	 */
	public boolean getValidateSignature(){
		return m_bValidateSignature;
	}
	
	/**
	 * sets the switch to verify signature of the OCSP response
	 * when parsing
	 * the default value is true	
	 */
	public void setValidateSignature(boolean bNewValue){
		// Turning this off makes decodeBasicResponse skip both the verification certificate check
		// and the signature check.
		m_bValidateSignature = bNewValue;
	}
	
	/**
	 * gets the certificate to be used to verify OCSP response signature
	 */
	public Certificate getVerificationCert(){
		return m_VerificationCert;
	}
	
	/**
	 * sets the certificate to be used to verify OCSP response signature
	 */
	public void setVerificationCert(Certificate newCert){
		m_VerificationCert = newCert;
	}
	/**
	 * gets OCSP response status
	 */
	public OCSPResponseStatus getResponseStatus()
	{
		return m_iResponseStatus;
	}

	/**
	 * sets OCSP response status
	 */
	public void setResponseStatus(OCSPResponseStatus iNewStatus)
	{
		m_iResponseStatus = iNewStatus;
	}

	/**
	 * gets the time when OCSP response was signed
	 */
	public Calendar getProducedAt()
	{
		return m_ProducedAt;
	}

	/**
	 * sets the time when OCSP response was signed
	 */
	public void setProducedAt(Calendar newVal)
	{
		m_ProducedAt = newVal;
	}

	/**
	 * get OCSP response signing certificate name
	 * 
	 *  returns null is responder key hash is set
	 */
	public X500Name getResponderName()
	{
		return m_ResponderName;
	}

	/**
	 * set OCSP response signing certificate name
	 */
	public void setResponderName(X500Name newName)
	{
		m_ResponderName = newName;
	}

	/**
	 * get OCSP response signing certificate key hash
	 * 
	 * returns null if responder name is set
	 */
	public byte[] getResponderKeyHash()
	{
		return m_bResponderKeyHash;
	}
	
	/** 
	 * sets OCSP response signing certificate key hash
	 */
	public void setResponderKeyHash(byte[] bNewValue)
	{
		m_bResponderKeyHash = bNewValue;
	}


	/**
	 *  get  a list of certificate status and target cert IDs
	 */
	public LinkedList<SCIOCSPSingleResponseObject> getSingleResponses()
	{
		// Returns a shallow copy, so callers may add or remove entries without touching this
		// object, but the entries themselves are shared. The result is null until a response is
		// added or decoded.
		if (m_SingleResponses != null)
			return (LinkedList <SCIOCSPSingleResponseObject>) m_SingleResponses.clone();
		else
			return null;
		
	}

	/** 
	 * method to add status information for a single cert ID
	 */	
	public void addSingleResponse(SCIOCSPSingleResponseObject theNewResponse)
	{	
		// The list is created lazily, so getSingleResponses stays null until the first add.
		if (m_SingleResponses == null)
			m_SingleResponses = new LinkedList<SCIOCSPSingleResponseObject>();
		
		m_SingleResponses.add(theNewResponse);
	}
	

	/**
	 * gets the nonce extension 
	 */	
	public byte[] getNonce()
	{
		// Returns the stored array itself, so changes made by the caller reach this object.
		if (m_Nonce != null)
			return m_Nonce;
		else
			return null;
	}
	
		
	/**
	 * sets the nonce
	 */	
	public void setNonce(byte[] theNonce)
	{
		m_Nonce = theNonce;
	}
	

	/**
	 * gets the extension whose OID is provided
	 * 
	 */
	public byte[] getExtension(String ssOID)
	{
		//TODO needs to be implemented, if we ever use other extensions than nonce
		return null;
	}
	
	/**
	 * sets extension as an opaque byte array
	 */
	public void setExtension(String ssOID, byte[] bEncodedValue )
	{
//		TODO needs to be implemented, if we ever use other extensions than nonce
	}
	
	/** 
	 *  decodes provided extensions
	 */
	public void decodeExtensions(Extension [] theExtensions)
	{
		logDebug("SCIOCSPResponseObject iterating extensions" );
		// Every extension is logged, but only the nonce OID is kept. If the nonce appears more
		// than once, the last occurrence wins because the loop does not stop.
		int iSize = theExtensions.length;
		for (int i=0; i<iSize; i++)
		{
			Extension	ext = theExtensions[i];
					logDebug("SCIOCSPResponseObject found extension under OCSP Basic Response is: " + ext + " value " + hexDump(ext.getExtensionValue()) ) ;   
					if ( ext.getExtensionId().toString().equals("1.3.6.1.5.5.7.48.1.2"))
					{
						logDebug("SCIOCSPResponseObject getting nonce extension...");
						// The value is kept exactly as getExtensionValue returns it, with no
						// further decoding here.
						m_Nonce = ext.getExtensionValue();
						if (m_Nonce != null)
							logDebug("SCIOCSPResponseObject found nonce under OCSP Basic Response Extensions: " + hexDump(m_Nonce));
					}
			
		}
		logDebug("SCIOCSPResponseObject done getting nonce extension in OCSP Basic Response..." );
	}
	
	/**
	 * decodes a list of single responses
	 * 
	 * @param theResponses
	 */
	public void decodeResponses(SingleResponse [] theResponses)
	{
		logDebug("SCIOCSPResponseObject decoding responses..." );
		int iSize = theResponses.length;
		logDebug("SCIOCSPResponseObject found " + iSize + " Single Responses" );
		int i=0;
		//create the list
		m_SingleResponses = new LinkedList<SCIOCSPSingleResponseObject>();
		
		// The new list replaces any previous one, so entries added earlier through
		// addSingleResponse are dropped. Entries follow the order of the input array.
		for (i=0; i<iSize; i++)
		{				
			SingleResponse theMember = theResponses[i];
			//create SCIOCSP object
			SCIOCSPSingleResponseObject theSingleResponse = new  SCIOCSPSingleResponseObject();
			//decode it
			theSingleResponse.parse(theMember);
			//add it to list
			m_SingleResponses.add(theSingleResponse);
			
		}

		logDebug( "SCIOCSPResponseObject done decoding Single Responses..." );
	}
	
	/**
	 * decodes Response Data field, including Single Responses Nonce and signature
	 * 
	 * @param bBasicResponse
	 * @throws IllegalStateException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws IOException 
	 */
	public void decodeBasicResponse(
			byte [] bBasicResponse
			) 
	throws IllegalStateException,
		NoSuchAlgorithmException,
		NoSuchProviderException,
		InvalidKeyException, 
		SignatureException, IOException
	{
		logDebug("SCIOCSPResponseObject decoding basic OCSP response..." );
		
		byte [] bSignature = null;
		byte [] bSignedData = null; 
		//create the object out of the response
										
		BasicOCSPResponse theBasicResponse = new BasicOCSPResponse(bBasicResponse);
						
		//validate signature
		if (m_bValidateSignature)
		{
			// Verification runs before any field is read from the basic response, so a failed
			// check leaves the decoded fields of this object unchanged.
			logDebug("SCIOCSPResponseObject attempting signature validation...");

			// With validation on, a verification certificate is required. It must be an
			// X509Certificate, or the cast below fails with ClassCastException.
			if (m_VerificationCert == null)
			{
				logError("Verification certificate not set" );
				throw new IllegalStateException("Verification certificate not set");
				
			}
	
			//use the user-specified verification cert as the only trust anchor
			TrustAnchor trustAnchor = new TrustAnchor((X509Certificate) m_VerificationCert, null);
			// This single anchor is the only one trusted, and it is built without name
			// constraints.
			Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
			trustAnchors.add(trustAnchor);

			try
			{
				theBasicResponse.verify(trustAnchors);
				logDebug("SCIOCSPResponseObject OCSP Response Signature verified..."  );
			} catch(Exception ex) {
				logException("SCIOCSPResponseObject Exception is thrown during signature verification of OCSP response: ", ex);
				// Any failure inside verify is reported as SignatureException. The original cause
				// is only logged, not chained.
				throw new SignatureException("OCSP Response Signature verification failed");
			}
		}
		
		// The version is read here for logging only.
		int theVersion = theBasicResponse.getVersion();
		logDebug("SCIOCSPResponseObject version is " + theVersion );
				
		Date theTime = theBasicResponse.getProducedTime();
		logDebug("SCIOCSPResponseObject producedAt time is "+ theTime.toString() );
		m_ProducedAt = Calendar.getInstance();
		m_ProducedAt.setTime(theTime);

		ResponderID responderID = theBasicResponse.getResponderID();
		// A name takes precedence over a key hash. Only the matching field is assigned and the
		// other keeps its earlier value. If neither is present, both are left as they were.
		if (responderID.getName() != null) {
			// ResponderID is a X500Name
			logDebug("SCIOCSPResponseObject responder ID is name");
			m_ResponderName = responderID.getName();
			logDebug("SCIOCSPResponseObject responder name is " + m_ResponderName  );

		} else if (responderID.getKeyHash() != null) {
			// ResponderID is a KeyHash
			logDebug("SCIOCSPResponseObject responder ID is key hash");
			m_bResponderKeyHash = responderID.getKeyHash();
			logDebug("SCIOCSPResponseObject responder key hash is " + hexDump(m_bResponderKeyHash));
		} 

		//decode extensions including Nonce, if present		
		Extension [] exts = theBasicResponse.getExtensions();
		// Extensions and single responses are optional. When absent, the nonce and the list of
		// single responses keep their earlier values.
		if (exts != null)
		{
			decodeExtensions(exts);
		}
		
		SingleResponse [] singleResponses = theBasicResponse.getSingleResponses();
		
		//decode all SingleResponses
		if (singleResponses != null)
		{
			decodeResponses(singleResponses);
		}

		logDebug( "SCIOCSPResponseObject done decoding basic OCSP response..." );
	}
	

	/**
	 * parses OCSP resposne and all of its objects from an encoded OCSP response
	 * this method should be called before getters are used
	 *	 
	 * @param bResponse
	 * 
	 * @throws IllegalStateException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws IOException
	 */
	public void parse(byte [] bResponse ) 
	throws IllegalStateException,
		NoSuchAlgorithmException,
		NoSuchProviderException,
		InvalidKeyException, 
		SignatureException, IOException
	{
		logDebug("SCIOCSPResponseObject decoding OCSP response" );
		
		OCSPResponse theResponse = new OCSPResponse(bResponse);

		//decode various response members...
		logDebug("SCIOCSPResponseObject Examining response members..." );

		logDebug( "SCIOCSPResponseObject Retrieving ResponseStatus...");
		//status
		m_iResponseStatus = theResponse.getResponseStatus();
		logDebug("SCIOCSPResponseObject responseStatus is " + m_iResponseStatus.getStatusAsString());
		
		// The response type is compared as a dotted OID string. Only id-pkix-ocsp-basic is
		// decoded; any other type, or none, leaves every field except status unchanged.
		if (theResponse.getResponseType() != null && theResponse.getResponseType().toString().equals("1.3.6.1.5.5.7.48.1.1"))
		{

			logDebug( "SCIOCSPResponseObject Decoding BasicOCSPResponse...");
			
			//special case : basic ocsp response, this is the only one supported
			decodeBasicResponse(theResponse.getResponseData());		
		
		} else {
			logDebug( "SCIOCSPResponseObject No BasicOCSPResponse is found...");
		}

		logDebug( "SCIOCSPResponseObject Done decoding OCSP Response");

	}
	
	/**
	 * method to create OCSP response that will be returned to caller
	 * contains builder for complete response specified in rfc6960, section 4.2.1
	 * and returns it in encoded form
	 * 
	 * @returns: encoded OCSP response
	 * @throws Exception 
	 */
	public byte[] createEncoded(LinkedList<SCIOCSPSingleResponseObject> SingleResponses, byte [] bNonce, String ssSigningAlg, PrivateKey signingKey) throws Exception
	{
		byte[] toReturn = null;
		// create returns null when there are no single responses and the status is not tryLater;
		// the status is then sent with no response bytes.
		OCSPResponse toEncode = create(SingleResponses, bNonce, ssSigningAlg, signingKey);
		if (toEncode == null)
			toEncode = new OCSPResponse(m_iResponseStatus, null);
		toReturn = toEncode.encode();
		
		return toReturn;
	}
	
	/**
	 * 
	 * method to create OCSP response that will be returned to caller
	 * contains builder for complete response specified in rfc6960, section 4.2.1
	 * 
	 * @returns: OCSP response, or null if there are no single responses and the status is not TRYLATER
	 * 
	 * @throws Exception
	 */
	public OCSPResponse create(LinkedList<SCIOCSPSingleResponseObject> singleResponses, byte [] bNonce, String ssSigningAlg, PrivateKey signingKey) throws Exception
	{
		logDebug("SCIOCSPResponseObject encoding OCSP response");

		OCSPResponse theActualResponse = null;
				
		BasicOCSPResponse basicOCSPResponse = null;
					
		// Only a null list selects the unsigned path below. An empty list still yields a signed
		// response with zero entries.
		if (singleResponses != null)
		{				
			logDebug("SCIOCSPResponseObject creating OCSP SingleResponses..." );
			
			// The responder ID is always sent byName, so a key hash set on this object is not used
			// here.
			if (m_ResponderName == null)
			{
				logError("SCIOCSPResponseObject responder name is not set");
				throw new IllegalStateException("SCIOCSPResponseObject responder name is not set");
			}

			// Entries are converted in list order, and the encoded responses keep that order.
			SingleResponse [] theSingleResponses = new SingleResponse[singleResponses.size()];

			for(int i = 0; i < singleResponses.size(); i++)
			{
				SCIOCSPSingleResponseObject singleResponse = (SCIOCSPSingleResponseObject) singleResponses.get(i);
				theSingleResponses[i] = singleResponse.create(); 
			}
			
			// the nonce of the request is echoed as a response extension, in the form the request
			// sends it
			Extension[] exts = null;
			if (bNonce != null)
			{
				DerOutputStream nonceDER = new DerOutputStream();
				nonceDER.putOctetString(bNonce);
				exts = new Extension[] {new Extension(new ObjectIdentifier(NONCE_EXTENSION_OID), false, nonceDER.toByteArray())};
			}

			// complete the Response Data and sign it
			ResponderID responderID = new ResponderID(m_ResponderName);
			ResponseData responseData = new ResponseData(responderID, theSingleResponses, exts);
                        SCISignature sig = null;

                        try
                        {
                          // The key reference is built from the private key alone. Creation
                          // failures are logged and rethrown unchanged.
                          sig = SCISignature.getInstance(new SCIKeyReference(null, signingKey), ssSigningAlg);
                        }
                        catch( Exception ex )
                        {
                          logException(ex.getMessage(), ex);
                          throw ex;
                        }
			sig.initSign();
			// The signature covers the DER encoding of ResponseData, which is the tbsResponseData
			// of the basic response.
			byte[] encodedResponseData = responseData.encode();
			sig.update(encodedResponseData);
			byte[] signature = sig.sign();
			// The basic response sends the signed ResponseData bytes as they are.
			basicOCSPResponse = new BasicOCSPResponse(encodedResponseData, theSingleResponses, ssSigningAlg, signature, m_ResponderName.getName());

			theActualResponse = new OCSPResponse(m_iResponseStatus, basicOCSPResponse);
			logDebug("SCIOCSPResponseObject done encoding OCSP response ..." + theActualResponse.toString() );
		} else {
			// Status value 3 is tryLater in RFC 6960 and is sent with no response bytes. Any other
			// status with no single responses returns null.
			if(m_iResponseStatus.getStatus() == 3)
			{
				theActualResponse = new OCSPResponse(m_iResponseStatus, null);
				logDebug("SCIOCSPResponseObject done encoding OCSP response for TRYLATER..." + theActualResponse.toString() );
			}
		}
			
		return theActualResponse;
	}
}
