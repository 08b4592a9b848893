package com.obbenor.security.kcapi;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.util.SCIHSMManager;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * One row of CERTS_AND_PRI_KEY: a certificate chain and its private key, kept as a serialized key
 * store with encrypted passphrases.
 */
public class PrivateKeyInfo {

    // Instance properties
    private String m_ssObjectID = null;
    private String m_ssName = null;
    private String m_ssUserName;
    private Timestamp m_Createdate;
    private String m_ssCertIssuerRDN = null;
    private BigInteger m_CertIssuerSerial = null;
    private String m_ssCertSubjectRDN = null;
    private String m_ssEncodedKeyUsageBits = null;
    private byte m_bKeyUsageBits[] = null;
    private Date m_NotBefore = null;
    private Date m_NotAfter = null;
    private int m_iStatus = 0;
    private int lockID = 0;
    private String m_ssKeyStoreUsed = null;
    private byte m_bEncryptedStorePassphrase[] = null;
    private byte m_bEncryptedKeyPassphrase[] = null;
    private String m_ssRawStoreOID = null;
    private String m_ssCertIssuerRDNOID = null;
    private String m_ssCertSubjectRDNOID = null;
    private byte m_bRawStore[] = null;
    private String m_ssNormalizedIssuerRDN = null;
    private String m_ssNormalizedSubjectRDN = null;
    private Timestamp m_Modifieddate = null;
    private String m_ssModifiedBy = null;
    private String m_ssVerifyOnUse = "none";
    private String m_ssOCSPInfo = null;
    private boolean m_bIsLoaded = false;
    
    // Static properties
    private static String m_ssKeyStoreType;
    private static String m_ssKeyStoreProvider;
   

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

        m_NotBefore = aResultSet.getDate("NOT_BEFORE");
        m_NotAfter = aResultSet.getDate("NOT_AFTER");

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

}
