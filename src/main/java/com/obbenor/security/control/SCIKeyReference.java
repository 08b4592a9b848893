/*
 * Wraps one key reference together with an opaque token and three provider names. A String
 * reference is resolved to a PrivateKeyInfo at construction, so the retrieve methods only need to
 * handle PrivateKey, PublicKey and PrivateKeyInfo; any other type ends in InvalidKeyException.
 * retrieveKey tries the private-key path first and uses the public-key path only when the first
 * one throws InvalidKeyException. Provider names are read from the PrivateKeyInfo by the
 * two-argument constructor, or taken as given by the five-argument constructor.
 */
package com.obbenor.security.control;

import com.obbenor.security.kcapi.CertificateHeldException;
import com.obbenor.security.kcapi.CertificateRevokedException;
import com.obbenor.security.kcapi.IssuerNotFoundException;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.log.CryptoLogger;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

public class SCIKeyReference {
    /**
     * Each audit message is built only when LOG.debug is set, so the string concatenation and the
     * extra Exception cost nothing otherwise.
     */
    private static final Logger LOG = CryptoLogger.get();
    /**
     * After construction this holds a resolved PrivateKeyInfo when a String was passed; otherwise
     * it holds the original object, which may be null.
     */
    private Object keyRef = null;
    /**
     * In the code shown here, the token is used only in the audit log messages.
     */
    private Object token = null;

    /**
     * The three provider names stay null if the two-argument constructor receives something that
     * is neither a String nor a PrivateKeyInfo.
     */
    private String m_ssKeyStoreProvider = null;
    private String m_ssSignatureProvider = null;
    private String m_ssEncryptionProvider  = null;
  
    
    /**
     * Constructor.
     * @param token Security token for access control.
     * @param keyRef Token-type-specific key reference.
     *
     */
    public SCIKeyReference (Object token, Object keyRef) {
        this.token = token;
        this.keyRef = keyRef;
        if (keyRef instanceof String) {
            this.keyRef = PrivateKeyInfo.getInstance((String)keyRef);
            // Take the providers from the resolved PrivateKeyInfo

            m_ssKeyStoreProvider = ((PrivateKeyInfo) this.keyRef).getKeyStoreProvider();
            m_ssSignatureProvider = ((PrivateKeyInfo) this.keyRef).getSignatureProvider();
            m_ssEncryptionProvider = ((PrivateKeyInfo) this.keyRef).getEncryptionProvider();
        }
        // The test is on the parameter, not the field. A String resolved above therefore never
        // enters this branch, and only a PrivateKeyInfo passed in directly has its providers read
        // here.
        if (keyRef instanceof PrivateKeyInfo) {
        	this.keyRef = keyRef;
             m_ssKeyStoreProvider = ((PrivateKeyInfo) this.keyRef).getKeyStoreProvider();
             m_ssSignatureProvider = ((PrivateKeyInfo) this.keyRef).getSignatureProvider();
             m_ssEncryptionProvider = ((PrivateKeyInfo) this.keyRef).getEncryptionProvider();
        }
    }

    // Allows setting the keystore, signature and encryption providers explicitly
    public SCIKeyReference (Object token, Object keyRef, String ssKeyStoreProvider, String ssSignatureProvider, String ssEncryptionProvider) {
        this.token = token;
        this.keyRef = keyRef;
        // Explicit provider names win: even when keyRef is a PrivateKeyInfo, the providers it
        // carries are not consulted.
        m_ssKeyStoreProvider = ssKeyStoreProvider;
        m_ssSignatureProvider = ssSignatureProvider;
        m_ssEncryptionProvider = ssEncryptionProvider;
        if (keyRef instanceof String) {
            this.keyRef = PrivateKeyInfo.getInstance((String)keyRef);
        }
        if (keyRef instanceof PrivateKeyInfo) {
        	this.keyRef = keyRef;
        }
    }

