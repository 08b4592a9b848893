package com.obbenor.security.kcapi;

import com.obbenor.security.control.Controller;
import com.obbenor.security.control.SCIKeyFactory;
import com.obbenor.security.keystoreprovider.SCIX509Cert;
import com.obbenor.security.ocsp.SCIOCSPException;
import com.obbenor.security.ocsp.SCIOCSPRequestBroker;
import com.obbenor.security.util.SCIHSMManager;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.frame.cache.CacheManager;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class PrivateKeyInfo {
    /**
     * Cert/private key object ID: an identifier in the database (usually a GUID) for this set of records.
     */
    private String m_ssObjectID = null;
    /**
     * Issuer RDN of the certificate, not necessarily normalized.
     */
    private String m_ssCertIssuerRDN = null;
    /**
     * Cert's serial number.
     */
    private BigInteger m_CertIssuerSerial = null;
    /**
     * Status 1 or 3 makes getPrivateKey reject the certificate unless an OCSP check in that call
     * passes. An OCSP error sets it to 1 for the rest of this instance's life.
     */
    private int m_iStatus = 0;
    /**
     * Keystore type holding the key, e.g. "SCIKS" or "PKCS11IMPLKS".
     */
    private String m_ssKeyStoreUsed = null;
    /**
     * The encrypted passphrase for the keystore itself, or null.
     */
    private byte[] m_bEncryptedStorePassphrase = null;
    /**
     * The encrypted passphrase for the key itself.
     */
    private byte[] m_bEncryptedKeyPassphrase = null;
    /**
     * The raw keystore bytes.
     */
    private byte[] m_bRawStore = null;
    /**
     * Used as the lookup key in the "CRLInfoCache" cache when the verify-on-use keywords include
     * "crlcache".
     */
    private String m_ssNormalizedIssuerRDN = null;
    /**
     * "none" or a combination of several keywords describing checks to be done, e.g. "validity authchain".
     */
    private String m_ssVerifyOnUse = "none";
    /**
     * Has everything been retrieved from the DB, and is ready to supply the key?
     */
    private boolean m_bIsLoaded = false;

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
}
