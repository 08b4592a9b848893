/*
 * Builds and signs X.509 certificates from fields set one at a time, and renders certificates as
 * PEM text. A caller must set the subject public key and subject name, since generation throws
 * without them. The caller should also set issuer, serial, validity and, optionally, key usage and
 * subject alternative name. One of the generateCertificate overloads then fills an X509CertInfo,
 * settles the signature algorithm, runs SCICertificateFactory's restriction check, signs with the
 * given private key and keeps the result for getCertificate and save. Fields persist across
 * generations until reset clears them.
 */
package com.obbenor.security.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateAlgorithmId;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.CertificateVersion;
import com.ibm.security.x509.CertificateX509Key;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import com.obbenor.security.control.SCISignature;
import com.obbenor.security.nist.SCICertificateFactory;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.woodstock.util.Base64;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;

/**

 * X509 Certificate Creation
 *
 */
public class SCICertificate implements SCICertConst
{
    /**
     * Passed to CertificateVersion as the encoded version number; in X.509 encoding the value 2
     * denotes a v3 certificate.
     */
    private int certVersion = 2;
    /**
     * Used only by the three-argument generateCertificate, and only when neither algId nor signAlg
     * has been set.
     */
    private String defaultSignAlg = "SHA1withRSA";
    /**
     * Either this or signAlg may be set on its own; the three-argument generateCertificate derives
     * the missing one from the other before signing.
     */
    private CertificateAlgorithmId algId;
    private String signAlg;
    private BigInteger serialno;
    private X500Name issuerName;
    private X500Name subjectName;
    private SubjectAlternativeNameExtension subjectAltNameExtns;
    private CertificateValidity validity;
    private KeyUsageExtension keyUsageExtns;
    private CertificateX509Key subjectPublicKeyInfo;
    private Certificate certificate;
    
    //Jan 1, 2080 at 05:00 GMT, latest validity end date
    public static final long  YR_2080 = (long)3471310800000L;
 
    public SCICertificate()
    {
        
    }

    /**
     * Ensure ensuing certificates will be correctly signed
     * @param algID - signature generation algorithm
     */
    public void setSignatureAlg(CertificateAlgorithmId algID) 
    {
	algId = algID;
        // Sets both the algorithm id and its name, so generation uses this algorithm as given.
        signAlg = algID.getName();
    }
    
    public void setSignatureAlg(String alg) 
    {
	// Only the name is stored. The three-argument generateCertificate builds the algorithm id from
	// it when no id is held.
	signAlg = alg;
    }
    
    /*
     * Set the serial number for the certificate
     */
    public void setSerialNum(BigInteger serialno)
    {
         this.serialno = serialno;
    }
    
    public void setIssuerName(String countryName,  String stateName, String localityName, String organizationName, String organizationUnitName, String commonName, String email) throws IOException
    {
         // X500Name takes common name first and country last, the reverse of this method's
         // parameters. A non-empty email is added as an EMAILADDRESS attribute by reparsing the
         // string form; a null or empty email adds nothing.
         issuerName = new X500Name(commonName, organizationUnitName, organizationName, localityName, stateName, countryName);
         if ((email != null) && (email.length() > 0))
             issuerName = new X500Name(issuerName.toString() + ", EMAILADDRESS=" + email);
    }
    
    /**
     * Set the the Issuer name field
     * @param X500Name
     */
    
    public void setIssuerName(X500Name x500name)
    {
         this.issuerName = x500name;
    }
    
    /**
     * Set the subjectName
     * @param String countryName, String stateName, String localityName, String organizationName, String organizationUnitName, String commonName, String email
     */
    
    public void setSubjectName(String countryName,  String stateName, String localityName, String organizationName, String organizationUnitName, String commonName, String email) throws IOException
    {
          // Same construction as the string form of setIssuerName, including the optional
          // EMAILADDRESS attribute.
          subjectName = new X500Name(commonName, organizationUnitName, organizationName, localityName, stateName, countryName);
          if ((email != null) && (email.length() > 0))
              subjectName = new X500Name(subjectName.toString() + ", EMAILADDRESS=" + email);
    }
    
     /**
     * Set the subjectName
     * @param X500Name
     */
    
    public void setSubjectName(X500Name x500name)
    {
         this.subjectName = x500name;
    }
    
    /**
     * Set the keyUsage in the extension field 
     * @param KeyUsageExtension
     */
    
    public void setKeyUsage(KeyUsageExtension extns)
    {
        this.keyUsageExtns = extns;
    }
    
    /**
     * Set the keyUsage in the extension field
     * @param keyUsageBits
     */
    
    public void setKeyUsage(boolean[] keyUsageBits) throws IOException
    {
           // Each array position switches on the key usage bit with that index.
           keyUsageExtns = new KeyUsageExtension(keyUsageBits);
       
    }
    /**
     * Return the certificate PEM encoded
     * @param cert
     * @return String, or null on failure
     */
    
