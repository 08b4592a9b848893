/*
 * Reads the hsm properties once per process through the getInstance singleton. When HSM_ENABLED is
 * true, it registers a PKCS#11 provider at position 2, opens that provider's key store and
 * initializes a key manager factory with it. The password property may carry a prefix that selects
 * which decrypter recovers it. Callers then use getHSMKeyStore, which reloads the store on each
 * call, together with the provider name, password and random-number algorithm read at
 * construction. main is a console tool that lists the runtime providers and then shows, or
 * deletes, one alias or all aliases of the HSM store.
 */
package com.obbenor.security.util;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.obbenor.security.control.Controller;
import com.obbenor.security.opsutilities.DBPasswords;
import com.obbenor.security.opsutilities.WPasswords;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;

public class SCIHSMManager {
	public static final String HSM_PROPERTY = "hsm";
	
	/**
	 * Set only in the constructor, from HSM_ENABLED. When it is false, no provider is installed
	 * and m_keyStore stays null.
	 */
	public boolean m_hsmEnable = false;
	/**
	 * These defaults apply when the matching HSM_KEYSTORE_TYPE, HSM_KEYSTORE_PROVIDER or
	 * HSM_PRNG_ALGORITHM property is absent.
	 */
	private String m_keyStoreType= "PKCS11IMPLKS";
	private String m_keyStoreProvider = "IBMPKCS11Impl";	
	private KeyStore m_keyStore = null;
	private String m_RamdomNumber = "PKCS11DeviceRNG";
	/**
	 * Holds the password after any prefix decoding, and stays null when HSM_PASSWORD is unset.
	 */
	private String password;
	
	public static String LOGID = "SecurityLogger";
	private Logger logger;
	
	private static SCIHSMManager instance = null;	
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. A constructor failure
	 * leaves instance null, so the next call tries again.
	 */
	public static synchronized SCIHSMManager getInstance() throws Exception {		
	    if(instance == null) {
	    	instance = new SCIHSMManager();   	
	    }
	    return instance;
	}

	public SCIHSMManager() throws Exception {	
		Properties prop = Manager.getPropertiesFromDiskWithoutDecrypted(HSM_PROPERTY);
		String fileLocation = null;
		if (prop != null) {
			// Only the exact string "true" enables the HSM; values such as "TRUE" or " true" leave
			// it off.
			if (prop.get("HSM_ENABLED") != null && "true".equals(prop.get("HSM_ENABLED")))
				m_hsmEnable = true;
			if (prop.get("HSM_CONFIG_FILE_LOCATION") != null)
				fileLocation = (String)prop.get("HSM_CONFIG_FILE_LOCATION");
						
			if (prop.get("HSM_PASSWORD") != null) {
				password = (String)prop.get("HSM_PASSWORD");
				// The prefix selects the decrypter and is stripped first: 9 characters for
				// OBSCURED: and 10 for ENCRYPTED:. A value with neither prefix is used as it
				// stands.
				if (password.startsWith("OBSCURED:")) {
					password = password.substring(9);
					password = WPasswords.decrypt(password);
				} else if (password.startsWith("ENCRYPTED:")) {
					password = password.substring(10);
					password = DBPasswords.decrypt(password);
				}	
			}
			if (prop.get("HSM_KEYSTORE_TYPE") != null)
				m_keyStoreType = (String)prop.get("HSM_KEYSTORE_TYPE");
			if (prop.get("HSM_KEYSTORE_PROVIDER") != null)
				m_keyStoreProvider = (String)prop.get("HSM_KEYSTORE_PROVIDER");
			if (prop.get("HSM_PRNG_ALGORITHM") != null)
				m_RamdomNumber = (String)prop.get("HSM_PRNG_ALGORITHM");
		}
			
		// The logger is fetched whether or not the HSM is enabled, because getHSMKeyStore also
		// logs on the disabled path.
		logger = LogService.getLogger(LOGID);
		
		if (m_hsmEnable) {
			logger.log("HSM is enable, initialize the provider.");
			
			 // check for the configuration file presence
		    if (fileLocation == null || fileLocation.length() == 0) {
		    	String msg = "HSM is enable, but missing HSM configuration file. No HSM Provider is initialized";
		    	logger.logError(msg);
		    	throw new Exception(msg);
		    }
		    
		    if (Controller.getFIPSMode()) {
		    	String msg = "SI doesn't support FIPS mode for HSM";
		    	logger.logError(msg);
		    	throw new Exception(msg + ", please check on the configuration.");
		    }
		    
			if (fileLocation != null) 
				fileLocation = fileLocation.trim();			   
			   IBMPKCS11Impl ibmProvider = null;		    
			   try {
				    //remove the IBMJCEFIPS provider
				    Security.removeProvider("IBMJCEFIPS");
				    //now add IBM PKCS11 Provider
				    if (password != null && password.length() > 0) {
				    	// With a non-empty password, the provider is built empty and then
				    	// initialized with the config file and password. Otherwise it is built
				    	// from the config file alone.
				    	if(logger.debug) {
				    		logger.logDebug("Initialize IBMPKCS11Impl");
				    	}
				    	ibmProvider = new IBMPKCS11Impl();
				    	ibmProvider.Init(fileLocation, password.toCharArray());
				    }
				    else {
				    	ibmProvider = new IBMPKCS11Impl(fileLocation);
				    }
				    Security.insertProviderAt(ibmProvider, 2);
				   //list the providers in debug mode
				    if(logger.debug) {
					    logger.logDebug("Initializing IBMPKCS11Impl complete!");
					    logger.logDebug("=========Provider List===========");
				    	Provider[] pnew = Security.getProviders();
						for (Provider provider : pnew) {
							logger.logDebug(provider.getName());
						}
						logger.logDebug("---------------------------");
				    }
				    // The store comes from the provider object itself, not from a provider name,
				    // so m_keyStoreProvider has no effect on which store is opened.
				    m_keyStore = KeyStore.getInstance(m_keyStoreType, ibmProvider); 
				    m_keyStore.load(null, (password == null) ? null : password.toCharArray());
				    KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("IbmX509");
				    kmFactory.init(m_keyStore, (password == null) ? null : password.toCharArray());
		       } catch (IOException e) {
		    	   // Only an IOException is logged and rewrapped here; other exceptions from setup
		    	   // propagate to the caller unchanged.
		    	   logger.logException("IOException is thrown during HSM initialization:" + e.getMessage(), e);
		    	   throw new Exception("IOException is thrown during HSM initialization:" + e.getMessage());
		       }  
		}
	}

