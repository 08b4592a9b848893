/*
 * Encrypts byte payloads into a pipe-separated text form and decrypts them back, using a shared
 * AES key that is wrapped with the RSA public key of a configured certificate. The static block
 * reads settings and calls rollKey to make the first key. encrypt then reuses that key, counting
 * each use, and calls rollKey for a fresh one once the count reaches usageMax. Each output carries
 * the certificate object ID and the wrapped key, so decrypt can unwrap it with the private key and
 * cache the raw key in the keys map, which also serves as the lock for the current key fields.
 */
package com.obbenor.security.util;

import com.obbenor.security.control.SCIKeyReference;
import com.obbenor.security.control.SCIKeyTransport;
import com.obbenor.security.control.SCISymmetricCipher;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.io.ByteArrayOutputStream;
import com.yantra.yfc.util.YFCException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @seealso com.obbenor.security.kcapi.PrivateKeyInfo
 *          com.obbenor.security.control.SCIKeyReference
 */
public class DocSerializationEncrypter {
	
	/**
	 * Maps "objectId|b64 wrapped key" to the b64 raw key. rollKey adds each key it makes and
	 * decrypt adds each key it unwraps, so repeated payloads skip the RSA step.
	 */
	private static LinkedHashMap<String,String> keys; 
	
	private static final String B64_ENCODING="US-ASCII";
	private static final String SEP_STRING="|";
	
	private static String certName;
	private static String algorithm;
	private static String padding;
	private static String encoding;
	
	private static final String defaultCertAlg = "RSA";
	private static final String defaultAlg = "AES";
	private static final String defaultPadding = "PKCS5Padding";
	private static final String defaultMode="CBC";
	private static final String defaultEncoding="UTF-8";
    
	private static byte [] currentSecretKey = null;
	private static String currentEncryptedKey =  null;
	private static long creationTime = 0;
	/**
	 * Starts at -1 in the static block so that the first rollKey call does not return early.
	 */
	private static AtomicInteger keyUsageCount = null;
	
	private static final int DEFAULT_USAGE_MAX = 10000;
	/**
	 * Number of encrypt calls allowed per key, read from ser_crypt.keyrefresh. A non-numeric value
	 * makes Integer.parseInt throw during class initialization.
	 */
	private static int usageMax = 0;
	
    public static final String encrypt(byte [] payload) {
        // With usageMax 10000, the 10001st call sees a count of 10000 and rolls; with usageMax 0,
        // every call rolls. This check runs outside the lock, so several threads may enter rollKey
        // together.
        if(keyUsageCount.intValue() >= usageMax)
        	rollKey();

       try {
    	   	   
    	   String encKey;
    	   byte [] key;
    	   
    	   // Read the wrapped key and copy the raw key under the map's lock, which rollKey holds
    	   // while it swaps both.
    	   synchronized (keys) {
    		   encKey = currentEncryptedKey;
        	   key = new byte[currentSecretKey.length];
    		   System.arraycopy(currentSecretKey,0,key,0,currentSecretKey.length);   		   
    	   }

    	   SCISymmetricCipher cipher = SCISymmetricCipher.getInstance(defaultAlg,defaultMode,defaultPadding);
    	   // A fresh IV is made for each call and sent in the output, so decrypt can rebuild the
    	   // cipher.
    	   byte [] iv = cipher.generateRawIVBytes();
    	   String encIv =  b64Encode(iv);
    	   
    	   cipher.initEncryption(iv, key);
    	   
    	   byte [] encBytes = cipher.doFinal(payload);
    	   // The output is objectId|b64 wrappedKey|b64 "AES"|b64 IV|b64 ciphertext. encKey already
    	   // holds the first two fields, which gives the five tokens decrypt expects.
    	   String ret = encKey + SEP_STRING + b64Encode(defaultAlg.getBytes()) + SEP_STRING + encIv + SEP_STRING + b64Encode(encBytes);
    	   // Counted only after encryption succeeds; a failed call does not use up the key's
    	   // budget.
    	   keyUsageCount.incrementAndGet();
       	   return ret;
       }
       catch(Exception e) {
    	   throw new YFCException(e);
       }
    }

    public static final byte [] decrypt(String encPayload) {
    	byte [] ret = null;
    	String certId = null;
    	try {
    		String alg = null;
    		String mode = defaultMode;
    		String padding = defaultPadding;
    		
    		StringTokenizer tkr = new StringTokenizer(encPayload,SEP_STRING);
    		// StringTokenizer skips empty tokens, so an empty field also changes the count and
    		// fails here.
    		if(tkr.countTokens() != 5) // certId,enckey,alg,iv,data
    			throw new IllegalArgumentException("Unable to decrypt serialized document");
    		
    		certId = tkr.nextToken();
    		String encKey = tkr.nextToken();
    		byte [] bKey = b64Decode(encKey);
    		
    		// The algorithm is taken from the payload, while mode and padding stay fixed at CBC
    		// and PKCS5Padding.
    		alg = new String(b64Decode(tkr.nextToken()));
    		String encIV = tkr.nextToken();
    		String encData = tkr.nextToken();
   		
    		// Rebuilds the same string that rollKey stored as currentEncryptedKey, so payloads
    		// made with the current key hit the cache at once.
    		String cacheKey = certId + SEP_STRING + encKey;
    		String strRealKey;
    		synchronized(keys) {
    			strRealKey = keys.get(cacheKey);
    		}
    		byte [] realkey = null;
    		if(strRealKey != null)
    			realkey = b64Decode(strRealKey);
    		
    		if(realkey == null) {
    			// On a cache miss, the private key is looked up by the configured certName; certId
    			// is used only in the cache key and in the error attribute.
    			PrivateKeyInfo pki = PrivateKeyInfo.getInstanceByName(null,certName);
    	        Certificate cert = pki.getCertificate();
    	        if(cert == null)
    	            throw new IllegalArgumentException("Unable to load certificate");;
    	        
    	        
    	        SCIKeyReference keyRef = new SCIKeyReference(null,pki.getPrivateKey());
    	        SCIKeyTransport keyTrans = SCIKeyTransport.getInstance(defaultCertAlg,null,null,keyRef.getEncryptionProvider());
    	        keyTrans.initDecryption(keyRef);
    	        realkey = keyTrans.doFinal(bKey);
    	        
    	        // Several threads may unwrap the same key; the check and put run under the lock.
    	        synchronized(keys) {
	    	        if(keys.get(cacheKey) == null) {
	    	        	keys.put(cacheKey, b64Encode(realkey));
	    	        }
    	        }
    		}
    		
    		SCISymmetricCipher cipher = SCISymmetricCipher.getInstance(alg,mode,padding);
    	    
    		byte [] iv = b64Decode(encIV);
    		cipher.initDecryption(iv, realkey);	  
    		
    		byte [] data = b64Decode(encData);
    		byte [] decoded = cipher.doFinal(data);
    		ret = decoded;
       }
       catch(Exception e){
    	   YFCException yex = new YFCException(e);
    	   // certId stays null if the payload failed before its first token was read.
    	   yex.setAttribute("CertId", certId);
    	   throw yex;
       }
       return ret;
    }
    