    public static String saveCertificate(X509Certificate cert)
    {
        try
        {
        	if (cert == null)
        	    return null;
        	
		// Base64 lines are separated by the platform line separator, while the END marker is
		// followed by the NEWLINE constant from SCICertConst.
		String separator = System.getProperty("line.separator");
		String output = new String(Base64.encode(cert.getEncoded()));
		int clen = output.length();
		StringBuffer content = new StringBuffer();
    		int i = 0;
    		// Full 64-character lines come first, then any remainder. For example, 1000 characters
    		// give 15 full lines (960 characters) and a 16th line of 40; with exactly 960, the
    		// remainder step is skipped.
    		for (i = 0; i < clen/64; i++) 
    		{
		    content.append(output.substring(i*64 , (i+1)*64));
		    content.append(separator);
    		}
    		if ((clen%64) != 0) 
    		{
		    content.append(output.substring(i*64));
		    content.append (separator);
    		}
                StringBuffer sb = new StringBuffer();
		sb.append("-----BEGIN CERTIFICATE-----");
		sb.append(NEWLINE);
		sb.append(content.toString());
		sb.append("-----END CERTIFICATE-----");
		sb.append(NEWLINE);
		return sb.toString(); 
    	}
    	catch(Exception e)
    	{
    	    // A failure returns null, the same as a null certificate.
    	    e.printStackTrace();
    	    return null;
    	}
	    
    }
     
    /**
     * To save certificate use SCICertificate.save("certificate.cer")
     * @param filename
     * @return boolean 
     */
    public boolean save(String filename)
    {
    	boolean saveFlag = false;
    	try
    	{
		
    	    // Before any generateCertificate call, certificate is null; the resulting exception is
    	    // caught below and the method returns false.
    	    String output = new String(Base64.encode(certificate.getEncoded()));
    	
    	    PrintWriter pr = new PrintWriter(new FileWriter(filename));
        
	    // The Base64 text goes out in one println, without the 64-character wrapping that
	    // saveCertificate applies.
	    pr.println("-----BEGIN CERTIFICATE-----");
	    pr.println(output);
	    pr.println("-----END CERTIFICATE-----");
        
	    pr.flush();
	    pr.close();
	    
	    saveFlag = true;
    	}
    	catch(Exception e)
    	{
    	    saveFlag = false;
    	}
    	return saveFlag;
    }

    /**
     * Set the validity period for the certificate
     * @param int number of days the certificate is valid
     */
    
    public void setValidity(int days)
    {
         Date from = new Date();
         // The start time is cut to whole seconds before the days are added. For example, 30 days
         // adds 2,592,000 seconds; any end date past YR_2080 is capped at YR_2080.
         long toTs = ((from.getTime()/1000) + (days * 24 * 60 * 60L)) * 1000;
         Date to = (toTs < YR_2080) ? new Date(toTs) : new Date(YR_2080);
         validity = new CertificateValidity(from,to);
    }
    
    public void setValidity(Calendar before, Calendar after)
    {
        validity = new CertificateValidity(before.getTime(), after.getTime());
    }
    
    /**
     * Set the subjectAltNameExtensions       
     * @param subjectAltName SubjectAlternativeNameExtension
     */
    
    public void setSubjectAltName(SubjectAlternativeNameExtension subjectAltName)
    {
         this.subjectAltNameExtns = subjectAltName;
    }
    
    /**
     * Set the subjectPublicKeyInfo      
     * @param publicKey PublicKey
     */
    
    public void setSubjectKeyInfo(PublicKey publicKey) throws InvalidKeySpecException, NoSuchAlgorithmException
    {
        // Wraps the key as the certificate's subject public key info; generation refuses to run
        // while this is null.
        this.subjectPublicKeyInfo = new CertificateX509Key(publicKey);   
    }
   
    /**
     * Generate the X.509 certificate with a default version number
     * @param privateKey used to sign the generated certificate 
     */
    public void generateCertificate (PrivateKey privateKey) throws InvalidKeySpecException, Exception
    {
        // Uses the stored version (2) and serial number, and lets the three-argument overload
        // choose the signature algorithm.
        generateCertificate(certVersion, serialno, privateKey);
    }
    
