package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIPermission;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.acl.SCIUserDB;
import com.obbenor.security.control.Controller;
import com.obbenor.security.control.SCIKeyFactory;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.keystoreprovider.SCIKSProvider;
import com.obbenor.security.keystoreprovider.SCIX509Cert;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.security.ocsp.SCIOCSPException;
import com.obbenor.security.ocsp.SCIOCSPRequestBroker;
import com.obbenor.security.provider.SCIPBEWrapper;
import com.obbenor.security.util.SCIHSMManager;
import com.obbenor.security.util.SecurityFlatUtil;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.ui.PlatformDateFormat;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.NameValuePairs;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.cache.CacheManager;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * One row of CERTS_AND_PRI_KEY: a certificate chain and its private key, kept as a serialized key
 * store with encrypted passphrases.
 */
public class PrivateKeyInfo
{
	/**
	 * Returns the default keystore type
	 * @return The default keystore type
	 */
	public static String getDefaultKeystoreType()
	{
		// Either "SCIKS" or the non-empty KeyStoreType property read at class load.
		return m_ssKeyStoreType;
	}
	
	/**
	 * Returns the default keystore provider
	 * @return The default keystore provider
	 */
	public static String getDefaultKeystoreProvider()
	{
		// Either "SCIKS" or the non-empty KeyStoreProvider property read at class load.
		return m_ssKeyStoreProvider;
	}
	
	/**
	 * Returns a true if to store the private key in the keystore using
	 * alias name
	 * @return The true if to store the private key in the keystore using 
	 * alias name.
	 */
	public boolean getUseAliasToStoreKey()
	{
		// Looks up the keystore type recorded on this instance in the static provider map.
		return(getUseAliasToStoreKey(m_ssKeyStoreUsed));
	}
	
