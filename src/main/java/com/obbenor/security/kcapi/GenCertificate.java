package com.obbenor.security.kcapi;

import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.X500Name;
import com.obbenor.security.acl.SCIDBConst;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.provider.SCICertificate;
import com.obbenor.security.provider.SCIKeyPair;
import com.obbenor.security.provider.SCIRandom;
import com.obbenor.security.util.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

/**
 * Class for generating X509 certificate.
 *
 */
public class GenCertificate
    extends SCIDBConst
{

    /**
     * Key pair behind the certificate; the certificate is signed with its own private key, so the
     * result is self-signed.
     */
    private KeyPair kp = null;
    /**
     * Stays null until saveCert runs, so getPublicCert and saveCertAndKey depend on saveCert being
     * called first.
     */
    private X509Certificate cert = null;
    /**
     * Used as both issuer and subject; it must be set through setName or the dn constructor before
     * saveCert.
     */
    private X500Name x500Name;
    private SCICertificate scicert = null;

    /**
     * Constructor for generating a X509 certificate object
     * @param kp
     * @param days
     * @exception Exception
     */
    public GenCertificate(KeyPair kp, int days) throws Exception {
        // The key pair comes from the caller and is not generated here.
        this.kp = kp;

        scicert = new SCICertificate();
        scicert.setValidity(days);
        // The serial is always zero for this constructor, and no key usage extension is set.
        scicert.setSerialNum(new BigInteger("0"));
        scicert.setSubjectKeyInfo(kp.getPublic());
    }

    /**
     * Constructor for generating a pair of public and private key
     * @param keyLen
     * @param days
     * @param iSerial
     * @exception Exception
     */
    public GenCertificate(int keyLen,
                          int days,
                          int iSerial)
        throws Exception {

        // A fresh key pair of keyLen bits is generated for every instance.
        SCIKeyPair scikp = new SCIKeyPair();
        scikp.generateKeyPair(keyLen);
        kp = scikp.getKeyPair();

        scicert = new SCICertificate();
        scicert.setValidity(days);

        // The int goes through its decimal string into a BigInteger, so 42 becomes serial 42 and a
        // negative value keeps its sign.
        Integer i = new Integer(iSerial);
        scicert.setSerialNum(new BigInteger(i.toString()));
        scicert.setSubjectKeyInfo(kp.getPublic());

        // We will define the key usage that is most common to us, but not handle all the 
        // possible cases
        boolean keyUsageBits[] = { true, //digitalSignature  
        						   true, //nonRepudiation 
        						   true, //keyEncipherment		
        						   true, //dataEncipherment		
        						   false, //keyAgreement		
        						   false, //keyCertSign		
        						   false, //cRLSign			
        						   false, //encipherOnly		
        						   false  //decipherOnly		
        						 };
        // Array positions follow the X.509 KeyUsage bit order, index 0 digitalSignature through 8
        // decipherOnly; reordering entries changes which usages are granted.
        scicert.setKeyUsage(keyUsageBits);
    }

    /**
     * Constructor for generating a pair of public and private key
     * @param keyLen
     * @param days
     * @param iSerial
     * @exception Exception
     */
    public GenCertificate(int keyLen,
                          int days,
                          BigInteger iSerial)
        throws Exception {

        SCIKeyPair scikp = new SCIKeyPair();
        scikp.generateKeyPair(keyLen);
        kp = scikp.getKeyPair();

        scicert = new SCICertificate();
        scicert.setValidity(days);
        scicert.setSerialNum(iSerial);

        scicert.setSubjectKeyInfo(kp.getPublic());

        // We will define the key usage that is most common to us, but not handle all the 
        // possible cases
        boolean keyUsageBits[] = { true, //digitalSignature  
				  true, //nonRepudiation 
				  true, //keyEncipherment		
				  true, //dataEncipherment		
				  false, //keyAgreement		
				  false, //keyCertSign		
				  false, //cRLSign			
				  false, //encipherOnly		
				  false  //decipherOnly		
        };
        // Same fixed usages as the int-serial constructor; only the serial type differs.
        scicert.setKeyUsage(keyUsageBits);

    }

    /**
     * Constructor for generating a pair of public and private key
     * @param keyLen
     * @param days
     * @param iSerial
     * @param selfca 
     * @param hostIPs List of the hosts IP's
     * @param hostNames List of all the hosts names
     * @exception Exception
     */
    public GenCertificate(int keyLen,
                          int days,
                          BigInteger iSerial,
                          boolean selfca, InetAddress []hostIPs, String []hostNames)
                          throws Exception {

        SCIKeyPair scikp = new SCIKeyPair();
        scikp.generateKeyPair(keyLen);
        kp = scikp.getKeyPair();

        scicert = new SCICertificate();
        scicert.setValidity(days);
        scicert.setSerialNum(iSerial);

        scicert.setSubjectKeyInfo(kp.getPublic());

        // We will define the key usage that is most common to us, but not handle all the 
        // possible cases
        boolean keyUsageBits[] = { true, //digitalSignature  
				  true, //nonRepudiation 
				  true, //keyEncipherment		
				  true, //dataEncipherment		
				  false, //keyAgreement		
				  selfca, //keyCertSign		
				  false, //cRLSign			
				  false, //encipherOnly		
				  false  //decipherOnly		
        };
        // keyCertSign at index 5 is the only bit tied to selfca, letting the certificate sign
        // others when it is true.
        scicert.setKeyUsage(keyUsageBits);

        // Add the host names and host IPs as subject alternative names
        // only if we have some data (this is an optional field!)
        if ((hostNames != null && hostNames.length > 0) ||
            (hostIPs != null && hostIPs.length > 0)) {
            GeneralNames listofGN = new GeneralNames();

            // Each list is checked again because the outer test lets one of them be null.
            if (hostNames != null) {
                for (int i=0;i<hostNames.length;i++) {
                    System.out.println("Adding hostName to cert: "+hostNames[i]);
                    DNSName dnsName = new DNSName(hostNames[i]);
                    GeneralName hostNameGN = new GeneralName(dnsName);
                    listofGN.add(hostNameGN);
                }
            }

            if (hostIPs != null) {
            	for (int i=0;i<hostIPs.length;i++) {
                    System.out.println("Adding hostIP to cert: "+hostIPs[i]);
                    // getAddress yields 4 bytes for IPv4 and 16 for IPv6; the raw bytes carry the
                    // address type.
                    IPAddressName ipAddName = new IPAddressName(hostIPs[i].getAddress());
                    GeneralName hostIPGN = new GeneralName(ipAddName);
                    listofGN.add(hostIPGN);
                }
            }

            //Encode as DER
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            listofGN.encode(bao);
            // The boolean is the criticality flag, and the value is the DER encoding of all DNS
            // and IP names written above.
            SubjectAlternativeNameExtension subjectAltNameExt = new SubjectAlternativeNameExtension(true, bao.toByteArray());
            scicert.setSubjectAltName(subjectAltNameExt);
        }

    }

    /**
     * Constructor for generating a pair of public and private key
     * @param keyLen
     * @param days
     * @param iSerial
     * @param selfca 
     * @exception Exception
     */
    public GenCertificate(int keyLen,
                          int days,
                          BigInteger iSerial,
                          boolean selfca)
        throws Exception { 
    	// Passing null for both host lists means no subject alternative name.
    	this(keyLen, days, iSerial, selfca, null, null);
    }

    /**
     * Constructor for generating a pair of public and private key
     * @param keyLen
     * @param days
     * @param iSerial
     * @param ku key usage bits
     * @exception Exception
     */
    public GenCertificate(int keyLen,
                          int days,
                          int iSerial,
                          boolean ku[])
        throws Exception {
        SCIKeyPair scikp = new SCIKeyPair();
        scikp.generateKeyPair(keyLen);
        kp = scikp.getKeyPair();

        scicert = new SCICertificate();
        scicert.setValidity(days);

        Integer i = new Integer(iSerial);
        scicert.setSerialNum(new BigInteger(i.toString()));
        scicert.setSubjectKeyInfo(kp.getPublic());

        // Caller bits are used as given, in X.509 KeyUsage order; shorter arrays leave the later
        // usages unset.
        scicert.setKeyUsage(new KeyUsageExtension(ku));
    }

    /**
     * Sets the X.500 distinguished name from a set of
     * String objects
     *
     * @param countryName String name of country
     * @param stateName String name of state or province
     * @param localityName String name of locality e.g. City
     * @param organizationName String name of organization e.g. Company Name
     * @param organizationUnitName String name of organization unit
     * @param commonName String the common name for the user
     * @param email String the email address of the user
     * @exception Exception;
     */
    public void setName(String countryName,
                            String stateName,
                            String localityName,
                            String organizationName,
                            String organizationUnitName,
                            String commonName,
                            String email)
        throws Exception {

        //DN oriented toward email
        String ou = ((organizationUnitName != null)&&(organizationUnitName.length() != 0))?organizationUnitName:organizationName;

        // ou falls back to organizationName when no unit is given, so O and OU then repeat. Null
        // or empty parts are left out, but commonName is always written.
        StringBuffer rdn = new StringBuffer();
        rdn.append("CN=" + commonName);
        if ((organizationName != null)&&(organizationName.length() > 0))
            rdn.append(", O=" + organizationName);
        if ((ou != null)&&(ou.length() > 0))
            rdn.append(", OU=" + ou);
        if ((localityName != null)&&(localityName.length() > 0))
            rdn.append(", L=" + localityName);
        if ((stateName != null)&&(stateName.length() > 0))
            rdn.append(", ST=" + stateName);
        if ((countryName != null)&&(countryName.length() > 0))
            rdn.append(", C=" + countryName);
        if ((email != null)&&(email.length() > 0))
                rdn.append(", EMAILADDRESS=" + email);
        // Values are appended without escaping, so each must be free of DN special characters such
        // as commas, or the parsed name changes.
        x500Name = new X500Name(rdn.toString());
    }

    /**
     * Sets the X.500 distinguished name from a set of
     * String objects
     *
     * @param commonName String the common name for the user
     * @param organizationName String name of organization e.g. Company Name
     * @param countryName String name of country
     * @param email String the email address of the user
     * @exception Exception;
     */
    public void setName(String commonName,
                        String organizationName,
                        String countryName,
                        String email)
        throws Exception {

        // O and OU both take organizationName; country and email are optional.
        StringBuffer rdn = new StringBuffer();
        rdn.append("CN=" + commonName);
        if ((organizationName != null)&&(organizationName.length() > 0)) {
            rdn.append(", O=" + organizationName);
            rdn.append(", OU=" + organizationName);
        }
        if ((countryName != null)&&(countryName.length() > 0))
            rdn.append(", C=" + countryName);
        if ((email != null)&&(email.length() > 0))
            rdn.append(", EMAILADDRESS=" + email);
        x500Name = new X500Name(rdn.toString());
    }

    /**
     * Same layout as the four-argument form, without the email attribute.
     */
    public void setName(String commonName,
              String organizationName,
              String countryName)
throws Exception {

StringBuffer rdn = new StringBuffer();
rdn.append("CN=" + commonName);
if ((organizationName != null)&&(organizationName.length() > 0)) {
rdn.append(", O=" + organizationName);
rdn.append(", OU=" + organizationName);
}
if ((countryName != null)&&(countryName.length() > 0))
rdn.append(", C=" + countryName);
x500Name = new X500Name(rdn.toString());
}

    /**
     * Constructor for generating a pair of public and private key
     * @param keyLen
     * @param dn
     * @param days
     * @exception Exception
     */
    public GenCertificate(int keyLen,
                          String dn,
                          int days)
        throws Exception {

        SCIKeyPair scikp = new SCIKeyPair();
        scikp.generateKeyPair(keyLen);
        kp = scikp.getKeyPair();

        scicert = new SCICertificate();
        scicert.setValidity(days);
        // The dn string is parsed as given; this constructor uses serial zero and sets no key
        // usage.
        x500Name = new X500Name(dn);
        scicert.setSerialNum(new BigInteger("0"));
        scicert.setSubjectKeyInfo(kp.getPublic());
    }

    /**
     *  Save the certificate to a String in PEM format.
     *  
     * @return String Base64 encoded certificate in PEM format.
     * @throws Exception
     */
    public String saveCert()
        throws Exception {
        // Issuer equals subject, and the signature uses the pair's own private key.
        scicert.setIssuerName(x500Name);
        scicert.setSubjectName(x500Name);
        scicert.generateCertificate(kp.getPrivate());

        //cast it back to X509 certificate in case you want to save it
        cert = (X509Certificate) scicert.getCertificate();

        //save out in Base64 X509Certificate format
        return SCICertificate.saveCertificate(cert);
    }

    /**
     * @param algo
     * @return String
     * @throws Exception
     */
    public String saveCert(String algo)
        throws Exception {
        scicert.setIssuerName(x500Name);
        scicert.setSubjectName(x500Name);
        // SHA1withRSA uses the single-argument form of generateCertificate; any other name is
        // used as given.
        if (algo.equals("SHA1withRSA")) {
            scicert.generateCertificate(kp.getPrivate());
        } else {
            scicert.generateCertificate(kp.getPrivate(), algo);
        }
        //cast it back to X509 certificate in case you want to save it
        cert = (X509Certificate) scicert.getCertificate();
        //save out in Base64 X509Certificate format
        return SCICertificate.saveCertificate(cert);
    }

    public String saveCertAndKey(SCIUserContext uctx,
                                 String ssName,
                                 String ssUserName)
        throws Exception {

        // 48 random bytes encode to 64 base64 characters with no padding, since 48 is a multiple
        // of 3. The first 32 become the key password and the last 32 the store password.
        SecureRandom sr = SCIRandom.getRandom();
        byte[] tmpPass = new byte[48];
        sr.nextBytes(tmpPass);
        //convert the password to base64 string
        tmpPass = SecurityUtil.base64Encode(tmpPass);
        String keyPass = new String(tmpPass,0,((tmpPass.length)/2));
        String storePass = new String(tmpPass,((tmpPass.length)/2),((tmpPass.length)/2));

        // cert must already be set by saveCert. The result is the record number of the stored
        // entry.
        String recordNo = PrivateKeyInfo.add(uctx,ssName,ssUserName,cert,kp.getPrivate(),storePass,keyPass);

        return recordNo;
    }

    /**
     * Save the private key in the encrypted format
     * @param password
     * @return String Base64 encoded private key
     * @throws Exception
     */
    public String saveKey(byte[] password)
        throws Exception {
        // The private key is encrypted under the supplied password.
        return SCIKeyPair.savePrivateKey(kp.getPrivate(),password);
    }

    public static void main(String[] args) {
        try {

            /* Test for generating the certificate */
            GenCertificate gen = new GenCertificate(1024,"cn=testcert",3650);
            System.out.println(gen.saveKey("password".getBytes()));
            System.out.println(gen.saveCert());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PrivateKey getPrivateKey() {
        return kp.getPrivate();
    }

    /**
     * Null until saveCert has run.
     */
    public X509Certificate getPublicCert() {
        return cert;
    }
}