    private static void rollKey() {
    	// A count of -1 or one at or past usageMax makes a new key. Any other value means another
    	// thread has already rolled since the caller's check.
    	if(keyUsageCount.intValue() < usageMax
    		&& keyUsageCount.intValue() >= 0) 
    		return;
    	
    	try{
	       // Holding the keys lock keeps encrypt from pairing a wrapped key and a raw key from
	       // different rolls.
	       synchronized(keys)	{
	    	   
    	        PrivateKeyInfo pki = PrivateKeyInfo.getInstanceByName(null,certName);
    	        if(pki == null)
    	            throw new IllegalArgumentException("Unable to find certificate");
    	        
    	        Certificate cert = pki.getCertificate();
    	        if(cert == null)
    	            throw new IllegalArgumentException("Unable to load certificate");;

	    	   //generate key
	    	   SCISymmetricCipher cipher = SCISymmetricCipher.getInstance(defaultAlg,defaultMode,defaultPadding);
	    	   byte [] bkey = cipher.generateRawKeyBytes();
	    	   
	    	   //encrypt the key
	    	   SCIKeyReference keyRef = new SCIKeyReference(null,cert.getPublicKey());
		       SCIKeyTransport keyTrans = SCIKeyTransport.getInstance(defaultCertAlg,null,null,keyRef.getEncryptionProvider());
		       keyTrans.initEncryption(keyRef);
		       byte[] encKey = keyTrans.doFinal(bkey);
		       
		       if(currentSecretKey != null) {
		    	   synchronized (currentSecretKey) {
		    		   currentSecretKey = bkey;
		    	   }
		       }
		       else
		    	   currentSecretKey = bkey;
		       
		       // The certificate object ID prefix makes this string both the first two payload
		       // fields and the cache key that decrypt rebuilds.
		       currentEncryptedKey = pki.getObjectID() + SEP_STRING + b64Encode(encKey);

	    	   // Resetting to 0 lets the early-return check in later rollKey calls pass until
	    	   // usageMax is reached again.
	    	   keyUsageCount.set(0);
	    	   creationTime = System.currentTimeMillis();
	    	   keys.put(currentEncryptedKey,b64Encode(currentSecretKey));
	       }
    	}
    	catch(YFCException e) {
    		// A YFCException is tagged and rethrown as is, without being wrapped again.
    		e.setAttribute("CertName", certName);
    		throw e;
    	}
    	catch(Exception e) {
    		YFCException yex = new YFCException(e);
    		yex.setAttribute("CertName", certName);
    		throw yex;
    	}
    }

	private static String b64Encode(byte [] data)
	throws UnsupportedEncodingException, IOException {

		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = SecurityFlatUtil.base64EncodeNoEOL(in, out);
		// A negative length from base64EncodeNoEOL is treated as an encoding failure.
		if (len < 0) {
			throw new IOException("Unable to encode input");
		} else {
			// Base64 output is plain ASCII, so US-ASCII turns it into text byte for byte.
			return out.toString(B64_ENCODING);
		}
	}

	private static byte [] b64Decode(String sData) throws Exception {
			byte[] data = sData.getBytes(B64_ENCODING);
			data = SecurityFlatUtil.base64Decode(data);
			return data;
	}
    
    static {
     
    	keyUsageCount = new  AtomicInteger(-1);
    	
    	keys = new LinkedHashMap<String, String>();
    	DocSerializationEncrypter.certName = Manager.getProperty("security", "ser_crypt.cert");
    	DocSerializationEncrypter.algorithm = Manager.getStringProperty("security", "ser_crypt.algorithm", defaultAlg);
    	DocSerializationEncrypter.padding   = Manager.getStringProperty("security", "ser_crypt.padding", defaultPadding);
    	DocSerializationEncrypter.encoding = Manager.getStringProperty("security", "ser_crypt.encoding", defaultEncoding);
    	    	
    	String usageMaxStr = Manager.getStringProperty("security", "ser_crypt.keyrefresh", Integer.toString(DEFAULT_USAGE_MAX));
    	usageMax = Integer.parseInt(usageMaxStr);
    	// Makes the first key while the class loads. If this throws, class initialization fails
    	// and the class cannot be used.
    	rollKey();   
    }
}
