/*
 * Builds, encodes and parses OCSP requests for a set of certificates. addCertToCheck hashes each
 * certificate's issuer name and issuer key with the hash algorithm held by the base class, then
 * stores a single-request object in m_CertsToCheck. parse fills the same table, and m_Nonce, from
 * an encoded request. create turns the table and the optional nonce into an OCSPRequest, and
 * createEncoded returns its bytes. At least one entry must be added or parsed before create is
 * called.
 */
package com.obbenor.security.ocsp;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.nist.InvalidAlgorithmException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

public class SCIOCSPRequestObject extends SCIOCSPBase {
    
    // logging name of this class...
    private static final transient String CLASS_NAME = 
    	"SCIOCSPRequestObject ";
    
    // signature algorithm name and OID...
    String m_ssSigAlg = null;
    String m_ssSigAlgOID = null;
    
    byte[] m_bSignature = null;
    
    Certificate m_SigningCert = null;
    
    /**
     * Created lazily by the first addCertToCheck or parsed single request, so null means no entry
     * yet. Keys are the hex issuer name hash plus getIssuerSerial().toString(), and a later entry
     * with the same key replaces the earlier one.
     */
    Hashtable<String, SCIOCSPSingleRequestObject> m_CertsToCheck = null;
    
    /**
     * Raw nonce bytes; create wraps them in a DER OCTET STRING before building the extension.
     */
    byte[] m_Nonce = null;

	public String getSigAlg() {
		return m_ssSigAlg;
	}

	public void setSigAlg(String ssSigAlg) {
		this.m_ssSigAlg = ssSigAlg;
	}

	public String getSigAlgOID() {
		return m_ssSigAlgOID;
	}

	public void setSigAlgOID(String ssSigAlgOID) {
		this.m_ssSigAlgOID = ssSigAlgOID;
	}
	
	public void setSigningCert(Certificate signingCert) {
		this.m_SigningCert = signingCert;
	}
	
	public Certificate getSigningCert() {
		return m_SigningCert;
	}
	
	public Hashtable<String, SCIOCSPSingleRequestObject> getCertsToCheck() {
		return m_CertsToCheck;
	}
	
	// sign the OCSP request
	public void sign() throws Exception {
		
		// check that we have the signing cert
		if(m_SigningCert == null) {
			// Calling sign before setSigningCert fails here; the certificate is the only thing
			// checked.
			throw new Exception("SCIOCSPRequestObject Signing certificate is not set");
		}
		
	}
	
	// handle verifying of the OCSP request; verification is not implemented
	public boolean verify(Certificate certToVerifyWith) throws Exception {
		return false;
	}
	
	public byte[] getNonce() {
		if(m_Nonce != null) {
			return m_Nonce;
		}
		return null;
	}
	
	public void setNonce(byte[] theNonce) {
		m_Nonce = theNonce;
	}
	
	public byte[] getExtension(String ssOID) {return null;}
	
	public void setExtension(String ssOID, byte[] bEncodedValue) {}
	
	public void addCertToCheck(X509Certificate aCert,X509Certificate issuerCert) throws NoSuchAlgorithmException, NoSuchProviderException, IOException, InvalidAlgorithmException {
   
		byte[] bIssuerNameHash = null;
		byte[] bIssuerKeyHash = null;
		
		// A null certificate adds nothing; the method only logs and returns.
		if( aCert != null ) {
			
			logDebug("SCIOCSPRequestObject adding cert to check " + aCert );
			
			try {
			
				X500Principal anIssuer = aCert.getIssuerX500Principal();
			
				logDebug("SCIOCSPRequestObject issuer is " + anIssuer.getName() );
			
				logDebug("SCIOCSPRequestObject hashing issuer name " + anIssuer.getName());
							
				// One digest instance serves both hashes, so it is reset before the key hash to
				// keep the name bytes out of it.
				SCIMessageDigest aDigest = SCIMessageDigest.getInstance(m_ssHashAlg);
				// Hashes the DER encoding of the issuer name, not its string form.
				aDigest.update(anIssuer.getEncoded());
				bIssuerNameHash = aDigest.digest();
				
				logDebug("SCIOCSPRequestObject issuer DN hash is " + hexDump(bIssuerNameHash));
				
				// The key hash is taken over the bytes getCertificateRawKey returns for
				// issuerCert, so it only matches the issuer's key when issuerCert really issued
				// aCert.
				byte[] bRawKey = getCertificateRawKey(issuerCert);
			
				logDebug("SCIOCSPRequestObject examining issuer cert " + issuerCert );
				
				aDigest.reset();
				aDigest.update(bRawKey);
				bIssuerKeyHash = aDigest.digest();
				logDebug("SCIOCSPRequestObject issuer key hash is " + hexDump(bIssuerKeyHash));
			
				SCIOCSPSingleRequestObject aRequestObject = new SCIOCSPSingleRequestObject(aCert,bIssuerNameHash,bIssuerKeyHash);
				aRequestObject.setHashAlg(m_ssHashAlg);
				if(m_CertsToCheck == null) {
					m_CertsToCheck = new Hashtable<String, SCIOCSPSingleRequestObject>();
				}
				
				// key is the issuer name hash followed by the issuer serial
				String ssKey = hexDump(aRequestObject.getIssuerNameHash());
				// The serial's string form is appended straight after the hex hash. Two
				// certificates with the same name hash and serial therefore share a key.
				ssKey += aRequestObject.getIssuerSerial().toString();
				logDebug("SCIOCSPRequestObject adding SCIOCSPSingleRequestObject with key " + ssKey);
				m_CertsToCheck.put(ssKey, aRequestObject);
			} catch(NoSuchAlgorithmException e) {
				logException("SCIOCSPRequestObject caught exception in addCerttoCheck",e);
				// Each handler logs and rethrows the same exception, and nothing has been put in
				// the table by then.
				throw e;
			} catch(NoSuchProviderException e) {
				logException("SCIOCSPRequestObject caught exception in addCerttoCheck",e);
				throw e;
			} catch(IOException e) {
				logException("SCIOCSPRequestObject caught exception in addCerttoCheck",e);
				throw e;
			}
			
		}
		
		logDebug("SCIOCSPRequestObject done adding cert to check ");
		
		
	}
	