    /**
     * Retreive the token-specific private key reference.
     *
     * @return Token-specific private key reference.
     */
    protected PrivateKey retrievePrivateKey ()
            throws InvalidParameterException, CertificateException, CertificateExpiredException,
            CertificateNotYetValidException, CertificateHeldException, CertificateRevokedException,
            IssuerNotFoundException, InvalidKeyException {
        // A fresh Exception is passed along so that the log entry carries the stack trace of
        // whoever asked for the private key.
        if (LOG.debug) {
            LOG.logDebug("Audit: token " + this.token + ": requested private key.",
                         new Exception("Audit only"));
        }
        if (keyRef == null) {
            throw new InvalidParameterException("keyref is null");
        }

        // A PublicKey is not matched here and falls through to InvalidKeyException; retrieveKey
        // relies on this to switch to the public-key path.
        if (keyRef instanceof PrivateKey) {
            return (PrivateKey)keyRef;
        }
        if (keyRef instanceof PrivateKeyInfo) {
            return ((PrivateKeyInfo)keyRef).getPrivateKey();
        }

        throw new InvalidKeyException("Unknown keyref type");
    }

    /**
     * Retreive the token-specific public key.
     *
     * @return Token-specific public key.
     */
    protected PublicKey retrievePublicKey ()
            throws InvalidParameterException, CertificateException, CertificateExpiredException,
            CertificateNotYetValidException, CertificateHeldException, CertificateRevokedException,
            IssuerNotFoundException, InvalidKeyException {

        if (LOG.debug) {
            LOG.logDebug("Audit: token " + this.token + ": requested public key.",
                         new Exception("Audit only"));
        }

        if (keyRef == null) {
            throw new InvalidParameterException("keyref is null");
        }

        if (keyRef instanceof PublicKey) {
            return (PublicKey)keyRef;
        }
        if (keyRef instanceof PrivateKeyInfo) {
            // For a PrivateKeyInfo, the public key comes from its certificate. A missing
            // certificate raises CertificateException instead of returning null.
            Certificate cert = ((PrivateKeyInfo)keyRef).getCertificate();
            if (cert != null) return cert.getPublicKey();
            throw new CertificateException("Certificate missing");
        }
        throw new InvalidKeyException("Unknown keyref type");
    }

    /**
     * Retrieve the token-specific private or public key object.
     *
     * @return Token-specific private or public key object.
     */
    protected Key retrieveKey() throws InvalidParameterException,
                                       CertificateException, CertificateExpiredException,
                                       CertificateNotYetValidException, CertificateHeldException,
                                       CertificateRevokedException, IssuerNotFoundException,
                                       InvalidKeyException {
        Key key = null;
        // Only InvalidKeyException triggers the fallback. For a PublicKey reference, the private
        // lookup throws it and the public lookup returns the key. For an unknown type, both
        // lookups throw it, and the second one propagates. Certificate exceptions from the private
        // path propagate with no fallback.
        try {
            key = retrievePrivateKey();
        } catch (InvalidKeyException ex) {
            key = retrievePublicKey();
        }
        return key;
    }

    /**
     * Retreive the token-specific certificate reference.
     *
     * @return Token-specific certificate reference.
     */
    protected Certificate[] retrieveCertificates() throws InvalidParameterException,
            CertificateException, CertificateExpiredException, CertificateNotYetValidException,
            CertificateHeldException, CertificateRevokedException, IssuerNotFoundException,
            InvalidKeyException {

        if (LOG.debug) {
            LOG.logDebug("Audit: token " + this.token + ": requested certificates.",
                         new Exception("Audit only"));
        }

        if (keyRef == null) {
            throw new InvalidParameterException("keyref is null");
        }

        // Only a PrivateKeyInfo carries certificates; a bare key or anything else is rejected with
        // InvalidKeyException.
        if (keyRef instanceof PrivateKeyInfo) {
            return ((PrivateKeyInfo)keyRef).getCertificates();
        }

        throw new InvalidKeyException("Unknown keyref type");
    }

