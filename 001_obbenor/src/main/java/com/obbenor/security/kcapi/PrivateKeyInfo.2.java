package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;

/**
 *  This class represents a Private Key.
 */
public  class PrivateKeyInfo {

    private String m_ssObjectID = null; 


    private String m_ssName = null; 

    /**
     *  Username
     */
    private String m_ssUserName; 

    /**
     *  Creation date
     */    
    private Timestamp m_Createdate;

    /**
     *  The certificate issuer RDN
     */
    private String m_ssCertIssuerRDN = null; 

    /**
     *  The certificate subject RDN 
     */
    private String m_ssCertSubjectRDN = null; 
    /**
     *  The certificate not before date
     */
    private Date m_NotBefore = null; 

    /**
     *  The certificate not after date
     */
    private Date m_NotAfter = null; 

    /**
     *  The validity status of the private key certificate
     */
    private int m_iStatus = 0;

    /**
     *  This holds the keystore type that was used when the private key certificate was imported.
     */
    private String m_ssKeyStoreUsed = null;

    /**
     * The normalized version of the certificate issuer field
     */
    private String m_ssNormalizedIssuerRDN = null;

    /**
     * The normalized version of the certificate subject field
     */
    private String m_ssNormalizedSubjectRDN = null;

    /**
     *  Modification date
     */
    private Timestamp m_Modifieddate = null;     

    /**
     *  Last modified by
     */
    private String m_ssModifiedBy = null;

    /**
     *  Whether or not the certificate chain should be validated
     */
    private String m_ssVerifyOnUse = "none";

    /**
     *  The name information for securely accessing OCSP information
     */
    private String m_ssOCSPInfo = null;

    /**
     * Whether or not this object has been initialized from the database
     */
    private boolean m_bIsLoaded = false;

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
       try {
          if (uctx != null){
        	  internalCheck(uctx);
          }
          // The row order is whatever the named SQL "getCertOrderBy" defines.
          String queryString = JDBCService.getNamedSQL(dbConnection, "getCertOrderBy");
          PreparedStatement prep_stmt = dbConnection.prepareStatement(queryString);
          if (prep_stmt != null) {
             ResultSet aResultSet = prep_stmt.executeQuery();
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
       
       return aList;
    }

}
