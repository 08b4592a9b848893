/*
 * Decides, as a Certicom TrustManager, whether to accept a TLS peer certificate chain for a
 * connection to one host. The constructor reads the security properties from disk to get a debug
 * dump directory and the domain-name checking switch. certificateCallback may dump the chain to
 * files and rejects any validation error other than untrusted alone. It accepts an untrusted or
 * self-signed leaf only if its DER encoding equals one of the certificates passed as the callback
 * reference, and otherwise compares the leaf's CN with the hostname. The leaf seen on the direct
 * trust path is kept for getCertificate.
 */
package com.obbenor.security.ssl;

import com.certicom.net.ssl.TrustManager;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.trustpoint.pkix.ocsp.OCSPResponse;

import java.io.FileOutputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DNameCheck implements TrustManager {

	/**
	 * Holds the trimmed hostname from the constructor, or null; null makes the CN comparison
	 * reject every chain that reaches it.
	 */
	String hostname = null;

    public final static String m_ssPropKey                          = "security";
    public final static String m_ssDumpPropName                     = "DumpSSLLeafCertsTo";
    public final static String m_ssCheckDomainNamesPropName         = "CheckDomainNames";
    public final static String m_ssIgnoreCertChainIcomplete         = "IgnoreCertChainIcomplete";
    public final static String m_ssIgnoreCertExpired                = "IgnoreCertExpired";

    /**
     * Static, so shared by every instance: any later constructor in debug mode can replace it, and
     * a constructor failure resets it to null for all instances.
     */
    private static String m_ssDumpSSLLeafCertsTo                    = null;
    private static boolean m_bIgnoreCertChainIncomplete             = false;
    private static boolean m_bIgnoreCertExpired                     = false;

    public boolean m_bDebug                                         = false;
    /**
     * Cleared only when the CheckDomainNames property equals false in any letter case; any other
     * value leaves checking on.
     */
    public boolean m_bCheckDomainNames                              = true;
    
    /**
     * Set only on the direct trust path, before matching, so it holds the leaf even when that
     * match fails; it stays null until then.
     */
    public X509Certificate incomingCert                             = null;

    public DNameCheck(String hostname) {

        // A null hostname is stored as is, because calling trim on null would throw.
        if ( hostname == null ) {
	       	 this.hostname = hostname;
	    }
	    else {
	       this.hostname = hostname.trim();
        }
        
        // Debug mode is fixed per instance at construction, and the dump directory property is
        // read only when it is on.
        m_bDebug = LogService.out.debug;
        
        try {
            Properties props = Manager.getPropertiesFromDisk( DNameCheck.m_ssPropKey );
            
            if ( props != null ) {        
                String ssTemp = null;
                
                if (m_bDebug) {
                    ssTemp = props.getProperty( DNameCheck.m_ssDumpPropName );
                    if ( ssTemp != null && ssTemp.length() != 0 ) { 
                       DNameCheck.m_ssDumpSSLLeafCertsTo            = ssTemp;
        
        			   // The trailing separator lets file names be appended directly, so
        			   // /tmp/certs becomes /tmp/certs/ where the separator is a slash.
        			   String pathSeparator = System.getProperty("file.separator");
        			   if ( ! DNameCheck.m_ssDumpSSLLeafCertsTo.endsWith( pathSeparator ) ) {
        				DNameCheck.m_ssDumpSSLLeafCertsTo = DNameCheck.m_ssDumpSSLLeafCertsTo + pathSeparator;
        			   }
                        
                       if ( LogService.out.debug )
                         LogService.out.logDebug("DNameCheck SSL Leaf certs will be dumped to " +
                                                   DNameCheck.m_ssDumpSSLLeafCertsTo);
                    }
                }

                // Read whether or not debug mode is on.
                ssTemp = props.getProperty(DNameCheck.m_ssCheckDomainNamesPropName);
                if (ssTemp != null && ssTemp.length() != 0) { 
                    if (ssTemp.compareToIgnoreCase("false") == 0) {
                        this.m_bCheckDomainNames= false;
                    }
                    if ( LogService.out.debug )
                        LogService.out.logDebug("DNameCheck Domain name checking set to " +
                                                 this.m_bCheckDomainNames);
                }
            }
        } catch ( Exception e ) {
            // Any failure while reading properties disables dumping, while the domain check keeps
            // the value set so far.
            DNameCheck.m_ssDumpSSLLeafCertsTo               = null;
            LogService.out.logException( "Exception initializing DNameCheck", e );
        }
    }

    public boolean certificateCallback( X509Certificate[] certChain,
                                        int validateErr,
                                        Object certificateCallbackRef )
    {
        try {
            // Dumping needs debug mode on this instance and a directory set by some constructor;
            // its failures are logged and never change the decision.
            if ( m_bDebug && DNameCheck.m_ssDumpSSLLeafCertsTo != null) {
               try {
                  String ssBaseFileName = SecurityUtil.getUniqueFileName("%^");
                  int    iCounter = 0;
                  
                  LogService.logDebug( "DNameCheck found " +
                                       certChain.length + 
                                       " peer certs" );
                  for ( iCounter = 0;
                        iCounter < certChain.length;
                        iCounter++ ) {
                     
                     byte[] encodedPCert = certChain[iCounter].getEncoded();

                     // With dump directory D and base name B, a three-certificate chain is written
                     // to DPeerCertB0.der, DPeerCertB1.der and DPeerCertB2.der, where index 0 is
                     // the certificate checked below.
                     String fileName =  m_ssDumpSSLLeafCertsTo + 
                                        "PeerCert" + 
                                        ssBaseFileName + 
                                        iCounter + 
                                        ".der";
                     
                     LogService.logDebug("DNameCheck dumping der encoded peer cert to file: " + fileName );

                     FileOutputStream fos = new FileOutputStream( fileName );
                     try {
                        fos.write( encodedPCert );
                     } finally {
                        fos.close();
                     }
                     
                     LogService.logDebug("DNameCheck dumped der encoded peer cert to file: " + fileName );
                  }
               } catch ( Exception e ) {
                  LogService.logException( "Nonfatal exception saving peer certificate to file",
                                           e );
               }
            }

            if (0 != validateErr ) {
                LogService.logError("DNameCheck.certificateCallback validateErr is:  " +
                                     validateErr);

                // Each bit of validateErr stands for one named error, so 0x12, for instance, logs
                // both expired and untrusted.
                LogService.logError("DNameCheck.certificateCallback error(s) is/are: " +
                                ((validateErr&1) != 0? "ERR_CERT_CHAIN_INVALID, ":"") +
                                ((validateErr&2) != 0? "ERR_CERT_EXPIRED, ":"") +
                                ((validateErr&4) != 0? "ERR_CERT_CHAIN_INCOMPLETE, ":"") +
                                ((validateErr&8) != 0? "ERR_CERT_SIGNATURE_INVALID, ":"") + 
                                ((validateErr&0x10) != 0? "ERR_CERT_CHAIN_UNTRUSTED, ":""));
                // Only the exact value 16 gets past this check, so 0x12 (expired plus untrusted)
                // is rejected while 16 alone goes on to direct trust after being logged as an
                // error.
                if (validateErr != 16) {
                    //Anything other than an untrusted chain alone is rejected.
                    return false;
                }
            }

            // This branch also runs with validateErr 0 when the leaf is self-signed, and whatever
            // it returns skips the hostname comparison below.
            if ((validateErr == 16) ||
                (TLSCheckPlatform.isSelfSigned(certChain[0])) ) {                       //Untrusted or self-signed: direct trust
                LogService.logError("DNameCheck.certificateCallback attempting direct trust");
                // The callback reference must be a List of DER-encoded certificate byte arrays;
                // anything else throws ClassCastException, and the outer catch turns that into
                // rejection.
                List trustedCerts = (List)certificateCallbackRef;
                incomingCert = certChain[0];
                byte[] encodedPeerCert = certChain[0].getEncoded();
                for (Iterator it = trustedCerts.iterator(); it.hasNext();) {      
                    byte[] encodedTrustedCert = (byte[])it.next();
                    // Entries are compared byte by byte after an equal length check; null entries
                    // are skipped and the first identical entry accepts the chain.
                    if (encodedTrustedCert != null && encodedPeerCert != null && encodedTrustedCert.length == encodedPeerCert.length) {
                        boolean areCertsIdentical = true;
                        for (int i = 0; i < encodedTrustedCert.length; i++) {
                            if (encodedTrustedCert[i] != encodedPeerCert[i]) {
                                areCertsIdentical = false;
                                break;
                            }
                        }
                        if (m_bDebug) {
                            LogService.logDebug("SciSSLUtil.DNameCheck could " +
                                    (areCertsIdentical ? "find" : "not find") + " a trusted cert that matched the peer.");
                            if (areCertsIdentical) {
                                try {
                                    LogService.logDebug("SciSSLUtil.DNameCheck trusting server certificate - Issuer: " + certChain[0].getIssuerDN().getName() + "-Subject: " + certChain[0].getSubjectDN().getName() );
                                } catch (Exception e) {
                                    LogService.logException("Nonfatal exception logging peer certificate information", e);
                                }                   
                            }
                        }
                        if (areCertsIdentical) {
                            return true;                            
                        }
                    }
                }
                // Reached when no entry matches, including when the list is empty.
                LogService.logError("Direct trust authentication failed.  Could not find a match for server certificate in CA list");
                return false;
            }
            
            // string subjectCN will contain domain name from certificate.
            
                String subjectCN = extractCN(certChain[0].getSubjectDN()); 
                if (m_bDebug) LogService.logDebug("Domain name from incoming certificate: " + subjectCN);
                
                // With checking off, every chain that had no validation error and a leaf not
                // judged self-signed is accepted whatever its CN.
                if(!m_bCheckDomainNames) {
                    return true;
                }
                
                String fqdn = null;          
                
                try {
                   fqdn = hostname;

                   // Without a hostname there is nothing to compare against.
                   if (fqdn == null) return false; 
                   
                   if (m_bDebug) 
                       LogService.logDebug("Domain name used to start connection: " + fqdn);

                   if (!subjectCN.equalsIgnoreCase(fqdn)) {
                       LogService.logError("Certificate DN " + subjectCN + " does not match domain name " + fqdn + " Use direct trust ");
                       return false;
                   }
     
                   if (m_bDebug) 
                       LogService.logDebug("Domain names match");
                   
                   return true;
                } catch (Exception e) {
                   LogService.out.logException("DNameCheck.certificateCallback caught exception: ", e );
                   return false;
                }
        } catch (Exception e) { 
            // Any other exception rejects the chain, for example an empty chain failing at
            // certChain[0].
            LogService.out.logException("DNameCheck.certificateCallback caught exception: ", e );
        return false;
        }
    }

    /**
     * Accepts only when validateErr is 0; the chain and the OCSP responses are not examined.
     */
    public boolean certificateStatusCallback(X509Certificate[] chain, OCSPResponse[] responses, int validateErr)
    {
        return validateErr == 0;
    }
        
    /**
     * Takes the text after the first CN= in the subject name and cuts it at the next attribute.
     * For CN=host.example.com, OU=Web, O=Org the text is host.example.com, OU=Web, O=Org. The
     * first = sits in OU=, the last comma before it leaves host.example.com, and trimming returns
     * that. A name with no CN= gives an empty string.
     */
    private String extractCN(java.security.Principal subjectDN) {

        int index = subjectDN.getName().indexOf("CN=");
        if (index < 0)
            return "";
        String returnVal = subjectDN.getName().substring(index + "CN=".length());
        
	if (m_bDebug) LogService.logDebug("subjectDN.getName() returns: " + returnVal);
     
        // If another attribute follows, cut the value at the last comma before its '='.
        index = returnVal.indexOf("=");
        if(index != -1) {
           String name = returnVal.substring(0, index);
           int indexComma = name.lastIndexOf(",");
           // If no comma comes before the next =, the value is left for the first-comma cut below.
           if (indexComma !=-1) {
              returnVal = name.substring(0, indexComma);
	      if (m_bDebug) LogService.logDebug("DNameCheck returnVal after equal sign found: " + returnVal);
           }
        }

        // Then keep only the part before the first comma.
        int indexComma = returnVal.indexOf(",");
        // Covers a CN followed by more text but no further =, keeping only what precedes the
        // comma.
        if(indexComma != -1) {
           String name = returnVal.substring(0, indexComma);
           returnVal = name;
	   if (m_bDebug) LogService.logDebug("DNameCheck returnVal after comma sign found: " + returnVal);
        } 
        
        if (returnVal == null) 
            return returnVal;
        else 
            return returnVal.trim();
    }

    /**
     * Returns the leaf recorded by the direct trust path, or null if certificateCallback never
     * took that path.
     */
    public X509Certificate getCertificate() {
        return incomingCert;
    }
 }
