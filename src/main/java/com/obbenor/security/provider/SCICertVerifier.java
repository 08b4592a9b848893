/*
 * Checks an X.509 certificate in one of three ways: against one issuer certificate, against a list
 * of candidate issuers, or against CA certificates held in the store that CACertificateInfo reads.
 * Each way returns an SCICertVerifyResult whose flags record whether the certificate is
 * self-signed, verified and revoked. The single-issuer check tests the signature, then the
 * validity window, then the CRL. The list check calls it once per candidate in turn. The store
 * check only accepts a stored certificate whose bytes match exactly and that is within its
 * validity window now.
 */
package com.obbenor.security.provider;

import com.ibm.security.x509.X500Name;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

public class SCICertVerifier {

    public static SCICertVerifyResult verify(X509Certificate cert, X509Certificate caCert, X509CRL crl) throws Exception {
        PublicKey pubKey = caCert.getPublicKey();
        SCICertVerifyResult result = new SCICertVerifyResult();
        // Self-signed is decided only by a case-insensitive comparison of the issuer and subject
        // DN strings, not by the signature, so "CN=a" and "cn=A" count as self-signed.
        if (cert.getIssuerDN().getName().equalsIgnoreCase(cert.getSubjectDN().getName()))
            result.bIsSelfSigned = true;
        // try to verify the Certificate
        try {
            // Any exception from the signature check, such as a wrong key or an unsupported
            // algorithm, is caught below and reported as unverified rather than thrown.
            cert.verify(pubKey);
            // The issuer chain is filled as soon as the signature passes, so a certificate that
            // later fails the date check still carries it while bIsVerified is false.
            result.IssuerCertChain = new X509Certificate[1];
            result.IssuerCertChain[0] = caCert;
            result.bIsVerified = true;
        }
        catch (Exception ex) {
            result.bIsVerified = false;
            return result;
        }
        //check its validity
        Date start = cert.getNotBefore();
        Date expire = cert.getNotAfter();
        Date now = new Date();
        // Both bounds are inclusive, because before and after are strict: a current time exactly
        // equal to notBefore or notAfter passes.
        if ( now.before(start) || now.after(expire)) {
           result.bIsVerified = false;
           return result;
       }
        //check its revoke status
        if (crl != null && crl.isRevoked(cert)) {
            result.bisRevoked = true;
            X509CRLEntry crlEntry = crl.getRevokedCertificate(cert.getSerialNumber());
            // Only the text of the revocation date is recorded; no reason code is read from the
            // CRL entry.
            result.sRevokationReasonAndDate = crlEntry.getRevocationDate().toString();
            return result;
        }
        return result;
    } // verify

    public static SCICertVerifyResult verify(X509Certificate cert, X509Certificate[]caCertChain, X509CRL crl) throws Exception {
        // Candidates are tried in array order and the first one that verifies without revocation
        // wins. An empty array goes straight to the unverified result.
        for(int i = 0; i < caCertChain.length; i++){
            SCICertVerifyResult result = verify(cert, caCertChain[i], crl);
            if (result.bIsVerified && !result.bisRevoked){
                    return result;
            }
        }
        // A fresh result drops every flag from failed attempts. For example, if the certificate
        // was revoked under every candidate, the caller sees only bIsVerified false, with
        // bisRevoked false and no self-signed flag.
        SCICertVerifyResult badResult = new SCICertVerifyResult();
        badResult.bIsVerified = false;
        return badResult;
    } // verify
    public static SCICertVerifyResult verify(X509Certificate cert, Properties prop, boolean trustStoreOnly) throws Exception {
        SCICertVerifyResult  result = new SCICertVerifyResult();
        /*
        * look up the cert in the stored CA certificates;
        * if found then check against the stored cert,
        * if match then verified, otherwise not
        */

        if (cert.getIssuerDN().getName().equalsIgnoreCase(cert.getSubjectDN().getName()))
            result.bIsSelfSigned = true;
        // Stored CA entries are looked up by normalized issuer DN and by the certificate's own
        // serial number, with null passed as the second criterion.
        LinkedList certList = CACertificateInfo.getCertificateInfos(CertificateInfoBase.getNormalizedDNInfo(cert.getIssuerDN().getName()),null, new BigInteger[] {cert.getSerialNumber()});
        if ( certList != null) {
            X509Certificate[] certs = new X509Certificate[certList.size()];
            for (int i = 0; i < certs.length; i++)
                certs[i] = (X509Certificate) ((CACertificateInfo) certList.get(i)).getRawCertificate();
            for(int i=0; i<certs.length; i++) {
              // match certs
              if ( Arrays.equals(certs[i].getEncoded(), cert.getEncoded())) {
                    Date now = new Date();
                    // A matching but expired certificate stops the search and leaves the result
                    // unverified.
                    if ( now.before(cert.getNotBefore()) || now.after(cert.getNotAfter()))
                        break;
                    result.bIsVerified = true;
                    result.IssuerCertChain = new X509Certificate[1];
                    result.IssuerCertChain[0] = certs[i];
                    break;
             }
            }
            // Whenever the lookup returns a list, the method returns here, matched or not; an
            // empty list yields unverified.
            return result;
        } else if ( trustStoreOnly) {
           result.bIsVerified = false;
           return  result;
       }
        // A null lookup result yields unverified whether trustStoreOnly is true or false.
        result.bIsVerified = false;
        return result;
    }

    /**
     * Builds a certificate with identical issuer and subject, valid for 30 days and signed with
     * its own key. It then verifies the certificate using itself as issuer and logs the three
     * flags only when debug logging is on.
     */
    public static void main(String[] args) {
        try {
             //generate cert
             SCICertificate s = new SCICertificate();
             s.setSignatureAlg("SHA256withRSA");
             s.setSerialNum(new BigInteger("1234") );
             X500Name n = new X500Name("testhost.example", "unit", "Example Corp", "US", "tester@mail.example" );
             s.setIssuerName(n);
             s.setSubjectName(n);
             s.setValidity(30);
             SCIKeyPair kp = new SCIKeyPair("RSA");
             //generate keypair
             kp.generateKeyPair(512);
             KeyPair  kp1 = kp.getKeyPair();
             s.setSubjectKeyInfo(kp1.getPublic());
             s.generateCertificate(kp1.getPrivate());
             java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate)s.getCertificate();
             //verify self-generated cert
             SCICertVerifyResult  result = verify(x509,x509, null );
             if (LogService.out.debug ){
				 SCILogger.logDebug("IsSelfsigned " + result.bIsSelfSigned);
				 SCILogger.logDebug("IsVerfied " + result.bIsVerified);
				 SCILogger.logDebug("IsRevoked " + result.bisRevoked);
             }

   } catch (Exception e) {
    	   SCILogger.logException("SCIProvider Exception:", e);
  }
        }

}