	public boolean isHSMEnabled() throws Exception {
		return m_hsmEnable;
	}

	public KeyStore getHSMKeyStore() throws Exception {
		if (m_hsmEnable) {
			try {
				// The store is reloaded with the password on every call before it is returned.
				m_keyStore.load(null, (password == null) ? null : password.toCharArray());	
				return m_keyStore;
			} catch(Exception ioe) {
				logger.logException("Exception is thrown during HSM KeyStore load:",ioe);
				throw ioe;
			}			
		} else {
			String msg = "Not able to get a valid keystore for HSM since HSM is not enabled.";
			logger.logError(msg);
			// When the HSM is disabled, this logs an error and returns null instead of throwing,
			// so callers must check for null.
			return null;
		}
	}
	
	public String getHSMKeyStoreProvider() {
		return m_keyStoreProvider;
	}
	public String getHSMPassword() {
		return password;
	}
	public SecureRandom getRandomNumberGenerator() throws Exception {
		// Uses the configured algorithm name, which defaults to PKCS11DeviceRNG, with whichever
		// registered provider supplies it.
		return SecureRandom.getInstance(m_RamdomNumber);
	}

	public static void main(String[] arg) {
		try {
			// check the key store
			SCIHSMManager hsmManager = SCIHSMManager.getInstance();
			KeyStore keyStore = hsmManager.getHSMKeyStore();
			
			System.out.println("=========Runtime Security Provider List ===========");
			Provider[] pnew = Security.getProviders();
			for (Provider provider : pnew) {
				System.out.println(provider.getName());
			}
			System.out.println("---------------------------");
			PrivateKey privateKey = (PrivateKey) keyStore.getKey("key_1", "<hsm-key-password>".toCharArray());
			if (privateKey != null) {
				System.out.println("isKeyEntry: " + keyStore.isKeyEntry("key_1"));
				System.out.println("iCertificateEntry: " + keyStore.isCertificateEntry("key_1"));
			}
			
			Enumeration aliasesEnum = keyStore.aliases();
			// arg[1] picks the action: only "delete" removes entries, and any other value just
			// shows them. Missing arguments throw, which prints the usage line.
			String action = arg[1];
			boolean doDelete = false;
			if (action.equals("delete"))
				doDelete = true;

			String alias = arg[0];
			boolean exist = false;
			String password="<hsm-key-password>";
			// "all" lists every alias and, when deleting, removes each one as soon as it is
			// listed.
			if (alias.equals("all")) {
				while (aliasesEnum.hasMoreElements()) {
					alias = (String) aliasesEnum.nextElement();
					System.out.println("Alias: " + alias);
					exist = true;
					if (exist) {
						if (doDelete) {
							System.out.println("Deleting alias=" + alias);
							keyStore.deleteEntry(alias);
							System.out.println("Deleted alias=" + alias);
						}
					}
				}
			} else {
				// A named alias counts as present only if it has a certificate. Its private key is
				// then fetched with a fixed password before the entry details are printed.
				Certificate cert = keyStore.getCertificate(alias);
				if (cert != null) {
					exist = true;
					System.out.println("Certificate: " + cert);
					privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
					System.out.println("Private key: " + privateKey);
					System.out.println("type: " + keyStore.getType());
					System.out.println("isKeyEntry: " + keyStore.isKeyEntry(alias));
					System.out.println("isCertificateEntry: " + keyStore.isCertificateEntry(alias));
					
				}
				if (exist) {
					if (doDelete) {
						System.out.println("Deleting alias=" + alias);
						keyStore.deleteEntry(alias);
						System.out.println("Deleted alias=" + alias);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Usage: SCIHSMManager.sh all/alias show/delete");
		} finally {
			// exit(0) runs in the finally block, so the tool ends with status 0 even after an
			// error.
			System.exit(0);
		}
	}
}