  public String getKeyStoreProvider()
  {
	  return m_ssKeyStoreProvider;
  }
  
  public String getSignatureProvider()
  {
	  return m_ssSignatureProvider;
  }
  
  public String getEncryptionProvider()
  {
	  return m_ssEncryptionProvider;
  }
  
  /**
   * Retrieve the key algorithm; same as the key type.
   *
   * @return Key algorithm.
   */
  public String getKeyAlgorithm()
      throws InvalidParameterException, CertificateException, CertificateExpiredException,
      CertificateNotYetValidException, CertificateHeldException, CertificateRevokedException,
      IssuerNotFoundException, InvalidKeyException {
	  // Both names refer to the same value, so any change to the lookup belongs in getKeyType.
	  return getKeyType();
  }
  
  /**
   * Retrieve the key type.
   *
   * @return Key type.
   */
  public String getKeyType()
      throws InvalidParameterException, CertificateException, CertificateExpiredException,
      CertificateNotYetValidException, CertificateHeldException, CertificateRevokedException,
      IssuerNotFoundException, InvalidKeyException {
    String keyType = null;

    if (keyRef == null) {
      throw new InvalidParameterException("keyref is null");
    }
   
    // Raw keys report their own algorithm directly, with no certificate checks.
    if (keyRef instanceof PublicKey) {
      keyType = ( (PublicKey) keyRef).getAlgorithm();
    }
    else if (keyRef instanceof PrivateKey) {
      keyType = ( (PrivateKey) keyRef).getAlgorithm();
    }
    else if (keyRef instanceof PrivateKeyInfo) {
    	// Any exception while getting the private key or its algorithm, including a null key,
    	// switches to the algorithm of the certificate's public key.
    	try {
	    	((PrivateKeyInfo) keyRef).getPrivateKey();
	    	keyType = ((PrivateKeyInfo) keyRef).getPrivateKey().getAlgorithm();
    	}
    	catch (Exception e) {
    		// Private key not available, so use the certificate's public key.
    		keyType = ((PrivateKeyInfo) keyRef).getCertificate().getPublicKey().getAlgorithm();
    	}
    }

    // keyType is still null when keyRef is some other type, such as a Certificate, or when
    // getAlgorithm itself returned null.
    if (keyType == null) {
      throw new InvalidKeyException("Cannot get the key type.");
    }
    return keyType;
  }
  
 // Called by the garbage collector
 @Override
 protected void finalize()
  {
	  // Clearing the field here only drops this object's link to the key; the key object itself is
	  // left untouched.
	  keyRef = null;
	  if (LOG.debug) {
	      LOG.logDebug("SCIKeyReference is finallized");
	  }
  }

@Override
public String toString()
{
	// Example output: "Keystore Provider: X", "Signature Provider: Y" and "Encryption Provider:
	// Z", each ending in CRLF, followed by keyRef's text. A null provider prints as "null".
	StringBuffer sb = new StringBuffer();
	sb.append( "Keystore Provider: ");
    sb.append( m_ssKeyStoreProvider);
    sb.append("\r\n");
    sb.append( "Signature Provider: ");
    sb.append( m_ssSignatureProvider);
    sb.append("\r\n");
    sb.append( "Encryption Provider: ");
    sb.append( m_ssEncryptionProvider);
    sb.append("\r\n");
    
    // If keyRef is null, toString throws NullPointerException, which the catch swallows. The
    // result then stops after the provider lines, with no trailing CRLF.
    try {
    	
	    // A raw private key is never written out
	    if (!(keyRef instanceof PrivateKey)){
	    	sb.append((String) keyRef.toString());
	    }
	    sb.append("\r\n");
    } catch (Exception e) {BaseUtil.noop();};
    return sb.toString();
}

  public static void main(String[] args) {
  }

}