    /**
     * Signs with the algorithm named by algo, ignoring the default and NIST selection. The signAlg
     * field is left unchanged.
     */
    public void generateCertificate (PrivateKey privateKey, String algo) throws InvalidKeySpecException, Exception
    { 
        if (subjectPublicKeyInfo == null)
            throw new Exception("Subject Public key not yet set");
        
        if (subjectName == null)
            throw new Exception("Subject Distinguished Name not yet set");

        X509CertInfo info = new X509CertInfo();
        info.set("version", new CertificateVersion(certVersion));
        info.set("validity", validity);
        info.set("serialNumber", new CertificateSerialNumber(serialno));
        info.set("key", subjectPublicKeyInfo);
       
        if (keyUsageExtns != null)
            info.set("extensions.ExtKeyUsage", keyUsageExtns);
      
        if (subjectAltNameExtns != null)
            info.set("extensions.SubjectAlternativeName", subjectAltNameExtns);
        
        info.set("subject", subjectName);
        info.set("issuer", issuerName);
        // The held algorithm id is replaced whenever its name differs from algo, so the id written
        // into the certificate always matches the algorithm used to sign.
        if (algId == null)
            algId =   new CertificateAlgorithmId(com.ibm.security.x509.AlgorithmId.get(algo));
        else 
         if(!algId.getName().equals(algo))  {
            algId =   new CertificateAlgorithmId(com.ibm.security.x509.AlgorithmId.get(algo));
         }
        info.set("algorithmID", algId);
        X509CertImpl x509Cert = new X509CertImpl(info);
        //check for algorithm restrictions and throw the appropriate exception
        SCICertificateFactory.AlgorithmRestrictionCheck(privateKey, algo);                          
        //fails early if the signature algorithm is not available
   	    Signature sigCheck = SCISignature.getInstance (algo);
   	    // The instance is created only to test availability and is then discarded.
   	    sigCheck = null;
        x509Cert.sign(privateKey, algo);
        certificate = (Certificate)x509Cert;
    }

    public void reset() 
    {
    	algId = null;
    	signAlg = null;
    	// The serial becomes zero, not null, so a certificate generated after reset without a new
    	// serial carries serial number 0.
    	serialno = new BigInteger("0");
    	issuerName = null;
    	subjectName = null;
    	subjectAltNameExtns = null;
    	validity = null;
    	keyUsageExtns = null;
    	subjectPublicKeyInfo = null;
    	certificate = null;
    }
    
    public void generateCertificate (int version, BigInteger serialno, PrivateKey privateKey) throws InvalidKeySpecException, Exception
    { 
        if (subjectPublicKeyInfo == null)
            throw new Exception("Subject Public key not yet set");
        
        if (subjectName == null)
            throw new Exception("Subject Distinguished Name not yet set");

        X509CertInfo info = new X509CertInfo();
        info.set("version", new CertificateVersion(version));
        info.set("validity", validity);
        info.set("serialNumber", new CertificateSerialNumber(serialno));
        info.set("key", subjectPublicKeyInfo);
       
        if (keyUsageExtns != null)
            info.set("extensions.ExtKeyUsage", keyUsageExtns);
      
        if (subjectAltNameExtns != null)
            info.set("extensions.SubjectAlternativeName", subjectAltNameExtns);
        
        info.set("subject", subjectName);
        info.set("issuer", issuerName);
        //don't override an existing signature algorithm
        if (algId == null && signAlg == null) {
            signAlg = defaultSignAlg;
            if (SCISecurityMode.isNistStrict() && 
                    (("rsa".equalsIgnoreCase(privateKey.getAlgorithm()) || 
                             "dsa".equalsIgnoreCase(privateKey.getAlgorithm())))){
                            //this is a NIST mode certificate
                if ("rsa".equalsIgnoreCase(privateKey.getAlgorithm()))
                    signAlg = "SHA256withRSA";
                else if ("dsa".equalsIgnoreCase(privateKey.getAlgorithm()))
                    signAlg = "SHA256withDSA";
            }
           algId =   new CertificateAlgorithmId(com.ibm.security.x509.AlgorithmId.get(signAlg));
        }
        // Reached when only the string setter was used: the id is built from that name.
        if (signAlg != null && algId == null) 
           algId =   new CertificateAlgorithmId(com.ibm.security.x509.AlgorithmId.get(signAlg));

        // Reached when only the id setter was used, so the name used for signing is taken from the
        // id.
        if (algId != null && signAlg == null) 
           signAlg =  algId.getName();

        info.set("algorithmID", algId);
        X509CertImpl x509Cert = new X509CertImpl(info);
        //check for algorithm restrictions and throw the appropriate exception
        SCICertificateFactory.AlgorithmRestrictionCheck(privateKey, signAlg);                          
        //fails early if the signature algorithm is not available
	    Signature sigCheck = SCISignature.getInstance (signAlg);
	    sigCheck = null;
        x509Cert.sign(privateKey, signAlg);
        // Replaces any previously generated certificate held by this builder.
        certificate = (Certificate)x509Cert;
    }

    /**
     * Returns null until a generateCertificate call succeeds, and again after reset.
     */
    public Certificate getCertificate()
    {
    	return certificate;
    }

    public static void main(String[] args)
    {
    	
    }
}