	public OCSPRequest create() throws IllegalStateException, IOException, NoSuchAlgorithmException {
    	logDebug("SCIOCSPRequestObject  create starting...");
    	// A null table means nothing was added or parsed yet, so there would be no single requests
    	// to send.
    	if ( m_CertsToCheck == null ) {
    		logError("SCIOCSPRequestObject  No certs to check");
    		throw new IllegalStateException("SCIOCSPRequestObject  No certs to check");
    	}
    	
    	// add the single requests
    	logDebug("SCIOCSPRequestObject adding single requests");
    	Collection<SCIOCSPSingleRequestObject> aCollection = m_CertsToCheck.values();
    	// The array is sized from the table. Hashtable iteration order is unspecified, so requests
    	// may not come out in the order they were added.
    	SingleRequest[] theRequests = new SingleRequest[m_CertsToCheck.size()];
    	
    	int counter = 0;
    	Iterator<SCIOCSPSingleRequestObject> anIterator = aCollection.iterator();
    	while( anIterator.hasNext()) {
    		SCIOCSPSingleRequestObject anOCSPSRO = anIterator.next();
    		logDebug("SCIOCSPRequestObject  adding single request for " + anOCSPSRO.toString());
    		SingleRequest aRequest = anOCSPSRO.create();
    		logDebug("SCIOCSPRequestObject  single request is created with CertID " + aRequest.getCertID().toString());
    		theRequests[counter] = aRequest;
    		counter++;
    	}
    	
    	// add extensions - only support nonces
    	com.ibm.security.x509.Extension[] exts = null;
    	// The nonce is the only extension written; with no nonce, null is passed and the request
    	// carries no extensions.
    	if( m_Nonce != null ) {
    		DerOutputStream nonceDER = new DerOutputStream();
        	nonceDER.putOctetString(m_Nonce);
        	exts = new com.ibm.security.x509.Extension[1];
            // This OID is the OCSP nonce extension, marked non-critical, with the DER octet string
            // as its value.
            exts[0] = 
                new com.ibm.security.x509.Extension
                (new ObjectIdentifier("1.3.6.1.5.5.7.48.1.2"), false, 
                 nonceDER.toByteArray());
    	}
    	
    	// instantiate the request object
    	OCSPRequest toReturn = new OCSPRequest(theRequests, null,
    			     exts, null);
    	
    	return toReturn;
    }
	
	public byte[] createEncoded() throws IllegalStateException, IOException, NoSuchAlgorithmException {
    	
    	byte[] toReturn = null;
    	
    	OCSPRequest ocspRequest = create();
    	// Throws the same exceptions as create, including IllegalStateException when no
    	// certificates are set.
    	toReturn = ocspRequest.encode();
    	
    	return toReturn;
    }
    
    /**
     * Entries are merged into any existing table rather than replacing it. A nonce request
     * extension replaces m_Nonce, in the form setNonce takes.
     */
    public void parse(byte[] bOCSPRequest) throws Exception {
    	logDebug("SCIOCSPRequestObject parsing OCSP request " + hexDump(bOCSPRequest));
    	// instantiate the request object
    	OCSPRequest theRequest = new OCSPRequest(bOCSPRequest);
    	
    	com.ibm.security.x509.Extension[] exts = theRequest.getExtensions();
    	// The null check allows requests without extensions. If several nonce extensions appear,
    	// the last one is kept.
    	for( int i = 0; exts != null && i < exts.length; i++ ) {
    		if( exts[i].getExtensionId().toString().equals(NONCE_EXTENSION_OID) ) {
    			// The extension value is stored as returned, without unwrapping the octet string.
    			m_Nonce = exts[i].getExtensionValue();
    		}
    	}
    	
    	// add the single requests
    	SingleRequest[] singleRequests = theRequest.getRequests();
    	
    	for( int i = 0; i < singleRequests.length; i++ ) {
    		
    		SingleRequest singleRequest = singleRequests[i];
    		
    		// Same lazy creation as in addCertToCheck, so parsing after adding merges both sets of
    		// entries.
    		if(m_CertsToCheck == null) {
    			m_CertsToCheck = new Hashtable<String, SCIOCSPSingleRequestObject>();
    		}
    		
    		SCIOCSPSingleRequestObject theRequestObject = new SCIOCSPSingleRequestObject();
    		theRequestObject.parse(singleRequest);
    		
    		// get the name hash and serial number
    		byte[] bIssuerNameHash = theRequestObject.getIssuerNameHash();
    		
    		// calc key
    		String ssKey = hexDump(bIssuerNameHash);
			// The key is built the same way as in addCertToCheck, so a parsed entry replaces an
			// added one for the same certificate.
			ssKey += theRequestObject.getIssuerSerial().toString();
    		
    		m_CertsToCheck.put(ssKey, theRequestObject);
    	}
    	
    	logDebug("SCIOCSPRequestObject done parsing OCSP request ");
    }
}
