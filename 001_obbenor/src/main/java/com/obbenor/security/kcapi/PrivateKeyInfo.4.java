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
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Hashtable;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

public class PrivateKeyInfo {

    private String m_ssObjectID = null;
    private String m_ssCertIssuerRDN = null;
    private BigInteger m_CertIssuerSerial = null;
    private int m_iStatus = 0; // 0=valid, 1=revoked, 3=hold
    private String m_ssKeyStoreUsed = null; // type of keystore
    private byte[] m_bEncryptedStorePassphrase = null; // encrypted store passphrase
    private byte[] m_bEncryptedKeyPassphrase = null; // encrypted key passphrase
    private byte[] m_bRawStore = null;
    private String m_ssNormalizedIssuerRDN = null;
    private String m_ssVerifyOnUse = "none";  // none,validity,crlcache,authchain
    private boolean m_bIsLoaded = false;
    private String publicKeyAlg;
    private int publicKeyLen;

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
}
