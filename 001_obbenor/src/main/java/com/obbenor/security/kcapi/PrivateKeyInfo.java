package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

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
     * Replaced at class load only by a non-empty property value. An empty string keeps this value.
     */
    private static String           m_ssKeyStoreType         = "SCIKS";
    private static String           m_ssKeyStoreProvider         = "SCIKS";
    final static String toSync = "sync";
    private static Hashtable m_KeyStoreProviderMap = null;
    
    
    private String m_ssObjectID                              = null;
    private String m_ssName                                  = null;
    private String m_ssUserName;
    private Timestamp m_Createdate;
    private String m_ssCertIssuerRDN                         = null;
    private BigInteger m_CertIssuerSerial               = null;
    private String m_ssCertSubjectRDN                        = null;
    private String m_ssEncodedKeyUsageBits                   = null;
    private byte[] m_bKeyUsageBits                    = null;
    private Date m_NotBefore                            = null;
    private Date m_NotAfter                             = null;
    private int m_iStatus                               = 0;
    private int lockID                                       = 0;
    private String m_ssKeyStoreUsed                          = null;
    private byte[] m_bEncryptedStorePassphrase                = null;
    private byte[] m_bEncryptedKeyPassphrase                  = null;
    private String m_ssRawStoreOID                           = null;
    private String m_ssCertIssuerRDNOID                      = null;
    private String m_ssCertSubjectRDNOID                     = null;
    private byte[] m_bRawStore;
    private String m_ssNormalizedIssuerRDN                   = null;
    private String m_ssNormalizedSubjectRDN                  = null;
    private Timestamp m_Modifieddate                     = null;
    private String m_ssModifiedBy                            = null;
    /**
     * Holds "none" until set.
     */
    private String m_ssVerifyOnUse                           = "none";
    private String m_ssOCSPInfo                              = null;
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

}
