package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.control.Controller;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 PrivateKeyInfo
 
 An information class for the private key data and related certificates 
 in keystores, stored in the CERTS_AND_PRI_KEY table.
 
 */

public class PrivateKeyInfo
{
  /**
   * Default keystore type and provider, used by add unless both overrides are given.
   */
  private static String m_ssKeyStoreType;

  private static String m_ssKeyStoreProvider;

  private String m_ssCertIssuerRDN=null;
  private Date m_NotBefore = null, m_NotAfter = null;


  //Internal working storage for PrivateKeyInfo not otherwise reflected in store
  private String m_ssRawStoreOID=null;
  /**
   * Blob IDs of the stored issuer and subject RDN, needed to rewrite those blobs on edit.
   */
  private String m_ssCertIssuerRDNOID=null, m_ssCertSubjectRDNOID=null;
  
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
            String actionType = f_CREATE_ACTION.get(null).toString();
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
