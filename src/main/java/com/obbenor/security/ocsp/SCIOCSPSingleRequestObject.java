package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.Extension;
import com.obbenor.security.control.SCIMessageDigest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * class used to represent single request for one (target) certificate
 * it is embedded in OCSP
 * 
 * Request Data is specified in RFC 6960 section 4.1.1
 * 
 * the structure of single request:
 * Request ::= SEQUENCE { 
 *   reqCert CertID, 
 *   singleRequestExtensions [0] EXPLICIT Extensions OPTIONAL }
 *   
 *   and structure of certID:
 *   CertID ::= SEQUENCE { 
 *     hashAlgorithm AlgorithmIdentifier, 
 *      issuerNameHash OCTET STRING, 
 *      issuerKeyHash OCTET STRING, 
 *      serialNumber CertificateSerialNumber }
 *            
 *      Responder MUST support responses with SHA-1 hash of the issuer's key
 *
 *      Extensions:
 *      Extension ::=       SEQUENCE { 
 *      	extnID      OBJECT IDENTIFIER, 
 *          critical    BOOLEAN DEFAULT FALSE, 
 *          extnValue   OCTET STRING } 
 *      The object identifier for the nonce extension is id-pkix-Oscp-nonce OBJECT IDENTIFIER ::= { id-pkix-ocsp 2 }
 */
public class SCIOCSPSingleRequestObject extends SCIOCSPBase {

	private static final transient String CLASS_NAME = "SCIOCSPSingleRequestObject ";
		
	private byte[] m_bIssuerNameHash = null; 
	private byte[] m_bIssuerKeyHash = null; 
	
	private BigInteger m_CertSerial = null;
		
	byte[] m_Nonce = null;

	Certificate m_Cert = null;

	
	/**
	 * Default constructor
	 */
	public SCIOCSPSingleRequestObject()
	{
	}
	
	/**
	 * constructor 1
	 */
	public SCIOCSPSingleRequestObject(Certificate aCert)
	{
		// Only the certificate is stored. The hashes and serial stay null until they are set or
		// parsed.
		if ( aCert != null )
			logDebug("SCIOCSPSingleRequestObject constructor for " + aCert);
		m_Cert = aCert;
		logDebug("SCIOCSPSingleRequestObject constructor done ");
	}
	
	/**
	 * constructor 2
	 * 
	 * is used to build  request
	 */
	public SCIOCSPSingleRequestObject(X509Certificate aCert, byte [] bIssuerKeyHash)
		
	{
		
		if ( aCert != null )
			logDebug("SCIOCSPSingleRequestObject constructor for " + aCert);
		m_Cert = aCert;
				
		// A null certificate or any digest failure lands in the catch below, which leaves the name
		// hash and serial null.
		try 
		{
			X500Principal anIssuer = aCert.getIssuerX500Principal();
			logDebug("SCIOCSPSingleRequestObject issuer is " + anIssuer.getName());

			// The name hash is taken over the DER encoding of the issuer name, using the algorithm
			// in m_HashAlg.
			SCIMessageDigest aDigest =  SCIMessageDigest.getInstance(m_HashAlg);
			aDigest.update(anIssuer.getEncoded());
			m_bIssuerNameHash = aDigest.digest();
			logDebug("SCIOCSPSingleRequestObject issuer DN hash is " + hexDump(m_bIssuerNameHash));
			
			//finally, get the serial for cert being verified, if there is any cert to be verified
			if (m_Cert != null)
			{
				X509Certificate x509Cert = (X509Certificate) m_Cert;
				m_CertSerial = x509Cert.getSerialNumber();
			}

		} 
		catch (Exception e) 
		{
			m_CertSerial = null;
			m_bIssuerNameHash = null;
			logException(e.getMessage(), e);
		}
	
		// This is assigned after the try, so the key hash is kept even when hashing failed.
		m_bIssuerKeyHash = bIssuerKeyHash;
	}

	
	/** constructor 3
	 * @param aCert the certificate of which status we are asking
	 * @param bIssuerNameHash hash of the issuer name
	 * @param bIssuerKeyHash hash of the issuer key
	 */
	public SCIOCSPSingleRequestObject(Certificate aCert, byte [] bIssuerNameHash, byte [] bIssuerKeyHash)
	{
				
		m_Cert = aCert;
		
		try
		{
			// A certificate that is not an X509Certificate makes the cast fail. The serial is then
			// null, while both hashes are still stored.
			if (m_Cert != null)
			{
				X509Certificate x509Cert = (X509Certificate) m_Cert;
				m_CertSerial = x509Cert.getSerialNumber();
			}
		}
		catch (Exception e)
		{
			m_CertSerial = null;
		}

		m_bIssuerNameHash = bIssuerNameHash;
		m_bIssuerKeyHash = bIssuerKeyHash;
		
	}

