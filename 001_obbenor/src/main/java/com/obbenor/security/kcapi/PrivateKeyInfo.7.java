package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

/**
 * Manages stored private key records in the CERTS_AND_PRI_KEY table.
 */
public class PrivateKeyInfo {

  /**
   * Default store type written to column 14; it is replaced only when a caller supplies both a
   * temporary type and a provider.
   */
  private static String m_ssKeyStoreType = null;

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

} // class PrivateKeyInfo
