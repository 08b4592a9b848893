package com.obbenor.security.jsseimpl;

import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.woodstock.util.frame.cache.CacheManager;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * This class provides a concrete implementation of the
 * javax.net.ssl.X509KeyManager interface.   This implementation
 * enables SSLServerSockets to use an SCI installed certificate to 
 * authenticate the SSL Server side.  
 *
 * This class was implemented in part to leverage the internal SCI CertificateCache.
 */
  
public class 
    SCIX509KeyManagerImpl
    extends X509ExtendedKeyManager
{

    // Instance Variables
    //
    private String      sslKeyCertName;
    /**
     * Shared by every instance; debug output is built only when secLogger.debug is set, so the
     * string concatenation costs nothing otherwise.
     */
    private static String LOGID = "SecurityLogger";
	public static Logger secLogger = LogService.getLogger(LOGID);

	// Constructors
    //
    public 			    
    SCIX509KeyManagerImpl()
    {
    	if (secLogger.debug) {
			secLogger.log("SCIX509KeyManagerImpl() -- Classloader used = " + this.getClass().getClassLoader().getClass().getName());
    	}
    	
    }


    /**
     * Constructor that takes as input the name of the CertificateInfoBean
     * that has the server certificate that should be used in the SSL Wrapping
     * of the server socket.
     */
    public SCIX509KeyManagerImpl(String sslKeyCertName)
    {
    	// This name is the only alias chooseServerAlias ever returns; with the no-argument
    	// constructor it stays null until setSslKeyCertName is called.
    	this.sslKeyCertName = sslKeyCertName;
    }




    /*
     * This SCIX509KeyManager doesn't use a "traditional" approach for loading certificate and
     * private key information.  It relies on SCI's caching facilities.
     * This method may or may not be used depending the SCIX509KeyManagement Extension used to 
     * instantiate this object
     */
    public void setSslKeyCertName(String certName) {
    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl() -- certName = " + certName);
    	}
    	
    	this.sslKeyCertName = certName; 

    }



    /*
     * Get the private key associated with the indicated alias
     */
    @Override
    public PrivateKey getPrivateKey(String alias)
    {
    	
    	if (secLogger.debug) {
    		secLogger.log("SCIX5s09KeyManagerImpl.getPrivateKey -- alias = " + alias);
    		secLogger.log("SCIX509KeyManagerImpl.getPrivateKey -- Classloader used for PrivateKeyInfo class = " + PrivateKeyInfo.class.getClassLoader().getClass().getName());
    	}

        try {
            // Any lookup failure is logged and turned into null, so the handshake sees "no key for
            // this alias" rather than an exception.
            PrivateKeyInfo   pki = PrivateKeyInfo.getInstanceByName(null, alias);
            return (pki == null) ? null : pki.getPrivateKey();
        }
        catch (Exception e) {
        	secLogger.logException("SCIX509KeyManagerImpl.getPrivateKey() -" +
					" Exception occured while retrieving PrivateKey for alias: " +
					alias, e);
        	return null;
        }

    }



    /*
     * Get the certificate chain associated with the indicated alias,
     * looked up in the system certificate cache.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias)
    { 

    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl.getCertificateChain -- Entered. alias = "
    									+ alias);
    	}
    	// Unlike getPrivateKey, this reads only the system certificate cache; a cache miss returns
    	// null.
    	PrivateKeyInfo    pki  = (PrivateKeyInfo)CacheManager.get("SYSTEM_CERTIFICATE_INFOS", alias);

    	if (pki != null) {
    		Certificate[] certificates 	  = pki.getCertificates();
    		X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
    		for (int i=0; i<certificates.length; i++) {
    			// Every cached certificate must be an X509Certificate; any other type throws
    			// ClassCastException, which is not caught here.
    			x509Certificates[i]  = (X509Certificate)certificates[i];
    		}

    		if (secLogger.debug) {
    			secLogger.log("SCIX509KeyManagerImpl.getCertificateChain -- returning certificate chain for alias:" + alias);
    		}
    		
    		return x509Certificates;
    	}
    	else {
    		return null;
    	}

    }



    /*
     * This method is not currently supported by the SCIX509KeyManager SCIX509TrustManager architecture
     * as it is backened by SCI cache facilities.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {

    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl.getClientAliases -- Entered. "
    						+ "This method is not currently supported.");
    	}
        return null;
    }


    /*
     * Get a Server Alias.
     * 
     * keyType examples: RSA, DSA
     * 
     *  The issuers parameter is ignored currently
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl.getServerAliases -- Entered. "
    								+ "keyType = " + keyType);
    	}

    	String[] retAliases = null;

    	//
    	// The only supported keyType is RSA.
    	//
    	if (keyType.equals("RSA")) {

    		ArrayList<String> serverAliases = new ArrayList<String>();
            LinkedList  certs = PrivateKeyInfo.getInstances(null);

    		ListIterator certIter = certs.listIterator();
    		PrivateKeyInfo pki = null;
    		String serverAlias = null;
    		while (certIter.hasNext())
    		{
    			pki = (PrivateKeyInfo) certIter.next();
    			try {
    				String algorithm = pki.getPrivateKey().getAlgorithm();
    				
    				// Throwing sends a null-algorithm key to the catch below, so that key is
    				// skipped and the loop goes on with the rest.
    				if (algorithm == null) {
    					secLogger.log("The algorithm returned from the private key "+pki.getName()
    							+" was null");
    					throw new Exception("The algorithm returned from the private key "+pki.getName()
    							+" was null");
    				}

    				// keys with status 1 are not listed as SSL private keys

    				if ((pki.getStatus() != 1) 
    						&& (algorithm.equals("RSA")))
    				{
    					// construct a list of aliases

    					serverAlias = pki.getName();

    					serverAliases.add(serverAlias);
    				}
    			} catch (Exception e) {
    				secLogger.logException("Exception occured in SCIX509KeyManagerImpl.getServerAliases",e);
    			}
    			
    		}

            // An empty result is reported as null, not as an empty array.
            if (serverAliases.size() > 0)
            {
                secLogger.log(" Tamsen getServerAliases: null 1");
                return (String[]) (serverAliases.toArray(new String[serverAliases.size()])   );
            }
            
    	}

    	secLogger.log(" Tamsen getServerAliases:" + retAliases);
    	return retAliases;
     
    }
    


    @Override
    public String chooseServerAlias(String  keyType,
                                    Principal[] keyIssuers,
                                    Socket socket)
    {
        // The socket is ignored, so socket and engine handshakes always get the same alias.
        return chooseServerAliasImpl(keyType, keyIssuers);
    }


    @Override
    public String chooseClientAlias(String keyType[],
                                    Principal[] keyIssuers,
                                    Socket socket)
    {
    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl.chooseClientAlias -- Entered. This method is not currently supported");
    	}
        // Always null, so this manager never supplies a client certificate.
        return null;
    }


    // Utility Methods
    
    

    // support an Engine: same alias choice as for a socket
    @Override
    public String chooseEngineServerAlias(String keyType, 
                                          Principal[] keyIssuers, 
                                          SSLEngine engine) {
        return chooseServerAliasImpl(keyType, keyIssuers);
    }
    
    // shared by the socket and engine variants; only RSA keys map to the configured certificate
    private String chooseServerAliasImpl(String  keyType,
                                         Principal[] keyIssuers)
    {
    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl.chooseServerAlias -- Entered: keyType = "
    				+ keyType);
    	}
        String serverAlias = null;

        // Other key types get null, which tells JSSE there is no key of that type. keyIssuers is
        // ignored.
        if (keyType.equals("RSA"))
        {
            serverAlias = sslKeyCertName;
        }
    	if (secLogger.debug) {
    		secLogger.log("SCIX509KeyManagerImpl.chooseServerAlias -- returning: "
    									+ sslKeyCertName);
    	}
        return serverAlias;
    }


}