	/**
	 * Returns a true if to store the private key in the keystore using
	 * alias name for the given keystore type
	 * @return true if to store the private key in the keystore using 
	 * alias name for the given keystore type.
	 */
	public static boolean getUseAliasToStoreKey(String ssName)
	{
		// False when no map was configured, the keystore name has no entry, or the entry lacks a
		// "true" flag.
		String ssToReturn = null;
		// Check if we have a map set
		if(m_KeyStoreProviderMap != null)
		{
			// Look up provider
			Hashtable tmpTable = (Hashtable)m_KeyStoreProviderMap.get(ssName);
			if(tmpTable != null)
			{
				// return the use alias flag
				ssToReturn = (String)tmpTable.get(MAP_USEALIASTOSTOREKEY);
			}
			if(ssToReturn != null && ssToReturn.compareToIgnoreCase("true") == 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the keystore provider
	 * @return The keystore provider
	 */
	public static String getKeyStoreProvider(String ssName)
	{
		// Null when no map was configured, the name has no entry, or its provider field was absent
		// or "NULL".
		String ssToReturn = null;
		// Check if we have a map set
		if(m_KeyStoreProviderMap != null)
		{
			// Look up provider
			Hashtable tmpTable = (Hashtable)m_KeyStoreProviderMap.get(ssName);
			if(tmpTable != null)
			{
				// return the keystore provider
				ssToReturn = (String)tmpTable.get(MAP_KEYSTOREPROVIDER);
			}
		}
		return ssToReturn;
	}
		
	/**
	 * Returns the keystore provider
	 * @return The keystore provider
	 */
	public String getKeyStoreProvider()
	{
		return(getKeyStoreProvider(m_ssKeyStoreUsed));
	}
	
	/**
	 * Returns the signature provider
	 * @return The signature provider
	 */
	public static String getSignatureProvider(String ssName)
	{
		// Null when no map was configured, the name has no entry, or its signature field was
		// absent or "NULL".
		String ssToReturn = null;
		// Check if we have a map set
		if(m_KeyStoreProviderMap != null)
		{
			// Look up provider
			Hashtable tmpTable = (Hashtable)m_KeyStoreProviderMap.get(ssName);
			if(tmpTable != null)
			{
				// return the signature provider
				ssToReturn = (String)tmpTable.get(MAP_SIGNATUREPROVIDER);
			}
		}
		return ssToReturn;
	}
		
	/**
	 * Returns the signature provider
	 * @return The signature provider
	 */
	public String getSignatureProvider()
	{
		return(getSignatureProvider(m_ssKeyStoreUsed));
	}
	
	/**
	 * Returns the encryption provider
	 * @return The encryption provider
	 */
	public static String getEncryptionProvider(String ssName)
	{
		// Null when no map was configured, the name has no entry, or its encryption field was
		// absent or "NULL".
		String ssToReturn = null;
		// Check if we have a map set
		if(m_KeyStoreProviderMap != null)
		{
			// Look up provider
			Hashtable tmpTable = (Hashtable)m_KeyStoreProviderMap.get(ssName);
			if(tmpTable != null)
			{
				// return the encryption provider
				ssToReturn = (String)tmpTable.get(MAP_ENCRYPTIONPROVIDER);
			}
		}
		return ssToReturn;
	}
	
	/**
	 * Returns true if store key on hsm
	 * @return true if store key on hsm
	 */
	public static boolean getStoreKeyOnHSM(String ssName)
	{
		// False unless the name's entry holds "true", in any case, for the HSM flag.
		String flag = null;
		boolean rc = false;
		
		// Check if we have a map set
		if(m_KeyStoreProviderMap != null)
		{
			// Look up provider
			Hashtable tmpTable = (Hashtable)m_KeyStoreProviderMap.get(ssName);
			if(tmpTable != null)
			{
				// return the store key on HSM flag
				flag = (String)tmpTable.get(MAP_STOREKEYONHSM);
				rc = flag != null && flag.equalsIgnoreCase("true");
			}
		}
		
		return(rc);
	}
	
	/**
	 * Returns the encryption provider
	 * @return The encryption provider
	 */
	public String getEncryptionProvider()
	{
		return(getEncryptionProvider(m_ssKeyStoreUsed));
	}
	
	public static final String    m_ssPOOL_NAME            = "dbNoTransPool";
	
	
    /**
     * This constant indicates that the certificate or key is valid.
     */
    public static final int STATUS_OK                           = 0;
    /**
     * This constant indicates that the certificate or key was revoked.
     */
    public static final int STATUS_REVOKED                      = 1;
    /**
     * This constant indicates that the certificate or key expired.
     */
    public static final int STATUS_EXPIRED                      = 2;

    /**
     * This constant indicates that the certificate or key is on hold.
     */
    public static final int STATUS_HELD                         = 3;
    
 	public static final String NAME                              = "NAME";
	
	public static final String    m_ssPropKey              = "security";
    public static final String    m_ssKeyStoreProviderPropName    = "KeyStoreProvider";
    public static final String    m_ssKeyStoreProviderMapPropName    = "KeyStoreProviderMap";
    public static final String MAP_KEYSTOREPROVIDER    = "KEYSTOREPROVIDER";
    public static final String MAP_SIGNATUREPROVIDER    = "SIGNATUREPROVIDER";
    public static final String MAP_ENCRYPTIONPROVIDER    = "ENCRYPTIONPROVIDER";
    public static final String MAP_STOREKEYONHSM = "STOREKEYONHSM";
    public static final String MAP_USEALIASTOSTOREKEY = "USEALIASTOSTOREKEY";
    public static final String PKCS11IMPL_KEYSTORE_TYPE = "PKCS11IMPLKS";
		
    public static final String    m_ssKeyStorePropName    = "KeyStoreType";
    /**
     * Default keystore type and provider, used by add unless both overrides are given.
     * Replaced at class load only by a non-empty property value. An empty string keeps this value.
     */
    private static String           m_ssKeyStoreType         = "SCIKS";
    private static String           m_ssKeyStoreProvider         = "SCIKS";
    final static String toSync = "sync";
    private static Hashtable m_KeyStoreProviderMap = null;
    
    
    /**
     * Cert/private key object ID: an identifier in the database (usually a GUID) for this set of records.
     */
    private String m_ssObjectID                              = null;
    private String m_ssName                                  = null;
    /**
     *  Username
     */
    private String m_ssUserName;
    /**
     *  Creation date
     */
    private Timestamp m_Createdate;
    /**
     * Issuer RDN of the certificate, not necessarily normalized.
     */
    private String m_ssCertIssuerRDN                         = null;
    /**
     * Cert's serial number.
     */
    private BigInteger m_CertIssuerSerial               = null;
    /**
     *  The certificate subject RDN
     */
    private String m_ssCertSubjectRDN                        = null;
    private String m_ssEncodedKeyUsageBits                   = null;
    private byte[] m_bKeyUsageBits                    = null;
    /**
     *  The certificate not before date
     */
    private Date m_NotBefore                            = null;
    /**
     *  The certificate not after date
     */
    private Date m_NotAfter                             = null;
    /**
     * The validity status of the private key certificate.
     * Status 1 or 3 makes getPrivateKey reject the certificate unless an OCSP check in that call
     * passes. An OCSP error sets it to 1 for the rest of this instance's life.
     */
    private int m_iStatus                               = 0;
    /**
     * Incremented and written to the LOCKID column by the password update that opens its own
     * connection.
     */
    private int lockID                                       = 0;
    /**
     * Keystore type holding the key, e.g. "SCIKS" or "PKCS11IMPLKS".
     */
    private String m_ssKeyStoreUsed                          = null;
    /**
     * The encrypted passphrase for the keystore itself, or null.
     */
    private byte[] m_bEncryptedStorePassphrase                = null;
    /**
     * The encrypted passphrase for the key itself.
     */
    private byte[] m_bEncryptedKeyPassphrase                  = null;
    /** Oid representing store */
    private String m_ssRawStoreOID                           = null;
    /**
     * Blob IDs of the stored issuer and subject RDN, needed to rewrite those blobs on edit.
     */
    private String m_ssCertIssuerRDNOID                      = null;
    private String m_ssCertSubjectRDNOID                     = null;
    /**
     * The raw keystore bytes.
     */
    private byte[] m_bRawStore;
    /**
     * The normalized version of the certificate issuer field.
     * Used as the lookup key in the "CRLInfoCache" cache when the verify-on-use keywords include
     * "crlcache".
     */
    private String m_ssNormalizedIssuerRDN                   = null;
    /**
     * The normalized version of the certificate subject field
     */
    private String m_ssNormalizedSubjectRDN                  = null;
    /**
     *  Modification date
     */
    private Timestamp m_Modifieddate                     = null;
    /**
     *  Last modified by
     */
    private String m_ssModifiedBy                            = null;
    /**
     * "none" or a combination of several keywords describing checks to be done, e.g. "validity authchain".
     * Holds "none" until set.
     */
    private String m_ssVerifyOnUse                           = "none";
    /**
     *  The name information for securely accessing OCSP information
     */
    private String m_ssOCSPInfo                              = null;
    /**
     * Has everything been retrieved from the DB, and is ready to supply the key?
     */
    private boolean m_bIsLoaded                               = false;
    private String publicKeyAlg;
    private int publicKeyLen;
    /**
     * Both names refer to the same table, so key info and raw store are read from one table.
     */
    public static final String m_KeyCertInfoLocalTableName =  "CERTS_AND_PRI_KEY";
    public static final String m_KeyRawCertLocalTableName  =  "CERTS_AND_PRI_KEY";
    
    public static final String kusAll = "All";
    public static final String kusDigitalSignature = "Digital signature";
    public static final String kusNonRepudiation = "Non repudiation";
    public static final String kusKeyEncipherment = "Key encryption";
    public static final String kusDataEncipherment = "Data encryption";
    public static final String kusKeyAgreement = "Key agreement";
    public static final String kusKeyCertSign = "Sign certs";
    public static final String kusCRLSign = "Sign CRLs";
    public static final String kusEncipherOnly = "Encrypt only";
    public static final String kusDecipherOnly = "Decrypt only";
    
    // Used to encrypt/decrypt passphrases
    private static byte[]   m_bRootPassphrase = null;
    private static String   m_bRootPassphraseWaitLock = "lock";
    /**
     * Runs once at class load. The two try blocks are independent, so a failure while reading the
     * keystore settings is only logged and does not stop the root passphrase from being loaded.
     */
    static
    {
		Security.addProvider(new SCIKSProvider());
		try
		{
		    Properties props = Manager.getProperties( m_ssPropKey );
		    if( props != null )
		    {
		        String ssTemp =  props.getProperty( m_ssKeyStorePropName );
		        if( ssTemp != null && ssTemp.length() != 0 )
		        {
		            m_ssKeyStoreType = ssTemp;
		            if (LogService.out.debug) LogService.out.logDebug("PrivateKeyInfo Using keystore type "+m_ssKeyStoreType);
		        }
		        ssTemp =  props.getProperty( m_ssKeyStoreProviderPropName );
		        if( ssTemp != null && ssTemp.length() != 0 )
		        {
		            m_ssKeyStoreProvider = ssTemp;
		            if (LogService.out.debug) LogService.out.logDebug("PrivateKeyInfo Using keystore provider type "+m_ssKeyStoreProvider);
		        }
		        // Format: entries are separated by ";" and the fields of each entry by ",", in the
		        // order name, keystore provider, use-alias flag, signature provider, encryption
		        // provider, store-on-HSM flag. Example:
		        // "SCIKS,NULL,true;HSMKS,prov1,false,sig1,enc1,true" maps SCIKS to use-alias only,
		        // and HSMKS to all four settings.
		        ssTemp =  props.getProperty( m_ssKeyStoreProviderMapPropName );
		        if( ssTemp != null && ssTemp.length() != 0 )
		        {
		        	if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Building keystore provider map ");
		        	m_KeyStoreProviderMap = new Hashtable();
		        	// StringTokenizer drops empty tokens, so "a,,true" reads "true" as the
		        	// provider. Write "NULL" to hold an unused position; trailing fields may
		        	// simply be left off.
		        	StringTokenizer st1 = new StringTokenizer(ssTemp,";",false);
		            while(st1.hasMoreTokens())
		            {
		            	// This token is for a specific keystore mapping
		            	String ssTemp2 = st1.nextToken();
		            	// Break the token into keystore info (name,provider,alias,signature,encryption,hsm)
		            	StringTokenizer st2 = new StringTokenizer(ssTemp2,",",false);
		            	// A fresh table for every entry. A later entry with the same name replaces
		            	// the earlier one at the put below.
		            	Hashtable tmpTable = new Hashtable();
		            	int iTokens = st2.countTokens();
		            	if(iTokens > 0 )
		            	{
		            		String ssName = st2.nextToken();
		            		if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Found keystore provider mapping for "+ssName);
		            		if(st2.hasMoreTokens())
		            		{
		            			String ssTemp3 = st2.nextToken();
		            			if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Found keystore provider "+ssTemp3+" for "+ssName);
		            			// "NULL" in any letter case leaves the key out, so the matching
		            			// getter returns null.
		            			if(ssTemp3.compareToIgnoreCase("NULL") != 0)
		            			{
				            		tmpTable.put(MAP_KEYSTOREPROVIDER, ssTemp3);
		            			}
		            		}
		            		if(st2.hasMoreTokens())
		            		{
		            			String ssTemp3 = st2.nextToken();
		            			if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Found use alias "+ssTemp3+" for "+ssName);
		            			// Only "true" (any case) is recorded. Any other value leaves the
		            			// key out, which getUseAliasToStoreKey reads as false.
		            			if(ssTemp3.compareToIgnoreCase("true") == 0)
		            			{
			            			tmpTable.put(MAP_USEALIASTOSTOREKEY, "true");
		            			}		            			
		            		}
		                    if(st2.hasMoreTokens())
		                    {
		                    	String ssTemp3 = st2.nextToken();
		            			if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Found signature provider "+ssTemp3+" for "+ssName);
		            			if(ssTemp3.compareToIgnoreCase("NULL") != 0)
		            			{
		            				tmpTable.put(MAP_SIGNATUREPROVIDER, ssTemp3);
		            			}
		                    }
		                    if(st2.hasMoreTokens())
		                    {
		                    	String ssTemp3 = st2.nextToken();
		            			if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Found encryption provider "+ssTemp3+" for "+ssName);
		            			if(ssTemp3.compareToIgnoreCase("NULL") != 0)
		            			{
		            				tmpTable.put(MAP_ENCRYPTIONPROVIDER, ssTemp3);
		            			}
		                    }
		                    if(st2.hasMoreTokens())
		                    {
		                    	String tmp = st2.nextToken();
		            			if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Found store keys on HSM = "+tmp+" for "+ssName);
		            			// The raw text is stored. getStoreKeyOnHSM treats anything other
		            			// than "true" (any case) as false.
		            			if(tmp.compareToIgnoreCase("NULL") != 0)
		            			{
		            				tmpTable.put(MAP_STOREKEYONHSM, tmp);
		            			}
		                    }
		                    if (LogService.out.debug) LogService.out.logDebug("SystemCertificateInfo: Adding mapping for "+ssName);
		                	m_KeyStoreProviderMap.put(ssName,tmpTable);
		            	}
		                
		            }
		        }
		    }
	    }
		catch( Exception e )
		{
		    // If this is reached partway through, the map holds only the entries added before the
		    // failure.
		    LogService.out.logException( "Exception initializing PrivateKeyInfo", e );
		}
		
		try {
			Properties secProps = Manager.getProperties( "security" );
			// If no "security" properties exist, this throws, and the exception is only logged
			// below, leaving the root passphrase unset.
			String passphrase = (String) secProps.get( "passphrase" );
			    
			if( passphrase != null ) {
			    
				String vendor = Manager.getVendor( );
				// The vendor check affects only debug logging, not whether the passphrase is
				// applied.
				if( vendor != null && ! vendor.equals("shell") ) {
				    if( LogService.out.debug )
				    	LogService.logDebug( "[PrivateKeyInfo] Setting security passphrase from security.properties file.");
				}
				// The same US-ASCII bytes go to both holders. This call also wakes any thread
				// blocked in rootPassphraseIsSetWait.
				setRootPassphrase( passphrase.getBytes("US-ASCII") );
   				ValidateSystemPassphrase.setRootPassphrase( passphrase.getBytes("US-ASCII") );
			}
		}
		catch( Exception e )   {
		    LogService.out.logException( "Exception initializing PrivateKeyInfo", e );
		}
    }
    
    /**
     * Returns the object identifier of this instance of this certificate.
     * @return The object ID of this instance of this certificate.
     */
    public String getObjectID()
    {
        return m_ssObjectID;
    }

    /**
     * Returns the user-defined Name for this instance of this certificate.
     * @return The user-defined name for this instance of this certificate.
     */
    public String getName()
    {
        return m_ssName;
    }

    /**
     * Sets the user-defined Name for this instance of this certificate.
     * @param s User defined name for this instance of this certificate
     */
    public void setName(String s)
    {
        m_ssName = s;
    }

    /**
     * Returns the Name of the user who created this instance of this certificate object.
     * @return Name of the user who created this instance of this certificate object.
     */
    public String getUserName()
    {
        return m_ssUserName;
    }

    /**
     * This method is to set user name.
     * @param s the value of the user name.
     */   
    public void setUserName(String s)
    {
        m_ssUserName = s;
    }

    /**
     * This method is to get create date
     * @return the value of the create date.
     */   
    public Timestamp getCreateDate()
    {
        return m_Createdate;
    }

    /**
     * This method is to get Certificate Issuer RDN.
     * @return the value of the certificate issuer RDN.
     */   
    public String getCertIssuerRDN()
    {
        return m_ssCertIssuerRDN;
    }

    /**
     * This method is to set Certificate Issuer RDN.
     * @param s The value of the certificate issuer RDN.
     */   
    public void setCertIssuerRDN(String s)
    {
        m_ssCertIssuerRDN = s;
    }

    /**
     * This method is to get Certificate Issuer serial number.
     * @return The value of the certificate issuer serial number.
     */   
    public BigInteger getCertIssuerSerial()
    {
        return m_CertIssuerSerial;
    }

    /**
     * This method is to set Certificate issuer serial number.
     * @param b The value of the certificate issuer serial number.
     */
    public void setCertIssuerSerial(BigInteger b)
    {
        m_CertIssuerSerial = b;
    }

    /**
     * Returns certificate subject RDN.
     * @return The value of the certificate subject RDN.
     */
    public String getCertSubjectRDN()
    {
        return m_ssCertSubjectRDN;
    }

    /**
     * This method is to set Certificate subject RDN.
     * @param s The value of the certificate subject RDN.
     */
    public void getCertSubjectRDN(String s)
    {
        m_ssCertSubjectRDN = s;
    }

    /**
     * This method is to get the key usage bits.
     * @return The key usage bits.
     */
    public byte[] getKeyUsageBits()
    {
        return m_bKeyUsageBits;
    }

    /**
     * This method is to get not before date for this certificate.
     * @return The value of not before date in this certificate.
     */
    public Date getKeyNotBefore()
    {
        return m_NotBefore;
    }

    /**
     * This method is to get not after date for this certificate.
     * @return The value of not after date in this certificate.
     */
    public Date getNotAfter()
    {
        return m_NotAfter;
    }

    /**
     * This method is to get the object id of the Raw byte[] 
     * @return The value of the Raw byte[].
     */
    public String getRawStoreID()
    {
        return m_ssRawStoreOID;
    }

    /**
     * This method is to get Status.
     * @return the status of the certificate.
     * 0=ok
     * 1=revoked
     * 2=expired
     * 3=held
     */
    public int getStatus()
    {
        return m_iStatus;
    }
 
    /**
     * This method is to set status for this certificate.
     * @param iNewStatus The status for this certificate.
     * 0=ok
     * 1=revoked
     * 2=expired
     * 3=held
     */
    public void setStatus(int iNewStatus)
    {
        // Stored as given, with no range check against the STATUS_ values.
        m_iStatus = iNewStatus;
    }

    /**
     * This method is to get locking ID.
     * @return the locking ID.
     */
    public int getLockID()
    {
        return lockID;
    }

    /**
     * This method is set locking ID.
     * @param iNewlockID The locking ID.
     */
    public void setLockID(int iNewlockID)
    {
        lockID = iNewlockID;
    }

    private String getEncodedKeyUsageBits()
    {
        return m_ssEncodedKeyUsageBits;
    }

    /**
     * This method is to get Keystore.
     * @return The value of the keystore
     */
    public String getKeyStoreType()
    {
        return m_ssKeyStoreUsed;
    }

    private byte[] getEncryptedStorePass()
    {
        return m_bEncryptedStorePassphrase;
    }

    private byte[] getEncryptedKeyPass()
    {
        return m_bEncryptedKeyPassphrase;
    }

    /**
     * This method is to get key store passphrase that is used to access the key storage.
     * @return The value of the passphrase.
     */
    public char[] getStorePass()
    {
        // Decrypted on every call from the encrypted bytes held by this instance.
        return decryptPassphrase(m_bEncryptedStorePassphrase);
    }

    /**
     * This method is to get Key passphrase.
     * @return The value of the passphrase.
     */
    public char[] getKeyPass()
    {
        // Decrypted on every call from the encrypted bytes held by this instance.
        return decryptPassphrase(m_bEncryptedKeyPassphrase);
    }

    /**
     * This method is to get Serialized byte[] that can be used as a key store.
     * @return The value of the byte[] that can be used as a key store.
     */
    public byte[] getRawStore()
    {
        return m_bRawStore;
    }

    /**
     * This method is to get Normalized Issuer RDN.
     * @return The value of the normalized issuer RDN.
     */
    public String getNormalizedIssuerRDN()
    {
        return m_ssNormalizedIssuerRDN;
    }

    /**
     * This method is to set Normalized Issuer RDN.
     * @param ssNewValue the value of the normalized issuer RDN.
     */
    protected void setNormalizedIssuerRDN(String ssNewValue)
    {
        m_ssNormalizedIssuerRDN = ssNewValue;
    }

    /**
     * This method is to get Normalized subject RDN.
     * @return The value of the normalized subject RDN.
     */
    public String getNormalizedSubjectRDN()
    {
        return m_ssNormalizedSubjectRDN;
    }

    /**
     * This method is to set Normalized subject RDN.
     * @param ssNewValue The value of the normalized subject RDN. 
     */
    protected void setNormalizedSubjectRDN(String ssNewValue)
    {
        m_ssNormalizedSubjectRDN = ssNewValue;
    }

    /**
     * This method is to get modify date.
     * @return The value of the modify date.
     */
    public Timestamp getModifiedDate()
    {
        return m_Modifieddate;
    }

    /**
     * This method is to get modified by.
     * @return The value of the modified by.
     */
    public String getModifiedBy()
    {
        return m_ssModifiedBy;
    }

    /**
     * This method is to set modified by.
     * @param ssNewValue The value of the modified by.
     */
    public void setModifiedBy(String ssNewValue)
    {
        m_ssModifiedBy = ssNewValue;
    }

    /**
     * This method is to get Verify on Use.
     * @return The value of the Verify on Use
     */
    public String getVerifyOnUse()
    {
        return m_ssVerifyOnUse;
    }

    /**
     * This method is to set Verify on Use.
     * @param ssNewValue The value of the Verify on Use
     */
    public void setVerifyOnUse(String ssNewValue)
    {
        m_ssVerifyOnUse = ssNewValue;
    }

    /**
     * This method is get get OCSP info. 
     * @return OCSP info.
     */

    public String getOCSPInfo()
    {
        return m_ssOCSPInfo;
    }

    // Set the root passphrase
    /**
     * This method is to set the root passphrase.
     * @param b the passphrase.
     */
    public static synchronized void setRootPassphrase(byte[] b)
    {
    	// Both the class monitor and the wait lock are held here. notifyAll needs the lock's
    	// monitor, and setting null wakes nobody.
    	m_bRootPassphrase = b;
    	if(m_bRootPassphrase != null)
    	{
    		// The passphrase is set, wake up the waiters (if any)
    		synchronized(m_bRootPassphraseWaitLock)
    		{
    			m_bRootPassphraseWaitLock.notifyAll();
    		}
    	}
    }
    
    // Is the root passphrase set?
    /**
     * returns if the Root passphrase is set.
     * @return true if the root passphrase is set.
     */
    public static synchronized boolean rootPassphraseIsSet()
    {
    	return (m_bRootPassphrase == null) ? false : true;
    }
    
    // Has the root passphrase been set in the specified time period?
    /**
     * If the root passphrase is not set, this method waits up to the given
     * time period for it to be set.
     * @param waitMSecs, wait up to this many milliseconds
     * @return True if the root passphrase has been set, false otherwise
     */
    public static boolean rootPassphraseIsSetWait(long waitMSecs)
    {
    	// An unset passphrase makes the caller block until setRootPassphrase notifies, the timeout
    	// passes, or the thread is interrupted. A waitMSecs of 0 waits with no timeout, per
    	// Object.wait, and a negative value throws IllegalArgumentException.
    	if(m_bRootPassphrase == null)
    	{
    		 // Wait up to specified amount of time for the root passphrase to be set
    		 synchronized(m_bRootPassphraseWaitLock)
    		 {
    	       try
    		   {
    	    	    if(m_bRootPassphrase == null)
    	    	    	m_bRootPassphraseWaitLock.wait(waitMSecs);
				} catch (InterruptedException e)
				{
					// An interrupt is logged and not rethrown. The result below still reflects
					// whether the passphrase got set.
					if(LogService.out.debug)
					{
						LogService.out.logDebug("Waiting on root passphrase to be set was intterrupted.");
					}
				}
    		 }
    	}
    	// Rechecked under the class lock, so a timeout without a set returns false.
    	return rootPassphraseIsSet();
    }

    private boolean authChainValidation = true;
    
    /**
     * Returns the instance with the given object id. 
     * @param ssObjectID The object Id of this instance. 
     * @return The PrivateKeyInfo, or null if it was not found or could not be loaded.
     */
    public static PrivateKeyInfo getInstance( String ssObjectID )
    {
        return getInstance( null, ssObjectID );
    }

    static final String ssHexArray = "0123456789ABCDEF";

    /**
     * Returns the instance with the given object id. 
     * @param uctx The user context; when not null it is checked before loading.
     * @param ssObjectID The instance (that we are looking for) object id
     * @return The PrivateKeyInfo, or null if it was not found or could not be loaded.
     *
     */
    
    public static PrivateKeyInfo getInstance( SCIUserContext uctx, String ssObjectID ) 
    {
        // Runs before any argument check, so even a null OID goes through the passphrase check
        // first.
        SecurityUtil.ensurePassphraseSet( );
        
        PrivateKeyInfo anInfo = null;
        Connection dbConnection = null;
        PreparedStatement aStatement = null;
        ResultSet aResultSet = null;
        try
        { 
            if( LogService.out.debug ) {
                LogService.out.logDebug( "Loading PrivateKeyInfo by OID " + ssObjectID );
            }
            if( ssObjectID == null ) {
                if( LogService.out.debug ) {
                    LogService.out.logDebug( "OID id null, returning null" );
                }
                return null;
            }

            // The literal text "null", in any case, is treated like a missing OID.
            if (ssObjectID.compareToIgnoreCase("null") == 0) {
                if( LogService.out.debug ) {
                    LogService.out.logDebug( "OID id \"null\", returning null" );
                }
                return null;
            }
            // The user context is checked only when one is given; the one-argument getInstance
            // skips this check. The check runs before any database access.
            if (uctx != null)
            	internalCheck(uctx);
            if( LogService.out.debug ) 
            {
                LogService.out.logDebug( "Loading PrivateKeyInfo by OID "+ssObjectID);
            }
            // Get a connection to the database            
            dbConnection = getDBConnection();
            // Get the database specific SQL for getting a certificate
            String getCertWithoutRSA = JDBCService.getNamedSQL( dbConnection, "getCertWithoutRSA" );        
            // Prepare the statement
            aStatement = dbConnection.prepareStatement( getCertWithoutRSA );
            // If we got a statement then SQL was found
            if(aStatement != null)
            {
                // Use the statement to query for this object
                aStatement.setString( 1, ssObjectID );
                // Get the result set
                aResultSet = aStatement.executeQuery();
                if( LogService.out.debug ) LogService.out.logDebug( "ResultSet is " + aResultSet );
                // If the result set is not null the SQL call was successful
                if( aResultSet != null ) {
                    // If we have a record in the result set then get the information into a PrivateKeyInfo
                    if( aResultSet.next() ) {
                        anInfo = new PrivateKeyInfo();
                        anInfo.getRecordFromResultSet( aResultSet , dbConnection);
                    }
                    // No record in the result set, null
                    else
                    {
                        anInfo = null;
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Every failure, including the user-context check, ends as a null return. Callers
            // cannot tell "not found" from "error".
            LogService.out.logException( "Exception retrieving PrivateKeyInfo", e );
            anInfo = null;
        }
        finally
        {                        
            // The statement and result set are each closed in their own try, so a failure closing
            // one does not skip the other or the connection release.
            try{if(aStatement!=null) aStatement.close();}
            catch(SQLException e){LogService.out.logException("Nonfatal error closing statement",e);}        
            try{if(aResultSet!=null)aResultSet.close();}
            catch(SQLException e){LogService.out.logException("Nonfatal error closing result set",e);}        
            // The connection goes back on every path, including the early null returns above.
            freeDBConnection( dbConnection );
        }
        return anInfo;
    }

    /**
     * This methods is to get all the ids and names of instances (PrivateKeyInfo) available in the Database.
     * @param dbConnection the database connection against which a query will be executed.
     * @return A LinkedList of all the PrivateKeyInfos.
     * @throws Exception if the query fails.
     */
    public static LinkedList<PrivateKeyInfo> listIdAndName( Connection dbConnection )
        throws Exception
    {
        LinkedList<PrivateKeyInfo> aList = null;
        CertificateInfoBase.DatabaseData ds = new CertificateInfoBase.DatabaseData();
        // The connection belongs to the caller and is not closed here. The statement created
        // inside the helper is returned through ds and is closed in the finally block.
        ResultSet aResultSet = CertificateInfoBase.listIdAndName( dbConnection, ds, m_KeyCertInfoLocalTableName, m_KeyCertInfoLocalTableName );
    
        try
        {
            // A null result set gives null, not an empty list.
            if( aResultSet != null )
            {
                aList = new LinkedList<PrivateKeyInfo>( );
                while( aResultSet.next() )
                {
                    PrivateKeyInfo anInfo = new PrivateKeyInfo();
                    anInfo.getIdAndNameFromResultSet( aResultSet );
                    aList.add( anInfo );
                }
            }
        }
        catch (Exception e)
        {
            // Rethrown unchanged. The finally block below still closes the result set and
            // statement.
            throw e;
        }
        finally
        {
            if(aResultSet!=null)aResultSet.close();
            if(ds.ps != null) ds.ps.close();
        }
        return aList;
    }

    /**
     * This methods is to get all the ids and names of instances (PrivateKeyInfo).
     * @return A LinkedList of all the PrivateKeyInfos, or null on error.
     * @throws Exception if no database connection can be obtained.
     */
    public static LinkedList<PrivateKeyInfo> listIdAndName()
        throws Exception
    {
        LinkedList<PrivateKeyInfo> aList = null;
        // Obtained outside the try, so a failure to get a connection propagates to the caller.
        // Query failures are logged and give null.
        Connection dbConnection = getDBConnection();
        try
        {
            aList = listIdAndName( dbConnection );
        }
        catch( Exception e )
        {
            LogService.out.logException( "Exception initializing PrivateKeyInfos", e );
            aList = null;
        }
        finally
        {
            if( dbConnection != null ) {
                freeDBConnection( dbConnection );
            }
        }
        return aList;
    }
    
    
    /**
     * Maps object ID to name for the given IDs. The connection belongs to the caller and stays
     * open.
     */
    public static HashMap<String, String> listIdAndName( Connection dbConnection, List<String> certificateIds )
    	throws Exception
    {
     HashMap certNamesMap=null;
    	
        ResultSet aResultSet=null;
        CertificateInfoBase.DatabaseData ds = new CertificateInfoBase.DatabaseData();
        
        aResultSet = CertificateInfoBase.listIdAndName( dbConnection, ds, m_KeyCertInfoLocalTableName, m_KeyCertInfoLocalTableName, certificateIds );
            
        try
        {
            // A null result set gives null, not an empty map.
            if( aResultSet != null )
            {
            	// Keyed by object ID, so a repeated ID keeps the name from the last row read.
            	certNamesMap = new HashMap<String, String>();
                while( aResultSet.next() )
                {
                	PrivateKeyInfo anInfo = new PrivateKeyInfo( );
                    anInfo.getIdAndNameFromResultSet( aResultSet );
                    certNamesMap.put(anInfo.getObjectID(), anInfo.getName());
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if(aResultSet!=null)aResultSet.close();
            if(ds.ps != null) ds.ps.close();
        }
        return certNamesMap;
    }
    
    public static HashMap<String, String> listIdAndName( List<String> certificateIds )
    	throws Exception
    {
    	HashMap<String, String> certNamesMap = null;
    	
    	// Obtained outside the try, so a failure to get a connection propagates. Query failures
    	// are logged and give null.
    	Connection dbConnection = getDBConnection();
        try
        {
        	certNamesMap = listIdAndName( dbConnection, certificateIds );
        }
        catch( Exception e )
        {
            LogService.out.logException( "Exception initializing PrivateKeyInfos", e );
            certNamesMap = null;
        }
        finally
        {
            if( dbConnection != null ) {
                freeDBConnection( dbConnection );
            }
        }
        return certNamesMap;
     
     
    }

    /**
     * Only OBJECT_ID and NAME are read, yet the object is marked as loaded. Every other field
     * keeps its default.
     */
    private void getIdAndNameFromResultSet(ResultSet aResultSet) throws Exception {
       
        m_ssObjectID = aResultSet.getString("OBJECT_ID");
        m_ssName = aResultSet.getString("NAME");

        m_bIsLoaded = true;
    }

    /**
     * This method will attempt to load the PrivateKeyInfo from the database based on the object ID
     * @param ssObjectID     the id of the private key to try to load from the database
     */
    public void    refresh(String ssObjectID)
    {
       // Loads this object in place. A null id, the text "null", a missing row or any exception
       // leaves the current fields unchanged. Errors are logged, not thrown.
       SecurityUtil.ensurePassphraseSet();
       
       Connection dbConnection = null;  
       PreparedStatement aStatement = null;
       ResultSet aResultSet = null;
       try {
          if (LogService.out.debug) {
              LogService.out.logDebug("Loading PrivateKeyInfo by OID " + ssObjectID);
          }
          if (ssObjectID == null) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("OID id null, returning null");
             }
             return;
          }
          if (ssObjectID.compareToIgnoreCase("null") == 0) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("OID id \"null\", returning null");
             }
             return;
          }
          if (LogService.out.debug) {
              LogService.out.logDebug("Loading PrivateKeyInfo by OID " + ssObjectID);
          }
          dbConnection = getDBConnection();   
          aStatement = dbConnection.prepareStatement(
                "SELECT * FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ?");
          if (aStatement != null) {
            aStatement.setString(1, ssObjectID);
            aResultSet = aStatement.executeQuery();
            if (LogService.out.debug) {
               LogService.out.logDebug("ResultSet is " + aResultSet);
            }
            if (aResultSet != null) {
               if (aResultSet.next()) {
    
                  // Only the first row is used. OBJECT_ID is expected to select at most one.
                  this.getRecordFromResultSet(aResultSet, dbConnection);             

               }
            }
          }
        
       }
       catch (Exception e) {
          // The exception is not rethrown, so a caller cannot tell a failed load from a missing
          // row.
          LogService.out.logException("Exception retrieving PrivateKeyInfo", e);
          
       }
       finally {
          try {
             // Under JDBC, closing a statement also closes its result set, and the close that
             // follows is then a no-op.
             if (aStatement != null) {
                aStatement.close();
             }
          }
          catch (SQLException e) {
             LogService.out.logException("Nonfatal error closing statement", e);
          }
          try {
             if (aResultSet != null) {
                aResultSet.close();
             }
          }
          catch (SQLException e) {
             LogService.out.logException("Nonfatal error closing result set", e);
          }
          freeDBConnection(dbConnection);
       }
    }    

    /**
     * Loads the RSA private key stored under the given data id.
     * @param ssObjectID     the data id of the stored key
     * @return               the key, or null if it is not found or cannot be loaded
     */
    private static RSAPrivateKey getRawPrivCertificateFromDB(String ssObjectID)
    {
       Connection dbConnection = null;  
       PreparedStatement ps = null;
       ResultSet aResultSet = null;
       RSAPrivateKey m_PrivCertificate = null;
       try {
          LogService.out.logDebug("[PrivateKeyInfo]getRawPrivCertificate from DB() called on CertificateInfo", "", "");
          dbConnection = getDBConnection();   
          ps = dbConnection.prepareStatement(
                "SELECT * FROM DATA_TABLE WHERE DATA_ID = ?");
          if (ps == null) {
             return m_PrivCertificate;
          }
          ps.setString(1, ssObjectID);
          LogService.out.logDebug("[PrivateKeyInfo]getCertificate " + ssObjectID + " called on CertificateInfo", "", "");
          aResultSet = ps.executeQuery();
          if (aResultSet == null) {
             return m_PrivCertificate;
          }
          if (aResultSet.next()) {                  
           LogService.out.logDebug("[PrivateKeyInfo]aResultSet  " + aResultSet + " called on PrivateKeyInfo ", "", "");
           Blob blob = aResultSet.getBlob("DATA_OBJECT");
           // JDBC blob positions start at 1. For a 1,218-byte blob, getBytes(1, 1218) returns the
           // whole value. The int cast limits this to lengths up to Integer.MAX_VALUE.
           int blobLength = (int) blob.length();  
           byte[] blobAsBytes = blob.getBytes(1, blobLength);
           LogService.out.logDebug("[PrivateKeyInfo]blobAsBytes  " + blobAsBytes + " called on PrivateKeyInfo ", "", "");
           byte[] bTemp = JDBCService.getBlob(dbConnection, aResultSet, 1, JDBCBlobTable.CONFIGURATION_DATA);
           LogService.out.logDebug("[PrivateKeyInfo]bTemp  " + bTemp + " called on PrivateKeyInfo ", "", "");
            LogService.out.logDebug("[PrivateKeyInfo]bTemp length  " + bTemp.length + " called on PrivateKeyInfo ", "", "");
           LogService.out.logDebug("[PrivateKeyInfo]blobAsBytes length  " + blobAsBytes.length + " called on PrivateKeyInfo ", "", "");
           
           KeyFactory rSAKeyFactory = KeyFactory.getInstance("RSA");
           // The DATA_OBJECT bytes must be a PKCS#8 RSA key. Anything else throws, and the catch
           // below makes the method return null.
           PrivateKey privateKey = rSAKeyFactory.generatePrivate( new PKCS8EncodedKeySpec(blobAsBytes));
           LogService.out.logDebug("[PrivateKeyInfo]private Key new addition " + privateKey.getAlgorithm() + " called on PrivateKeyInfo ", "", "");
           m_PrivCertificate= getRSAPrivateKeyInstance(blobAsBytes);
           LogService.out.logDebug("[PrivateKeyInfo]m_PrivCertificate INFO " + m_PrivCertificate.getAlgorithm()  + " called on PrivateKeyInfo ", "", "");
           // When JDBCService.getBlob returns a non-empty array, the key parsed from it replaces
           // the one parsed from DATA_OBJECT.
           if (bTemp != null && bTemp.length > 0) {
               new ByteArrayInputStream(bTemp);
               m_PrivCertificate= getRSAPrivateKeyInstance(bTemp);
               LogService.out.logDebug("[PrivateKeyInfo]m_PrivCertificate  " + m_PrivCertificate.getAlgorithm()  + " called on PrivateKeyInfo ", "", "");
           }
           return m_PrivCertificate;
          }
          else {
             // No matching DATA_ID row gives null, the same result as a load failure, so callers
             // cannot tell the two apart.
             if (LogService.out.debug) {
                LogService.out.logDebug("[PrivateKeyInfo]No certificate found for object id " + ssObjectID);
             }
             return null;
          }        
       }
       catch (Exception e) {
          LogService.out.logException("Exception retrieving raw certificate", e);          
          m_PrivCertificate = null;
          return m_PrivCertificate;
       }    
       finally {
          try {
             if (ps != null) {
                 ps.close();
             }
          }
          catch (Exception e) {
             LogService.out.logException("Non fatal error closing statement", e);          
          }
          try {
             if (aResultSet != null) {
                aResultSet.close();
             }
          }
          catch (Exception e) {            
             LogService.out.logException("Non fatal error closing result set", e);          
          }
          freeDBConnection(dbConnection);
       } 
    }
     /**
      * Gets a RSAPrivate Key instance from the given key data.
      * 
     */
     private static RSAPrivateKey getRSAPrivateKeyInstance(byte []key) throws SecurityException {
         String methodName = "getRSAPrivateKeyInstance";
         RSAPrivateKey rsaPrivateKey = null;
         PrivateKey privateKey = null;
         PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key);
         try {
             KeyFactory kf = KeyFactory.getInstance("RSA");
             privateKey = kf.generatePrivate(spec);
         }
         catch (NoSuchAlgorithmException e) {
             LogService.out.logError(PrivateKeyInfo.class.getSimpleName(),
                     methodName, e.getLocalizedMessage());
             throw new SecurityException(e);
         }
         catch (InvalidKeySpecException e) {
             LogService.out.logError(PrivateKeyInfo.class.getSimpleName(),
                     methodName, e.getLocalizedMessage());
             throw new SecurityException(e);
         }

         // The RSA KeyFactory is expected to return an RSAPrivateKey. Any other type is rejected
         // rather than cast.
         if( privateKey instanceof RSAPrivateKey ) {
             rsaPrivateKey = (RSAPrivateKey)privateKey;
         }
         else {
             throw new SecurityException("Invalid RSAkey");
         }
         return rsaPrivateKey;
     }
    
    /**
     * This method returns an instance of a private key based on the passed in object ID, if it exists.
     * <br>If the object ID does not exist, then null is returned
     * @param uctx               the entitlement context
     * @param ssObjectID         The object ID associated with the private key to load
     * @param ssPassword         The password to use in exporting the private key
     * @return                   An instance of a SystemCertificateInfoExport object with the private key information
     */     
    public static SystemCertificateInfoExport getInstanceForExport(SCIUserContext uctx, String ssObjectID, String ssPassword)
    {

       // The passphrase is ensured first, before anything in the export is decrypted.
       SecurityUtil.ensurePassphraseSet();

       ByteArrayInputStream is1 = null;
       ByteArrayOutputStream os1 = null;
    	
       PrivateKeyInfo anInfo = null; 
       SystemCertificateInfoExport anExport = null;
       Connection dbConnection = null;  
       PreparedStatement aStatement = null;
       ResultSet aResultSet = null;
       try {
          if (LogService.out.debug) {
              LogService.out.logDebug("Loading PrivateKeyInfo by OID " + ssObjectID);
          }
          // Both a null id and the text "null" in any case return null at once. In that case there
          // is no access check and no database work.
          if (ssObjectID == null) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("OID id null, returning null");
             }
             return null;
          }
          if (ssObjectID.compareToIgnoreCase("null") == 0) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("OID id \"null\", returning null");
             }
             return null;
          }
          // A null user context skips internalCheck entirely. The same rule applies in every
          // loader that takes a uctx.
          if (uctx != null) {
          	internalCheck(uctx);
          }        
          if (LogService.out.debug) {
              LogService.out.logDebug("Loading PrivateKeyInfo by OID " + ssObjectID);
          }
          dbConnection = getDBConnection();   
          aStatement = dbConnection.prepareStatement(
                "SELECT * FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ?");
          if (aStatement != null) {
            aStatement.setString(1, ssObjectID);
            aResultSet = aStatement.executeQuery();
            if (aResultSet != null) {
               if (aResultSet.next()) {
                  anInfo = new PrivateKeyInfo();
                  anInfo.getRecordFromResultSet(aResultSet, dbConnection);             
                 // The export is filled field by field from the loaded record, so a field added to
                 // PrivateKeyInfo is not exported unless it is copied here.
                 anExport = new SystemCertificateInfoExport();
                 anExport.m_ssObjectID = anInfo.getObjectID();
                 anExport.m_ssName = anInfo.getName();
                 anExport.m_ssUserName = anInfo.getUserName();              
                 anExport.m_Createdate = anInfo.getCreateDate();
                 anExport.m_ssCertIssuerRDN = anInfo.getCertIssuerRDN();
                 if (anInfo.getCertIssuerSerial() != null) {
                   anExport.m_ssCertIssuerSerial =  anInfo.getCertIssuerSerial().toString();                  
                 }
                 anExport.m_ssCertSubjectRDN = anInfo.getCertSubjectRDN();
                 anExport.m_ssBASE64EncodedKeyUsageBits = anInfo.getEncodedKeyUsageBits();
                 anExport.m_NotBefore= anInfo.getKeyNotBefore();
                 anExport.m_NotAfter = anInfo.getNotAfter();
                 anExport.m_iStatus = anInfo.getStatus();
                 String tmp = anInfo.getKeyStoreType();
                // The original keystore type is reported only when getStoreKeyOnHSM accepts it.
                // Otherwise "JCEKS" is reported, which matches the store built at 424.
                if(getStoreKeyOnHSM(tmp)){
                  anExport.m_ssKeyStoreUsed = tmp;
                 }
                 else {
                    anExport.m_ssKeyStoreUsed = "JCEKS";
                 }
                  char[] ssTempStorePassphrase = null;
                  byte[] bTempEncryptedStorePassphrase = null;
                  char[] ssTempKeyPassphrase = null;
                  KeyStore theCurrentKeystore = null;
                  // Only a certificate whose issuer RDN equals "RSA" (ignoring case) takes the
                  // else branch, which exports a bare key from DATA_TABLE. Every other entry is
                  // re-packed into a JCEKS keystore. A null issuer RDN throws here, and the outer
                  // catch logs it.
                  if (!(anInfo.getCertIssuerRDN().equalsIgnoreCase("RSA"))) {
                 // re-encrypt the store and key passphrases with the export password
                 bTempEncryptedStorePassphrase = anInfo.getEncryptedStorePass();
                 // The stored passphrases are decrypted and then encrypted again under the export
                 // password's US-ASCII bytes. The receiver therefore needs only ssPassword to
                 // recover them. A null ssPassword throws, and the outer catch logs it.
                 ssTempStorePassphrase = decryptPassphrase(bTempEncryptedStorePassphrase);
                 bTempEncryptedStorePassphrase = encryptPassphrase(ssPassword.getBytes("US-ASCII"), ssTempStorePassphrase);
                 anExport.m_ssBase64EncryptedStorePass = encodeToString(bTempEncryptedStorePassphrase);
                  
                 byte[] bTempEncryptedKeyPassphrase = anInfo.getEncryptedKeyPass();
                 ssTempKeyPassphrase = decryptPassphrase(bTempEncryptedKeyPassphrase);
                 bTempEncryptedKeyPassphrase = encryptPassphrase(ssPassword.getBytes("US-ASCII"), ssTempKeyPassphrase);
                 anExport.m_ssBase64EncryptedKeyPass = encodeToString(bTempEncryptedKeyPassphrase);
                  
                 PrivateKey thePrivateKey = null;
                 Certificate theCert = null;
                         
                  
                 // A provider-specific instance is tried first. If it fails, the exception is
                 // logged and the default provider lookup at 412 is used instead.
                 String ssProviderName = getKeyStoreProvider(anInfo.getKeyStoreType());
                 if (ssProviderName != null) {
                    try {
                       theCurrentKeystore = KeyStore.getInstance(anInfo.getKeyStoreType(), ssProviderName);
                    }
                    catch (Exception e){
                       LogService.out.logException("Nonfatal exception loading keystore", e);
                       theCurrentKeystore = null;
                    }
                 }
                  
                 if (theCurrentKeystore == null) {
                    theCurrentKeystore = KeyStore.getInstance(anInfo.getKeyStoreType());
                 }
                  
                 if (theCurrentKeystore == null) {
                    throw new java.lang.SecurityException("Unable to load " + anInfo.getKeyStoreType() + " keystore instance");
                 }
                 // The raw store bytes can be opened only with the decrypted store passphrase from
                 // 387.
                 is1 = new ByteArrayInputStream(anInfo.getRawStore());
                 theCurrentKeystore.load(is1,
                                         ssTempStorePassphrase);
                  // copy the key entry into a new JCEKS keystore for export
                  Certificate[] certs = theCurrentKeystore.getCertificateChain("Key");
                  thePrivateKey = (PrivateKey)theCurrentKeystore.getKey("Key", ssTempKeyPassphrase);
                  KeyStore theNewKeystore = KeyStore.getInstance("JCEKS");
                  // A new KeyStore must be loaded before it accepts entries. load(null, null)
                  // starts it empty.
                  theNewKeystore.load(null, null);
                  // The new keystore reuses the original key and store passphrases. These are the
                  // same values encrypted into the export at 387 and 392, so the receiver can open
                  // the exported store with them.
                  theNewKeystore.setKeyEntry("Key", thePrivateKey, ssTempKeyPassphrase, certs);
                  os1 = new ByteArrayOutputStream();
                  theNewKeystore.store(os1, ssTempStorePassphrase);
                  anExport.m_ssBase64RawStore = encodeToString(os1.toByteArray());
                  int i = 0;
                  // The decrypted passphrases are cleared once the new store is written. This is
                  // why they are held as char arrays rather than strings.
                  for (i = 0; i < ssTempStorePassphrase.length; i++) {
                	  ssTempStorePassphrase[i] = (char) 0;
                  }
                  for (i = 0; i < ssTempKeyPassphrase.length; i++) {
                	  ssTempKeyPassphrase[i] = (char) 0;
                  }

                  } else {
                    	 String RawStore = anInfo.getRawStoreID();  
     	                RSAPrivateKey rsa= getRawPrivCertificateFromDB(RawStore);
     	                // rsa is null when the key is missing or cannot be parsed. The resulting
     	                // exception is logged by the outer catch.
     	                anExport.m_ssBase64RawStore = encodeToString(rsa.getEncoded());
                 }
                  
                 anExport.m_ssNormalizedIssuerRDN = anInfo.getNormalizedIssuerRDN();
                 anExport.m_ssNormalizedSubjectRDN = anInfo.getNormalizedSubjectRDN();
                 anExport.m_Modifieddate = anInfo.getModifiedDate();
                 anExport.m_ssModifiedBy = anInfo.getModifiedBy(); 
                 anExport.m_ssVerifyOnUse = anInfo.getVerifyOnUse();
                 anExport.m_ssOCSPInfo = anInfo.getOCSPInfo();
               }
               else {
                  anInfo = null;
               }
            }
          }
        
       }
       catch (Exception e) {
          LogService.out.logException("Exception retrieving PrivateKeyInfo", e);
          
          anInfo = null;
       }
       finally {
		       try {
		          if (is1 != null) {
		             is1.close();
		          }
		       }
		       catch (Exception e) {
		                if (LogService.out.debug) {
		                    LogService.out.logDebug("Nonfatal error closing stream " + e.toString());
		                }
		       }
		
		       try {
		          if (os1 != null) {
		             os1.close();
		          }
		       }
		       catch (Exception e) {
		                if (LogService.out.debug) {
		                    LogService.out.logDebug("Nonfatal error closing stream " + e.toString());
		                }
		       }
          
          try {
             if (aResultSet != null) {
                aResultSet.close();
             }
          }
          catch (Exception e) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("Nonfatal error closing result set " + e.toString());
             }
          }
          try {
             if (aStatement != null) {
                aStatement.close();
             }
          }
          catch (Exception e) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("Nonfatal error closing statement " + e.toString());
             }
          }      
          freeDBConnection(dbConnection);
       }
       return anExport;
    }


    /**
     * Get an instance of PrivateKeyInfo by the certificate's unique database ID
     * @param    uctx     the entitlement context
     * @param    certId  The unique id of the certificate in the database
     */    
    public static PrivateKeyInfo getInstanceByID(SCIUserContext uctx, String certId)    {
       // Returns null when no row matches or when any step fails, including the access check.
       SecurityUtil.ensurePassphraseSet();
       PrivateKeyInfo anInfo = null;
       Connection dbConnection = null;  
       PreparedStatement aStatement = null;
       ResultSet aResultSet = null;
       try {
          if (uctx != null)  {
        	  internalCheck(uctx);
          }
 
          dbConnection = getDBConnection();   
          // The query text comes from the named SQL "getCertByID" and must take the certificate id
          // as its single parameter.
          String queryString = JDBCService.getNamedSQL(dbConnection, "getCertByID"); 
          aStatement = dbConnection.prepareStatement(queryString);
          aStatement.setString(1, certId);
          aResultSet = aStatement.executeQuery();
          // Only the first row is read. More than one match still yields a single instance.
          if (aResultSet != null && aResultSet.next()) {
                anInfo = new PrivateKeyInfo();
                anInfo.getRecordFromResultSet(aResultSet, dbConnection);
          } 
          else {
                LogService.out.logDebug("Error: Could not find PrivateKeyInfo with ID " + certId);
          }
       }
       catch (Exception e) {
          LogService.out.logException("Exception initializing PrivateKeyInfo", e);
       }
       finally {
          try {
             if (aResultSet != null) {
                aResultSet.close();
             }
             if (aStatement != null) {           
                aStatement.close();
             }
          }
          catch (Exception e) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("Nonfatal error closing statement and resultset " + e.toString());
             }
          }      
          freeDBConnection(dbConnection);
       }    
       return anInfo;
    }
 
    /**
     * Get an instance of a PrivateKeyInfo object by the private key's name
     * @param    uctx     the entitlement context
     * @param    ssName   the logical name of the private key in the database
     */     
    public static PrivateKeyInfo getInstanceByName(SCIUserContext uctx, String ssName)
    {
       // Returns null when the name is not found, when any step fails, or when the access check
       // throws.
       SecurityUtil.ensurePassphraseSet();

       PrivateKeyInfo anInfo = null; 
       Connection dbConnection = null;  
       PreparedStatement aStatement = null;
       ResultSet aResultSet = null;
       try 
       {
          if (uctx != null)
          {
        	  internalCheck(uctx);
          }
          dbConnection = getDBConnection();   
          aStatement = dbConnection.prepareStatement(
                "SELECT * FROM CERTS_AND_PRI_KEY WHERE NAME = ?");
          if (aStatement != null) {
             aStatement.setString(1, ssName);
             if (LogService.out.debug) {
                LogService.out.logDebug("Loading PrivateKeyInfo by name " + ssName);
             }
             aResultSet = aStatement.executeQuery();
             if (aResultSet != null) {
                // Names are matched exactly by the database. If several rows share a name, the
                // first row the database returns is used.
                if (aResultSet.next()) {
                   anInfo = new PrivateKeyInfo();
                   anInfo.getRecordFromResultSet(aResultSet, dbConnection);
                }
                else {
                   // not found
                   anInfo = null;
                   if (LogService.out.debug) {
                       LogService.out.logDebug("Could not find PrivateKeyInfo with name " + ssName);
                   }
                }
          }
          }
       }
       catch (Exception e) {
          LogService.out.logException("Exception initializing PrivateKeyInfo", e);
          anInfo = null;
       }
       finally {
          try {
             if (aResultSet != null) {
                aResultSet.close();
             }
          }
          catch (Exception e) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("Nonfatal error closing result set " + e.toString());
             }
          }
          try {
             if (aStatement != null) {             
                aStatement.close();
             }
          }
          catch (Exception e) {
             if (LogService.out.debug) {
                 LogService.out.logDebug("Nonfatal error closing statement " + e.toString());
             }
          }      
          freeDBConnection(dbConnection);
       }
       
       return anInfo;
    }
 
    /**
     * Get a list of available PrivateKeyInfo objects in the database.
     * @param    uctx     the entitlement context
     */    
    public static LinkedList<PrivateKeyInfo> getInstances(SCIUserContext uctx)    {
 
       // This overload obtains and frees its own connection. The other overload only borrows the
       // caller's.
       Connection dbConnection = null;  
       LinkedList aList = null;
       try
       {
          dbConnection = getDBConnection();   
          aList = getInstances(dbConnection, uctx);
       }
       catch (Exception e) {
          LogService.out.logException("Exception initializing PrivateKeyInfos", e);
          aList = null;
       }
       finally { 
          freeDBConnection(dbConnection);
       }
       
       // null means the load failed. A table with no rows gives an empty list, not null.
       return aList;
    }
 
    /**
     * Get a list of available PrivateKeyInfo objects in the database.
     * @param    dbConnection The database connection to use to perform the query
     * @param    uctx     the entitlement context
     */    
    public static LinkedList<PrivateKeyInfo> getInstances(Connection dbConnection, SCIUserContext uctx)    {

       // The caller keeps ownership of dbConnection. It is used here but never freed.
       SecurityUtil.ensurePassphraseSet();
       LinkedList<PrivateKeyInfo> aList = null;
       PreparedStatement prep_stmt = null;
       ResultSet aResultSet = null;
       try {
          if (uctx != null){
        	  internalCheck(uctx);
          }
          // The row order is whatever the named SQL "getCertOrderBy" defines.
          String queryString = JDBCService.getNamedSQL(dbConnection, "getCertOrderBy");
          prep_stmt = dbConnection.prepareStatement(queryString);
          if (prep_stmt != null) {
             aResultSet = prep_stmt.executeQuery();
             if (aResultSet != null) {
                // The list is created only once the query has run, so a failure before that point
                // returns null rather than a partial list.
                aList = new LinkedList<PrivateKeyInfo>();
                while (aResultSet.next()) {
                   PrivateKeyInfo anInfo = new PrivateKeyInfo();
                   anInfo.getRecordFromResultSet(aResultSet, dbConnection);
                   aList.add(anInfo);                  
                }
                aResultSet.close();
             }
             prep_stmt.close();
          }
       }
       catch (Exception e) {
          LogService.out.logException("Exception initializing PrivateKeyInfos", e);
          // Any failure, including an exception from the access check or a single bad row,
          // discards the whole list.
          aList = null;
       }
       finally {
          try {
             if (aResultSet != null) {
                aResultSet.close();
             }
             if (prep_stmt != null) {
                prep_stmt.close();
             }
          }
          catch (SQLException e) {
             LogService.out.logException("Nonfatal error closing statement", e);
          }
       }
       
       return aList;
    }

    //----------------- begin member functions used to load up instances ---------------------
    /**
     * Returns a list of instances matching the given RDNs and serial numbers.
     * A null RDN places no restriction on the relevant field; the serial numbers
     * are queried in chunks of 200.
     *
     * @param ssCannonicalIssuerRDN null or the normalized issuer RDN to match
     * @param ssCannonicalSubjectRDN null or the normalized subject RDN to match
     * @param iIssuerSerial serial numbers to match, or null to match by RDN only
     */
    public static LinkedList getInstances(String ssCannonicalIssuerRDN, String ssCannonicalSubjectRDN,
                                          BigInteger[] iIssuerSerial) throws SQLException {
        // Stays null when a non-null but empty serial array is passed, because the loop body never
        // runs.
        LinkedList returnList = null;
        int idx = 0;
        // One buffer is reused for every chunk, so leftovers from an earlier, larger chunk may
        // remain past the current size. The callee reads only the first "length" entries. For
        // example, 450 serials are queried as 200, 200 and 50.
        BigInteger[] chunkToProcess = new BigInteger[200]; // just a part of the array
        // Matching by RDN alone runs a single query. Passing length 0 keeps the serial IN clause
        // out of the SQL.
        if (iIssuerSerial == null) {
            returnList = getInstances(ssCannonicalIssuerRDN, ssCannonicalSubjectRDN, null, 0);
        } else {
            while (idx < iIssuerSerial.length) {
                int currentChunkSize = iIssuerSerial.length - idx;
                if (currentChunkSize > 200) {
                    currentChunkSize = 200;
                }
                // Copies at most 200 entries per pass, which also bounds the number of literals in
                // each IN list.
                System.arraycopy(iIssuerSerial, idx, chunkToProcess, 0, currentChunkSize);
                if (returnList == null) {
                    returnList = getInstances(ssCannonicalIssuerRDN, ssCannonicalSubjectRDN, chunkToProcess, currentChunkSize);
                } else {
                    returnList.addAll(getInstances(ssCannonicalIssuerRDN, ssCannonicalSubjectRDN, chunkToProcess, currentChunkSize));
                }
                idx += currentChunkSize;
            }
        }
        return returnList;
    }

    /**
     * Runs one query and turns each row into an instance. Any failure is logged and yields null
     * rather than an exception. The result set, statement and connection are released on every
     * path.
     */
    private static LinkedList getInstances(String ssCannonicalIssuerRDN, String ssCannonicalSubjectRDN,
                                           BigInteger[] iIssuerSerial, int length) throws SQLException {
        SecurityUtil.ensurePassphraseSet();
        LinkedList aList = null;
        int iNumParams = 0;
        StringBuffer ssStatement = new StringBuffer();
        Connection dbConnection = null;
        PreparedStatement ps = null;
        ResultSet aResultSet = null;
        // The keys are the SQL fragments and the values are their bind values. Each fragment holds
        // exactly one placeholder, so the number of map entries equals the number of parameters to
        // bind.
        HashMap aMap = new HashMap();

        try {
            if (ssCannonicalIssuerRDN != null) {
                aMap.put("NORM_ISSUER_RDN = ?", ssCannonicalIssuerRDN);
            }
            if (ssCannonicalSubjectRDN != null) {
                aMap.put("NORM_SUBJ_RDN = ?", ssCannonicalSubjectRDN);
            }
            if (ssCannonicalIssuerRDN == null && ssCannonicalSubjectRDN == null && iIssuerSerial == null) {
                ssStatement.append("SELECT * FROM CERTS_AND_PRI_KEY");
            } else {
                ssStatement.append("SELECT * FROM CERTS_AND_PRI_KEY WHERE ");
            }

            // The WHERE clause is written from this key set and bound again from it below. The map
            // is not changed in between, so both passes see the same order and each placeholder
            // gets its own value.
            Set theKeySet = aMap.keySet();
            Iterator anIterator = theKeySet.iterator();
            while (anIterator.hasNext()) {
                String ssColumn = (String) anIterator.next();
                ssStatement.append(ssColumn);
                if (anIterator.hasNext()) {
                    ssStatement.append(" AND ");
                }
            }

            // Serials are written into the SQL as quoted literals, not bound. BigInteger.toString
            // yields only an optional minus sign and decimal digits.
            if ((iIssuerSerial != null) && (length > 0)) {
                if (!aMap.isEmpty()) {
                    ssStatement.append(" AND ");
                }
                ssStatement.append("CERT_ISSUER_SERIAL IN ");
                StringBuffer ssSerials = new StringBuffer();
                ssSerials.append("(");
                int iCounter = 0;
                for (iCounter = 0; iCounter < length; iCounter++) {
                    // don't go overboard on types: all these columns are character strings
                    ssSerials.append("'" + iIssuerSerial[iCounter].toString() + "'");
                    if (iCounter < (length - 1)) {
                        ssSerials.append(",");
                    }
                }
                ssSerials.append(")");
                ssStatement.append(ssSerials);
            }
            if (LogService.out.debug) {
                LogService.out.logDebug("Selecting certs..." + ssStatement.toString());
            }

            // JDBC parameter indexes start at 1.
            int iCounter = 1;
            dbConnection = getDBConnection();
            ps = dbConnection.prepareStatement(ssStatement.toString());
            if (ps != null) {
                anIterator = theKeySet.iterator();
                while (anIterator.hasNext()) {
                    String ssColumn = (String) anIterator.next();
                    String ssValue = (String) aMap.get(ssColumn);
                    ps.setString(iCounter, ssValue);
                    iCounter++;
                }
                aResultSet = ps.executeQuery();
                if (aResultSet != null) {
                    aList = new LinkedList();
                    while (aResultSet.next()) {
                        PrivateKeyInfo anInfo = new PrivateKeyInfo();
                        anInfo.getRecordFromResultSet(aResultSet, dbConnection);
                        aList.add(anInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Setting null here also drops any rows read before the failure, so callers never get
            // a partial list.
            LogService.out.logException("Exception loading PrivateKeyInfos", e);
            aList = null;
        } finally {
            try {
                if (aResultSet != null) {
                    aResultSet.close();
                }
            } catch (Exception e) {
                if (LogService.out.debug) {
                    LogService.out.logDebug("Nonfatal error closing result set " + e.toString());
                }
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                if (LogService.out.debug) {
                    LogService.out.logDebug("Nonfatal error closing statement " + e.toString());
                }
            }
            // Runs even when the query fails, so the connection is handed back on every path.
            freeDBConnection(dbConnection);
        }
        return aList;
    }

    /**
     * Returns the private key, checking the certificate as configured; null if the key can't be retrieved.
     */
    public PrivateKey getPrivateKey()
            throws CertificateException, CertificateExpiredException, CertificateNotYetValidException,
                   CertificateHeldException, CertificateRevokedException, IssuerNotFoundException {
        char[] bKeyPassphrase = null;
        char[] bStorePassphrase = null;
        PrivateKey KeyToReturn = null;
        ByteArrayInputStream aStream = null;
        ByteArrayInputStream os1 = null;
        boolean bGotKeyFromCache = false;
        KeyStore keyStore = null;
        String ssKeyStoreAlias = "Key"; // default alias
        String ssProviderName = null;
        Certificate theCert = null;
        boolean bGotCertFromCache = false;

        // Nothing can be decrypted until the record has been loaded.
        if (!m_bIsLoaded) {
            return null;
        }

        // check the caches first
        theCert = Controller.getSystemCertCacheEntry(m_ssObjectID);
        if (theCert != null) {
            bGotCertFromCache = true;
        }
        // The key and certificate caches are checked separately. If only the key is cached, the
        // keystore is still opened to obtain the certificate.
        KeyToReturn = Controller.getKeyCacheEntry(m_ssObjectID);
        if (KeyToReturn != null) {
            bGotKeyFromCache = true;
        }

        // the decrypted passphrases are wiped and the streams closed in the finally block
        try {
            if (!(bGotKeyFromCache && bGotCertFromCache)) // load from the stored keystore unless both came from the cache
            {
                // build the keystore from the stored columns
                ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
                if (LogService.out.debug) {
                    LogService.out.log("[SystemCertificateInfo] Getting private key from keystore " + m_ssKeyStoreUsed +
                                       " provider " + ssProviderName);
                }
                // The HSM keystore comes from the HSM manager and is never loaded from the stored
                // bytes.
                if ("PKCS11IMPLKS".equals(m_ssKeyStoreUsed)) {
                    keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
                } else if (ssProviderName != null) {
                    keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
                } else {
                    keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
                }

                if (!"PKCS11IMPLKS".equals(m_ssKeyStoreUsed) && (keyStore != null) && (m_bRawStore != null)) {
                    os1 = new ByteArrayInputStream(m_bRawStore);
                    // decrypt the store passphrase
                    if (m_bEncryptedStorePassphrase != null) {
                        bStorePassphrase = decryptPassphrase(m_bEncryptedStorePassphrase);
                    }

                    // nCipher keystores are loaded under one global lock
                    try {
                        if (ssProviderName != null && ssProviderName.compareToIgnoreCase("nCipherKM") == 0) {
                            // A string literal is interned, so this lock is shared by every piece
                            // of code in the JVM that synchronizes on "sync". That serializes all
                            // nCipher keystore loads.
                            synchronized ("sync") {
                                keyStore.load(os1, bStorePassphrase);
                            }
                        } else {
                            keyStore.load(os1, bStorePassphrase);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                    // If we are using a keystore which saves alias, the alias we're looking for will be in the keystore;
                    // otherwise, the alias will be "Key"
                    if (PrivateKeyInfo.getUseAliasToStoreKey(m_ssKeyStoreUsed)) {
                        ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
                    }

                    theCert = keyStore.getCertificate(ssKeyStoreAlias);
                } else { // HSM keystore, or no stored keystore bytes
                    if ("PKCS11IMPLKS".equals(m_ssKeyStoreUsed)) {
                        keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
                    }

                    // If we are using a keystore which saves alias, the alias we're looking for will be in the keystore;
                    // otherwise, the alias will be "Key"
                    if (PrivateKeyInfo.getUseAliasToStoreKey(m_ssKeyStoreUsed)) {
                        ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
                    }

                    if (keyStore != null) {
                        theCert = keyStore.getCertificate(ssKeyStoreAlias);
                    }
                }
            }
            // A passing OCSP check overrides the stored status below. Without OCSP, or when it
            // fails, status 1 or 3 rejects the certificate.
            boolean bOCSPCheckDone = false;
            if ((getOCSPInfo() != null) && (getOCSPInfo().compareTo("yes") == 0)) {
                if (LogService.out.debug) {
                    LogService.out.logDebug(
                            "[SystemCertificateInfo]Performing OCSP check of certificate if authority configured");
                }
                try {
                    bOCSPCheckDone = SCIOCSPRequestBroker.getInstance().isCertificateOK(theCert);
                } catch (SCIOCSPException e) {
                    // an OCSP error makes the status check below reject the certificate
                    m_iStatus = 1;
                }
                if (LogService.out.debug) {
                    LogService.out.logDebug("[SystemCertificateInfo] OCSP check returns " + bOCSPCheckDone +
                                            " for certificate " + theCert);
                }
            }
            if (!bOCSPCheckDone) {
                if ((m_iStatus == 1) ||
                    (m_iStatus == 3)) {
                    throw new CertificateException("Certificate is either invalid or revoked/held: " +
                                                   m_ssNormalizedIssuerRDN + " " + m_CertIssuerSerial.toString());

                }
            }
            // Keywords are matched as substrings, so "none" anywhere in the value turns off every
            // check, even when other keywords are present.
            if ((m_ssVerifyOnUse != null) && (m_ssVerifyOnUse.indexOf("none") < 0) &&
                (theCert.getType().compareToIgnoreCase("X.509") == 0)) {

                // check a separate copy so the cached certificate is left untouched
                aStream = new ByteArrayInputStream(theCert.getEncoded());

                try {
                    SCIX509Cert tempCert = new SCIX509Cert(aStream);
                    if ((m_ssVerifyOnUse.indexOf("validity") >= 0)) {
                        if (LogService.out.debug) {
                            LogService.out.logDebug(
                                    "[SystemCertificateInfo] checking validity for certificate " +
                                    tempCert.getIssuerDN() + " " + tempCert.getSerialNumber() +
                                    " which is valid from " + tempCert.getNotBefore() + " to " +
                                    tempCert.getNotAfter());
                        }
                        tempCert.checkValidity();
                        if (LogService.out.debug) {
                            LogService.out.logDebug("[SystemCertificateInfo] certificate " +
                                                    tempCert.getIssuerDN() + " " + tempCert.getSerialNumber() +
                                                    " is valid");
                        }
                    }
                    if ((m_ssVerifyOnUse.indexOf("authchain") >= 0)) {
                        // A certificate counts as self-signed when its issuer and subject names
                        // match, ignoring case.
                        if (tempCert.getIssuerDN().getName().equalsIgnoreCase(tempCert.getSubjectDN().getName())) {
                            // self-signed: verify against its own public key
                            tempCert.verify(tempCert.getPublicKey());
                        } else { // non-self-signed
                            // build and check the chain through the CA certificates
                            CertificateInfoBase certToVerify = new CertificateInfoBase();
                            certToVerify.getCertificateInfoFromRawCert(tempCert);
                            CertificateInfoBase.buildAuthChain("CA_CERT_INFO", certToVerify, null, true);
                        }
                    }

                    // do these checks only if explicitly requested, just like authchain and validity;
                    // skip the check if there is no CRL cache
                    if ((m_ssVerifyOnUse.indexOf("crlcache") >= 0)) {
                        Hashtable caches = CacheManager.getCacheHash();
                        if (caches.get("CRLInfoCache") != null) {
                            CachedCRLInfo anInfo =
                                    (CachedCRLInfo) CacheManager.get("CRLInfoCache", m_ssNormalizedIssuerRDN);
                            if (anInfo != null) {
                                int iReasonCode = anInfo.get(m_CertIssuerSerial);
                                // A negative code means the serial is not listed in the cached
                                // CRL.
                                if (iReasonCode >= 0) {
                                    switch (iReasonCode) {
                                        case 6: // certificate hold
                                            throw new CertificateHeldException("Certificate " + m_ssCertIssuerRDN + " " +
                                                                               m_CertIssuerSerial + " on hold");
                                        case 8: // removed from CRL
                                            break; // not revoked
                                        default:
                                            throw new CertificateRevokedException("Certificate " + m_ssCertIssuerRDN +
                                                                                  " " + m_CertIssuerSerial + " revoked");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    KeyToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Error instantiating SCIX509Cert for validity check", e);
                    throw e;
                }
            }
            // A cached key needs no passphrase, so the key passphrase is decrypted only on a cache
            // miss.
            if (!bGotKeyFromCache) {
                bKeyPassphrase = decryptPassphrase(m_bEncryptedKeyPassphrase);
                try {
                    KeyToReturn = (PrivateKey) keyStore.getKey(ssKeyStoreAlias, bKeyPassphrase);
                    // The key is cached before the prime check below. If that check rebuilds the
                    // key, the cache entry is replaced.
                    Controller.addKeyCacheEntry(m_ssObjectID, KeyToReturn);
                    if (!bGotCertFromCache) // cert not cached yet
                    {
                        // With a real chain, the first element after organizeChain is cached as
                        // the certificate rather than the one read by alias.
                        Certificate[] chain = keyStore.getCertificateChain(ssKeyStoreAlias);
                        if (chain == null || chain.length <= 1) { // no chain or a single certificate
                            Controller.addSystemCertCacheEntry(m_ssObjectID, theCert);
                        } else {
                            // reorder the chain; its first element is cached as the certificate
                            chain = organizeChain(chain);
                            Controller.addSystemCertCacheEntry(m_ssObjectID, chain[0]);
                            Controller.addSystemCertChainCacheEntry(m_ssObjectID, chain);
                        }
                    }
                } catch (Exception e) {
                    LogService.out.logException("[SystemCertificateInfo] exception in keyStore.getKey using alias " +
                                                ssKeyStoreAlias, e);
                    throw e;
                }
                // The passphrases are wiped here as soon as the key is read. The finally block
                // wipes them again so that failure paths are covered too.
                if (bStorePassphrase != null) {
                    // wipe the decrypted passphrases
                    for (int iCounter = 0; iCounter < bStorePassphrase.length; iCounter++) {
                        bStorePassphrase[iCounter] = '\0';
                    }
                }
                if (bKeyPassphrase != null) {
                    for (int iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++) {
                        bKeyPassphrase[iCounter] = '\0';
                    }
                }
            }
        } catch (Exception e) {
            // Every failure above ends here, including the certificate checks and the held or
            // revoked cases. The caller then gets null rather than one of the declared exceptions.
            LogService.out.logException("Exception getting Private Key", e);
            KeyToReturn = null;
        } finally {
            if (bStorePassphrase != null) {
                for (int iCounter = 0; iCounter < bStorePassphrase.length; iCounter++) {
                    bStorePassphrase[iCounter] = '\0';
                }
            }
            if (bKeyPassphrase != null) {
                for (int iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++) {
                    bKeyPassphrase[iCounter] = '\0';
                }
            }
            try {
                if (os1 != null) {
                    os1.close();
                }
            } catch (Exception e) {
                LogService.out.logException("Non fatal error closing stream", e);
            }
            try {
                if (aStream != null) {
                    aStream.close();
                }
            } catch (Exception e) {
                LogService.out.logException("Non fatal error closing stream", e);
            }
        }
        // This step runs after the finally block, so it also applies to keys taken from the cache.
        // Once a key has been rebuilt and cached with p > q, later calls skip the rebuild.
        if ((KeyToReturn != null) && (KeyToReturn instanceof RSAPrivateCrtKey) &&
            (m_ssKeyStoreUsed.compareToIgnoreCase("SCIKS") == 0)) // only do SCI keystore
        {
            RSAPrivateCrtKey tempKey = (RSAPrivateCrtKey) KeyToReturn;
            // The swapped spec must also swap the prime exponents and recompute the CRT
            // coefficient as the new q inverse mod the new p, which is the old p inverse mod the
            // old q. For example, with p = 3 and q = 11 the coefficient is 3^-1 mod 11 = 4, since
            // 3 * 4 = 12 ≡ 1.
            int compareValue = tempKey.getPrimeP().compareTo(tempKey.getPrimeQ());
            if (compareValue < 0) // is p < q?
            {
                // rebuild the key with p and q swapped
                RSAPrivateCrtKeySpec tempSpec = new RSAPrivateCrtKeySpec(tempKey.getModulus(),
                                                                          tempKey.getPublicExponent(),
                                                                          tempKey.getPrivateExponent(), tempKey.getPrimeQ(),
                                                                          tempKey.getPrimeP(),
                                                                          tempKey.getPrimeExponentQ(),
                                                                          tempKey.getPrimeExponentP(),
                                                                          tempKey.getPrimeP().modInverse(tempKey.getPrimeQ()));
                // If the rebuild fails, the unswapped key is still returned and stays in the
                // cache.
                try {
                    KeyToReturn = SCIKeyFactory.getInstance(tempKey.getAlgorithm()).generatePrivate(tempSpec);
                    Controller.removeKeyCacheEntry(m_ssObjectID); // replace the cached key
                    Controller.addKeyCacheEntry(m_ssObjectID, KeyToReturn);
                } catch (InvalidKeySpecException e1) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e1);
                } catch (NoSuchAlgorithmException e1) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e1);
                } catch (NoSuchProviderException e1) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e1);
                }
            }
        }
        return KeyToReturn;
    }

    private final PrivateKey getPrivateKeyFromOpenKeyStore(KeyStore keyStore, String ssKeyStoreAlias) throws CertificateException, CertificateExpiredException, CertificateNotYetValidException, CertificateHeldException, CertificateRevokedException, IssuerNotFoundException {
        char[] bKeyPassphrase = null;
        PrivateKey KeyToReturn = null;
        if (!m_bIsLoaded) {
            return null;
        }
        try {
            bKeyPassphrase = decryptPassphrase(m_bEncryptedKeyPassphrase);
            try {
                KeyToReturn = (PrivateKey) keyStore.getKey(ssKeyStoreAlias, bKeyPassphrase);
            } catch (Exception e) {
                LogService.out.logException("Exception in keyStore.getKey using alias " + ssKeyStoreAlias, e);
                throw e;
            }
            if (bKeyPassphrase != null) {
                for (int iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++) {
                    bKeyPassphrase[iCounter] = '\u0000';
                }
            }
        } catch (Exception e) {
            LogService.out.logException("Exception getting Private Key", e);
            KeyToReturn = null;
        } finally {
            if (bKeyPassphrase != null) {
                for (int iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++) {
                    bKeyPassphrase[iCounter] = '\u0000';
                }
            }
        }

        if (KeyToReturn != null && KeyToReturn instanceof RSAPrivateCrtKey && m_ssKeyStoreUsed.compareToIgnoreCase("SCIKS") == 0) {
            RSAPrivateCrtKey tempKey = (RSAPrivateCrtKey) KeyToReturn;
            int compareValue = tempKey.getPrimeP().compareTo(tempKey.getPrimeQ());
            if (compareValue < 0) {
                RSAPrivateCrtKeySpec tempSpec = new RSAPrivateCrtKeySpec(tempKey.getModulus(), tempKey.getPublicExponent(), tempKey.getPrivateExponent(), tempKey.getPrimeQ(), tempKey.getPrimeP(), tempKey.getPrimeExponentQ(), tempKey.getPrimeExponentP(), tempKey.getPrimeP().modInverse(tempKey.getPrimeQ()));
                try {
                    KeyToReturn = SCIKeyFactory.getInstance(tempKey.getAlgorithm()).generatePrivate(tempSpec);
                } catch (InvalidKeySpecException e1) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e1);
                } catch (NoSuchAlgorithmException e1) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e1);
                } catch (NoSuchProviderException e1) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e1);
                }
            }
        }
        return KeyToReturn;
    }

    public String getPublicKeyAlg() {
        loadPublicKeyAlgAndLen();
        return publicKeyAlg;
    }

    public int getPublicKeyLen() {
        loadPublicKeyAlgAndLen();
        return publicKeyLen;
    }

    private void loadPublicKeyAlgAndLen() {
        if (m_bIsLoaded) {
            if (publicKeyAlg == null) {

                Certificate cert = null;
                try {
                    cert = getCertificate();
                } catch (CertificateExpiredException e) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e);
                } catch (CertificateNotYetValidException e) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e);
                } catch (CertificateHeldException e) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e);
                } catch (CertificateRevokedException e) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e);
                } catch (IssuerNotFoundException e) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e);
                } catch (CertificateException e) {
                    LogService.out.logException("[PrivateKeyInfo] Conversion out of crt key failed", e);
                }

                if (cert != null) {
                    PublicKey pubKey = cert.getPublicKey();
                    publicKeyAlg = pubKey.getAlgorithm();
                    if (publicKeyAlg != null) {
                        if (publicKeyAlg.toString().compareToIgnoreCase("RSA") == 0) {
                            RSAKey rsaKey = (RSAKey) pubKey;
                            BigInteger theModulus = rsaKey.getModulus();
                            publicKeyLen = theModulus.bitLength();
                        } else if (publicKeyAlg.toString().compareToIgnoreCase("DH") == 0 || publicKeyAlg.toString().compareToIgnoreCase("Diffie-Hellman") == 0 || publicKeyAlg.toString().compareToIgnoreCase("DiffieHellman") == 0) {
                            DHKey dhKey = (DHKey) pubKey;
                            DHParameterSpec pSpec = dhKey.getParams();
                            BigInteger theModulus = pSpec.getP();
                            publicKeyLen = theModulus.bitLength();
                        }
                    }
                } else {
                    publicKeyAlg = null;
                    publicKeyLen = 0;
                }

            }
        } else {
            publicKeyAlg = null;
            publicKeyLen = 0;
        }
    }

    public Certificate getCertificate() throws CertificateException, CertificateExpiredException, CertificateNotYetValidException, CertificateHeldException, CertificateRevokedException, IssuerNotFoundException {
        ByteArrayInputStream aStream = null;
        ByteArrayInputStream os1 = null;

        Certificate CertToReturn = null;
        boolean bFoundCertInCache = false;
        char[] bStorePassphrase = null;
        KeyStore keyStore = null;
        String ssProviderName;
        String ssKeyStoreAlias = "Key";
        Certificate[] chain = null;
        if (!m_bIsLoaded) {
            return null;
        }
        try {
            CertToReturn = Controller.getSystemCertCacheEntry(m_ssObjectID);
            if (CertToReturn != null) {
                bFoundCertInCache = true;
            }
            if (CertToReturn == null) {
                ssProviderName = getKeyStoreProvider(m_ssKeyStoreUsed);
                if ("PKCS11IMPLKS".equals(m_ssKeyStoreUsed)) {
                    try {
                        keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
                    } catch (Exception ex) {
                        LogService.out.logException("PrivateKeyInfo.getCertificate" + "Unable to retrieve certificate for keystore type:" + m_ssKeyStoreUsed + ", throws IOException", ex);
                    }

                } else {
                if (ssProviderName != null) {
                    keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
                } else {
                    keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
                }

                if (m_bRawStore != null) {
                    os1 = new ByteArrayInputStream(m_bRawStore);
                    if (m_bEncryptedStorePassphrase != null) {
                        bStorePassphrase = decryptPassphrase(m_bEncryptedStorePassphrase);
                    }
                    if (ssProviderName != null && ssProviderName.compareToIgnoreCase("nCipherKM") == 0) {
                        synchronized (("sync")) {
                            keyStore.load(os1, bStorePassphrase);
                        }
                    } else {
                        keyStore.load(os1, bStorePassphrase);
                    }
                }
            }

                if (keyStore != null) {
                    if (getUseAliasToStoreKey(m_ssKeyStoreUsed)) {
                        ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
                    }

                    try {
                        CertToReturn = keyStore.getCertificate(ssKeyStoreAlias);
                        chain = keyStore.getCertificateChain(ssKeyStoreAlias);
                        if (chain != null && chain.length > 1) {
                            chain = organizeChain(chain);
                            CertToReturn = chain[0];
                        }
                    } catch (Exception e) {
                        if (LogService.out.debug) {
                            LogService.out.logException("[SystemCertificateInfo]" + "Unable to retrieve certificate, throwing IOException", e);
                        }
                        CertToReturn = null;
                        throw new IOException(e.getMessage());
                    }

                    if (bStorePassphrase != null) {
                        for (int iCounter = 0; iCounter < bStorePassphrase.length; iCounter++) {
                            bStorePassphrase[iCounter] = '\u0000';
                        }
                    }
                }
            }

            //First, check the authority check
            boolean bOCSPCheckDone = false; //if OCSP passes, the stored status is not checked
            if (getOCSPInfo() != null && getOCSPInfo().compareTo("yes") == 0) {
                bOCSPCheckDone = true;
                // need to check with OCSP server...
                if (LogService.out.debug) {
                    LogService.out.logDebug("[SystemCertificateInfo]" + "Performing OCSP check of certificate if authority configured");
                }
                bOCSPCheckDone = SCIOCSPRequestBroker.getInstance().isCertificateOK(CertToReturn);
                if (LogService.out.debug) {
                    LogService.out.logDebug("[SystemCertificateInfo] OCSP check returns " + bOCSPCheckDone + " for certificate " + CertToReturn);
                }
            }

            if (!bOCSPCheckDone && m_iStatus != 0) {
                if (m_iStatus == 1) {
                    throw new CertificateException("Certificate is revoked: " + m_ssNormalizedIssuerRDN + " " + m_CertIssuerSerial.toString());
                } else if (m_iStatus == 3) {
                    throw new CertificateException("Certificate is held: " + m_ssNormalizedIssuerRDN + " " + m_CertIssuerSerial.toString());
                }
            }
            if (CertToReturn != null && m_ssVerifyOnUse != null && m_ssVerifyOnUse.indexOf("none") < 0 && CertToReturn.getType().compareToIgnoreCase("X.509") == 0) {
                //check validity of certificate
                aStream = new ByteArrayInputStream(CertToReturn.getEncoded());
                try {
                    SCIX509Cert tempCert = new SCIX509Cert(aStream);
                    if (m_ssVerifyOnUse.indexOf("validity") >= 0) {
                        if (LogService.out.debug) {
                            LogService.out.logDebug("[SystemCertificateInfo] checking validity for certificate " + tempCert.getIssuerDN() + " " + tempCert.getSerialNumber() + " which is valid from " + tempCert.getNotBefore() + " to " + tempCert.getNotAfter());
                        }
                        tempCert.checkValidity(); //just validate time based
                        if (LogService.out.debug) {
                            LogService.out.logDebug("[SystemCertificateInfo] certificate " + tempCert.getIssuerDN() + " " + tempCert.getSerialNumber() + " is valid");
                        }
                    }
                    if (m_ssVerifyOnUse.indexOf("authchain") >= 0) {
                        if (tempCert.getIssuerDN().getName().equalsIgnoreCase(tempCert.getSubjectDN().getName())) {
                            //self signed!
                            tempCert.verify(tempCert.getPublicKey());
                        } else {
                            CertificateInfoBase certToVerify = new CertificateInfoBase();
                            try {
                                certToVerify.getCertificateInfoFromRawCert(tempCert);
                            } catch (Exception e) {
                                throw new CertificateException("Unable to instantiate CertificateInfoBase from raw certificate");
                            }
                            CertificateInfoBase.buildAuthChain("CA_CERT_INFO", certToVerify, null, true);
                        }
                    }
                    if (m_ssVerifyOnUse.indexOf("crlcache") >= 0) {
                        Hashtable caches = CacheManager.getCacheHash();
                        if (caches.get("CRLInfoCache") != null) {
                            // we need to check the cache HERE.
                            CachedCRLInfo anInfo = (CachedCRLInfo) CacheManager.get("CRLInfoCache", m_ssNormalizedIssuerRDN);
                            if (anInfo != null) {
                                int iReasonCode = anInfo.get(m_CertIssuerSerial);
                                if (iReasonCode >= 0) {  // a non-negative reason code means it is on the list...
                                    switch (iReasonCode) {
                                        case 6: // certificate hold
                                            throw new CertificateHeldException("Certificate " + m_ssCertIssuerRDN + " " + m_CertIssuerSerial + " on hold");
                                        case 8:
                                            //don't fail it if reason is remove from crl
                                            break;
                                        default:
                                            throw new CertificateRevokedException("Certificate " + m_ssCertIssuerRDN + " " + m_CertIssuerSerial + " revoked");
                                    }
                                }
                            }
                        }
                    } //end of crlcache check
                } catch (CertificateExpiredException e) {
                    CertToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
                    throw e;
                } catch (CertificateNotYetValidException e) {
                    CertToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
                    throw e;
                } catch (CertificateHeldException e) {
                    CertToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
                    throw e;
                } catch (CertificateRevokedException e) {
                    CertToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
                    throw e;
                } catch (IssuerNotFoundException e) {
                    CertToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
                    throw e;
                } catch (Exception e) {
                    CertToReturn = null;
                    LogService.out.logException("[SystemCertificateInfo] Error instantiating SCIX509Cert for validity check", e);
                }
            }
            if (!bFoundCertInCache) {
                PrivateKey pk = Controller.getKeyCacheEntry(m_ssObjectID);
                if (pk == null) {
                    pk = getPrivateKeyFromOpenKeyStore(keyStore, ssKeyStoreAlias);
                    if (pk != null) {
                        Controller.addKeyCacheEntry(m_ssObjectID, pk);
                    }
                }
                if (CertToReturn != null) {
                    if (chain != null && chain.length > 1) {
                        Controller.addSystemCertCacheEntry(m_ssObjectID, CertToReturn);
                        Controller.addSystemCertChainCacheEntry(m_ssObjectID, chain);
                    } else {
                        Controller.addSystemCertCacheEntry(m_ssObjectID, CertToReturn);
                    }
                } else {
                    if (LogService.out.debug) {
                        LogService.out.logDebug("Not able to find the certificate " + m_ssObjectID + " from the key store " + m_ssKeyStoreUsed);
                    }
                }
            }
        } catch (SCIOCSPException e) {
            if (LogService.out.debug) {
                LogService.out.logException("OCSP exception caught", e);
            }
            // convert to CertificateRevokedException
            throw new CertificateRevokedException(e);
        } catch (IOException e) {
            CertToReturn = null;
            LogService.out.logException("[SystemCertificateInfo] IOException retrieving certificate", e);
        } catch (NoSuchAlgorithmException e) {
            CertToReturn = null;
            LogService.out.logException("[SystemCertificateInfo] NoSuchAlgorithmException retrieving certificate", e);
        } catch (KeyStoreException e) {
            CertToReturn = null;
            LogService.out.logException("[SystemCertificateInfo] KeyStoreException retrieving certificate", e);
        } catch (NoSuchProviderException e) {
            CertToReturn = null;
            LogService.out.logException("[SystemCertificateInfo] NoSuchProviderException retrieving certificate", e);
        } finally {
            if (bStorePassphrase != null) {
                for (int iCounter = 0; iCounter < bStorePassphrase.length; iCounter++) {
                    bStorePassphrase[iCounter] = '\u0000';
                }
            }
            try {
                if (os1 != null) {
                    os1.close();
                }
            } catch (Exception e) {
                LogService.out.logException("Non fatal error closing stream", e);
            }
            try {
                if (aStream != null) {
                    aStream.close();
                }
            } catch (Exception e) {
                LogService.out.logException("Non fatal error closing stream", e);
            }

        }
        return CertToReturn;
    }

	/** Get the certificate information. This method will return the first certificate
	* in the certificate chain with no verification regarding revocation or path validity.
	* @return The certificate
	*/
	public Certificate getCertificateWithoutChecking() throws Exception {
		ByteArrayInputStream rawStoreStream = null;
		Certificate CertToReturn = null;
		char[] bStorePassphrase = null;
		KeyStore keyStore = null;
		String ssKeyStoreAlias = "Key";

		// Before the state is loaded every field is unset, so callers get null rather than an
		// exception.
		if (!m_bIsLoaded) {
			return null;
		}
		try {
			// A cache hit by object ID skips opening the key store and decrypting the passphrase.
			CertToReturn = Controller.getSystemCertCacheEntry(m_ssObjectID);
			if (CertToReturn == null) {
				// HSM stores come from the HSM manager already open. No raw bytes or passphrase
				// are loaded for them.
				if ("PKCS11IMPLKS".equals(m_ssKeyStoreUsed)) {
					keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
				} else {
					String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
					if (ssProviderName != null) {
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					} else {
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
					}
					if (m_bRawStore != null) {
						rawStoreStream = new ByteArrayInputStream(m_bRawStore);
						if (m_bEncryptedStorePassphrase != null) {
							bStorePassphrase = PrivateKeyInfo.decryptPassphrase(m_bEncryptedStorePassphrase);
						}
						if ("nCipherKM".equalsIgnoreCase(ssProviderName)) {
							// Loads through the nCipherKM provider are serialized on one JVM-wide
							// lock, because an interned string literal is the same object
							// everywhere.
							synchronized("sync") {
								keyStore.load(rawStoreStream, bStorePassphrase);
							}
						} else {
							keyStore.load(rawStoreStream, bStorePassphrase);
						}
					}
				}
				if (keyStore != null) {
					// Store types that keep keys under per-object aliases use an alias derived
					// from the object ID. All others use the fixed alias "Key".
					if (getUseAliasToStoreKey(m_ssKeyStoreUsed)) {
						ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
					}// end if
					CertToReturn = keyStore.getCertificate(ssKeyStoreAlias);
				}// end if (keyStore != null)
			}// end if (CertToReturn == null)
		} finally {
			// The decrypted passphrase is zeroed in finally, so it is cleared even when loading
			// fails.
			if (bStorePassphrase != null) {
				for (int iCounter=0;iCounter<bStorePassphrase.length;iCounter++) {
					bStorePassphrase[iCounter] = 0;
				}// end for iCounter...
			}// end if bStorePassphrase != null
			try {
				if (rawStoreStream != null) {
					rawStoreStream.close();
				}
			} catch (Exception e) {
				LogService.out.logException("Non fatal error closing stream", e);
			}
		}// end try...
		return CertToReturn;
	}// end getCertificateWithoutChecking...

	/** 
	* Organize the chain into a java recognizable order.
	*
	* @param inputChain An array of Certificates to organize
	*/
	static public Certificate[] organizeChain(Certificate[] inputChain) 
		throws CertificateException 
	{
		// If it's a one certificate chain, no orgainizing is necessary...
		if (inputChain.length == 1) {
			return inputChain;
		}// end if...

		// Validate that no element of the certificate chain is null... donot precess if any element in the chain is null
		// If any cert in the chain is null, throw an exception
		String certSubject = "";
		// The first certificate's subject is captured only for the error message. If index 0 is
		// null, the message carries an empty subject.
		for (int i =0; i< inputChain.length; i++) {
			if ( (i==0) && (inputChain[i]!= null) && (inputChain[i] instanceof X509Certificate) ) {
				X509Certificate cert = (X509Certificate) inputChain[i];
				certSubject = cert.getSubjectDN().getName();
			}
			if (inputChain[i] == null) {
				throw new CertificateException ("PrivateKeyInfo:organizeChain Null in certificate chain for cert with subject " + certSubject);
			}
		}// end for
		
		// The result starts with the end-entity certificate. Each pending certificate is placed
		// next to the first organized entry it links to by DN.
		LinkedList organized = new LinkedList();
		int iCounter = 0;
		// We will assume that the EE cert is the first in the chain
		organized.add(inputChain[0]);
		// Load our LinkedLIst with the rest of the certificates
		LinkedList pending = new LinkedList();
		for (iCounter=1;iCounter<inputChain.length;iCounter++) {
			pending.add(inputChain[iCounter]);
		}// end for iCounter

		// Now we traverse the lists putting the required
		// certificates at the right place in the certificate
		// chain. The assumptions for this algorithm are
		// -- EE certificate is first
		int numNotProcessed = 0;
		Certificate c1;
		Certificate cert;
		String ssIssuerDN;
		String ssIssuerDN2;
		String ssSubjectDN;
		String ssSubjectDN2;
		Iterator it;
		int idx;
		boolean bProcessed;
		
		// This loop always ends. Each pass removes one certificate. A certificate that matches
		// nothing is re-queued, but numNotProcessed is shared by all certificates. Example: in a
		// 3-certificate input, once 4 misses have been counted in total, every further miss is
		// dropped, so the returned array can be shorter than the input.
		while(!pending.isEmpty()) {
			cert = (Certificate)pending.remove();
			
			// The null check was done earlier, so the cert object can be used safely.
			ssIssuerDN = CertificateInfoBase.getNormalizedDNInfo(cert.getEncoded(),0);
			if (ssIssuerDN == null) {
				// Need to do better job of error handling.
				throw new CertificateException("Unable to get issuer DN for certificate");
			}// end if
			ssSubjectDN = CertificateInfoBase.getNormalizedDNInfo(cert.getEncoded(),1);
			if (ssSubjectDN == null) {
				// Need to do better job of error handling.
				throw new CertificateException("Unable to get subject DN for certificate");
			}// end if
			it = organized.iterator();
			idx = 0;
			bProcessed = false;
			while (it.hasNext()) {
				c1 = (Certificate) it.next();
				ssIssuerDN2 = CertificateInfoBase.getNormalizedDNInfo(c1.getEncoded(),0);
				if (ssIssuerDN2 == null) {
					// Need to do better job of error handling.
					throw new CertificateException("Unable to get issuer DN for certificate");
				}// end if
				ssSubjectDN2 = CertificateInfoBase.getNormalizedDNInfo(c1.getEncoded(),1);
				if (ssSubjectDN2 == null) {
					// Need to do better job of error handling.
					throw new CertificateException("Unable to get subject DN for certificate");
				}// end if

				// If "cert" is the issuer of c1, it is closer to the
				// trust anchor: insert it right after c1
				if (ssSubjectDN.compareToIgnoreCase(ssIssuerDN2) == 0) {
					organized.add(idx+1,cert);
					// Processed. Ignore the rest of the list. We found the match
					bProcessed = true;
					break;	
				}// end if
				// If c1 is the issuer of "cert", insert "cert" before c1
				if (ssIssuerDN.compareToIgnoreCase(ssSubjectDN2)==0) {
					if (idx > 0) {
						organized.add(idx-1,cert);
					} else {
						// Just add at 0. Can be come before the previous entry in the chain
						// Unfortunately.
						organized.add(0,cert);
					}
					bProcessed = true;
					break;
				}// end if
				idx++;
			}// end while it.hasNext...
			if (!bProcessed) {
				// Requeue the certificate, but only a limited number of times
				// so that an unorganizable chain does not loop forever.
				numNotProcessed++; 
				if (numNotProcessed <= inputChain.length) {
					pending.add(cert);
				}// end if numNotProcessed...
			}// end if (!bProcessed)
		}// end while (!pending.isEmpty())

		// Convert the LinkedList to an array to return
		Certificate[] toReturn = (Certificate[]) organized.toArray(new Certificate[0]);
		if (LogService.out.debug) {
			LogService.out.logDebug("[SystemCertificateInfo] organizeChain dump return array... ");
			int certIndex = 0;
			for (certIndex = 0; certIndex < toReturn.length; certIndex++) {
				LogService.out.logDebug("[SystemCertificateInfo] organizeChain cert "+certIndex +" " + toReturn[certIndex]);
			}// end for....
		}// end if (LogService.out.debug)
		return toReturn;
	}// end organizeChain...

	/** Get the digest, with the given hash algorithm, of the certificate's issuer distinguished name */
	public byte[] getCertificateIssuerDNHash(String ssHashAlg) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, CertificateException, IllegalStateException, InvalidAlgorithmException {
		ByteArrayInputStream aStream = null;
		ByteArrayInputStream rawStoreStream = null;
		byte[] bEncodedName = null;
		byte[] bNameHash = null;
		Certificate CertToReturn = null;
		char[] bStorePassphrase = null;


		if (!m_bIsLoaded) {
			return null;
		}

		try {
			KeyStore keyStore = null;
			String ssKeyStoreAlias = "Key";
			String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
			// An HSM lookup failure is only logged. keyStore stays null, so the method returns
			// null instead of throwing.
			if ("PKCS11IMPLKS".equals(m_ssKeyStoreUsed)) {
				try {
					keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
				} catch (Exception ex) {
					LogService.out.logException("PrivateKeyInfo.getCertificateUnable to retrieve certificate for keystore type:"+m_ssKeyStoreUsed + ", throws IOException", ex);
				}
			} else if (ssProviderName != null) {
				keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
			} else {
				keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
			}
			if (keyStore == null) {
				return null;
			}
			if (m_bRawStore != null) {
				rawStoreStream = new ByteArrayInputStream(m_bRawStore);
				if (m_bEncryptedStorePassphrase != null) {
					bStorePassphrase = PrivateKeyInfo.decryptPassphrase(m_bEncryptedStorePassphrase);
				}
				keyStore.load(rawStoreStream, bStorePassphrase);
			}
			if (getUseAliasToStoreKey(m_ssKeyStoreUsed)) {
				ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
			}
			CertToReturn = keyStore.getCertificate(ssKeyStoreAlias);
			
			// The passphrase is wiped as soon as the certificate has been read. The finally block
			// wipes it again for the exception paths.
			if (bStorePassphrase != null) {
				for (int iCounter=0;iCounter<bStorePassphrase.length;iCounter++) {
					bStorePassphrase[iCounter] = 0;
				}// end for
			}// end if
			
			// The digest covers the DER encoding of the issuer name, not its string form.
			bEncodedName = ((X509Certificate)CertToReturn).getIssuerX500Principal().getEncoded();
			SCIMessageDigest aDigest = SCIMessageDigest.getInstance(ssHashAlg);
			// A missing digest object becomes an IllegalStateException rather than a
			// NullPointerException later.
			if (aDigest == null) {
				throw new IllegalStateException("Unable to acquire SCIMessageDigest object");
			}
			bNameHash = aDigest.digest(bEncodedName);
		} finally {
			if (bStorePassphrase != null) {
				for (int iCounter=0;iCounter<bStorePassphrase.length;iCounter++) {
					bStorePassphrase[iCounter] = 0;
				}// end for iCounter...
				bStorePassphrase = null;
			}// end if bStorePassphrase != null
			try {
				if (rawStoreStream != null) {
					rawStoreStream.close();
				}
			} catch (Exception e) {
				LogService.out.logException("Non fatal error closing stream", e);
			}
			try {
				if (aStream != null) {
					aStream.close();
				}
			} catch (Exception e) {
				LogService.out.logException("Non fatal error closing stream", e);
			}
		}
		return bNameHash;
	}// end getCertificateIssuerDNHash(String)

	/** 
	* getCertificates
	* @return Return the certificate chain
	*/
	public Certificate[] getCertificates() {
		boolean bFoundCertInCache = false;
		Certificate[] CertsToReturn = null;
		Certificate[] chainToVerify = null;
		String ssKeyStoreAlias = "Key";
		ByteArrayInputStream aStream = null;
		PrivateKey pk = null;
		ByteArrayInputStream rawStoreStream = null;
		char[] bStorePassphrase = null;

		KeyStore keyStore = null;
		
		if (!m_bIsLoaded) {
			return null;
		}
		
		try {
			// A chain found in the cache skips loading the store and skips the cache writes at the
			// end. It is still ordered and checked on every call.
			CertsToReturn = Controller.getSystemCertChainCacheEntry(m_ssObjectID);
			if (CertsToReturn != null) {
				bFoundCertInCache = true;
			}
			if (CertsToReturn == null) {
				if ("PKCS11IMPLKS".equals(m_ssKeyStoreUsed)) {
					keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
				} else {
					String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
					if (ssProviderName != null) {
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					} else {
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
					}
				}
				if (keyStore != null) {
					if (m_bRawStore != null) {
						rawStoreStream = new ByteArrayInputStream(m_bRawStore);
						if (m_bEncryptedStorePassphrase != null) {
							bStorePassphrase = PrivateKeyInfo.decryptPassphrase(m_bEncryptedStorePassphrase);
						}// end if...
						keyStore.load(rawStoreStream, bStorePassphrase);
					}// end if  (m_bRawStore...
					if (getUseAliasToStoreKey(m_ssKeyStoreUsed)) {
						ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
					}// end if
					CertsToReturn = keyStore.getCertificateChain(ssKeyStoreAlias);
					// getCertificateChain returns null for an alias that holds a certificate
					// without a chain. The lone certificate is then wrapped as a one-element
					// chain.
					if (CertsToReturn == null) {
						// The certificate may be a "single" certificate and not a certificate
						// chain. This is normal and acceptable
						CertsToReturn = new Certificate[1];
						CertsToReturn[0] = keyStore.getCertificate(ssKeyStoreAlias);
					}// end if
					if (bStorePassphrase != null) {
						for (int iCounter=0;iCounter<bStorePassphrase.length;iCounter++) {
							bStorePassphrase[iCounter] = 0;
						}// end for iCounter...
					}// end if
				}// end if (keyStore != null)
			}// end if (CertsToReturn == null...)

			// Order this chain
			chainToVerify = organizeChain(CertsToReturn);
			// Returned new organized chain
			CertsToReturn = chainToVerify;

			boolean bOCSPCheckDone = false;

			// Do an OCSP check of the certificate if configured.
			if (getOCSPInfo() != null && getOCSPInfo().compareTo("yes")==0) {
				bOCSPCheckDone = true;
				if (LogService.out.debug) {
					LogService.out.logDebug("[SystemCertificateInfo]Performing OCSP check of certificate if authority configured");
				}
				if (chainToVerify == null) {
					throw new CertificateException("Unable to organize certificate chain to verify");
				}// end if
				else {
					try {
						// A negative OCSP answer sets bOCSPCheckDone back to false, so the stored
						// m_iStatus below is consulted instead. An OCSP exception is reported as
						// revocation.
						bOCSPCheckDone = SCIOCSPRequestBroker.getInstance().isCertificateOK(chainToVerify[0]);
						if (LogService.out.debug) {
							LogService.out.logDebug("[SystemCertificateInfo] OCSP check returns " + bOCSPCheckDone + " for certificate " + chainToVerify[0]);
						}
					} catch (SCIOCSPException e) {
						if (LogService.out.debug) {
							LogService.out.logException("OCSP exception caught", e);
						}

						throw new CertificateRevokedException(e);
					}// end try
				}// end ifelse
			}// end if (getOCSPInfo()...
			if (!bOCSPCheckDone) {
				// Of the stored status values, only 1 (revoked) and 3 (held) reject the
				// certificate. Every other value passes.
				if (m_iStatus != 0) {
					if (m_iStatus == 1) {
						throw new CertificateException("Certificate is revoked: "+m_ssNormalizedIssuerRDN + " "+ m_CertIssuerSerial.toString());
					} else {
						if (m_iStatus == 3) {
							throw new CertificateException("Certificate is held: "+m_ssNormalizedIssuerRDN + " "+ m_CertIssuerSerial.toString());
						}// end if (m_iStatus == 3)
					}// end if (m_iStatus == 1)
				}// end if (m_iStatus != 0)
			}// end if (!bOCSPCheckDone)
			if (m_ssVerifyOnUse != null) {
				// m_ssVerifyOnUse is searched for substrings. "none" anywhere turns off every
				// check here. Otherwise "validity", "authchain" and "crlcache" each turn on one
				// check; for example, "validity,crlcache" runs two of them.
				if (m_ssVerifyOnUse.indexOf("none") < 0) {
					// Verify validity and allied qualities of certificate
					if (chainToVerify[0].getType().compareToIgnoreCase("X.509") == 0) {
						aStream = new ByteArrayInputStream(chainToVerify[0].getEncoded());
							try {
								SCIX509Cert tempCert = new SCIX509Cert(aStream);
								if (m_ssVerifyOnUse.indexOf("validity") >= 0) {
									if (LogService.out.debug) {
										LogService.out.logDebug("[SystemCertificateInfo] checking validity for certificate "+tempCert.getIssuerDN() + " "+tempCert.getSerialNumber()+ " which is valid from "+tempCert.getNotBefore()+ " to "+tempCert.getNotAfter());
									}
									tempCert.checkValidity();
									if (LogService.out.debug) {
										LogService.out.logDebug("[SystemCertificateInfo] certificate "+tempCert.getIssuerDN() + " "+tempCert.getSerialNumber()+ " is valid");
									}
								}// end if (m_ssVerifyOnUse.indexOf("validity") >= 0)
								if (m_ssVerifyOnUse.indexOf("authchain") >= 0) {
									// A certificate whose issuer and subject names match, ignoring
									// case, is verified against its own public key. Otherwise the
									// issuer chain is built from the remaining entries of the
									// ordered chain.
									if (tempCert.getIssuerDN().getName().equalsIgnoreCase(tempCert.getSubjectDN().getName())) {
										tempCert.verify(tempCert.getPublicKey());
									}else {
										int iCounter = 0;
										CertificateInfoBase certToVerify = new CertificateInfoBase();
										LinkedList chainInfos = null;
										try {
											certToVerify.getCertificateInfoFromRawCert(tempCert);
											chainInfos = new LinkedList();
											for (iCounter=1;iCounter<chainToVerify.length;iCounter++) {
												CertificateInfoBase cTemp = new CertificateInfoBase();
												cTemp.getCertificateInfoFromRawCert(new SCIX509Cert(new ByteArrayInputStream(chainToVerify[iCounter].getEncoded())));
												chainInfos.add(cTemp);
											}// end for...
										} catch (Exception e) {
											throw new CertificateException("Unable to instantiate CertificateInfoBase from raw certificate");
										}// end try...
										CertificateInfoBase.buildAuthChain("CA_CERT_INFO", certToVerify,chainInfos,true); 
									}// end if...
								}// end if (m_ssVerifyOnUse.indexOf("authchain") >= 0)
								if (m_ssVerifyOnUse.indexOf("crlcache") >= 0) {
									// Use CRL list if configured.
									Hashtable caches = CacheManager.getCacheHash();
									// The CRL check runs only when a CRLInfoCache exists and holds
									// an entry for the normalized issuer. A negative code from the
									// serial lookup means the serial is not listed.
									if (caches.get("CRLInfoCache") != null) {
										// CRL revocation checking is configured.
										CachedCRLInfo anInfo = (CachedCRLInfo)CacheManager.get("CRLInfoCache",m_ssNormalizedIssuerRDN);
										// Does the cache have a CRL for this certificate issuer?
										if (anInfo != null) {
											// CRL cache contains an entry for this certificate issuer
											int iReasonCode = -1;
											iReasonCode = anInfo.get(m_CertIssuerSerial);
											if (iReasonCode >= 0) {
												// The certificate serial number was found in the CRL
												switch (iReasonCode) {
													case 8:
														break;
													case 6:
														throw new CertificateHeldException("Certificate "+m_ssCertIssuerRDN+" "+m_CertIssuerSerial+" on hold");
													default:
														// Certificate revoked
														throw new CertificateRevokedException("Certificate "+m_ssCertIssuerRDN+" "+m_CertIssuerSerial+" revoked");
												}// end switch...
											}// end if (iReasonCode >= 0)
										}// end if (anInfo != null)
									}// if (caches.get("CRLInfoCache") != null)
								}// end if (m_ssVerifyOnUse.indexOf("crlcache") >= 0)
							} catch (CertificateExpiredException e) {
								// The outer catch below also catches this rethrown exception, so
								// getCertificates never throws. A failed check reaches the caller
								// only as a null result.
								CertsToReturn = null;
								LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
								throw e;
							} catch (CertificateNotYetValidException e) {
								CertsToReturn = null;
								LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
								throw e;
							}catch (CertificateHeldException e) {
								CertsToReturn = null;
								LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
								throw e;
							}catch (CertificateRevokedException e) {
								CertsToReturn = null;
								LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
								throw e;						
							}catch (IssuerNotFoundException e) {
								CertsToReturn = null;
								LogService.out.logException("[SystemCertificateInfo] Validity check of certificate failed", e);
								throw e;						
							} catch (Exception e) {
								CertsToReturn = null;
								LogService.out.logException("[SystemCertificateInfo] Error instantiating SCIX509Cert for validity check", e);
							}// end try...
					}// end if (chainToVerify[0].getType... 
				}// end if (m_ssVerifyOnUse.indexOf("none") < 0

			}// end if (m_ssVerifyOnUse != null)
			// Only a freshly loaded chain fills the caches. The private key is read from the key
			// store and alias opened above while that store is still loaded.
			if (!bFoundCertInCache) {
				pk = Controller.getKeyCacheEntry(m_ssObjectID);
				if (pk == null) {
					pk = getPrivateKeyFromOpenKeyStore(keyStore, ssKeyStoreAlias);
					Controller.addKeyCacheEntry(m_ssObjectID, pk);
				}// end if
				// The leaf of the ordered chain goes into the single-certificate cache, so a later
				// getCertificateWithoutChecking call finds it without opening the store.
				if (chainToVerify != null) {
					if (chainToVerify.length >= 1) {
						Controller.addSystemCertCacheEntry(m_ssObjectID, chainToVerify[0]);
					}// end if (chainToVerify.length >= 1)
				} else {
					if (CertsToReturn != null) {
						if (CertsToReturn.length >= 1) {
							Controller.addSystemCertCacheEntry(m_ssObjectID, CertsToReturn[0]);
						}// end if (CertsToReturn.length >= 1)
					}// end if (CertsToReturn != null)
				}// end if (chainToVerify != null)
				Controller.addSystemCertChainCacheEntry(m_ssObjectID, CertsToReturn);
			}// end if (!bFoundCertInCache)
		} catch (Exception e) {
			LogService.out.logException("Exception getting certificate", e);
			CertsToReturn = null;
		} finally {
			// The passphrase is wiped again here, because an exception can skip the earlier wipe.
			if (bStorePassphrase != null) {
				for (int iCounter=0;iCounter<bStorePassphrase.length;iCounter++) {
					bStorePassphrase[iCounter] = 0;
				}// end for iCounter...
				bStorePassphrase = null;
			}// end if bStorePassphrase != null
			try {
				if (rawStoreStream != null) {
					rawStoreStream.close();
				}
			} catch (Exception e) {
				LogService.out.logException("Non fatal error closing stream", e);
			}
			try {
				if (aStream != null) {
					aStream.close();
				}
			} catch (Exception e) {
				LogService.out.logException("Non fatal error closing stream", e);
			}
		}
		return CertsToReturn;
	}// end getCertificates

    private void getRecordFromResultSet(java.sql.ResultSet aResultSet, java.sql.Connection dbConnection)
            throws SQLException {
        m_ssObjectID = aResultSet.getString("OBJECT_ID");
        m_ssName = aResultSet.getString("NAME");
        m_ssUserName = aResultSet.getString("USERNAME");
        m_Createdate = aResultSet.getTimestamp("CREATETS");

        // Blob columns are read by position: 5 is the issuer RDN, 7 the subject RDN, 15 RAW_STORE
        // and 30 RAW_STORE_NEW. The select that produced aResultSet must keep that column order.
        byte lByte[] = JDBCService.getBlob(dbConnection, aResultSet, 5, JDBCBlobTable.CONFIGURATION_DATA);
        String ssTemp;

        // A missing issuer or subject blob fails the whole load. m_bIsLoaded then stays false.
        if (!(lByte == null)) {
            // The string column holds the blob reference, while the readable RDN comes from the
            // blob itself.
            m_ssCertIssuerRDNOID = aResultSet.getString("CERT_ISSUER_RDN");
            m_ssCertIssuerRDN = new String(lByte, Charset.forName("UTF-8"));
            ssTemp = aResultSet.getString("CERT_ISSUER_SERIAL");

            // An empty or null serial leaves m_CertIssuerSerial null rather than failing.
            if ((ssTemp != null) && (ssTemp.length() > 0)) {
                m_CertIssuerSerial = new BigInteger(ssTemp);
            }
        } else {
            throw new SQLException("Database Error: reinitialize database!!!");
        }

        lByte = JDBCService.getBlob(dbConnection, aResultSet, 7, JDBCBlobTable.CONFIGURATION_DATA);
        if (!(lByte == null)) {
            m_ssCertSubjectRDNOID = aResultSet.getString("CERT_SUBJECT_RDN");
            m_ssCertSubjectRDN = new String(lByte, Charset.forName("UTF-8"));
            
        } else {
            throw new SQLException("Database Error: reinitialize database!!!");
        }

        m_ssEncodedKeyUsageBits = aResultSet.getString("KEY_USAGE_BITS");

        if ((m_ssEncodedKeyUsageBits != null) && (m_ssEncodedKeyUsageBits.length() > 0)) {
            // A leading space marks a certificate without key usage, and m_bKeyUsageBits stays
            // null in that case.
            if (m_ssEncodedKeyUsageBits.charAt(0) != ' ') {
                m_bKeyUsageBits = decodeToBytes(m_ssEncodedKeyUsageBits);
            }
        }

        m_NotBefore = aResultSet.getTimestamp("NOT_BEFORE");
        m_NotAfter = aResultSet.getTimestamp("NOT_AFTER");

        m_iStatus = aResultSet.getInt("STATUS");
        lockID = aResultSet.getInt("LOCKID");

        ssTemp = aResultSet.getString("STORE_PASSWORD");
        m_bEncryptedStorePassphrase = decodeToBytes(ssTemp);
        ssTemp = aResultSet.getString("KEY_PASSWORD");
        m_bEncryptedKeyPassphrase = decodeToBytes(ssTemp);
        m_ssKeyStoreUsed = aResultSet.getString("KEY_STORE_TYPE");

        // RAW_STORE_NEW is preferred. If its id is null or blank the row is read from RAW_STORE
        // and column 15 instead.
        m_ssRawStoreOID = aResultSet.getString("RAW_STORE_NEW");
        m_bRawStore = JDBCService.getBlob(dbConnection, aResultSet, 30, JDBCBlobTable.CONFIGURATION_DATA);
        if ((m_ssRawStoreOID == null) || (m_ssRawStoreOID.trim().length() == 0)) {
            m_ssRawStoreOID = aResultSet.getString("RAW_STORE");
            m_bRawStore = JDBCService.getBlob(dbConnection, aResultSet, 15, JDBCBlobTable.CONFIGURATION_DATA);
        }

        m_ssNormalizedIssuerRDN = aResultSet.getString("NORM_ISSUER_RDN");
        m_ssNormalizedSubjectRDN = aResultSet.getString("NORM_SUBJ_RDN");

        m_Modifieddate = aResultSet.getTimestamp("MODIFYTS");

        m_ssModifiedBy = aResultSet.getString("MODIFYUSERID");
        m_ssVerifyOnUse = aResultSet.getString("VERIFY_ON_USE");
        m_ssOCSPInfo = aResultSet.getString("OCSP_INFO");

        // This is set only after every column has been read without an exception.
        m_bIsLoaded = true;
    }


   /**
    * 
    * Use default keystore
    * @param ssName - Display name
    * @param ssUserName - user name
    * @param theCert - certificate
    * @param theKey - Private Key
    * @param ssStorePassphrase - store password (if applicable)
    * @param ssKeyPassphrase - private key password
    * @return key obj id, or null for failure
    */    
    public static String add(SCIUserContext uctx, 
                             String ssName, 
                             String ssUserName, 
                             Certificate theCert, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase) {
        // Single-certificate form with verify-on-use "none", no OCSP info, the default key store
        // and a generated id.
        return add(uctx, ssName, ssUserName, new Certificate[] { theCert }, theKey, ssStorePassphrase, ssKeyPassphrase, "none", null, null, null, null);
    }

    /**
    * 
    * Use default keystore
    * @param ssName - Display name
    * @param ssUserName - user name
    * @param theCert - certificate
    * @param theKey - Private Key
    * @param ssStorePassphrase - store password (if applicable)
    * @param ssKeyPassphrase - private key password
    * @param ssVerifyOnUse verification upon usage setting
    * @param ssOCSPInfo OCSP responder and certificate alias to use during OCSP validation
    * @return key obj id, or null for failure
    */    
    public static String add(SCIUserContext uctx, 
                             String ssName, 
                             String ssUserName, 
                             Certificate theCert, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase,
                             String ssVerifyOnUse,
                             String ssOCSPInfo) {
        // Single-certificate form with the default key store and a generated id.
        return add(uctx, ssName, ssUserName, new Certificate[] { theCert }, theKey, ssStorePassphrase, ssKeyPassphrase, ssVerifyOnUse, ssOCSPInfo, null, null, null);
    }

    
    public static String add(SCIUserContext uctx, 
                             String ssKeyStoreType,
                             String ssProvider,
                             String ssName, 
                             String ssUserName, 
                             Certificate theCert, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase,
                             String ssVerifyOnUse,
                             String ssOCSPInfo) {
        
        // The key store type and provider are moved to the end of the argument list. Both must be
        // non-null, or the default key store is used.
        return add(uctx, ssName, ssUserName, new Certificate[] { theCert }, theKey, ssStorePassphrase, ssKeyPassphrase, ssVerifyOnUse, ssOCSPInfo, ssKeyStoreType, ssProvider, null);
    }
    
    
    /**
     * 
     * Use default
     * @param ssName - Display name
     * @param ssUserName - user name
     * @param certList - certificate chain
     * @param theKey - Private Key
     * @param ssStorePassphrase - store password (if applicable)
     * @param ssKeyPassphrase - private key password
     * @return key obj id, or null for failure
     */      
    public static String add(SCIUserContext uctx, 
                             String ssName, 
                             String ssUserName, 
                             Certificate[] certList, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase) {
        // Chain form with verify-on-use "none", no OCSP info, the default key store and a
        // generated id.
        return add(uctx, ssName, ssUserName, certList, theKey, ssStorePassphrase, ssKeyPassphrase, "none", null, null, null, null );
    }
    
    
    /**
    *
    * Use default keystore
    * @param ssName - Display name
    * @param ssUserName - user name
    * @param certList - certificate chain
    * @param theKey - Private Key
    * @param ssStorePassphrase - store password (if applicable)
    * @param ssKeyPassphrase - private key password
    * @param ssVerifyOnUse verification upon usage setting
    * @param ssOCSPInfo OCSP responder and certificate alias to use during OCSP validation
    * @return key obj id, or null for failure
    */      
    public static String add(SCIUserContext uctx, 
                             String ssName, 
                             String ssUserName, 
                             Certificate[] certList, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase,
                             String ssVerifyOnUse,
                             String ssOCSPInfo) {
        // Chain form with the default key store and a generated id.
        return add(uctx, ssName, ssUserName, certList, theKey, ssStorePassphrase, ssKeyPassphrase, ssVerifyOnUse, ssOCSPInfo, null, null, null );
    }
    
    
    public static String add(SCIUserContext uctx, 
                             String ssName, 
                             String ssUserName, 
                             Certificate[] certList, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase,
                             String ssVerifyOnUse,
                             String ssOCSPInfo,
                             String keyStoreTmpType,
                             String keyStoreTmpProvider) {
        // Chain form with a generated object id.
        return add(uctx, ssName, ssUserName, certList, theKey, ssStorePassphrase, ssKeyPassphrase, ssVerifyOnUse, ssOCSPInfo, keyStoreTmpType, keyStoreTmpProvider, null );
    }
    
           
    /**
     * Returns the object id of the inserted row, or null on any failure. Exceptions are logged
     * here and never thrown to the caller.
     */
    public static String add(SCIUserContext uctx, 
                             String ssName, 
                             String ssUserName, 
                             Certificate[] certList, 
                             PrivateKey theKey,
                             String ssStorePassphrase, 
                             String ssKeyPassphrase,
                             String ssVerifyOnUse,
                             String ssOCSPInfo,
                             String keyStoreTmpType,
                             String keyStoreTmpProvider,
                             String assignedObjectID) {

        String ssOID = null;
        Connection dbConnection = null;
       
        try {
            // The access check runs only when a user context is passed; a null context skips it.
            if (uctx != null)
                internalCheck(uctx);
   
            if (theKey != null) {
                SCICrypto.AlgorithmRestrictionCheck(theKey, theKey.getAlgorithm());
            }

            // Every certificate in the chain must be an X509Certificate and pass the algorithm
            // check. Any other type throws and add returns null.
            if (certList != null) {
                for (int i = 0; i < certList.length; i++) {
                    X509Certificate certToVerify = (X509Certificate)certList[i];
                    SCICrypto.AlgorithmRestrictionCheck(certToVerify);
                }
            }

            // The first certificate supplies issuer, subject, serial and validity dates. A null or
            // empty list throws here and add returns null.
            X509Certificate tempCert = (X509Certificate) certList[0];
            String ssIssuerRDN = tempCert.getIssuerDN().toString();
            String ssIssuerSerial = tempCert.getSerialNumber().toString();
            String ssSubjectRDN = tempCert.getSubjectDN().toString();

            boolean bKeyUsage[] = tempCert.getKeyUsage();
            byte bKeyUsageBits[] = null;

            if (bKeyUsage != null) {
                // One byte per usage flag, so {true, false, true} becomes {1, 0, 1}. A certificate
                // without the extension leaves KEY_USAGE_BITS null.
                bKeyUsageBits = new byte[bKeyUsage.length];

                int iCounter = 0;

                for (iCounter = 0; iCounter < bKeyUsage.length; iCounter++) {
                    if (bKeyUsage[iCounter] == true) {
                        bKeyUsageBits[iCounter] = 1;
                    } else {
                        bKeyUsageBits[iCounter] = 0;
                    }
                }
            }

            java.util.Date NotBefore = tempCert.getNotBefore();
            java.util.Date NotAfter = tempCert.getNotAfter();
            String ssKeyUsageBits = null;

            if (bKeyUsageBits != null) {
                ssKeyUsageBits = encodeToString(bKeyUsageBits);
            }

            // A caller-assigned id is used as given; otherwise a new one is generated.
            if (assignedObjectID != null) {
                ssOID = assignedObjectID;
            } else {
                ssOID = genNewObjectID();
            }

            KeyStore keyStore = null;
            String ssKeyStoreType = m_ssKeyStoreType;
            String ssKeyStoreAlias = "Key";

            // The caller's key store type is used only when both type and provider are given.
            // Otherwise the static default type and provider apply, and the default type also
            // decides the alias below.
            if (keyStoreTmpType != null && keyStoreTmpProvider != null) {
                
                ssKeyStoreType = keyStoreTmpType;
                // PKCS11IMPLKS takes the HSM key store from SCIHSMManager. That store is neither
                // loaded nor serialized here, so oStream stays empty and both raw store columns
                // get zero bytes.
                if ("PKCS11IMPLKS".equals(keyStoreTmpType)){
                    keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
                }
                else{
                    keyStore = KeyStore.getInstance(keyStoreTmpType, keyStoreTmpProvider);
                }

            } else {
                keyStore = KeyStore.getInstance(m_ssKeyStoreType, m_ssKeyStoreProvider);
            }

            // The alias is "Key" unless the key store type asks for per-key aliases. In that case
            // it is derived from the object id so entries in one store do not collide.
            if (getUseAliasToStoreKey(ssKeyStoreType)) {
                ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(ssOID);
            }

            // Loading from a null stream creates an empty in-memory store with the given password,
            // or none.
            if (!"PKCS11IMPLKS".equals(keyStoreTmpType)){
                
                if (ssStorePassphrase == null) {
                    keyStore.load(null, null);
                } else {
                    keyStore.load(null, ssStorePassphrase.toCharArray());
                }
                
            }
            
            // ssKeyPassphrase must not be null. A null value throws here, and add then returns
            // null with nothing written.
            keyStore.setKeyEntry(ssKeyStoreAlias, theKey, ssKeyPassphrase.toCharArray(), certList);
            
            ByteArrayOutputStream oStream = new ByteArrayOutputStream();

            if (!"PKCS11IMPLKS".equals(keyStoreTmpType)){
              
                if (ssStorePassphrase == null) {
                    keyStore.store(oStream, null);
                } else {
                    keyStore.store(oStream, ssStorePassphrase.toCharArray());
                }

                oStream.close();
            }
            
            // For EC-signed certificates the certificate is read back from the key store and its
            // signature algorithm is checked again. On rejection the entry is removed and the
            // exception reaches the outer catch, so no row is inserted and null is returned.
            if (((X509Certificate) tempCert).getSigAlgName().startsWith("EC")) {
                Certificate CertToReturn = keyStore.getCertificate(ssKeyStoreAlias);
                if(CertToReturn != null)
                {
                    //Check SignatureAlgo here and delete the entry if it is incompatible
                    String signingAlg = ((X509Certificate) CertToReturn).getSigAlgName();
                    try {
                        SCICrypto.AlgorithmRestrictionCheck(signingAlg);
                    } catch (InvalidAlgorithmException ex) {
                        //Delete the entry, but throw an exception
                        keyStore.deleteEntry(ssKeyStoreAlias);
                        throw ex;					
                    }
                }
            }

            byte[] bStorePassphrase = null;
            String ssECStorePassphrase = null;

            // The store passphrase is optional, and null leaves STORE_PASSWORD null. An encryption
            // failure returns null before any database work.
            if (ssStorePassphrase != null) {
                bStorePassphrase = encryptPassphrase(ssStorePassphrase.toCharArray());
                if (bStorePassphrase == null) {
                    LogService.out.logError("[SystemCertificateInfo] Failure saving keystore access info");
                    return null;
                }
                ssECStorePassphrase = encodeToString(bStorePassphrase);
                
                // verify that the encrypted store passphrase decrypts back to the original
                if("cla2auth".equals(ssName)||"cla2ssl".equals(ssName)){
                    System.out.println(ssName+" ssECStorePassphrase created");
                
                    try {
                        byte[] decodedStorePassphrase = decodeToBytes(ssECStorePassphrase);
                        char[] decryptedStorePassphrase = decryptPassphrase(decodedStorePassphrase);
                        String strDecryptedStorePassphrase = new String(decryptedStorePassphrase);

                        if(!strDecryptedStorePassphrase.equals(ssStorePassphrase))
                            System.out.println(ssName+" Bad ssECStorePassphrase");
                    } catch (Exception ex) {
                        System.out.println("Bad ssECStorePassphrase with Exception "+ ex.getMessage());
                        LogService.out.logException("Bad ssECStorePassphrase with Exception" , ex); 
                    }
                }
                
            }

            // Unlike the store passphrase, the key passphrase is always encrypted and stored.
            byte[] bKeyPassphrase = encryptPassphrase(ssKeyPassphrase.toCharArray());

            if (bKeyPassphrase == null) {
                LogService.out.logError("[SystemCertificateInfo] Failure saving key access info");

                return null;
            }

            String ssECKeyPassphrase = encodeToString(bKeyPassphrase);
            
            // The connection is taken only after all key store and encryption work succeeds, and
            // it is released in finally.
            dbConnection = getDBConnection();

            // Thirty placeholders in column order. Each index below must match its position in
            // this list.
            PreparedStatement ps = dbConnection
                    .prepareStatement("INSERT INTO CERTS_AND_PRI_KEY (OBJECT_ID, NAME, USERNAME, CREATE_DATE, CERT_ISSUER_RDN, CERT_ISSUER_SERIAL, CERT_SUBJECT_RDN, KEY_USAGE_BITS, NOT_BEFORE, NOT_AFTER, STATUS, STORE_PASSWORD, KEY_PASSWORD, KEY_STORE_TYPE, RAW_STORE, NORM_ISSUER_RDN, NORM_SUBJ_RDN, MODIFIED_DATE, MODIFIED_BY, VERIFY_ON_USE, OCSP_INFO, CERTIFICATE_KEY, LOCKID, CREATETS, MODIFYTS, CREATEUSERID, MODIFYUSERID, CREATEPROGID, MODIFYPROGID, RAW_STORE_NEW) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            ps.setString(1, ssOID);
            ps.setString(2, ssName);
            ps.setString(3, ssUserName);

            Timestamp tsCreation = new java.sql.Timestamp(System.currentTimeMillis());

            ps.setTimestamp(4, tsCreation);

            JDBCService.setBlob(dbConnection, ps, 5, ssIssuerRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
            ps.setString(6, ssIssuerSerial);

            JDBCService.setBlob(dbConnection, ps, 7, ssSubjectRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
            ps.setString(8, ssKeyUsageBits);

            java.sql.Timestamp tsNotBefore = new java.sql.Timestamp(NotBefore.getTime());

            ps.setTimestamp(9, tsNotBefore);

            java.sql.Timestamp tsNotAfter = new java.sql.Timestamp(NotAfter.getTime());

            ps.setTimestamp(10, tsNotAfter);

            // New rows start with status 0 and lock id 1.
            ps.setInt(11, 0);
            ps.setString(12, ssECStorePassphrase);
            ps.setString(13, ssECKeyPassphrase);
            ps.setString(14, ssKeyStoreType);
            // The same serialized store goes to RAW_STORE (15) and RAW_STORE_NEW (30). The reader
            // prefers column 30 and falls back to 15.
            JDBCService.setBlob(dbConnection, ps, 15, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA,  "CERTS_AND_PRI_KEY");
            // Argument 0 yields the normalized issuer DN and 1 the subject DN, matching
            // NORM_ISSUER_RDN and NORM_SUBJ_RDN.
            ps.setString(16, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 0));
            ps.setString(17, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 1));

            Timestamp tsModified = new java.sql.Timestamp(System.currentTimeMillis());

            ps.setTimestamp(18, tsModified);
            ps.setString(19, ssUserName);

            ps.setString(20, ssVerifyOnUse);

            ps.setString(21, ssOCSPInfo);
            // CERTIFICATE_KEY gets a fresh unique value on every insert.
            ps.setString(22, genNewUniqueKey());
            ps.setInt(23, 1);
            ps.setTimestamp(24, new java.sql.Timestamp(System.currentTimeMillis()));
            ps.setTimestamp(25,new java.sql.Timestamp(System.currentTimeMillis()));
            ps.setString(26, ssUserName);
            ps.setString(27, ssUserName);

            ps.setString(28, "PrivateKeyInfo");
            ps.setString(29, "PrivateKeyInfo");
            JDBCService.setBlob(dbConnection, ps, 30, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA,  "CERTS_AND_PRI_KEY");
            ps.executeUpdate();
            ps.close();

            // Firing admin event to record the creation.
            try {
                // The event classes are resolved by reflection so this class does not link against
                // them. The DELETE and MODIFY lookups only confirm those fields exist; a missing
                // one skips the event.
                Class<?> c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
                Class<?> c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
                Field f_CREATE_ACTION = c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
                c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
                c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
                Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
                Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
                Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class);
                String actionType = null;
                actionType = f_CREATE_ACTION.get(null).toString();
                m_fireAdminAuditEvent.invoke(null, f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null),
                    c_ExceptionLevel.getField("NORMAL").get(null),                  //Level
                    BaseUtil.createGUID(),                //EventID
                    System.currentTimeMillis(),   //eventTime
                    ssUserName,                           //user
                    actionType,                            //action
                    f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(),            //target
                    ssName,                               //targetID
                    "Version 1");                         //Comment
            } catch (Exception iee) {
                LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT",iee);
                iee.printStackTrace();
            }
        } catch (Exception e) {
            // Any failure before or during the insert yields null.
            LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
            ssOID = null;
            e.printStackTrace();
        } finally {
            if (dbConnection != null) {
                freeDBConnection(dbConnection);
                dbConnection = null;
            }
        }

        return ssOID;
    }

  /**
   * Stores a key store together with the details of its first certificate and the
   * encrypted passphrases, then fires an admin audit event.
   *
   * @return the object ID of the new record, or null on failure
   */
  public static String addKeyStore(SCIUserContext uctx, String ssName, String ssUserName, Certificate[] certList,
      byte[] bKeyStore, Connection aConnection, String ssStorePassphrase, String ssKeyPassphrase,
      String ssVerifyOnUse, String ssOCSPInfo, String keyStoreTmpType, String keyStoreTmpProvider, String assignedObjectID) {

    String ssOID = null;
    String ssECStorePassphrase = null;
    String ssECKeyPassphrase = null;

    // Only a connection obtained here is freed in the finally block; a caller-supplied connection
    // is left open for the caller to manage.
    boolean bConnectionPassedIn = false;
    Connection dbConnection = null;
    if (aConnection != null) {
      dbConnection = aConnection;
      bConnectionPassedIn = true;
    }

    try {
      
      if (uctx != null)
        internalCheck(uctx);
      // Only the first certificate of the chain supplies the issuer, serial, subject, key usage
      // and validity; an empty array throws and the method returns null.
      X509Certificate tempCert = (X509Certificate) certList[0];
      String ssIssuerRDN = tempCert.getIssuerDN().toString();
      String ssIssuerSerial = tempCert.getSerialNumber().toString();
      String ssSubjectRDN = tempCert.getSubjectDN().toString();

      boolean[] bKeyUsage = tempCert.getKeyUsage();
      byte[] bKeyUsageBits = null;
      if (bKeyUsage != null) {
        // Certificate has keyUsage attribute
        // Encode the keyUsage bit array for database storage
        bKeyUsageBits = new byte[bKeyUsage.length];
        // Stores one byte per key-usage bit, e.g. {true,false,true} becomes {1,0,1} before string
        // encoding.
        int iCounter = 0;
        for (iCounter = 0; iCounter < bKeyUsage.length; iCounter++) {
          if (bKeyUsage[iCounter] == true)
            bKeyUsageBits[iCounter] = 1;
          else
            bKeyUsageBits[iCounter] = 0;
        }
      }

      Date NotBefore = tempCert.getNotBefore();
      Date NotAfter = tempCert.getNotAfter();

      String ssKeyUsageBits = null;
      if (bKeyUsageBits != null)
        ssKeyUsageBits = encodeToString(bKeyUsageBits);
      if (assignedObjectID != null) {
        ssOID = assignedObjectID;
      } else {
        ssOID = genNewObjectID();
      }
      String ssKeyStoreType = m_ssKeyStoreType;
      // A type without a provider, or a provider without a type, keeps the default; the provider
      // itself is not stored.
      if ((keyStoreTmpType != null) && (keyStoreTmpProvider != null)) {
        ssKeyStoreType = keyStoreTmpType;
      }
	// the store passphrase may be null
	if(ssStorePassphrase != null){
		// A null store passphrase leaves column 12 null; an encryption failure returns null before
		// any connection is acquired, so nothing needs freeing.
		byte[] bStorePassphrase = encryptPassphrase(ssStorePassphrase.toCharArray());
	    	if (bStorePassphrase == null) {
	      	LogService.out.logError("[SystemCertificateInfo] Failure saving keystore access info");
	      	return (null);
	    	}
		ssECStorePassphrase = encodeToString(bStorePassphrase);
	}
      // The key passphrase is required; a null value throws here and the method returns null.
      byte[] bKeyPassphrase = encryptPassphrase(ssKeyPassphrase.toCharArray());
      if (bKeyPassphrase == null) {
        LogService.out.logError("[SystemCertificateInfo] Failure saving key access info");
        return (null);
      }
      ssECKeyPassphrase = encodeToString(bKeyPassphrase);

      // A connection is acquired only after every encoding step has succeeded.
      if (!bConnectionPassedIn) {
        // No Connection was passed in - we need to get one
        dbConnection = getDBConnection();
      }
      // Save record to the Database
      PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO CERTS_AND_PRI_KEY " +
          "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      // The INSERT has no column list, so these 30 parameters must follow the table's column order
      // exactly.
      ps.setString(1, ssOID);
      ps.setString(2, ssName);
      ps.setString(3, ssUserName);
      ps.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
      JDBCService.setBlob( dbConnection, ps, 5, ssIssuerRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY" );
      ps.setString(6, ssIssuerSerial);
      JDBCService.setBlob( dbConnection, ps, 7, ssSubjectRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY" );
      ps.setString(8, ssKeyUsageBits);
      ps.setTimestamp(9, new java.sql.Timestamp(NotBefore.getTime()));
      ps.setTimestamp(10, new java.sql.Timestamp(NotAfter.getTime()));
      ps.setInt(11, 0);
      ps.setString(12, ssECStorePassphrase);
      ps.setString(13, ssECKeyPassphrase);
      ps.setString(14, ssKeyStoreType);
      JDBCService.setBlob( dbConnection, ps, 15, bKeyStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY" );
      ps.setString(16, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 0));
      ps.setString(17, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 1));
      ps.setTimestamp(18, new java.sql.Timestamp(System.currentTimeMillis()));
      ps.setString(19, ssUserName);
      ps.setString(20, ssVerifyOnUse);
      ps.setString(21, ssOCSPInfo);
      ps.setString(22, genNewUniqueKey());
      ps.setInt(23, 1);
      ps.setTimestamp(24, new java.sql.Timestamp(System.currentTimeMillis()));
      ps.setTimestamp(25, new java.sql.Timestamp(System.currentTimeMillis()));
      ps.setString(26, ssUserName);
      ps.setString(27, ssUserName);
      ps.setString(28, "PrivateKeyInfo");
      ps.setString(29, "PrivateKeyInfo");
      // The same key store bytes are written to both column 15 and column 30.
      JDBCService.setBlob( dbConnection, ps, 30, bKeyStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY" );
      ps.executeUpdate();
      ps.close();
      
      // Fire the admin audit event by reflection; failures are only logged
      try{
	      	 // The row is already inserted at this point; an audit failure is logged only and does
	      	 // not change the returned ID.
	      	 Class< ? > c_ExceptionLevel=
	         Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
	       Class< ? > c_AFCDmiVisEventFactory =
	         Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
	       Field f_CREATE_ACTION = c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
	       Field f_DELETE_ACTION = c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
	       Field f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
	       Field f_ADMIN_AUDIT_NUMERIC_TAG =c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
	       Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
	       Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent",
	            int.class , c_ExceptionLevel, String.class , long.class, String.class, String.class, String.class, String.class, String.class);
	       String actionType = (String) f_CREATE_ACTION.get(null).toString();
	      m_fireAdminAuditEvent.invoke(null,f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null),
	            c_ExceptionLevel.getField("NORMAL").get(null), 
	            BaseUtil.createGUID(),  System.currentTimeMillis(), ssUserName, 
	            actionType,  f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), 
	            ssName, "Version 1"); 
	      }catch(Exception iee){
	      LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT",iee);
	      iee.printStackTrace();
	        }


    } catch (Exception e) {
      // An Exception occurred - dump the info provided
      LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
      // Any failure is reported as a null return rather than a thrown exception.
      ssOID = null;
      return (ssOID);
    } finally {
      if (!bConnectionPassedIn && dbConnection != null) {
        // Need to free up the dbConnection
        freeDBConnection(dbConnection);
      }
    }
    return (ssOID);
  }

    /**
     * Imports an exported system certificate and writes it under theData.m_ssObjectID. An existing
     * row is updated and a missing one is inserted. ssPassword decrypts the exported passphrases.
     * The method returns true or throws, and every failure is logged and rethrown.
     */
    public static boolean importToLocalDB(SCIUserContext uctx, SystemCertificateInfoExportData theData, String ssPassword) throws SQLException, Exception {
        boolean bReturn = false;
        ByteArrayInputStream is1 = null;
        ByteArrayOutputStream os1 = null;
        Connection dbConnection = null;
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        ResultSet rs = null;

        try {
            // A null user context skips the access check.
            if (uctx != null) {
                internalCheck(uctx);
            }

            byte[] bTempStorePassphrase = null;
            char[] cStorePassphrase = null;
            char[] cKeyPassphrase = null;
            String ssECKeyPassphrase = null;
            String ssECStorePassphrase = null;
            byte[] bNewStore = null;
            PrivateKey thePrivateKey = null;
            Certificate theCert = null;

            // An issuer RDN equal to "RSA" (case-insensitive) marks data whose raw store is saved
            // unchanged. Then no keystore is converted, no certificate is read, and both
            // passphrase columns are bound as null. A null issuer RDN throws here, before any
            // database work.
            if ( !theData.m_ssCertIssuerRDN.equalsIgnoreCase("RSA") ) {
                bTempStorePassphrase = decodeToBytes(theData.m_ssBase64EncryptedStorePass);
                if ( bTempStorePassphrase == null )
                    throw new Exception("Error decoding 1");

                // ssPassword must be non-null and is taken as US-ASCII bytes. The same password
                // decrypts both the store and key passphrases.
                cStorePassphrase = decryptPassphrase(ssPassword.getBytes("US-ASCII"), bTempStorePassphrase);
                if ( cStorePassphrase == null )
                    throw new Exception("Error decrypting 1");

                // The temporary buffer is reused for the encrypted key passphrase.
                bTempStorePassphrase = decodeToBytes(theData.m_ssBase64EncryptedKeyPass);
                if ( bTempStorePassphrase == null )
                    throw new Exception("Error decoding 2");

                cKeyPassphrase = decryptPassphrase(ssPassword.getBytes("US-ASCII"), bTempStorePassphrase);
                if ( cKeyPassphrase == null )
                    throw new Exception("Error decrypting 2");

                byte[] bOldStore = decodeToBytes(theData.m_ssBase64RawStore);
                KeyStore theCurrentKeystore = null;
                String ssProviderName = getKeyStoreProvider(theData.m_ssKeyStoreUsed);
                // A named provider is tried first. Failing that, the platform default for the same
                // type is used, so a missing provider is logged rather than fatal.
                if (ssProviderName != null) {
                    try {
                        theCurrentKeystore = KeyStore.getInstance(theData.m_ssKeyStoreUsed, ssProviderName);
                    } catch (Exception e) {
                        LogService.out.logException("Nonfatal exception loading keystore", e);
                        theCurrentKeystore = null;
                    }
                }
                if (theCurrentKeystore == null) {
                    theCurrentKeystore = KeyStore.getInstance(theData.m_ssKeyStoreUsed);
                }
                if (theCurrentKeystore == null) {
                    throw new Exception("Unable to load " + theData.m_ssKeyStoreUsed + " keystore instance");
                }
                is1 = new ByteArrayInputStream(bOldStore);
                theCurrentKeystore.load(is1, cStorePassphrase);

                // The exported store must hold its entry under the alias "Key".
                theCert = theCurrentKeystore.getCertificate("Key");
                try {
                    SCICrypto.AlgorithmRestrictionCheck(theCert);
                } catch (InvalidAlgorithmException ex) {
                    LogService.out.logException("Exception in certificate checking" + ex.getMessage(), ex);
                    // Any algorithm restriction failure becomes a generic exception, so nothing is
                    // written to the database.
                    throw new Exception("The certificate is not NIST compliant");
                }
                Certificate[] certs = theCurrentKeystore.getCertificateChain("Key");
                thePrivateKey = (PrivateKey) theCurrentKeystore.getKey("Key", cKeyPassphrase);
                // The key and chain are moved under the same "Key" alias into a keystore of the
                // class-wide type and provider, keeping the original store and key passphrases.
                // m_ssKeyStoreType and m_ssKeyStoreProvider must be set before this runs.
                KeyStore theNewKeystore = KeyStore.getInstance(m_ssKeyStoreType, m_ssKeyStoreProvider);
                theNewKeystore.load(null, null);
                theNewKeystore.setKeyEntry("Key", thePrivateKey, cKeyPassphrase, certs);
                os1 = new ByteArrayOutputStream();
                theNewKeystore.store(os1, cStorePassphrase);
                bNewStore = os1.toByteArray();

                // The passphrases are encrypted again for local storage. After this, the encrypted
                // and Base64 copies are the only form kept.
                byte[] bStorePassphrase = encryptPassphrase(cStorePassphrase);
                if ( bStorePassphrase == null )
                    throw new Exception("Error encrypting 1");
                ssECStorePassphrase = encodeToString(bStorePassphrase);

                byte[] bKeyPassphrase = encryptPassphrase(cKeyPassphrase);
                if ( bKeyPassphrase == null )
                    throw new Exception("Error encrypting 2");
                ssECKeyPassphrase = encodeToString(bKeyPassphrase);

                // Clears the plaintext passphrase arrays once the encrypted copies exist.
                int iCounter = 0;
                for (iCounter = 0;iCounter < cStorePassphrase.length;iCounter++) {
                    cStorePassphrase[iCounter] = 0;
                }
                for (iCounter = 0;iCounter < cKeyPassphrase.length;iCounter++) {
                    cKeyPassphrase[iCounter] = 0;
                }
            }
            // Update the row if the object already exists, otherwise insert a new one.
            dbConnection = getDBConnection();
            // Decides between UPDATE and INSERT by whether OBJECT_ID already has a row. The result
            // set also supplies the blob handles used by the update.
            ps1 = dbConnection.prepareStatement("SELECT * FROM CERTS_AND_PRI_KEY WHERE OBJECT_ID = ?");
            ps1.setString(1,theData.m_ssObjectID);
            rs = ps1.executeQuery();
            if (rs.next()) {

                // Update SystemCertificates
                ps = dbConnection.prepareStatement("UPDATE CERTS_AND_PRI_KEY "+
                                                        "SET NAME = ?, "+
                                                        "USERNAME = ?, "+
                                                        "CREATETS = ?, "+
                                                        "CERT_ISSUER_SERIAL = ?, "+
                                                        "KEY_USAGE_BITS = ?, "+
                                                        "NOT_BEFORE = ?, "+
                                                        "NOT_AFTER = ?, "+
                                                        "STATUS = ?, "+
                                                        "STORE_PASSWORD = ?,"+
                                                        "KEY_PASSWORD = ?, "+
                                                        "KEY_STORE_TYPE = ?, "+
                                                        "NORM_ISSUER_RDN = ?, "+
                                                        "NORM_SUBJ_RDN = ?, "+
                                                        "MODIFYTS = ?, "+
                                                        "MODIFYUSERID = ?, "+
                                                        "VERIFY_ON_USE = ?, "+
                                                        "OCSP_INFO = ?, "+
                                                        "LOCKID = ? "+
                                                    "WHERE OBJECT_ID = ?");
                ps.setString(1, theData.m_ssName);
                ps.setString(2, theData.m_ssUserName);
                ps.setTimestamp(3, theData.m_Createdate);
                // The row's CERT_ISSUER_RDN value is passed as the blob handle, so the content is
                // rewritten there and the UPDATE statement does not bind this column. The same
                // holds for CERT_SUBJECT_RDN and RAW_STORE_NEW below.
                JDBCService.updateBlob(dbConnection, rs.getString("CERT_ISSUER_RDN"), theData.m_ssCertIssuerRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                ps.setString(4, theData.m_ssCertIssuerSerial);
                JDBCService.updateBlob(dbConnection, rs.getString("CERT_SUBJECT_RDN") ,theData.m_ssCertSubjectRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                ps.setString(5, theData.m_ssBASE64EncodedKeyUsageBits);
                ps.setTimestamp(6, new Timestamp(theData.m_NotBefore.getTime()));
                ps.setTimestamp(7, new Timestamp(theData.m_NotAfter.getTime()));
                ps.setInt(8, theData.m_iStatus);
                ps.setString(9, ssECStorePassphrase);
                ps.setString(10, ssECKeyPassphrase);
                ps.setString(11, PrivateKeyInfo.m_ssKeyStoreType);
                // Setting the normalized RDNs to empty strings makes the branches below bind
                // parameters 12 and 13. Otherwise they would fall through to theCert, which is
                // null on this path. This also changes the caller's data object.
                if ( theData.m_ssCertIssuerRDN.equalsIgnoreCase("RSA") ) {
                    theData.m_ssNormalizedIssuerRDN = "";
                    theData.m_ssNormalizedSubjectRDN = "";
                    JDBCService.updateBlob(dbConnection, rs.getString("RAW_STORE_NEW"), PrivateKeyInfo.decodeToBytes(theData.m_ssBase64RawStore), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                } else {
                    JDBCService.updateBlob(dbConnection, rs.getString("RAW_STORE_NEW"), bNewStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                }
                if ( theData.m_ssNormalizedIssuerRDN != null ) {
                    ps.setString(12, theData.m_ssNormalizedIssuerRDN);
                }
                else {
                    if ( theCert != null ) {
                        // Index 0 fills the issuer column here and index 1 fills the subject
                        // column below.
                        String ssIssuerDN = CertificateInfoBase.getNormalizedDNInfo(theCert.getEncoded(), 0);
                        ps.setString(12, ssIssuerDN);
                    }
                }
                if ( theData.m_ssNormalizedSubjectRDN != null ) {
                    ps.setString(13, theData.m_ssNormalizedSubjectRDN);
                }
                else {
                    if ( theCert != null ) {
                        String ssSubjectDN = CertificateInfoBase.getNormalizedDNInfo(theCert.getEncoded(), 1);
                        ps.setString(13, ssSubjectDN);
                    }
                }
                // A missing modify time falls back to now, and a missing modifier falls back to
                // the owning user name.
                if( theData.m_Modifieddate != null ){
                    ps.setTimestamp(14, theData.m_Modifieddate);
                }
                else {
                    ps.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
                }
                if( theData.m_ssModifiedBy != null ){
                    ps.setString(15, theData.m_ssModifiedBy);
                }
                else {
                    ps.setString(15, theData.m_ssUserName);
                }
                if( theData.m_ssVerifyOnUse != null ){
                    ps.setString(16, theData.m_ssVerifyOnUse);
                }
                else {
                    ps.setString(16,"none");
                }
                ps.setString(17,theData.m_ssOCSPInfo);
                // An imported row always restarts with lock id 1, whatever value was stored
                // before.
                ps.setInt(18,1);
                ps.setString(19,theData.m_ssObjectID);
                ps.executeUpdate();
            } else {
                // Insert SystemCertificates
                ps = dbConnection.prepareStatement("INSERT INTO CERTS_AND_PRI_KEY VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setString(1, theData.m_ssObjectID);
                ps.setString(2, theData.m_ssName);
                ps.setString(3, theData.m_ssUserName);
                // Column 4 gets the import time, while column 24 gets the original create date.
                ps.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
                JDBCService.setBlob(dbConnection, ps, 5, theData.m_ssCertIssuerRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                ps.setString(6, theData.m_ssCertIssuerSerial);
                JDBCService.setBlob(dbConnection, ps, 7, theData.m_ssCertSubjectRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                ps.setString(8, theData.m_ssBASE64EncodedKeyUsageBits);
                ps.setTimestamp(9, new Timestamp(theData.m_NotBefore.getTime()));
                ps.setTimestamp(10, new Timestamp(theData.m_NotAfter.getTime()));
                ps.setInt(11, theData.m_iStatus);
                ps.setString(12, ssECStorePassphrase);
                ps.setString(13, ssECKeyPassphrase);
                ps.setString(14, PrivateKeyInfo.m_ssKeyStoreType);
                if ( theData.m_ssCertIssuerRDN.equalsIgnoreCase("RSA") ) {
                    JDBCService.setBlob(dbConnection, ps, 15, PrivateKeyInfo.decodeToBytes(theData.m_ssBase64RawStore), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                    // These placeholders are overwritten below when the normalized RDNs are
                    // non-null. If both are null, the issuer and subject columns keep "RSA".
                    ps.setString(16,"RSA");
                    ps.setString(17,"RSA");
                } else {
                    JDBCService.setBlob(dbConnection, ps, 15, bNewStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                }
                if ( theData.m_ssNormalizedIssuerRDN != null ) {
                    ps.setString(16, theData.m_ssNormalizedIssuerRDN);
                }
                else {
                    if ( theCert != null ) {
                        String ssIssuerDN = CertificateInfoBase.getNormalizedDNInfo(theCert.getEncoded(), 0);
                        ps.setString(16, ssIssuerDN);
                    }
                }
                if ( theData.m_ssNormalizedSubjectRDN != null ) {
                    ps.setString(17, theData.m_ssNormalizedSubjectRDN);
                }
                else {
                    if ( theCert != null ) {
                        String ssSubjectDN = CertificateInfoBase.getNormalizedDNInfo(theCert.getEncoded(), 1);
                        ps.setString(17, ssSubjectDN);
                    }
                }
                ps.setTimestamp(18,new Timestamp(System.currentTimeMillis()));
                ps.setString(19, theData.m_ssUserName);
                if( theData.m_ssVerifyOnUse != null ){
                    ps.setString(20,theData.m_ssVerifyOnUse);
                }
                else {
                    ps.setString(20,"none");
                }
                ps.setString(21,theData.m_ssOCSPInfo);
                // A freshly generated key fills column 22 on every insert, so repeated imports
                // never reuse it.
                ps.setString(22, genNewUniqueKey());
                ps.setInt(23,1);
                // Set the create date to be the original create date
                ps.setTimestamp(24, theData.m_Createdate);
                if( theData.m_Modifieddate != null ){
                    ps.setTimestamp(25, theData.m_Modifieddate);
                }
                else {
                    ps.setTimestamp(25, new Timestamp(System.currentTimeMillis()));
                }
                ps.setString(26, theData.m_ssUserName);
                if( theData.m_ssModifiedBy != null ){
                    ps.setString(27, theData.m_ssModifiedBy);
                }
                else {
                    ps.setString(27, theData.m_ssUserName);
                }
                // Columns 28 and 29 are stamped with the fixed marker "importToLocalDB".
                ps.setString(28, "importToLocalDB");
                ps.setString(29, "importToLocalDB");
                // In the RSA case bNewStore is still null, so null is passed for column 30 while
                // column 15 carries the decoded raw store.
                JDBCService.setBlob(dbConnection, ps, 30, bNewStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
                ps.executeUpdate();
            }

            // Closing and nulling here keeps the finally block from closing the same objects
            // twice.
            rs.close();
            ps.close();
            ps1.close();
            ps = null;
            ps1 = null;
            rs = null;
            bReturn = true;
        }
        catch (Exception e) {
            LogService.out.logException("Exception importing System Certificate" + e.getMessage(), e);
            throw e;
        }
        finally {
            try {
                if ( is1 != null ) {
                    is1.close();
                }
            }
            catch (Exception e) {
                if(LogService.out.debug)
                    LogService.out.logDebug("Nonfatal error closing stream "+e.toString());
            }
            try {
                if ( os1 != null ) {
                    os1.close();
                }
            }
            catch (Exception e) {
                if(LogService.out.debug)
                    LogService.out.logDebug("Nonfatal error closing stream "+e.toString());
            }
            try {
                if ( ps != null ){
                    ps.close();
                }
            }
            catch (Exception exp) {
                LogService.out.logException("Exception closing statement" + exp.getMessage(), exp);
            }
            try {
                if ( ps1 != null ){
                    ps1.close();
                }
            }
            catch (Exception exp) {
                LogService.out.logException("Exception closing statement" + exp.getMessage(), exp);
            }
            try {
                if ( rs != null ) {
                    rs.close();
                }
            }
            catch (Exception e) {
                if(LogService.out.debug)
                    LogService.out.logDebug("Nonfatal exception closing result set"+e.toString());
            }
            // The connection is always handed back through freeDBConnection rather than closed
            // directly.
            if ( dbConnection != null ) {
                freeDBConnection(dbConnection);
            }
        }
        return bReturn;
    }
    /**
     * Writes this object's editable fields back to its row and then fires an admin audit event.
     * Failures are logged and reported as false, never thrown. CREATETS keeps the loaded creation
     * time and MODIFYTS is set to the current time.
     */
    public boolean updateLocalUserDBTable() {
        Connection dbConnection = null;
        PreparedStatement ps = null;
        boolean result = false;
        try {
            dbConnection = getDBConnection();

            String sqlString = "UPDATE CERTS_AND_PRI_KEY SET NAME=?, USERNAME=?, CREATETS=?, STATUS =?, MODIFYTS = ?, MODIFYUSERID = ?, VERIFY_ON_USE = ?, OCSP_INFO = ?, LOCKID =? WHERE OBJECT_ID=?";

            ps = dbConnection.prepareStatement(sqlString);

            ps.setString(1, this.m_ssName);
            ps.setString(2, this.m_ssUserName);

            ps.setTimestamp(3, this.m_Createdate);
            ps.setInt(4, this.m_iStatus);
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.setString(6, this.m_ssUserName);
            ps.setString(7,this.m_ssVerifyOnUse);
            ps.setString(8,this.m_ssOCSPInfo);
            // The lock id is incremented in memory before the update runs, so it has advanced even
            // if the statement fails.
            ps.setInt(9,++this.lockID);
            ps.setString(10, this.m_ssObjectID);

            ps.executeUpdate();

            // Success is recorded before the audit event, so an audit failure does not change the
            // return value.
            result = true;

            // Fire the admin audit event through reflection.
            try {
                // Class ExceptionLevel.
                Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");

                // Class AFCDmiVisEventFactory and its constants.
                Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
                // These lookups only confirm that the fields exist. A missing one throws and skips
                // the event.
                c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
                c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
                Field f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
                Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
                Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");

                // Method fireAdminAuditEvent of class AFCDmiVisEventFactory
                Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent",
                                                                new Class[] { int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class });

                // GetField and fire admin audit event
                String actionType = f_MODIFY_ACTION.get(null).toString();

                // Arguments must follow the Class[] signature above. The long timestamp is passed
                // boxed, and the action is always MODIFY.
                m_fireAdminAuditEvent.invoke(null, new Object[] { f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(),
                                             new Long(System.currentTimeMillis()), getUserName(), actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), getName(), "Version 1" });
            } catch (Exception iee) {

                // Any reflection or audit failure is logged and ignored here.
                LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
                iee.printStackTrace();
            }
        }
        catch (Exception e) {
            LogService.out.logException("Exception updating user table.", e);

        } finally {
            try {
                if(ps != null) {
                    ps.close();
                }
                if(dbConnection != null) {
                    freeDBConnection(dbConnection);
                }
            }
            catch (SQLException sqle) {
                LogService.out.logException("Exception updating user table.", sqle);
            }
        }
        return result;
    }

		/**
		 * Re-protects the key entry under a new key passphrase and re-serializes the store under a
		 * new store passphrase, then saves both passphrases encrypted with the new system
		 * passphrase. The stored passphrases are decrypted with the old system passphrase, so it
		 * must be the one they were encrypted with.
		 */
		public void updatePasswords(SCIUserContext uctx, byte[] bOldSystemPassphrase, byte[] bNewSystemPassphrase, String ssNewStorePassphrase, String ssNewKeyPassphrase) throws Exception
		{
			Connection dbConnection = null;

			ByteArrayInputStream isKeyStore = null;
			ByteArrayOutputStream oStream = null;
			
			try
			{
				if (null != uctx) {
					PrivateKeyInfo.internalCheck(uctx);
				}
				
				KeyStore keyStore = null;
				String ssKeyStoreAlias = "Key";
				
				// The PKCS11IMPLKS store is the shared HSM instance, not one built from this
				// object's type and provider.
				if("PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{
					// HSM will use 1 and only 1 instance of the keystore
					keyStore =SCIHSMManager.getInstance().getHSMKeyStore();
				}
				else
				{
					String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
					if(ssProviderName != null)
					{
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					}
					else
					{
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
					}
				}
				if (keyStore == null)
				{
					LogService.out.logError("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
					throw new Exception("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
				}
				
				if (m_bRawStore != null)
				{
					isKeyStore = new ByteArrayInputStream(m_bRawStore);
					// Derive the store passphrase and load the keystore with it
					char[] ccStorePassphrase = null;
					// A null stored store passphrase means the store was saved without one, so it
					// is loaded with a null password.
					if(m_bEncryptedStorePassphrase !=  null)
					{
						ccStorePassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedStorePassphrase);
						if (ccStorePassphrase == null)
						{
							throw new Exception("Error decrypting passphrase");
						}
					}
					if (ccStorePassphrase != null)
					{							
						keyStore.load(isKeyStore, ccStorePassphrase);
					}
					else
					{
						keyStore.load(isKeyStore, null);
					}
				}
				// The key passphrase is always required, unlike the store passphrase.
				char[] ssKeyPassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedKeyPassphrase);
				if (ssKeyPassphrase == null)
				{
					throw new Exception("Error decrypting passphrase");
				} 
				// See if we are going to use the object's alias to store our key
				if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				{
					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
				}
				

				PrivateKey theKey = (PrivateKey) keyStore.getKey(ssKeyStoreAlias, ssKeyPassphrase);
				// Now use a new certificate chain - get chain
				Certificate[] certList = null;
				
				certList = keyStore.getCertificateChain(ssKeyStoreAlias);
				// setKeyEntry needs a chain for a private key, so an entry that holds only a
				// single certificate is rewritten with a one-element chain.
				if(	certList == null			&&
						keyStore.getCertificate(ssKeyStoreAlias) != null)
				{
					certList = new Certificate[1];
					certList[0] = keyStore.getCertificate(ssKeyStoreAlias);
				}

				// ssNewKeyPassphrase must not be null; ssNewStorePassphrase may be, which stores
				// the keystore without a password and writes a null STORE_PASSWORD.
				keyStore.setKeyEntry(ssKeyStoreAlias, theKey, ssNewKeyPassphrase.toCharArray(), certList);

				oStream = new ByteArrayOutputStream();
				if(ssNewStorePassphrase != null)
				{
					keyStore.store(oStream, ssNewStorePassphrase.toCharArray());
				}
				else
				{
					keyStore.store(oStream, null);
				}
				oStream.close();		
				


				byte[] bStorePassphrase = null;
				String ssECStorePassphrase = null;
				if(ssNewStorePassphrase != null)
				{
					bStorePassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewStorePassphrase.toCharArray());
					ssECStorePassphrase = encodeToString(bStorePassphrase);
				}
				byte[] bKeyPassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewKeyPassphrase.toCharArray());
				String ssECKeyPassphrase = encodeToString(bKeyPassphrase);
				// Only the encoded strings are used from here on, so the encrypted byte arrays are
				// zeroed.
				int iCounter = 0; 
				if (bStorePassphrase != null) 
				{ 
					for (iCounter = 0; iCounter < bStorePassphrase.length; iCounter++) 
					{ bStorePassphrase[iCounter] = 0x00; } 
				} 
				for (iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++) 
				{ bKeyPassphrase[iCounter] = 0x00; } 

				dbConnection = PrivateKeyInfo.getDBConnection();

				// The keystore blob is written before the passphrase columns that decrypt it.
				JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
				

				
				PreparedStatement ps = dbConnection.prepareStatement
				("UPDATE CERTS_AND_PRI_KEY SET STORE_PASSWORD = ?, KEY_PASSWORD = ?, LOCKID= ? WHERE OBJECT_ID = ?");


				ps.setString(1, ssECStorePassphrase);
				ps.setString(2, ssECKeyPassphrase);
				// The field is incremented before binding, so this instance keeps the LOCKID value
				// it wrote.
				ps.setInt(3, ++lockID);
				ps.setString(4, m_ssObjectID);
				ps.executeUpdate();
				ps.close();


				//firing an administration audit change event			
				try
				{
					// Loaded by reflection, so this class needs no compile-time link to the event
					// classes; any failure is only logged and the password change stands.
					Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
					Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
					// These lookups only require the fields to exist; a missing one skips the
					// audit event.
					c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
					c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
					Field f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
					Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
					Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
			  	        Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", new Class[] { int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class });

					String actionType = f_MODIFY_ACTION.get(null).toString();
				
					m_fireAdminAuditEvent.invoke(null, new Object[] { f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(), new Long(System.currentTimeMillis()), getUserName(), actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), getName(), "Version 1" });
				}
				catch(Exception iee)
				{
					LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
					iee.printStackTrace();
				}




				freeDBConnection(dbConnection);
				dbConnection = null;
			}

			catch(Exception e)
			{
				LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
				throw e;
			}

			finally
			{
				if (dbConnection != null)
				{
					freeDBConnection(dbConnection);
				}
				try	{if (oStream != null)	{						
						oStream.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
				try	{if (isKeyStore != null)	{						
						isKeyStore.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
			}
		}
		/**
		 * Same as the other overload, but on a connection the caller supplies and does not get
		 * freed here, and without touching LOCKID. For PKCS11IMPLKS only the passphrase columns
		 * change.
		 */
		public void updatePasswords(SCIUserContext uctx, Connection dbConnection, byte[] bOldSystemPassphrase, byte[] bNewSystemPassphrase, String ssNewStorePassphrase, String ssNewKeyPassphrase) throws Exception
		{
			ByteArrayInputStream isKeyStore = null;
			ByteArrayOutputStream oStream = null;
			
			try
			{
				if (null != uctx) {
					PrivateKeyInfo.internalCheck(uctx);
				}
				
				KeyStore keyStore = null;
				String ssKeyStoreAlias = "Key";

				if("PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{
					// HSM will use 1 and only 1 instance of the keystore
					keyStore =SCIHSMManager.getInstance().getHSMKeyStore();
				}
				else
				{	
					String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
					if(ssProviderName != null)
					{
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					}
					else
					{	
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
					}
				}
				if (keyStore == null)
				{
					LogService.out.logError("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
					throw new Exception("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
				}
				
				if (m_bRawStore != null)
				{
					isKeyStore = new ByteArrayInputStream(m_bRawStore);
					// Derive the store passphrase and load the keystore with it
					char[] ccStorePassphrase = null;
					if(m_bEncryptedStorePassphrase !=  null)
					{
					  ccStorePassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedStorePassphrase);
                                        }
					// A stored keystore is only loaded when an encrypted store passphrase exists
					// and decrypts; otherwise the update stops here.
					if (ccStorePassphrase == null)
					{
					    throw new Exception("Error processing keystore access info");
					}
					if (ccStorePassphrase != null)
					{							
						keyStore.load(isKeyStore, ccStorePassphrase);
					}
					else
					{
						keyStore.load(isKeyStore, null);
					}
				}

				
				char[] ssKeyPassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedKeyPassphrase);
				if (ssKeyPassphrase == null )
				{
                    throw new Exception("Error processing key access info");
				}
				// See if we are going to use the object's alias to store our key
				if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				{

					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
				}
				

				PrivateKey theKey = (PrivateKey) keyStore.getKey(ssKeyStoreAlias, ssKeyPassphrase);
				
				// Now use a new certificate chain - get chain
				Certificate[] certList = null;
				certList = keyStore.getCertificateChain(ssKeyStoreAlias);
				if(	certList == null			&&
						keyStore.getCertificate(ssKeyStoreAlias) != null)
				{
					certList = new Certificate[1];
					certList[0] = keyStore.getCertificate(ssKeyStoreAlias);
				}

				keyStore.setKeyEntry(ssKeyStoreAlias, theKey, ssNewKeyPassphrase.toCharArray(), certList);

				// The HSM keystore lives on the device, so there are no bytes to serialize.
				if (!"PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{				
					oStream = new ByteArrayOutputStream();
					if(ssNewStorePassphrase != null)
					{						
						keyStore.store(oStream, ssNewStorePassphrase.toCharArray());
					}
					else
					{
						keyStore.store(oStream, null);
					}
					oStream.close();		
				}				


				String ssECStorePassphrase = null;
				
				byte[] bStorePassphrase = null;

					
				if(ssNewStorePassphrase != null)
				{
					bStorePassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewStorePassphrase.toCharArray());
					ssECStorePassphrase = encodeToString(bStorePassphrase);
				}
				byte[] bKeyPassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewKeyPassphrase.toCharArray());
				String ssECKeyPassphrase = encodeToString(bKeyPassphrase);
				
				int iCounter = 0;

				if (bStorePassphrase != null)
				{
					for (iCounter = 0; iCounter < bStorePassphrase.length; iCounter++)
					{ bStorePassphrase[iCounter] = 0x00; }
				}
				for (iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++)
				{ bKeyPassphrase[iCounter] = 0x00; }
				
			  // For PKCS11IMPLKS just update the password in the DB - the raw_keystore is worthless

				if (!"PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{				
					JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
				}				

				PreparedStatement ps = dbConnection.prepareStatement
				("UPDATE CERTS_AND_PRI_KEY SET STORE_PASSWORD = ?, KEY_PASSWORD = ? WHERE OBJECT_ID = ?");


				ps.setString(1, ssECStorePassphrase);
				ps.setString(2, ssECKeyPassphrase);
				ps.setString(3, m_ssObjectID);
				ps.executeUpdate();
				ps.close();

				//firing an administration audit change event						
				try
				{
					Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
					Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
					c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
					c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
					Field f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
					Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
					Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
			        Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", new Class[] { int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class });

					String actionType = f_MODIFY_ACTION.get(null).toString();
				
					m_fireAdminAuditEvent.invoke(null, new Object[] { f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(), new Long(System.currentTimeMillis()), getUserName(), actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), getName(), "Version 1" });
				}
				catch(Exception iee)
				{
					LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
					iee.printStackTrace();
				}



			}

			catch(Exception e)
			{
				LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
				throw e;
			}

			finally
			{					
				try	{if (oStream != null)	{						
						oStream.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
				try	{if (isKeyStore != null)	{						
						isKeyStore.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
			}
		}

		/**
		 * Rebuilds the stored keystore as a store of the class-wide type and provider, keeping the
		 * same alias, store passphrase and key passphrase. The passphrase columns therefore stay
		 * as they are; the blob and KEY_STORE_TYPE are replaced.
		 */
		public void updateKeystore(SCIUserContext uctx, byte[] bSystemPassphrase) throws Exception
		{
			Connection dbConnection = null;
			ByteArrayInputStream is1 = null;
			ByteArrayOutputStream os1 = null;
			try
			{
				if (null != uctx) {
					PrivateKeyInfo.internalCheck(uctx);
				}
				// JCEKS keystores are left as they are
				if(m_ssKeyStoreUsed.compareToIgnoreCase("JCEKS") == 0)
				{
					return;
				}
				// Get all the objects required
				// Raw keystore, store / key passphrase
				// The new ones we are going to set - source type and provider
				// take all the info and create a new keystore and store it in the db
				char[] ccStorePassphrase = null;
				if(m_bEncryptedStorePassphrase !=  null)
				{
					ccStorePassphrase = PrivateKeyInfo.decryptPassphrase(bSystemPassphrase, m_bEncryptedStorePassphrase);
					if (ccStorePassphrase == null)
					{
						throw new Exception("Error decrypting passphrase");
					}
				}
				char[] ssKeyPassphrase = PrivateKeyInfo.decryptPassphrase(bSystemPassphrase, m_bEncryptedKeyPassphrase);
				if (ssKeyPassphrase == null)
				{
					throw new Exception("Error decrypting passphrase");
				}
				PrivateKey thePrivateKey = null;
				Certificate theCert = null;
				byte[] bNewStore = null;
				KeyStore theCurrentKeystore = null;
				String ssKeyStoreAlias = "Key";
				String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
				// 1 - load the current keystore into memory
				if(ssProviderName != null)
				{
					// A failure with the configured provider is logged and the default provider
					// for the type is tried instead.
					try 
					{
						theCurrentKeystore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					} 
					catch (Exception e) 
					{
						LogService.out.logException("Nonfatal exception loading keystore", e);
						theCurrentKeystore = null;
					}
				}
				if(theCurrentKeystore == null)
				{
					theCurrentKeystore = KeyStore.getInstance(m_ssKeyStoreUsed);
				}
				if(theCurrentKeystore == null)
				{
					throw new Exception("Unable to load " + m_ssKeyStoreUsed  + " keystore instance");
				}
								
				// m_bRawStore must hold the current serialized keystore here. There is no null
				// check as in the password updates.
				is1 = new ByteArrayInputStream(m_bRawStore);
				if(ccStorePassphrase != null)
				{
					theCurrentKeystore.load(is1, ccStorePassphrase);
				}
				else
				{
					theCurrentKeystore.load(is1, null);
				}
				if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				{
					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
				}

				// Only the entry's own certificate is carried over. A longer chain in the old
				// store ends up as a one-element chain.
				theCert = theCurrentKeystore.getCertificate(ssKeyStoreAlias);
				thePrivateKey = (PrivateKey)theCurrentKeystore.getKey(ssKeyStoreAlias, ssKeyPassphrase);
				KeyStore theNewKeystore = KeyStore.getInstance(m_ssKeyStoreType, m_ssKeyStoreProvider);
				// A keystore must be initialized before entries can be set; loading from null
				// creates an empty one.
				theNewKeystore.load(null, null);
				Certificate[]certList = new Certificate[1];
				certList[0] = theCert;
				theNewKeystore.setKeyEntry(ssKeyStoreAlias, thePrivateKey, ssKeyPassphrase, certList);

				os1 = new ByteArrayOutputStream();
				if(ccStorePassphrase != null)
				{
					theNewKeystore.store(os1, ccStorePassphrase);
				}
				else
				{
					theNewKeystore.store(os1, null);
				}
				bNewStore = os1.toByteArray();
				int iCounter = 0;
				// The decrypted passphrases are zeroed once the new store is serialized, before
				// the database write.
				if (ccStorePassphrase != null)
				{
					for (iCounter = 0; iCounter < ccStorePassphrase.length; iCounter++)
					{ ccStorePassphrase[iCounter] = 0x00; }
				}
				for (iCounter = 0; iCounter < ssKeyPassphrase.length; iCounter++)
				{ ssKeyPassphrase[iCounter] = 0x00; }
				
				dbConnection = PrivateKeyInfo.getDBConnection();
				JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, bNewStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
				updateKeyStoreType(dbConnection);

				
			}
			catch(Exception e)
			{
				LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
				throw e;
			}

			finally
			{
				if (dbConnection != null)
				{
					freeDBConnection(dbConnection);
				}
				try
				{
					if(os1 != null)
					{
						os1.close();
					}
				}
				catch(Exception e)
				{
					if(LogService.out.debug )
					{
						LogService.out.logDebug("Nonfatal error closing stream "+ e.toString());			
					}
				}
				try
				{
					if(is1 != null)
					{
						is1.close();
					}
				}
				catch(Exception e)
				{
					if(LogService.out.debug )
					{
						LogService.out.logDebug("Nonfatal error closing stream "+ e.toString());			
					}
				}
			}
		}

	/** Records the class-wide keystore type, which updateKeystore has just rebuilt the blob in. */
	private void updateKeyStoreType(Connection dbConnection) throws SQLException {
		PreparedStatement ps = dbConnection.prepareStatement("UPDATE CERTS_AND_PRI_KEY SET KEY_STORE_TYPE = ? WHERE OBJECT_ID = ?");
		try {
			ps.setString(1, m_ssKeyStoreType);
			ps.setString(2, m_ssObjectID);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void updateKeystore(SCIUserContext uctx, Connection dbConnection, byte[] bSystemPassphrase) throws Exception {
		Connection ownConnection = null;
		ByteArrayInputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			// Make sure the user actually has permission to do this operation
			if ( uctx != null )
				PrivateKeyInfo.internalCheck(uctx);

			// Is this a type of keystore we can deal with
			if (m_ssKeyStoreUsed.compareToIgnoreCase("JCEKS")==0)
				// Just don't do anything
				return;

			char[] ccStorePassphrase = null;
			if ( m_bEncryptedStorePassphrase != null ) {
				// Create a store passphrase for the JKS or file based PKCS12 keystore
				ccStorePassphrase = decryptPassphrase(bSystemPassphrase,m_bEncryptedStorePassphrase);
			}

			// Check that we got the store passphrase
			if ( ccStorePassphrase==null)
				throw new Exception("Error decrypting passphrase");

			// Set the passphrase that we need for the key
			char[] ssKeyPassphrase = decryptPassphrase(bSystemPassphrase, m_bEncryptedKeyPassphrase);
			if ( ssKeyPassphrase==null )
				throw new Exception("Error decrypting passphrase");

			PrivateKey thePrivateKey = null;
			Certificate theCert = null;
			byte[] bNewStore = null;

			KeyStore theCurrentKeystore = null;
			String ssKeyStoreAlias = "Key";
			String ssProviderName = getKeyStoreProvider(m_ssKeyStoreUsed);
			if (ssProviderName != null) {
				try {
					theCurrentKeystore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
				} catch (Exception e) {
					LogService.out.logException("Nonfatal exception loading keystore", e);
					theCurrentKeystore = null;
				}
			}
			if (theCurrentKeystore == null)
				theCurrentKeystore = KeyStore.getInstance(m_ssKeyStoreUsed);
			if (theCurrentKeystore == null)
				throw new Exception("Unable to load " + m_ssKeyStoreUsed + " keystore instance");
			is = new ByteArrayInputStream(m_bRawStore);

			// The raw store is always password encrypted
			if (ccStorePassphrase != null)
				theCurrentKeystore.load(is, ccStorePassphrase);
			else
				theCurrentKeystore.load(is, null);
			if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
			theCert = theCurrentKeystore.getCertificate(ssKeyStoreAlias);
			thePrivateKey = (PrivateKey) theCurrentKeystore.getKey(ssKeyStoreAlias, ssKeyPassphrase);

			KeyStore theNewKeystore = KeyStore.getInstance(m_ssKeyStoreType, m_ssKeyStoreProvider);
			theNewKeystore.load(null, null);
			Certificate[] certList = new Certificate[1];
			certList[0] = theCert;
			theNewKeystore.setKeyEntry(ssKeyStoreAlias, thePrivateKey, ssKeyPassphrase, certList);

			os = new ByteArrayOutputStream();
			// The raw store is always password encrypted
			if (ccStorePassphrase != null)
				theNewKeystore.store(os, ccStorePassphrase);
			else
				theNewKeystore.store(os, null);
			bNewStore = os.toByteArray();

			// NULL out the passphrase data now
			int iCounter = 0;

			if (ccStorePassphrase != null)
				for (iCounter = 0; iCounter < ccStorePassphrase.length; iCounter++)
					ccStorePassphrase[iCounter] = '\u0000';
			for (iCounter = 0; iCounter < ssKeyPassphrase.length; iCounter++)
				ssKeyPassphrase[iCounter] = '\u0000';

			if (dbConnection == null)
				dbConnection = ownConnection = getDBConnection();
			JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, bNewStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
			updateKeyStoreType(dbConnection);
		} catch (Exception e) {
			LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
			throw e;
		} finally {
			freeDBConnection(ownConnection);
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing stream " + e.toString());
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing stream " + e.toString());
			}
		}
	}

	public static void delete(SCIUserContext uctx, String ssObjectID, int iterations) throws SQLException {
		ByteArrayInputStream os1 = null;
		ByteArrayOutputStream os2 = null;
		Connection dbConnection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// Log this...
			if (LogService.out.debug)
				LogService.out.logDebug("[PrivateKeyInfo] Starting delete of certificate " + ssObjectID);

			// Make sure we will be allowed to do this
			if ( uctx != null )
				PrivateKeyInfo.internalCheck(uctx);

			// Remove the certificate from all of the caches we maintain
			Controller.removeKeyCacheEntry(ssObjectID);
			Controller.removeSystemCertCacheEntry(ssObjectID);
			Controller.removeSystemCertChainCacheEntry(ssObjectID);

			// Get a connection
			dbConnection = PrivateKeyInfo.getDBConnection();
			ps = dbConnection.prepareStatement("SELECT CERT_SUBJECT_RDN, CERT_ISSUER_RDN, RAW_STORE_NEW, KEY_STORE_TYPE, STORE_PASSWORD, RAW_STORE" + " FROM CERTS_AND_PRI_KEY" + " WHERE OBJECT_ID = ?");
			if (ps != null) {
				ps.setString(1, ssObjectID);

				if (LogService.out.debug)
					LogService.out.logDebug("[PrivateKeyInfo] Querying blob info for certificate " + ssObjectID);
				rs = ps.executeQuery();
				if (!rs.next()) {
					if (LogService.out.debug)
						LogService.out.logDebug("[PrivateKeyInfo] Info not found for certificate " + ssObjectID);
				} else {
					// Remove the entry from the keystore first
					if (LogService.out.debug)
						LogService.out.logDebug("[PrivateKeyInfo] Clearing keystore for certificate " + ssObjectID);

					String ssKeyStoreUsed = rs.getString(4);
					String ssStorePass = rs.getString(5);
					KeyStore keyStore = null;
					String ssKeyStoreAlias = "Key";
					char[] cStorePassphrase = null;

					String ssProviderName = getKeyStoreProvider(ssKeyStoreUsed);

					if(LogService.out.debug)
						LogService.out.log("[SystemCertificateInfo] Deleting entry "+ssObjectID+" from keystore "+ssKeyStoreUsed+" provider "+ssProviderName);

					if( "PKCS11IMPLKS".equals(ssKeyStoreUsed) ) {
						try {
							keyStore = SCIHSMManager.getInstance().getHSMKeyStore ();
							if (getUseAliasToStoreKey(ssKeyStoreUsed))
								ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(ssObjectID);
							keyStore.deleteEntry(ssKeyStoreAlias);
						}
						catch(Exception ex) {
							LogService.out.logException("PrivateKeyInfo.getCertificateUnable to retrieve certificate for keystore type:"+ssKeyStoreUsed+", throws IOException", ex);
						}
						JDBCService.deleteBlob(dbConnection, rs, 1, JDBCBlobTable.CONFIGURATION_DATA);
						JDBCService.deleteBlob(dbConnection, rs, 2, JDBCBlobTable.CONFIGURATION_DATA);
						rs.close();
						rs = null;
						ps.close();
					}
					else {
						if (ssProviderName != null)
							keyStore = KeyStore.getInstance(ssKeyStoreUsed, ssProviderName);
						else
							keyStore = KeyStore.getInstance(ssKeyStoreUsed);
						if (keyStore != null) {
							byte[] bRawKeyStore = null;
							if (getStoreKeyOnHSM(ssKeyStoreUsed))
								bRawKeyStore = JDBCService.getBlob(dbConnection, rs, 6, JDBCBlobTable.CONFIGURATION_DATA);
							else
								bRawKeyStore = JDBCService.getBlob(dbConnection, rs, 3, JDBCBlobTable.CONFIGURATION_DATA);

							if (bRawKeyStore != null)
								os1 = new ByteArrayInputStream(bRawKeyStore);
							// Decrypt the store passphrase if one is recorded
							if (ssStorePass != null) {
								byte[] bEncryptedStorePassphrase = decodeToBytes(ssStorePass);
								if (bEncryptedStorePassphrase != null)
									cStorePassphrase = decryptPassphrase(bEncryptedStorePassphrase);
							}
							if (os1 != null) {
								keyStore.load(os1, cStorePassphrase);
								if (getUseAliasToStoreKey(ssKeyStoreUsed))
									ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(ssObjectID);
								os2 = new ByteArrayOutputStream();
								keyStore.deleteEntry(ssKeyStoreAlias);
								keyStore.store(os2, cStorePassphrase);

								os1.close();
								os2.close();
							}
						}
						// Overwrite the stored keystore blob several times before deleting it
						for (int iCounter = 0; iCounter < iterations; iCounter++) {
							byte[] bKeyStore = null;
							if (getStoreKeyOnHSM(ssKeyStoreUsed))
								bKeyStore = JDBCService.getBlob(dbConnection, rs, 6, JDBCBlobTable.CONFIGURATION_DATA);
							else
								bKeyStore = JDBCService.getBlob(dbConnection, rs, 3, JDBCBlobTable.CONFIGURATION_DATA);
							int i = 0;
							
							for (i = 0; i < bKeyStore.length; i++)
								bKeyStore[i] = (byte) iCounter;
							if (getStoreKeyOnHSM(ssKeyStoreUsed))
								JDBCService.updateBlob(dbConnection, rs.getString(6), bKeyStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
							else
								JDBCService.updateBlob(dbConnection, rs.getString(3), bKeyStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
						}
						if (LogService.out.debug)
							LogService.out.logDebug("[PrivateKeyInfo] Deleting blob for certificate " + ssObjectID);
						JDBCService.deleteBlob(dbConnection, rs, 3, JDBCBlobTable.CONFIGURATION_DATA);

						if (LogService.out.debug)
							LogService.out.logDebug("[PrivateKeyInfo] Deleting record for certificate " + ssObjectID);
						if (LogService.out.debug)
							LogService.out.logDebug("[PrivateKeyInfo] Clearing subject RDN for certificate " + ssObjectID);
						JDBCService.deleteBlob(dbConnection, rs, 1, JDBCBlobTable.CONFIGURATION_DATA);

						if (LogService.out.debug)
							LogService.out.logDebug("[PrivateKeyInfo] Clearing issuer RDN for certificate " + ssObjectID);
						JDBCService.deleteBlob(dbConnection, rs, 2, JDBCBlobTable.CONFIGURATION_DATA);
						JDBCService.deleteBlob(dbConnection, rs, 6, JDBCBlobTable.CONFIGURATION_DATA);

						rs.close();
						rs = null;
						ps.close();
					}
					ps = dbConnection.prepareStatement("DELETE FROM CERTS_AND_PRI_KEY" + " WHERE OBJECT_ID = ?");
					ps.setString(1, ssObjectID);
					ps.execute();
					ps.close();
					// Fire an admin audit event for the deletion via reflection
					try {
						Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
						Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
						c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
						Field f_DELETE_ACTION = c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
						c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
						Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
						Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
						Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", new Class[] { int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class });
						String actionType = f_DELETE_ACTION.get(null).toString();
						m_fireAdminAuditEvent.invoke(null, new Object[] { f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(), System.currentTimeMillis(), "UserID", actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), ssObjectID, "Version 1" });

					} catch (Exception iee) {
						LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
						iee.printStackTrace();
					}
					ps = null;
				}
			}

		} catch (Exception e) {
			LogService.out.logException("Exception listing PrivateKeyInfo", e);
			e.printStackTrace();
		} finally {

			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing result set " + e.toString());
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing statement " + e.toString());
			}
			PrivateKeyInfo.freeDBConnection(dbConnection);
		}
	}

	public static void delete(SCIUserContext uctx, String ssObjectID) throws SQLException {
		PrivateKeyInfo.delete(uctx, ssObjectID,24);
	}

	public byte[] exportToPKCS12(String ssStorePass, String ssKeyPass) throws Exception {
		byte [] bOutput = null;
		ByteArrayOutputStream bos=null;
		int iCounter = 0;
		try {
			PrivateKey pKey = getPrivateKey();
			Certificate[] pkCerts = this.getCertificates();
			KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
			pkcs12Store.load(null, null);
			pkcs12Store.setKeyEntry("ExportedKey", pKey, ssKeyPass.toCharArray(), pkCerts);
			bos = new ByteArrayOutputStream();
			pkcs12Store.store(bos, ssStorePass.toCharArray());
			bos.close();
			bOutput = bos.toByteArray();

		} catch (Exception e) {
			bOutput = null;
			LogService.out.logException("Exception exporting to PKCS12",e);
			throw(e);
		} finally {
			try {
				if (bos != null) {
					bos.close();
					bos = null;
				}
			} catch (Exception e) {
				LogService.out.logException("Caught Exception",e);
			}
		}
		return(bOutput);
	}

	public static LinkedList listWhere(SCIUserContext uctx, String whereClause, String whereCriteria, String orderBy) {
		Connection dbConnection = null;
		LinkedList aList = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer query = null;

		try {
			if ( uctx != null )
				PrivateKeyInfo.internalCheck(uctx);

			dbConnection = getDBConnection();
			query = new StringBuffer();
			query.append("SELECT * " + "FROM CERTS_AND_PRI_KEY ");
			if (whereClause != null) {
				LogService.out.logDebug("The where clause is set to" + whereClause);
				query.append("WHERE " + whereClause);
				if (whereCriteria != null)
					if (whereCriteria.indexOf("\\_") != -1)
						query.append(" " + JDBCService.getNamedSQL(Conn.getDefaultPoolName(), "escapeString"));

				// exclude entries whose normalized issuer RDN is 'RSA'
				query.append(" AND (NORM_ISSUER_RDN !='RSA')");
			} else {
				whereClause = "(NORM_ISSUER_RDN !='RSA')";
				query.append("WHERE " + whereClause);
			}
			if (orderBy != null)
				query.append(" ORDER BY " + orderBy);
			ps = dbConnection.prepareStatement(query.toString());
			if (ps != null) {
				if (whereCriteria != null)
					ps.setString(1, whereCriteria);
				rs = ps.executeQuery();
				aList = new LinkedList();
				while (rs.next()) {
					PrivateKeyInfo anInfo = new PrivateKeyInfo();
					anInfo.getRecordFromResultSet(rs, dbConnection);
					aList.add(anInfo);
				}
			}

		} catch (Exception e) {
			LogService.out.logException("Exception listing PrivateKeyInfo", e);
		} finally {

			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing result set " + e.toString());
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing statement " + e.toString());
			}
			PrivateKeyInfo.freeDBConnection(dbConnection);
		}
		return aList;
	}

	private static Connection getDBConnection() throws Exception {
		Connection dbConnection = null;
		if (LogService.out.debug)
			LogService.out.logDebug("PrivateKeyInfo getting connection for pool dbNoTransPool");
		dbConnection = Conn.getConnection("dbNoTransPool");
		return dbConnection;
	}
	private static void freeDBConnection(Connection conn) {
		if (conn == null)
			return;
		if (LogService.out.debug)
			LogService.out.logDebug("PrivateKeyInfo freeing connection for pool dbNoTransPool");
		Conn.freeConnection(conn, "dbNoTransPool");
	}

	public static String genNewObjectID() {
		return SecurityUtil.createGUID();
	}

	public static String genNewUniqueKey() {
		return SecurityUtil.createYantraUniqueKey();
	}

	public static byte[] decodeToBytes(String ssInput) {
		byte[] bOutput = null;
		try {
			if (ssInput != null) {
				ByteArrayInputStream iStream = new ByteArrayInputStream(ssInput.getBytes("US-ASCII"));
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				SecurityFlatUtil.base64Decode(iStream, oStream);
				bOutput = oStream.toByteArray();
			}
		} catch (Exception e) {
			LogService.out.logException("Exception decoding string " + ssInput, e);
			bOutput = null;
		}
		return bOutput;
	}

	public static String encodeToString(byte[] bInput) {
		String ssOutput = null;
		try {
			// Just return null for invalid input
			if( bInput==null )
				return null;

			int iLen = bInput.length / 3 * 4;
			if (bInput.length % 3 != 0)
				iLen += 4;
			byte[] bOutput = new byte[iLen];

			SecurityFlatUtil.base64EncodeLine(bInput, bOutput, bInput.length);
			ssOutput = new String(bOutput, "US-ASCII");
		} catch (Exception e) {
			LogService.out.logException("[SystemCertificateInfo] Exception encoding bytes", e);
			ssOutput = null;
		}
		return ssOutput;
	}

	private static char[] decryptPassphrase(byte[] bInput) {
		try {
			if( m_bRootPassphrase==null ) {
				LogService.out.logError("[SystemCertificateInfo] not initialized correctly");
				return null;
			}

			SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
			byte[] decrypted = wrapper.decrypt(m_bRootPassphrase);
			return (new String(decrypted,"US-ASCII")).toCharArray();
		}catch(Exception e) {
			LogService.out.logException("[SystemCertificateInfo] Exception decrypting passphrase", e);
			return null;
		}
	}
	private static char[] decryptPassphraseWithException(byte[] bInput) throws Exception {

		if ( m_bRootPassphrase==null )
			throw( new Exception("Root Passphrase is not set."));

		SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
		byte[] decrypted = wrapper.decrypt(m_bRootPassphrase);
			return (new String(decrypted,"US-ASCII")).toCharArray();

	}

    //////////////////////////////////////////////////////////
    /////////////////// Passphrase Util Functions
    //////////////////////////////////////////////////////////


    // Decrypt passphrase with the given system passphrase and return it
    // in clear text
    private static char[] decryptPassphrase(byte[] bSystemPassphrase,
                                            byte[] bInput) {
        char[] Passphrase = null;
        byte[] b = null;
        try {
            SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
            b = wrapper.decrypt(bSystemPassphrase);
            // The decrypted bytes are turned into characters with the platform default charset.
            Passphrase = (new String(b)).toCharArray();
        } catch (Exception e) {
            LogService.out.
                    logException("[SystemCertificateInfo] Exception decrypting passphrase",
                                 e);
            // On any failure null is returned instead of an exception, so callers must check for
            // null.
            return null;
        }
        return Passphrase;
    }

    // Encrypt passphrase in clear text with the root passphrase.
    private static byte[] encryptPassphrase(char[] bInput) {
        byte[] b = null;
        try {
            // Without the root passphrase nothing can be encrypted, so null is returned and the
            // error is logged.
            if (m_bRootPassphrase == null) {
                LogService.out.
                        logError("[SystemCertificateInfo] not initialized correctly");
                return null;
            }

            SCIPBEWrapper wrapper = new SCIPBEWrapper();
            // create seed for encryption
            SecureRandom rnd = com.obbenor.security.provider.SCIRandom.
                    getRandom(); // make a random seed
            // A fresh random seed is drawn on every call, so encrypting the same passphrase twice
            // gives different output.
            byte[] seed = new byte[8]; // PBE seed is 8 bytes
            rnd.nextBytes(seed); // fill it with random bytes

            b = wrapper.encrypt(101,
                                m_bRootPassphrase,
                                seed,
                                (new String(bInput)).getBytes("US-ASCII")
                                );
        } catch (Exception e) {
            LogService.out.
                    logException("[SystemCertificateInfo] Exception encrypting passphrase",
                                 e);
            return null;
        }
        return b;
    }

    // Encrypt passphrase in clear text with the given system passphrase.
    private static byte[] encryptPassphrase(byte[] bSystemPassphrase,
                                            char[] bInput) {
        byte[] b = null;
        try {

            SCIPBEWrapper wrapper = new SCIPBEWrapper();
            // create seed for encryption
            SecureRandom rnd = com.obbenor.security.provider.SCIRandom.
                    getRandom(); // make a random seed
            byte[] seed = new byte[8]; // PBE seed is 8 bytes
            rnd.nextBytes(seed); // fill it with random bytes

            // Same as the root passphrase version, but keyed with the caller's system passphrase.
            // There is no null check on that passphrase; a failure shows up as a logged exception
            // and a null result.
            b = wrapper.encrypt(101,
                                bSystemPassphrase,
                                seed,
                                (new String(bInput)).getBytes("US-ASCII")
                                );
        } catch (Exception e) {
            LogService.out.
                    logException("[SystemCertificateInfo] Exception encrypting passphrase",
                                 e);
            return null;
        }
        return b;
    }


    //////////////////////////////////////////////////////////
    /////////////////// String output functions
    //////////////////////////////////////////////////////////

    // This shows the key usage as a string instead of a series of binary bits
    public String getUsageString(boolean bUseReturns) {
        StringBuffer ssOutput = new StringBuffer();
        String ssSpace = null;

        if (bUseReturns) {
            ssSpace = SecurityUtil.LINE_SEP;
        } else {
            ssSpace = " ";
        }

        if (m_bKeyUsageBits == null) {
            ssOutput.append("All");
        } else {
            if (m_bKeyUsageBits.length > 0 && m_bKeyUsageBits[0] != 0) {
                ssOutput.append("Digital signature");
            }
            if (m_bKeyUsageBits.length > 1 && m_bKeyUsageBits[1] != 0) {
                // The separator goes only between entries, never before the first one. An array
                // with every entry zero gives an empty string.
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Non repudiation");
                } else {
                    ssOutput.append("Non repudiation");
                }
            }
            if (m_bKeyUsageBits.length > 2 && m_bKeyUsageBits[2] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Key encryption");
                } else {
                    ssOutput.append("Key encryption");
                }
            }
            if (m_bKeyUsageBits.length > 3 && m_bKeyUsageBits[3] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Data encryption");
                } else {
                    ssOutput.append("Data encryption");
                }
            }
            if (m_bKeyUsageBits.length > 4 && m_bKeyUsageBits[4] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Key agreement");
                } else {
                    ssOutput.append("Key agreement");
                }
            }
            if (m_bKeyUsageBits.length > 5 && m_bKeyUsageBits[5] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Sign certs");
                } else {
                    ssOutput.append("Sign certs");
                }
            }
            if (m_bKeyUsageBits.length > 6 && m_bKeyUsageBits[6] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Sign CRLs");
                } else {
                    ssOutput.append("Sign CRLs");
                }
            }
            if (m_bKeyUsageBits.length > 7 && m_bKeyUsageBits[7] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Encrypt only");
                } else {
                    ssOutput.append("Encrypt only");
                }
            }
            if (m_bKeyUsageBits.length > 8 && m_bKeyUsageBits[8] != 0) {
                if (ssOutput.length() > 0) {
                    ssOutput.append(ssSpace + "Decrypt only");
                } else {
                    ssOutput.append("Decrypt only");
                }
            }
        }
        return ssOutput.toString();
    }

    /**
     * Converts the representation of this class into its string representation.
     *
     * @return a string representation of this class.
     */
    @Override
    public String toString() {
        StringBuffer ssOutput = new StringBuffer();

        ssOutput.append("PrivateKeyInfo for ID= ");
        ssOutput.append(m_ssObjectID);
        ssOutput.append(SecurityUtil.LINE_SEP + "Name= ");
        ssOutput.append(m_ssName);
        ssOutput.append(SecurityUtil.LINE_SEP + "Userid= ");
        ssOutput.append(m_ssUserName);
        ssOutput.append(SecurityUtil.LINE_SEP + "CreateDate= ");
        ssOutput.append(m_Createdate);
        ssOutput.append(SecurityUtil.LINE_SEP + "Issuer= ");
        ssOutput.append(m_ssCertIssuerRDN);
        ssOutput.append(SecurityUtil.LINE_SEP + "Serial= ");
        ssOutput.append(m_CertIssuerSerial);
        ssOutput.append(SecurityUtil.LINE_SEP + "Subject= ");
        ssOutput.append(m_ssCertSubjectRDN);
        ssOutput.append(SecurityUtil.LINE_SEP + "Usage= ");

        // Unlike getUsageString, every usage here starts on its own line, including "All".
        if (m_bKeyUsageBits == null) {
            ssOutput.append(SecurityUtil.LINE_SEP + "All");
        } else {
            if (m_bKeyUsageBits.length > 0 && m_bKeyUsageBits[0] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Digital signature");
            }
            if (m_bKeyUsageBits.length > 1 && m_bKeyUsageBits[1] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Non repudiation");
            }
            if (m_bKeyUsageBits.length > 2 && m_bKeyUsageBits[2] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Key encryption");
            }
            if (m_bKeyUsageBits.length > 3 && m_bKeyUsageBits[3] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Data encryption");
            }
            if (m_bKeyUsageBits.length > 4 && m_bKeyUsageBits[4] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Key agreement");
            }
            if (m_bKeyUsageBits.length > 5 && m_bKeyUsageBits[5] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Sign certs");
            }
            if (m_bKeyUsageBits.length > 6 && m_bKeyUsageBits[6] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Sign CRLs");
            }
            if (m_bKeyUsageBits.length > 7 && m_bKeyUsageBits[7] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Encrypt only");
            }
            if (m_bKeyUsageBits.length > 8 && m_bKeyUsageBits[8] != 0) {
                ssOutput.append(SecurityUtil.LINE_SEP + "Decrypt only");
            }
        }

        // There is no "=" after this label, so the date or "empty" follows the label directly.
        ssOutput.append(SecurityUtil.LINE_SEP + "NotBefore");
        if (m_NotBefore != null) {
            ssOutput.append(m_NotBefore);
        } else {
            ssOutput.append("empty");
        }
        ssOutput.append(SecurityUtil.LINE_SEP + "NotAfter");
        if (m_NotAfter != null) {
            ssOutput.append(m_NotAfter);
        } else {
            ssOutput.append("empty");
        }
        //Display status information
        ssOutput.append(SecurityUtil.LINE_SEP + "Status = " + m_iStatus);
        ssOutput.append(SecurityUtil.LINE_SEP + "KeyStoreType = " + m_ssKeyStoreUsed);

        // The HSM line is derived from the key store type.
        if (getStoreKeyOnHSM(m_ssKeyStoreUsed)) {
            ssOutput.append(SecurityUtil.LINE_SEP + "Key on HSM = true");
        } else {
            ssOutput.append(SecurityUtil.LINE_SEP + "Key on HSM = false");
        }
        if (m_ssOCSPInfo != null) {
            ssOutput.append(SecurityUtil.LINE_SEP + "OCSP Info = " + m_ssOCSPInfo);
        }
        ssOutput.append(SecurityUtil.LINE_SEP);
        return ssOutput.toString();
    }

    /**
     * The user must verify and also hold the keycert view permission. Both failures throw the same
     * message, so the cause is not revealed.
     */
    public static void internalCheck(SCIUserContext uctx) throws Exception {
        if (!SCIUserDB.verifyUser(uctx)) {
            throw new Exception("Not authorized");
        }
        if (!SCIPermission.checkPermission(uctx.getRole().getPermission(), "keycert", "view")) {
            throw new Exception("Not authorized");
        }
    }

    /**
     * Gets certificate validation period.
     *
     * @return certificate validation period.
     */
    public String getValidDateString() {
        StringBuffer s = new StringBuffer();
        SimpleDateFormat sdf =
                PlatformDateFormat.getDateInstance(PlatformDateFormat.SHORT);
        // Both dates must be set. Unlike toString, this method has no handling for null dates.
        s.append(sdf.format(m_NotBefore));
        s.append(" - ");
        s.append(sdf.format(m_NotAfter));
        return s.toString();
    }


    //////////////////////////////////////////////////////////
    /////////////////////// Parsing functions
    //////////////////////////////////////////////////////////


    // Return the parsed name value pairs, will be empty if not available
    public NameValuePairs getParsedSubjectData() {
        return getParsedData(m_ssCertSubjectRDN);
    }

    // Return the parsed name value pairs, will be empty if not available
    public NameValuePairs getParsedIssuerData() {
        return getParsedData(m_ssCertIssuerRDN);
    }

    /**
     * Parses a comma separated RDN string into name value pairs.
     *
     * @param indata the RDN string, may be null
     * @return the parsed pairs, empty if indata is null
     */
    private final NameValuePairs getParsedData(String indata) {
        // The result is empty for a null RDN, never null.
        NameValuePairs nv = new NameValuePairs();
        if (indata == null) return nv;

        // The RDN is split on every comma, so a comma inside a value splits that value. Tokens
        // without '=' are dropped.
        StringTokenizer toks = new StringTokenizer(indata, ",");
        while (toks.hasMoreTokens()) {
            String s = (String) toks.nextToken();
            int pos = s.indexOf("=");
            if (pos != -1) {
                String name = s.substring(0, pos).trim();
                String value = s.substring(pos + 1).trim();
                // Pairs whose value is empty after trimming are skipped. Other values go through
                // processHexDump, so a hex dump value gets its decoded text added.
                if (value == null || value.length() <= 0) { // skip name = value pairs without values
                    continue;
                }
                value = processHexDump(value);
                nv.addElement(name, value);
            }
        }
        return nv;
    }


    //Code used to check create
    public static boolean isNameUnique(SCIUserContext uctx,
                                       String ssName) { // to validate this cert info name is NOT already in database
        boolean bReturn = true;
        Connection dbConnection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // A null context skips the authorization check.
            if (uctx != null) {
                internalCheck(uctx);
            }
            dbConnection = getDBConnection();
            ps =
                    dbConnection.prepareStatement("SELECT OBJECT_ID FROM CERTS_AND_PRI_KEY WHERE upper(NAME)=?");
            if (ps != null) {
                if (LogService.out.debug) {
                    LogService.out.
                            logDebug("Checking for unique PrivateKeyInfo name " + ssName);
                }
                // Both sides are upper-cased, so names that differ only in case count as
                // duplicates.
                ps.setString(1, ssName.toUpperCase());
                rs = ps.executeQuery();
                if (rs.next()) { // Found an entry, the name is not unique
                    if (LogService.out.debug) {
                        LogService.out.
                                logDebug("PrivateKeyInfo name " + ssName + " found");
                    }
                    bReturn = false;
                }
            }

        } catch (Exception e) {
            LogService.out.logException("Exception checking PrivateKeyInfo", e);
            // Any failure, including a failed authorization or a null name, reports the name as
            // not unique.
            bReturn = false;
            return bReturn;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                if (LogService.out.debug) {
                    LogService.out.
                            logDebug("Nonfatal error closing result set " +
                                     e.toString());
                }
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                if (LogService.out.debug) {
                    LogService.out.
                            logDebug("Nonfatal error closing statement " +
                                     e.toString());
                }
            }
            // Result set and statement close errors are logged at debug level only, so the
            // connection is always released.
            freeDBConnection(dbConnection);
        }

        return bReturn;
    }

    /**
     * Used for testing/debug purpose. Decodes and decrypts the given encoded passphrase
     * without checking initialization
     */
    public static char[] test(String ssInput) throws Exception {
        byte[] b = decodeToBytes(ssInput);
        char[] Passphrase = decryptPassphrase(b);
        return Passphrase;
    }

    /* Decrypts the passphrase of a known system key to check if the passphrase is correct or not.
     * Method returns true if the passphrase is correct, false otherwise.
     */
    public static boolean ensurePassphraseSetAndCorrect() {
        // System keys are tried in a fixed order, and the first one found is used to test the
        // passphrase.
        PrivateKeyInfo pInfo = null;
        pInfo = getInstanceByName(null, "OpsKey"); //Try for OpsKey first.
        if (pInfo == null) {
            pInfo = getInstanceByName(null, "OpsDrv"); //if OpsKey isn't found, try for OpsDrv
        }
        if (pInfo == null)
        {
            pInfo = getInstanceByName(null, "UIKey"); //if OpsDrv isn't found, try for UIKey
        }
        if (pInfo == null)
        {
            pInfo = getInstanceByName(null, "B2BHttp"); //if UIKey isn't found, try for B2BHttp
        }
        
        // With none of the keys present, the passphrase cannot be checked. Only an answer of "y"
        // continues, and it returns true without any check. Any other answer, end of input or a
        // read error exits the JVM.
        if (pInfo == null) {
            // If none of the keys is found, the passphrase cannot be checked.
            // Ask the user to manually continue from this point onwards or abort.
            System.out.println("Cannot determine if the system passphrase is correct or not. Do you want to continue?[N/y]");
            BufferedReader rd = new BufferedReader(new InputStreamReader(System.in));
            try {
                String retVal = rd.readLine();
                if ((retVal != null) && (retVal.equalsIgnoreCase("y"))) {
                    return true;
                } else {
                    System.out.println("Aborted.");
                    BaseUtil.exitForJVMBug(0);
                }
            } catch (IOException ioe) {
                System.out.println("Aborted.");
                BaseUtil.exitForJVMBug(0);
            }
        }

        try {
            // Any exception from decryption is taken to mean the passphrase is wrong.
            decryptPassphraseWithException(pInfo.getEncryptedStorePass());
        } catch (Exception ex1) {
            return false;
        }
        return true;

    }



    /*
     * If the RDN value is a '#' hex dump of a DER string type, appends the decoded
     * ASCII text in brackets. Otherwise, or on any error, returns the input unchanged.
     */
    public static String processHexDump(String ssInput) {
        String ssOutput = ssInput;
        String ssDataToProcess = null;
        try {
            // Only values starting with '#' and at least five characters long (the '#', two tag
            // digits and two length digits) are treated as hex dumps. Anything else, and any
            // failure below, returns the input unchanged.
            if (ssInput != null && ssInput.length() > 0 &&
                ssInput.charAt(0) == '#' && ssInput.length() >= 5) {
                int iLength = 0;
                // This is a hex dump
                // Get the first RDN string
                String tagString = ssInput.substring(1, 2);
                // The tag is the first byte, read from the two hex digits after '#'. The accepted
                // values are the ASN.1 universal tags for character string types; any other tag is
                // rejected, so the value stays as given.
                int iTag = Integer.parseInt(ssInput.substring(1, 3), 16);
                if (iTag != 12 && (iTag < 18 || iTag > 22) &&
                    (iTag < 25 || iTag > 30)) { // if the tag was not a string type
                    throw new Exception("Input data tag not a string type: " + iTag + " " + tagString + " data "
                            + ssInput);
                }

                int iLengthType = Integer.parseInt(ssInput.substring(3, 5),
                                                   16);
                // If the high bit is off, this is a short form number of characters
                if (((byte) iLengthType & ~0x7f) == 0) {
                    iLength = (byte) iLengthType & 0x7f;
                    ssDataToProcess = ssInput.substring(5);
                } else {
                    // This is long form length, find out how many
                    // length bytes we have
                    int iLengthBytes = (byte) iLengthType & 0x7f;
                    if ( (ssInput.length() - 5) * 2 < iLengthBytes) {
                        throw new Exception(
                                "Long form length looks does not have enough characters: data " +
                                ssInput );
                    }
                    iLength = Integer.parseInt(ssInput.substring(5,
                            5 + iLengthBytes * 2), 16);
                    if (((ssInput.length() - 5) % 2) != 0) {
                        throw new Exception(
                                "Input data length bytes not a multiple of 2: data " +
                                ssInput);
                    }

                    ssDataToProcess = ssInput.substring(5 +
                            iLengthBytes * 2);
                }

                // Each data byte takes two hex digits. For example, "#0C03" followed by six hex
                // digits passes this check, because length 3 needs exactly 6 digits; five or seven
                // digits would be rejected.
                if (ssDataToProcess.length() != iLength * 2) {
                    throw new Exception(
                            "Input data length not equal to expected length: data " + ssInput);
                }
                // Convert all input data to upper case
                ssDataToProcess = ssDataToProcess.toUpperCase();

                // Make sure all the data is a hex character
                for (int i = 0; i < ssDataToProcess.length(); ++i) {
                    // Checked before decoding because indexOf returns -1 for a non-hex character,
                    // which would otherwise turn into a wrong byte value instead of an error.
                    if ("0123456789ABCDEF".indexOf(ssDataToProcess.charAt(i)) < 0) {
                        throw new Exception(
                                "Input data does not contain only hex digits: data " + ssInput);
                    }
                }

                // On success the decoded text is added in brackets after a CRLF, and the original
                // hex dump is kept in front of it.
                ssOutput = ssOutput + "\r\n [";
                int iChar = 0;
                byte[] bTemp = new byte[iLength];
                for (int i = 0; i < ssDataToProcess.length(); i += 2) {
                    // convert from 2 character string to number
                    iChar = "0123456789ABCDEF".indexOf(ssDataToProcess.
                            charAt(i)) *
                            16;
                    iChar += "0123456789ABCDEF".indexOf(ssDataToProcess.
                            charAt(i + 1));
                    // i is always even here, so (i + 1) / 2 equals i / 2: the pair at digits 4 and
                    // 5 fills byte 2.
                    bTemp[ (i + 1) / 2] = (byte) iChar;
                }
                // Bytes outside the ASCII range decode to the replacement character instead of
                // throwing.
                ssOutput = ssOutput + new String(bTemp, "US-ASCII");
                ssOutput = ssOutput + "]";
            }
        } catch (Exception e) {
            if (LogService.out.debug) {
                LogService.out.logException(
                        "Non critical exception processing RDN string for hex dump", e);
            }
            ssOutput = ssInput; // return just the original data since nothing worked
        }
        return ssOutput;
    }

    /**
     * Gets the names of all certificate entries in the system whose keys are
     * not stored on an HSM.
     *
     * @param filter filter on the name or object id containing the filter.
     * @return an arrayList of entries.
     */
    public static ArrayList getAvailableCertificateNamesForExporting(String filter) throws Exception {

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        String escapeString = null;
        StringBuffer sqlQuery = new StringBuffer();
        ArrayList names = new ArrayList();

        // Query for the certificate information that matches the filter.
        sqlQuery.append("SELECT NAME, OBJECT_ID, KEY_STORE_TYPE FROM CERTS_AND_PRI_KEY");

        // if there is a filter name construct the query with the filter
        if (filter != null) {
            // Names and object ids are both matched as case-insensitive substrings.
            sqlQuery.append(" WHERE upper(NAME) like  ? ");
            // is there filter name has escape chars ?
            if ( filter.indexOf("\\_") != -1 ){
                escapeString = JDBCService.getNamedSQL(Conn.getDefaultPoolName(), "escapeString");
                sqlQuery.append(escapeString);
            }
            sqlQuery.append(" OR upper(OBJECT_ID) like ? ");
            if ( filter.indexOf("\\_") != -1 )
                sqlQuery.append(escapeString);
        }
        sqlQuery.append(" ORDER BY upper(NAME) ASC");

        try {
            conn = getDBConnection();
            pstmt = conn.prepareStatement(sqlQuery.toString());

            if (filter != null) {
                // Both placeholders get the same upper-cased value wrapped in '%'. For example,
                // the filter "ops" becomes "%OPS%".
                pstmt.setString(1, "%" + filter.toUpperCase() + "%");
                pstmt.setString(2, "%" + filter.toUpperCase() + "%");
            }

            rs = pstmt.executeQuery();

            while (rs.next()) {
                String name = rs.getString("NAME");
                String objectId = rs.getString("OBJECT_ID");
                String storeType=rs.getString("KEY_STORE_TYPE");
               // Entries whose key store type puts the key on an HSM are left out. The others are
               // listed as "name (objectId)", sorted by upper-cased name.
               if(!getStoreKeyOnHSM(storeType)){
                    names.add(name + " (" + objectId + ")");
                }
            }
        } catch (Exception ex) {
            // The trace is printed and the exception rethrown. Close failures in the finally block
            // are ignored, so they never hide it.
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException sqle) { BaseUtil.noop(); }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
            catch (SQLException sqle) { BaseUtil.noop(); }
            freeDBConnection(conn);
        }
        return names;
    }


    /**
     * Check if a keypair is NIST compliant based on the chosen algorithm and the key length.
     * The default logger is used.
     */
    public boolean isNISTCompliant() {
        return isNISTCompliant(null);
    }

    /**
     * Check if a keypair is NIST compliant based on the chosen algorithm and the key length
     *
     * @param log logger
     */
    public boolean isNISTCompliant(Logger log) {
        boolean bCompliant = true;
        // In security mode 1 no check runs, and the key is reported as compliant.
        if (SCISecurityMode.SECURITY_MODE != 1) {
            try {
                Certificate systemCert = getCertificateWithoutChecking();
                SCICrypto.AlgorithmRestrictionCheckWithAlias(systemCert, getName());
                SecurityUtil.checkSigningAlgForECKey((java.security.cert.X509Certificate) systemCert);
                // With the default m_ssVerifyOnUse of "none", the auth chain check is skipped.
                if (m_ssVerifyOnUse.indexOf("authchain") >= 0 ) {
                    try {
                        CertificateInfoBase.isCertAuthChainNISTCompliant(systemCert);
                    } catch (Exception exx) {
                        // This is the only assignment of the flag, so after one failed chain check
                        // it stays false for the life of this object.
                        authChainValidation = false;
                        String msg = "Auth chain check failed for " + getName() + ". " + exx.getMessage();
                        if (log != null) {
                            log.logError(msg);
                        } else {
                            LogService.out.logError(msg);
                        }
                        // Rethrown so that the general catch below also marks the key as
                        // non-compliant.
                        throw exx;
                    }
                }
           } catch (com.obbenor.security.nist.InvalidAlgorithmException ex) {
                if (log != null) {
                    log.logError(ex.getMessage());
                }
                else {
                    LogService.out.logError(ex.getMessage());
                }
                bCompliant = false;
            } catch (java.lang.Exception ex) {
                String msg = "Can't determine if the certificate is NIST compliant or not";
                if (log != null) {
                    log.logException(msg, ex);
                }
                else {
                    LogService.out.logException("Can't determine if the certificate is NIST compliant or not", ex);
                }
                bCompliant = false;
            }
        }
        return bCompliant;
    }

    /**
     * True until an auth chain check in isNISTCompliant fails.
     */
    public boolean isAuthChainValidationSuccessful() {
        return authChainValidation;
    }

  /**
   * args[0] is the root passphrase and args[1] the entry name. The entry found is printed and then
   * deleted.
   */
  public static void main(String[] args)
  {
  	try
  	{
        setRootPassphrase(args[0].getBytes());
        PrivateKeyInfo pk = ((PrivateKeyInfo) PrivateKeyInfo.getInstanceByName(null, args[1]));
        if(pk!=null) {
        	System.out.println(pk);
        	PrivateKeyInfo.delete(null, pk.getObjectID());
        }
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
    }
  		      	
  }
  
  public static String add
  (
  
  	SCIUserContext uctx, 

	String ssName,
  
    String ssUserName,
    
    
    java.security.cert.Certificate[] certList,
    
    
    java.security.PrivateKey theKey,
    

	String ssStorePassphrase,


    String ssKeyPassphrase,
    
 
    String ssVerifyOnUse,
    boolean isEdit, //false=add, true=edit
    String objId
    
  )
  {
  	// Uses no OCSP info, the default keystore type and provider, and a newly generated object ID.
  	return add(
  			uctx,
  			ssName, 
  			ssUserName, 
  			certList,
  			theKey,
  			ssStorePassphrase,
  			ssKeyPassphrase,
  			ssVerifyOnUse,
  			null,
  			null,
  			null,
  			null,
  			isEdit,
  			objId);
   }
  
  /**
   * Stores a key and its chain as a serialized keystore in one CERTS_AND_PRI_KEY row, inserting a
   * new row, or, when isEdit is true, updating the row objId. Returns the allocated object ID, or
   * null when any step fails; failures are logged rather than thrown.
   */
  public static String add
  (
  
  	SCIUserContext uctx, 

	String ssName,
  
    String ssUserName,
    
    
    java.security.cert.Certificate[] certList,
    
    
    java.security.PrivateKey theKey,
    

	String ssStorePassphrase,


    String ssKeyPassphrase,
    
 
    String ssVerifyOnUse,
    
    String ssOCSPInfo, 
    
    //keystore type and provider to use instead of the defaults
    String keyStoreTmpType,
    String keyStoreTmpProvider,
    
    //object ID to use instead of generating a new one
    String assignedObjectID,
    
    boolean isEdit, //false=add, true=edit
    String objId
    
  )
  {
    String ssOID = null;
    
    Connection dbConnection=null;
    
    try
    {
        // A null user context skips the access check.
        if(uctx!=null) PrivateKeyInfo.internalCheck(uctx);
    
	    //the end cert is the first in the chain
	    X509Certificate tempCert = (X509Certificate)certList[0];  
	    
	    //Get issuer and subject info for the end cert
	    String ssIssuerRDN=tempCert.getIssuerDN().toString();
	    String ssIssuerSerial=tempCert.getSerialNumber().toString();
	    String ssSubjectRDN=tempCert.getSubjectDN().toString();
	    
	    //And key usage
	    boolean bKeyUsage[]=tempCert.getKeyUsage(); //ext
	    byte[] bKeyUsageBits=null;
	    // getKeyUsage returns null when the certificate has no key usage extension, and
	    // KEY_USAGE_BITS is then stored as null. Otherwise each flag becomes one byte, e.g.
	    // {true,false,true} becomes {1,0,1} before encoding.
	    if(bKeyUsage!=null)
	    {	
	      bKeyUsageBits=new byte[bKeyUsage.length]; //zeros
	      int iCounter=0;
	      for(iCounter=0; iCounter<bKeyUsage.length; iCounter++)
	      {
	        if(bKeyUsage[iCounter])
	        {
	          bKeyUsageBits[iCounter]=1;
	        }
	        else
	          bKeyUsageBits[iCounter]=0;
	      }
	    }
	    
	    //and validity period
	    Date NotBefore=tempCert.getNotBefore();;
	    Date NotAfter=tempCert.getNotAfter();
	    
	    String ssKeyUsageBits=null;
	    
	    
	    if(bKeyUsageBits!=null)
	      ssKeyUsageBits=encodeToString(bKeyUsageBits);
	    
	    //And allocate an ID for it
	    if(assignedObjectID!= null)
	         ssOID=assignedObjectID;
	    else if(isEdit && objId!=null)
	         ssOID=objId;
	    else
	         ssOID=genNewObjectID();
	    
	    //Create the keystore that holds the key and chain
	    KeyStore keyStore=null;
	    String ssKeyStoreType=m_ssKeyStoreType;
	    String ssKeyStoreAlias="Key";
	    // Both the type and the provider must be given. If only one is given, the static defaults
	    // are used. The chosen type is the one recorded in KEY_STORE_TYPE.
	    if(keyStoreTmpType!= null && keyStoreTmpProvider!=null )
	    {
	      ssKeyStoreType=keyStoreTmpType;
	      keyStore=KeyStore.getInstance(keyStoreTmpType, keyStoreTmpProvider);
	    }
	    else
	    {
	      keyStore=KeyStore.getInstance(m_ssKeyStoreType, m_ssKeyStoreProvider);
	    }
	     
	    // Keystore types flagged by getUseAliasToStoreKey get a per-object alias taken from objId
	    // when editing, or from the new ID otherwise. All other types use the fixed alias "Key",
	    // which convertKeyStores reads back. The else belongs to the inner if.
	    if ( getUseAliasToStoreKey(ssKeyStoreType) )
	    	if(objId!=null) 
	    		 ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(objId);
	    	else
	    		ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(ssOID);
		    
	    //Use the store passphrase or not, depending on whether one was given
	    if(ssStorePassphrase==null)
	    {
	      // Loading from a null stream creates an empty store to fill.
	      keyStore.load(null, null);
	    }
	    else
	    {
	      keyStore.load(null, ssStorePassphrase.toCharArray());
	    }
	    
	    //load the data
	    
	    keyStore.setKeyEntry
	    (
	      ssKeyStoreAlias, 
	      theKey, 
	      ssKeyPassphrase.toCharArray(),
	      certList
	    );
	
	    //create an output stream to save it
	    ByteArrayOutputStream oStream=new ByteArrayOutputStream();
	
	    //store it in the local storage object
	    if(ssStorePassphrase==null)
	    {
	      // The same passphrase choice as in the load above is used to protect the serialized
	      // store.
	      keyStore.store(oStream, null);
	    }
	    else
	    {
	      keyStore.store(oStream, ssStorePassphrase.toCharArray());
	    }
	
	    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works below.
	    oStream.close();
	    
	    //Encrypt and save the passphrases; the store passphrase may be null
	    byte[] bStorePassphrase=null;
	    String ssECStorePassphrase=null;
	    // A null store passphrase leaves STORE_PASSWORD null. If encryption fails, the method
	    // returns before any connection is taken.
	    if(ssStorePassphrase!=null)
	    {
	      bStorePassphrase=encryptPassphrase(ssStorePassphrase.toCharArray());
	      if(bStorePassphrase==null)
	      {
	        LogService.out.logError("[SystemCertificateInfo] Failure saving keystore access info");
	        return null;
	      }
	      else
	        ssECStorePassphrase=encodeToString(bStorePassphrase);
	    }
	    // The key passphrase is required; it was already used in setKeyEntry.
	    byte[] bKeyPassphrase=encryptPassphrase(ssKeyPassphrase.toCharArray());
	    if(bKeyPassphrase==null)
	    {
	      LogService.out.logError("[SystemCertificateInfo] Failure saving key access info");
	      return null;
	    }
	    String ssECKeyPassphrase=encodeToString(bKeyPassphrase);
	    
	    //save it
        dbConnection = getDBConnection();
		if (isEdit == false ) {  // add 
	    	// The 30 placeholders must follow the column list in order. RAW_STORE and
	    	// RAW_STORE_NEW both receive the same serialized store (15 and 30). Issuer and subject
	    	// RDN go in as UTF-8 blobs.
	    	PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO CERTS_AND_PRI_KEY (OBJECT_ID, NAME, USERNAME, CREATE_DATE, CERT_ISSUER_RDN, CERT_ISSUER_SERIAL, CERT_SUBJECT_RDN, KEY_USAGE_BITS, NOT_BEFORE, NOT_AFTER, STATUS, STORE_PASSWORD, KEY_PASSWORD, KEY_STORE_TYPE, RAW_STORE, NORM_ISSUER_RDN, NORM_SUBJ_RDN, MODIFIED_DATE, MODIFIED_BY, VERIFY_ON_USE, OCSP_INFO, CERTIFICATE_KEY, LOCKID, CREATETS, MODIFYTS, CREATEUSERID, MODIFYUSERID, CREATEPROGID, MODIFYPROGID, RAW_STORE_NEW) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	    	ps.setString(1, ssOID);
    	    ps.setString(2, ssName);
    	    ps.setString(3, ssUserName);
    	    ps.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));  //times are in millis
    	    JDBCService.setBlob(dbConnection, ps, 5, ssIssuerRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    ps.setString(6, ssIssuerSerial);
    	    JDBCService.setBlob(dbConnection, ps, 7, ssSubjectRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    ps.setString(8, ssKeyUsageBits);
    	    ps.setTimestamp(9, new java.sql.Timestamp(NotBefore.getTime()));
    	    ps.setTimestamp(10, new java.sql.Timestamp(NotAfter.getTime()));
    	    // New rows start with STATUS 0 and LOCKID 1.
    	    ps.setInt(11,0);  // STATUS
    	    ps.setString(12,ssECStorePassphrase);
    	    ps.setString(13,ssECKeyPassphrase);
    	    ps.setString(14,ssKeyStoreType);
    	    JDBCService.setBlob(dbConnection, ps, 15, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    // Index 0 gives the normalized issuer DN and index 1 the subject DN, for
    	    // NORM_ISSUER_RDN and NORM_SUBJ_RDN.
    	    ps.setString(16, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 0));
    	    ps.setString(17, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 1));
    	    ps.setTimestamp(18, new java.sql.Timestamp(System.currentTimeMillis()));
    	    ps.setString(19,ssUserName); // MODIFIED_BY
    	    ps.setString(20,ssVerifyOnUse);
    	    ps.setString(21,ssOCSPInfo);
    	    ps.setString(22,genNewUniqueKey());
    	    ps.setInt(23,1); //  LOCKID
    	    ps.setTimestamp(24, new java.sql.Timestamp(System.currentTimeMillis()));
    	    ps.setTimestamp(25, new java.sql.Timestamp(System.currentTimeMillis()));
    	    ps.setString(26,ssUserName);
    	    ps.setString(27, ssUserName);  // MODIFYUSERID
    	    ps.setString(28,"PrivateKeyInfo");
    	    ps.setString(29,"PrivateKeyInfo"); // MODIFYPROGID
    	    JDBCService.setBlob(dbConnection, ps, 30, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    
    	    ps.executeUpdate();
    	    
    	    ps.close();
			
		} else {  // editing version
			
    	    // Editing reads the existing row to get the blob IDs of the issuer RDN, subject RDN
    	    // and raw store. Those blobs are rewritten in place, which is why the UPDATE has no
    	    // placeholders for them.
    	    PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(objId);
    	    
	    	PreparedStatement ps = dbConnection.prepareStatement("UPDATE CERTS_AND_PRI_KEY SET NAME = ?, USERNAME = ?, CREATE_DATE = ?, CERT_ISSUER_SERIAL = ?, KEY_USAGE_BITS = ?, NOT_BEFORE = ?, NOT_AFTER = ?, STATUS = ?, STORE_PASSWORD = ?, KEY_PASSWORD = ?, KEY_STORE_TYPE = ?, NORM_ISSUER_RDN = ?, NORM_SUBJ_RDN = ?, MODIFIED_DATE = ?, MODIFIED_BY = ?, VERIFY_ON_USE = ?, OCSP_INFO = ?, CERTIFICATE_KEY = ?, LOCKID = ?, MODIFYTS = ?, MODIFYUSERID = ?, MODIFYPROGID = ? WHERE OBJECT_ID = ?");
    	    ps.setString(1, ssName);
    	    ps.setString(2, ssUserName);
    	    ps.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));  //times are in millis
    	    JDBCService.updateBlob(dbConnection, pkInfo.m_ssCertIssuerRDNOID, ssIssuerRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    ps.setString(4, ssIssuerSerial);
    	    JDBCService.updateBlob(dbConnection, pkInfo.m_ssCertSubjectRDNOID, ssSubjectRDN.getBytes("UTF-8"), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    ps.setString(5, ssKeyUsageBits);
    	    ps.setTimestamp(6, new java.sql.Timestamp(NotBefore.getTime()));
    	    ps.setTimestamp(7, new java.sql.Timestamp(NotAfter.getTime()));
    	    ps.setInt(8,0);  // STATUS
    	    ps.setString(9,ssECStorePassphrase);
    	    ps.setString(10,ssECKeyPassphrase);
    	    ps.setString(11,ssKeyStoreType);
    	    JDBCService.updateBlob(dbConnection, pkInfo.m_ssRawStoreOID, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
    	    ps.setString(12, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 0));
    	    ps.setString(13, CertificateInfoBase.getNormalizedDNInfo(tempCert.getEncoded(), 1));
    	    ps.setTimestamp(14, new java.sql.Timestamp(System.currentTimeMillis()));
    	    ps.setString(15,ssUserName); // MODIFIED_BY
    	    ps.setString(16,ssVerifyOnUse);
    	    ps.setString(17,ssOCSPInfo);
    	    ps.setString(18,genNewUniqueKey());
    	    ps.setInt(19,1); //  LOCKID
    	    ps.setTimestamp(20, new java.sql.Timestamp(System.currentTimeMillis()));
    	    ps.setString(21,ssUserName);
    	    ps.setString(22,"PrivateKeyInfo");
    	    // Parameter 23 binds the WHERE OBJECT_ID clause.
    	    ps.setString(23,objId); 
    	    ps.executeUpdate();
    	    ps.close();
		    
    	    // Drops cached copies of this key and certificate so later lookups read the updated
    	    // row.
    	    Controller.removeKeyCacheEntry(objId);
    	    Controller.removeSystemCertCacheEntry(objId);
    	    Controller.removeSystemCertChainCacheEntry(objId);
			
		}
	    
	    // The audit classes are resolved by reflection, so this class needs none of them at
	    // compile time. Any failure here is only logged: the row is already written, and the
	    // returned ID is not affected.
	    try// fire audit event
	    {
            Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
            Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
            Field  f_CREATE_ACTION = c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
            Field  f_DELETE_ACTION = c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
            Field  f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
            Field  f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
            Field  f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");   
            Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", Integer.TYPE, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class) ;
            String actionType = (isEdit ? f_MODIFY_ACTION : f_CREATE_ACTION).get(null).toString();
            m_fireAdminAuditEvent.invoke(null, f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(), System.currentTimeMillis(), ssUserName, actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), ssName, "Version 1");
	    }
		catch (Exception iee)
		{
			LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
			iee.printStackTrace();
		}
    }
    catch(Exception e)
    {
      LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
      ssOID=null;
      e.printStackTrace();
    }
	finally {
	  // Runs on every path, including the early null returns, which happen before a connection is
	  // taken.
	  if(dbConnection!=null) freeDBConnection(dbConnection);

	}

    //return the object ID which we assigned
    return ssOID;
  }
  
  /**
   * Splits the issuer RDN on ',' and then '='. A part without exactly one '=' is skipped, and a
   * repeated attribute overwrites the earlier one. For example "CN=Foo, O=Bar, C=US" gives
   * {CommonName=Foo, Organization=Bar, Country=US}. A value that contains a comma is cut at the
   * comma. Only the four attributes below are kept.
   */
  public Map<String,String> getCertIssuerRDNDetails () {
	  Map aMap = new HashMap();
	  
	  String[] s1 = m_ssCertIssuerRDN.split(",");
	  String[] s2 = null;
	  
	  for ( int i=0; i<s1.length; i++ ) {
		  s2 = s1[i].split("=");
		  
		  if ( s2!=null && s2[0] != null && s2.length==2 ) {
			  if ( "EmailAddress".equalsIgnoreCase(s2[0].trim()) || "E".equalsIgnoreCase(s2[0].trim()) )  
				  aMap.put("EmailAddress", s2[1].trim() );
				  else
			  if ( "Country".equalsIgnoreCase(s2[0].trim()) || "C".equalsIgnoreCase(s2[0].trim()) )
				  aMap.put("Country", s2[1].trim() );
				  else
			  if ( "Organization".equalsIgnoreCase(s2[0].trim()) || "O".equalsIgnoreCase(s2[0].trim()) )
			  		aMap.put("Organization", s2[1].trim() );
			  		else
			  if ( "CommonName".equalsIgnoreCase(s2[0].trim()) || "CN".equalsIgnoreCase(s2[0].trim()) )
				  	aMap.put("CommonName", s2[1].trim() );
				  	
		  }
	  }
	   
	  return aMap;
  }

  /**
   * Counts whole-day steps from NotBefore until NotAfter is reached, so a partial day counts as a
   * full one. From 10:00 on one day to 09:00 two days later gives "2", and equal dates give "0".
   * The loop runs once per day of validity.
   */
  public String getDuration() {
	  
	  Calendar startDate = Calendar.getInstance();
	  startDate.setTime(m_NotBefore);
	  Calendar endDate = Calendar.getInstance();
	  endDate.setTime(m_NotAfter);
	  Calendar date = (Calendar) startDate.clone();
      long daysBetween = 0;
      while (date.before(endDate)) {
         date.add(Calendar.DAY_OF_MONTH, 1);
         daysBetween++;
      }
   
      return "" + daysBetween;
  
  }

  //SCIKS conversion
  public static void convertKeyStores() throws Exception
  {
  	// The conversion provider must be registered before KeyStore.getInstance(pName) below can open
  	// the old stores.
  	String pName = "SCIConvertKS";
  	Provider provider = Security.getProvider(pName);
    if (provider == null) {  //is the key storage provider registered?
        Security.addProvider(new SCIConvertKS());
    }
	    
  	Connection conn=null;
  	ByteArrayInputStream byteIs = null;
  	ByteArrayOutputStream byteOs = null;
  	PreparedStatement stat=null;
  	PreparedStatement ps = null;
  	ResultSet rs = null;
  	
  	try {
  		conn = PrivateKeyInfo.getDBConnection();
  		if(conn == null) {
  			String err = "Could not obtain DB connection.";
  			LogService.out.logError(err);
  			throw new Exception(err);
  		}
  		
  		//get the store_password, key_password, key_store_type, raw_store
  		ps = conn.prepareStatement("SELECT OBJECT_ID, NAME, STORE_PASSWORD, KEY_PASSWORD, KEY_STORE_TYPE, RAW_STORE FROM CERTS_AND_PRI_KEY");
  		//prepare the update statement
  		stat = conn.prepareStatement("UPDATE CERTS_AND_PRI_KEY SET RAW_STORE_NEW = ?, MODIFYTS = ?, MODIFYPROGID = ? WHERE OBJECT_ID = ?");
  		//go
  		rs = ps.executeQuery();
  		
  		// Each converted entry is re-stored under alias "Key" with its existing store and key
  		// passphrases, so STORE_PASSWORD and KEY_PASSWORD stay valid. Only RAW_STORE_NEW is
  		// written; RAW_STORE keeps the old form.
  		while(rs.next()) {
  			String keyName = rs.getString(2);
  			String keyOid = rs.getString(1);
  			String ksType = rs.getString(5);
  			
  			//only keys not on the HSM and with an encryption provider are converted
  			if(!PrivateKeyInfo.getStoreKeyOnHSM(ksType) && PrivateKeyInfo.getEncryptionProvider(ksType) != null) {
  				//convert to new key store format
  				LogService.out.logInfo("Converting keystore format for " + keyName + "(" + keyOid + ")");
  				//get and decrypt the passwords
  				byte[] storePass = PrivateKeyInfo.decodeToBytes(rs.getString(3));
  				// Reverses the encrypt-and-encode step that add applies to both passphrases.
  				char[] sPass = PrivateKeyInfo.decryptPassphrase(storePass);
  				byte[] keyPass = PrivateKeyInfo.decodeToBytes(rs.getString(4));
  				char[] kPass = PrivateKeyInfo.decryptPassphrase(keyPass);
  				
  				//create the old ks (SCIKS)
  				//load the old ks and get the cert and key
  				KeyStore currentStore = KeyStore.getInstance(pName);
  				// Column 6 is RAW_STORE, the keystore in the old format.
  				byte[] tmp = JDBCService.getBlob(conn, rs, 6, JDBCBlobTable.CONFIGURATION_DATA);
  				byteIs = new ByteArrayInputStream(tmp);
  				currentStore.load(byteIs, sPass);
  				Certificate[] certs = currentStore.getCertificateChain("Key");
  				PrivateKey pk = (PrivateKey)currentStore.getKey("Key" , kPass);
  				//create a new store based on the desired key type
  				KeyStore newStore = null;
  				String providerName = PrivateKeyInfo.getKeyStoreProvider(ksType);
  				// Tries the configured provider first; if that fails, the default provider lookup
  				// for the type is used.
  				if (providerName != null) {
  			           try{ 
  			               newStore = KeyStore.getInstance(ksType, providerName);
  			           }
  			           catch (Exception kse) {
  			               LogService.out.logException("Ignore keystore exception: ", kse);
  			           }   
  			    }
  			    if(newStore == null) {
  			          newStore = KeyStore.getInstance(ksType);
      			  }
  			    if(newStore == null) {
  			    	throw new Exception("Unable to create " + ksType + " keystore for " + keyName);
  			    }
  			    //load the cert and key
  			    newStore.load(null, null);
  			    newStore.setKeyEntry("Key", pk, kPass, certs);
  			    //update the record (RAW_STORE_NEW = ?, MODIFYTS = ?, MODIFYPROGID = ? WHERE OBJECT_ID = ?)
  			    byteOs = new ByteArrayOutputStream();
  			    newStore.store(byteOs, sPass);
  			    JDBCService.setBlob(conn, stat, 1, byteOs.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
  			    stat.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
  			    stat.setString(3, "SCIKSConvert");
				stat.setString(4, keyOid);
				//now execute the update
				stat.executeUpdate();
				//clean up
				byteIs.close();
				byteOs.close();
  			}
  			else
  			{
  				//skip keys stored on the HSM or without an encryption provider
  				System.out.println("Skip system key conversion: " + keyName);
  				LogService.out.logInfo("Ignore system key: " + keyName + ", it is on HSM");  			
  			}
  		}
  		
  		LogService.out.logInfo("Finished SCIKS conversion.");
  		
  	}
  	catch(Exception e) {
  		LogService.out.logException("Caught exception:", e);
  		// Any failure stops the loop at that row and is rethrown to the caller.
  		throw e;
  	}
  	finally {
  		// Errors while releasing resources are swallowed so that they do not replace an exception
  		// already propagating.
  		try {
  			if(conn != null) PrivateKeyInfo.freeDBConnection(conn);
  			if(stat != null) stat.close();
  			if(ps != null) ps.close();
  			if(rs != null) rs.close();
  			if(byteIs != null) byteIs.close();
  			if(byteOs != null) byteOs.close();
  		}
  		catch(Exception e) {
  			
  		}
  	}
  	
  }

}