	/**
	 * gets hash algorithm that will be used for this SCIOCSPSingleRequestObject
	 */
	public String getHashAlg()
	{
		return m_ssHashAlg;
	}
	
	/**
	 * sets hash algorithm that will be used for this SCIOCSPSingleRequestObject
	 * certificate identifier (CERT ID).
	 * 
	 */
	public void setHashAlg(String ssNewAlg)
	{
		m_ssHashAlg = ssNewAlg;
	}

	/**
	 * gets hashing algorithm OID 
	 */
	public String getHashAlgOID()
	{
		return m_ssHashAlgOID; 
	}
	
	/**
	 * sets hashing algorithm OID. 
	 */
	public void setHashAlgOID(String ssNewAlg)
	{
		m_ssHashAlgOID  = ssNewAlg; 
	}
	

	/**
	 * gets hash of issuer name using a hash algorithm
	 */
	public byte[] getIssuerNameHash()
	{
		return m_bIssuerNameHash;
	}

	/** 
	 * set the hash of issuer name
	 */
	public void setIssuerNameHash(byte[] bHash)
	{
		m_bIssuerNameHash = bHash;
	}
	
	/**
	 * get the hash of issuer key
	 */
	public byte[] getIssuerKeyHash()
	{
		return m_bIssuerKeyHash;
	}
	

	/** set the hash of issuer key
	 */
	public void setIssuerKeyHash(byte[] bHash)
	{
		m_bIssuerKeyHash = bHash;
	}
	
	/**
	 * Returns the serial of the certificate being checked, not of its issuer.
	 */
	public BigInteger getIssuerSerial()
	{
		return m_CertSerial;
	}
	
	public void setSerial(BigInteger serial) {
		m_CertSerial = serial;
	}

	public byte[] getNonce()
	{
		return m_Nonce;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("SCIOCSPSingleRequestObject \r\n");
		
		if (m_ssHashAlg == null)
			sb.append("Hash alg: null");
		else
			sb.append("Hash alg: " + m_ssHashAlg);
		
		if (m_ssHashAlgOID == null)
			sb.append("Hash alg oid: null");
		else
			sb.append("Hash alg oid: " + m_ssHashAlgOID );

		if (m_bIssuerNameHash == null)
			sb.append("Issuer name hash: null");
		else
			sb.append("Issuer name hash " + hexDump(m_bIssuerNameHash) );
		
		if (m_bIssuerKeyHash == null)
			sb.append("Issuer key hash: null");
		else
			sb.append("Issuer key hash " + hexDump(m_bIssuerKeyHash) );

		if (m_CertSerial == null)
			sb.append("Serial: null");
		else
			sb.append("Serial " + m_CertSerial );
		
		return sb.toString();
	}
	
