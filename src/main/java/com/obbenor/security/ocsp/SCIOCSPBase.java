package com.obbenor.security.ocsp;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * Shared constants for OCSP classes plus static logging and hex-dump helpers that route through
 * one logger.
 */
public class SCIOCSPBase
{
	// Names used to flush caches
	final static public String COMMON_UTIL_NAME =
		"com.obbenor.woodstock.util.CommonUtil";
	final static public String UPDATE_METHOD_NAME =
		"handleCacheUpdate";
	final static public String SYSTEM_CERT_CACHE_NAME =
		"SYSTEM_CERTIFICATE_INFOS";
	final static public String TRUSTED_CERT_CACHE_NAME =
		"TRUSTED_CERTIFICATE_INFOS";

    // Property type for security settings
    public static final transient String PROP_TYPE = "security";
	
    // CertID is ASN1:
    //  CertID ::= SEQUENCE {
    //          hashAlgorithm            AlgorithmIdentifier,
    //          issuerNameHash     OCTET STRING, -- Hash of Issuer's DN
    //          issuerKeyHash      OCTET STRING, -- Hash of Issuers public key
    //          serialNumber       CertificateSerialNumber }
    // The hash algorithm defaults to SHA-1.
    public String  m_ssHashAlg = "SHA1";
    /**
     * Must name the same algorithm as m_ssHashAlg; change the two together.
     */
    public String m_ssHashAlgOID = "1.3.14.3.2.26";
    
    // OID of the optional nonce extension.
    public static final String NONCE_EXTENSION_OID = "1.3.6.1.5.5.7.48.1.2";
    // BasicOCSPResponse object identifier.
    public static final String BASIC_OCSP_OID = "1.3.6.1.5.5.7.48.1.1";

    //
    // Debug functions
    //
    // Non-optimal implementation to convert a byte array
    // to hex digits
    public static final String ssHexArray = "0123456789ABCDEF";
    /**
     * Produces uppercase hex with two characters per byte and no separators. For example, {0x0A,
     * (byte) 0xFF} gives "0AFF". An empty array gives "". If an exception occurs, it is logged and
     * its message is returned in place of the dump.
     */
    public static String hexDump(byte[] b)
    {
        int hexHigh;
        int hexLow;
        int m_iCounter = 0;
        StringBuffer sbOut = new StringBuffer();
        
        try
        {
            for (m_iCounter = 0; m_iCounter < b.length; m_iCounter++)
            {
                // Masking with 0x0ff maps negative bytes to 0..255. For example, (byte) 0xFF is
                // -1, which becomes 255, giving digits 15 and 15, "FF".
                hexHigh = (b[m_iCounter] & 0x0ff) / 16;
                hexLow = (b[m_iCounter] & 0x0ff) % 16;
                
                sbOut.append(ssHexArray.charAt(hexHigh));
                sbOut.append(ssHexArray.charAt(hexLow));
    		}
    	}
    	catch (Exception e)
    	{
    	    m_Logger.logException("Exception in hexDump (producing debug info)", e);
    	    
    	    return e.getMessage();
    	}
    	
    	return sbOut.toString();
    }

    private static ISCIOCSPLogger m_Logger = null;

    static
    {
        m_Logger = new SCIOCSPTempLogger();
    }

    public static void logDebug(String ssMessage)
    {
        m_Logger.logDebug(ssMessage);
    }

    public static void logError(String ssMessage)
    {
        m_Logger.logError(ssMessage);
    }

    public static void logException(String ssMessage, Throwable e)
    {
        m_Logger.logException(ssMessage, e);
    }

    protected String m_HashAlg = "SHA1";

    // Extracts the raw public key bits from the certificate's
    //  SubjectPublicKeyInfo by parsing the DER structure directly.
    public static byte[] getCertificateRawKey(X509Certificate cert) throws IOException
    {
        // Get the public key from the certificate.
        byte[] pubKeyInfo = cert.getPublicKey().getEncoded();

        // Parses the encoded SubjectPublicKeyInfo, a SEQUENCE of an AlgorithmIdentifier followed
        // by a BIT STRING holding the key.
        DerValue val = new DerValue(pubKeyInfo);

        DerValue[] seq = new DerValue[2];
        // Both reads come from the same inner stream, so the second read yields the key only
        // because the first one consumed the AlgorithmIdentifier. Keep this order.
        seq[0] = val.getData().getDerValue();      // AlgorithmIdentifier
        seq[1] = val.getData().getDerValue();      // RawPublicKey

        // Returns the BIT STRING contents, not the whole encoded key info.
        byte[] keyBytes = seq[1].getBitString();   // Raw public key bits

        return keyBytes;
    }

}
