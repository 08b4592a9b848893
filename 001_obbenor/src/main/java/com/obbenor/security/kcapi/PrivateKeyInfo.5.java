package com.obbenor.security.kcapi;

import com.obbenor.security.control.Controller;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.keystoreprovider.SCIX509Cert;
import com.obbenor.security.nist.InvalidAlgorithmException;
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
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/** 
* Class to represent the internal state of a SystemPrivateKey
* store data.
*/
public class PrivateKeyInfo {

	private String m_ssObjectID = null;
	private String m_ssCertIssuerRDN = null;
	private BigInteger m_CertIssuerSerial = null;
	private int  m_iStatus = 0;
	private String m_ssKeyStoreUsed = null;
	private byte[] m_bEncryptedStorePassphrase = null;
	private byte[] m_bRawStore = null;
	private String m_ssNormalizedIssuerRDN = null;
	private String m_ssVerifyOnUse = "none";
	private boolean m_bIsLoaded = false;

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

}// end PrivateKeyInfo...