	/**
	 *  create the SingleRequest object out of this SCIOCSPSingleRequestObject 
	 *  @throws NoSuchAlgorithmException 
	 * @throws IllegalStateException 
	 */
	public SingleRequest create() throws IOException, IllegalStateException, NoSuchAlgorithmException
	{
	
		logDebug("SCIOCSPSingleRequestObject creating single OCSP request...");
		
		SingleRequest theRequest = null;
		
		// CertID is built from the target certificate, so hashes and serial alone are not enough
		// here.
		if (m_Cert == null )
		{
			logError("SCIOCSPSingleRequestObject Certificate to be verified must be set");
			throw new IllegalStateException("SCIOCSPSingleRequestObject  Certificate to be verified must be set");				
		}

		//Create CertID object
		SCIOCSPCertID sciCertID = new SCIOCSPCertID(m_Cert, m_bIssuerNameHash, m_bIssuerKeyHash);
		sciCertID.setHashAlg(m_ssHashAlg);

		CertID theCertID = sciCertID.create();
		
		Extension[] exts = null;
		//include nonce...
		if (m_Nonce != null)
		{
			// encode the nonce as an OCTET STRING for the extension value

			DerOutputStream nonceDER = new DerOutputStream();
			// The nonce is wrapped in an OCTET STRING and sent as a non-critical extension. parse
			// stores the extension value as returned, without unwrapping it.
			nonceDER.putOctetString(m_Nonce);

			exts = new Extension[] {new Extension(new ObjectIdentifier("1.3.6.1.5.5.7.48.1.2"), false,nonceDER.toByteArray())};
		}

		//create single request
		theRequest =  new SingleRequest(theCertID, exts);
		logDebug("SCIOCSPSingleRequestObject done creating single OCSP request...");
		
		return theRequest;
		
	}
	 
	/**
	 * parse a single request and get the members from it: 
	 * the nonce extension, if present, and the cert ID
	 */
	public void parse(SingleRequest  theRequest )
	{
		logDebug("SCIOCSPSingleRequestObject parsing single OCSP request ");
		
		//decode single extensions (we only care for one extension, ie nonce)
		Extension[] extns = theRequest.getExtensions();
		// Only the first nonce extension is taken. A failure while scanning clears the nonce but
		// does not stop decoding of the cert ID.
		try {

			if (extns != null)
			{
		    		for (int i = 0; i != extns.length; i++) 
		    		{
		    			Extension extn = extns[i];
		    			if (extn.getExtensionId().toString().equals("1.3.6.1.5.5.7.48.1.2"))
		    			{
		    				logDebug("SCIOCSPSingleRequestObject getting nonce extension...");
		    				m_Nonce = extn.getExtensionValue();
		    				if (m_Nonce != null)
		    					logDebug("SCIOCSPSingleRequestObject found nonce..." + hexDump(m_Nonce));		    					
		    				break;
		    			}
		    		}
			}
		} catch (Exception e) {
			m_Nonce = null;
			logException("SCIOCSPSingleRequestObject Caught exception trying to get nonce extension...", e);
		}

		//decode cert ID
		CertID theCertID  = theRequest.getCertID();
		logDebug("SCIOCSPSingleRequestObject Found cert ID in request...");
		
		// get hashing algorithm
		m_ssHashAlg = theCertID.getHashAlgorithm();
		m_ssHashAlgOID = theCertID.getHashAlgOID();
		logDebug("SCIOCSPSingleRequestObject Hash alg is " + m_ssHashAlg + " "+ m_ssHashAlgOID );		

		//issuer name hash
		m_bIssuerNameHash = theCertID.getIssuerNameHash();
    logDebug("SCIOCSPSingleRequestObject Issuer name hash is " + hexDump(m_bIssuerNameHash));		

		//issuer key hash
    m_bIssuerKeyHash = theCertID.getIssuerKeyHash();
    logDebug("SCIOCSPSingleRequestObject Issuer key hash is " + hexDump(m_bIssuerKeyHash));		

    // Every CertID field overwrites the values set by a constructor, including hashes computed
    // locally.
    m_CertSerial = theCertID.getTargetCertSerialNumber();
    logDebug("SCIOCSPSingleRequestObject Issuer serial is " + m_CertSerial);		

		logDebug("SCIOCSPSingleRequestObject done parsing single OCSP request ");
	}
}
