/*
 * Exports a stored private key and its certificate, looked up by uid through PrivateKeyInfo under
 * a user context, to output streams the caller supplies. The format fixed when the instance is
 * built picks the encoding: base64 PEM text through SCIKeyPair and SCICertificate, raw DER bytes
 * with the key as encrypted PKCS#8, or a PKCS12 key store written to the key stream. A second get
 * writes only the certificate, and the static getKeycert builds a keycert string from the key and
 * its whole certificate chain.
 */
package com.obbenor.security.kcapi;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.x509.AlgorithmId;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.provider.SCICertConst;
import com.obbenor.security.provider.SCICertificate;
import com.obbenor.security.provider.SCIKeyPair;
import com.obbenor.security.provider.SCIKeycert;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Utility for exporting any type of stored private key.
 * 
 */
public class PrivateKeyExporter
    implements SCICertConst {
    private String uid = null;
    private int format = 0;

    /**
     * Format codes that get compares against the stored format; the constructor accepts only 0 to
     * 2.
     */
    public static int BASE64Format = 0;
    public static int DERFormat = 1;
    public static int PKCS12Format = 2;
    public static final int PKCS7Format = 3;

    public static PrivateKeyExporter getInstance(String uid) {
        return new PrivateKeyExporter(uid, BASE64Format);
    }

    public static PrivateKeyExporter getInstance(String uid, int format) {
        return new PrivateKeyExporter(uid, format);
    }

    /**
     * Any format outside 0 to 2, for example PKCS7Format (3) or -1, is stored as BASE64Format (0).
     */
    private PrivateKeyExporter(String uid, int format) {
        this.uid = uid;

        if (format < 0 || format > 2) {
        	this.format = 0;
        } else {
        	this.format = format;
        }
    }

    /**
     * Returns whatever PrivateKeyInfo.getInstance yields for this uid and context, which may be
     * null.
     */
    public static PrivateKeyInfo getPrivateKeyInfo(String uid, SCIUserContext uctx) throws Exception {
    	PrivateKeyInfo pInfo = PrivateKeyInfo.getInstance(uctx, uid);
    	return pInfo;
    }

      /**
       * Writes and flushes both streams but never closes them, so the caller owns and closes them;
       * privateKeyPass is used in every format, privateKeyStorePass only for PKCS12.
       */
      public void get(OutputStream keyOS, OutputStream certOS,
                      String privateKeyPass, String privateKeyStorePass, SCIUserContext uctx)
          throws Exception {
          try {
              //get private key from the key store
    	      PrivateKeyInfo pInfo = getPrivateKeyInfo(uid, uctx);
              // The entry, its key and its certificate are checked in that order, and each failure
              // message names the uid.
              if (pInfo == null) {throw new Exception("No stored entry for " + uid);}
              PrivateKey privateKey = pInfo.getPrivateKey();
              if (privateKey == null) {throw new Exception("No private key stored for " + uid);}
              X509Certificate cert = (X509Certificate) pInfo.getCertificate();
              if (cert == null) {throw new Exception("No certificate stored for " + uid);}

              // The key text is encrypted under the bytes of privateKeyPass in the platform
              // default charset, and the certificate goes to certOS as PEM text.
              if (format == BASE64Format) {

                  //Export in base64 format (PEM)
                  String keyString = SCIKeyPair.savePrivateKey(privateKey, privateKeyPass.getBytes());
                  keyOS.write( keyString.getBytes() );
                  keyOS.flush();

                  //get the current certificate with public key
                  String certString = SCICertificate.saveCertificate(cert);
                  certOS.write( certString.getBytes() );
                  certOS.flush();

              } else if (format == DERFormat) {

                  //write out private key in DER encoded encrypted PKCS#8 format
                  try {
                      // An empty attribute set, so the PKCS#8 structure carries only the algorithm
                      // and key octets.
                      PKCSAttributes pkcsAttr = new PKCSAttributes();
                      // The algorithm id and key octets come from the key's own PKCS#8 encoding.
                      org.bouncycastle.asn1.pkcs.PrivateKeyInfo keyInfo = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(privateKey.getEncoded());
                      com.ibm.security.pkcs8.PrivateKeyInfo pki = new com.ibm.security.pkcs8.PrivateKeyInfo(
                          AlgorithmId.parse(new com.ibm.security.util.DerValue(keyInfo.getPrivateKeyAlgorithm().getEncoded())),
                          keyInfo.getPrivateKey().getOctets(),
                          pkcsAttr);

                      // The key is wrapped in PKCS#8, then encrypted under privateKeyPass with
                      // SHA1 and three-key triple DES.
                      EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(
                          privateKeyPass.toCharArray(),
                          pki,
                          "SHA1",
                          "3KeyTripleDES");

                      // The encrypted key is buffered first, then written to keyOS in a single
                      // write.
                      ByteArrayOutputStream bos = new ByteArrayOutputStream();

                      //write as ByteArrayStream first
                      bos.write(epki.encode());
                      keyOS.write(bos.toByteArray());
                      keyOS.flush();

                      //get the current certificate with public key
                      certOS.write(cert.getEncoded());
                      certOS.flush();
                      //END DER FORMAT
                  } catch (Exception e) {
                      // Logged here and rethrown unchanged, so the caller still sees the original
                      // exception.
                      LogService.out.logException("Exception caught", e);
                      throw e;
                  }

              } else if (format == PKCS12Format) {

                  // load with null arguments gives an empty in-memory store, which must happen
                  // before setKeyEntry.
                  KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
                  pkcs12Store.load(null, null);
                   // Create a certificate chain
                  X509Certificate[] certChain = new X509Certificate[1];
                  // The chain holds only the stored certificate; issuer certificates are not
                  // added.
                  certChain[0] = cert;

                  //Add our priavte key to the keystore
                  pkcs12Store.setKeyEntry("export_pkcs12", privateKey,
                                          privateKeyPass.toCharArray(),
                                          certChain);

                  //Export the PKCS12 format
                  pkcs12Store.store(keyOS, privateKeyStorePass.toCharArray());
               }

          } catch (Exception e) {
         	 // Rethrows the same exception without wrapping it.
         	 throw e;
	 } // end catch
    } //end get()

      /**
       * @param certOS
       * @param uctx
       * @throws Exception
       */
    public void get(OutputStream certOS,
                      SCIUserContext uctx)
          throws Exception {
          try {

              // Certificate-only export needs no key password, since only the public certificate
              // is written.
              PrivateKeyInfo pInfo = getPrivateKeyInfo(uid, uctx);
              X509Certificate cert = (X509Certificate) pInfo.getCertificate();
              if (cert == null) {System.out.println("NO CERT");}

              // BASE64Format writes PEM text and DERFormat writes the certificate's raw encoding.
              if (format == BASE64Format) {

                  //get the current certificate with public key
                  String certString = SCICertificate.saveCertificate(cert);
                  certOS.write( certString.getBytes() );
                  certOS.flush();

              } else if (format == DERFormat) {
                  certOS.write(cert.getEncoded());
                  certOS.flush();
              } else if (format == PKCS7Format) {
            	  throw new Exception("PCKCS& not yet implemented");
              } else {
                  // PKCS12Format reaches this branch, since a PKCS12 store here always carries a
                  // private key.
                  throw new Exception("Certificate-only export is not supported in PKCS12 format");
              }
          } catch (Exception e) {
          	throw e;
          }
      }
      
	/**
	 * Returns null when no entry exists for the uid; otherwise each stored certificate is cast to
	 * X509Certificate, so a certificate of another type raises ClassCastException.
	 */
	public static String getKeycert(String uid, String password, SCIUserContext uctx) throws Exception {
		PrivateKeyInfo pInfo;
		pInfo = PrivateKeyInfo.getInstance(uctx, uid);
		if (pInfo == null) {
			return null;
		}
		PrivateKey pKey = pInfo.getPrivateKey();
		Certificate Cert[] = pInfo.getCertificates();
		// The debug output prints the chain length and, if there is one, the first certificate
		// after a cast.
		if (LogService.out.debug) {
			LogService.out.logDebug("[KCAPI] getKeycert: number of cert " + Cert.length);
			if (Cert.length > 0) {
				LogService.out.logDebug("[KCAPI] getKeycert: Testing cast " + (X509Certificate) Cert[0]);
			}
			LogService.out.logDebug("[KCAPI] getKeycert: Testing cast done ");
		}
		// Copies into a typed array because SCIKeycert.getKeycert takes X509Certificate[] with the
		// key and password.
		X509Certificate x509Cert[] = new X509Certificate[Cert.length];
		for (int i = 0; i < Cert.length; i++) {
			x509Cert[i] = (X509Certificate) Cert[i];
		}
		return SCIKeycert.getKeycert(pKey, x509Cert, password);
	}

      /**
       * Exports the entry for one uid in base64 form to two files, using a null store password
       * because only PKCS12 reads it.
       */
      public static void main(String[] args) {
          try {
              /* Test retrieval of the private key encrypted storage */
              PrivateKeyExporter p = new PrivateKeyExporter("privatekey", BASE64Format);
              FileOutputStream keyOS = new FileOutputStream("/home/testuser/key.txt");
              FileOutputStream certOS = new FileOutputStream("/home/testuser/cert.txt");

              SCIUserContext uctx = new SCIUserContext();
              uctx.setPrincipal("testuser");
              uctx.setCredential("password");

              p.get(keyOS, certOS, "welcome", null, uctx);

          } catch (Exception e) {
              e.printStackTrace();
          }
      }
}
