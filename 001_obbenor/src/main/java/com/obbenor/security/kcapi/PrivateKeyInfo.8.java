package com.obbenor.security.kcapi;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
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
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PrivateKeyInfo {
    private static String m_ssKeyStoreType;
    private static String m_ssKeyStoreProvider;

    private String m_ssObjectID = null;
    private String m_ssName = null;
    private String m_ssUserName;
    private int m_iStatus = 0;
    private int lockID = 0;
    private String m_ssVerifyOnUse = "none";
    private String m_ssOCSPInfo = null;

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
     * Failures are logged and reported as false, never thrown. CREATETS and MODIFYTS are both set
     * to the current time.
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

            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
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
}
