package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIPermission;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.acl.SCIUserDB;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.security.provider.SCIPBEWrapper;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.ui.PlatformDateFormat;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.NameValuePairs;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PrivateKeyInfo {
    //////////////////////////////////////////////////////////
    /////////////////// Properties
    //////////////////////////////////////////////////////////

    // Information for Certs table
    private String m_ssObjectID = null;
    private String m_ssName = null;
    private String m_ssUserName;
    private Timestamp m_Createdate;          //Date Created

    //CertInfo  - Issuer
    private String m_ssCertIssuerRDN = null;
    private BigInteger m_CertIssuerSerial = null; // Snbr
    //CertInfo  - Subject
    private String m_ssCertSubjectRDN = null;
    // CertInfo- Key usage
    private byte[] m_bKeyUsageBits = null;
    //CertInfo - Validity
    private java.util.Date m_NotBefore = null;
    private java.util.Date m_NotAfter = null;


    private int m_iStatus = 0;
    private String m_ssKeyStoreUsed = null;

    private String m_ssVerifyOnUse = "none";
    private String m_ssOCSPInfo = null;

    // Root passphrase used to encrypt key store passphrases.
    private static byte[] m_bRootPassphrase = null;

    private boolean authChainValidation = true;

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
            // Any failure, including a failed authorization or a null name, leaves the result at
            // true (unique).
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
                    iLength = Integer.parseInt(ssInput.substring(6,
                            6 + iLengthBytes * 2 + 1), 16);
                    if ((iLength ^ 2) != 0) {
                        throw new Exception(
                                "Input data length bytes not a multiple of 2: data " +
                                ssInput);
                    }

                    ssDataToProcess = ssInput.substring(6 + iLength * 2 +
                            1);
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

}
