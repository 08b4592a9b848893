/*
 * Command-line tool that manages certificate signing requests kept in the CERT_SIGNING_REQ table.
 * main reads the system passphrase, validateArgs turns the -a action and the -p properties file
 * into instance fields, and main then calls one of create, update, delete, list, getCAcert or
 * getPKCS10. create generates a key pair, stores it in a keystore (or on the HSM token for
 * PKCS11IMPLKS) behind a placeholder self-signed certificate, writes the PKCS#10 request and
 * inserts a pending row. update later puts the CA-issued chain on that key entry, marks the row
 * issued and registers the key in CERTS_AND_PRI_KEY. Store and key passwords are saved encrypted
 * with the system passphrase, so every action that reopens a keystore decrypts them first.
 */
package com.obbenor.security.util;

import com.ibm.security.certclient.PkEeCertReqFactory;
import com.ibm.security.certclient.PkEeCertReqTransaction;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.X500Name;
import com.obbenor.security.control.SCIKeyPairGenerator;
import com.obbenor.security.control.SCISignature;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICertificateFactory;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.opsutilities.DBPasswords;
import com.obbenor.security.provider.SCICertificate;
import com.obbenor.security.provider.SCIPKCS10;
import com.obbenor.security.provider.SCIRandom;
import com.obbenor.woodstock.jni.Password;
import com.obbenor.woodstock.util.Arguments;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Each run builds one instance through the private constructor in main, so the instance fields
 * hold the settings of that single invocation.
 */
public class CertificateSigningRequest
{

	/**
	 * Public pool name constant; nothing in this class reads it.
	 */
	public static final String m_ssPOOL_NAME = "dbNoTransPool";

    /**
     * Recorded as creator and modifier of every row written here, and as the user for
     * CERTS_AND_PRI_KEY and trusted-cert entries.
     */
    private static final String ADMIN_USER 		= "admin";

	// valid actions
    private static final String ACTION_CREATE = "create";
    /**
     * Matched case-insensitively by validAction and by the dispatch in main.
     */
    private static final String ACTION_LIST = "list";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_GET_CACERT = "getcacert";
    private static final String ACTION_GET_PKCS10  = "getpkcs10";

	// property names

	private static final String PROVIDER							= "provider";
	/**
	 * Selects the keystore branch: "SCIKS" and "PKCS11IMPLKS" get special handling, any other
	 * value is loaded through the named provider.
	 */
	private static final String KEYSTORE_TYPE 					= "keystoretype";
 	/**
 	 * Together with keystoretype this forms the lookup key of a CERT_SIGNING_REQ row.
 	 */
 	private static final String CERTIFICATE_NAME 	        = "certificate.request.Name";
	/**
	 * Key-pair algorithm; it also derives the default signature algorithm when signature.algorithm
	 * is absent.
	 */
	private static final String ALGORITHM						= "algorithm";
	private static final String SIGNATURE_ALGORITHM			= "signature.algorithm";
	/**
	 * Parsed with Integer.parseInt, so a non-numeric value aborts validateArgs; when absent
	 * keyLength stays 0.
	 */
	private static final String KEY_LENGTH						= "key.length";
	/**
	 * Only the exact text "true", in any letter case, sets bAddTrustedCert.
	 */
	private static final String ADD_TO_TRUSTED					= "add.trusted";
	/**
	 * Read from by update and written to by getcacert, so its meaning depends on the action.
	 */
	private static final String CA_CERT 							= "ca.cert.file";
	/**
	 * Written by create and getpkcs10; optional on the software-keystore create path.
	 */
	private static final String PKCS10_FILE					    = "csr.file";
	/**
	 * Stripped from the properties echoed to the console, together with key.password.
	 */
	private static final String STORE_PASSWORD				    = "store.password";
	private static final String KEY_PASSWORD					    = "key.password";

    // attribute names for X500 distinguished name

	// common name
    private static final String COMMON_NAME 				    = "CN";

    // organization
    private static final String ORGANIZATION 					= "O";

    // organization unit
    private static final String UNIT 							= "OU";

    // locality
    private static final String LOCALITY 						= "L";

    // state
    private static final String STATE 							= "ST";

    // country
    private static final String COUNTRY 							= "C";

	/**
	 * Used by delete as a "no row found" marker; it is never stored in the table.
	 */
	public static final int ANY_STATUS					=-1;
	/**
	 * Stored in STATUS when create inserts a row; update only proceeds from this value.
	 */
	public static final int REQUEST_PENDING		=0;
	/**
	 * Set by update once the CA chain has been stored.
	 */
	public static final int CA_CERT_ISSUED			=1;

	/**
	 * Indexed directly by a row's status, so 0 prints "REQUEST PENDING" and 1 prints "CA CERT
	 * ISSUED"; any other stored value would be out of range.
	 */
	private static final String [] STATUS_NAMES =
	{
		"REQUEST PENDING",
		"CA CERT ISSUED"
	};

	// we use our own alias !!
	private static final String DEFAULT_KEYSTORE_ALIAS = "Key";

	// all of our properties
	private Properties props;

	// action to perform : create, update etc.
	private String action;

	/**
	 * Row key together with keystoreType; taken from certificate.request.Name.
	 */
	private String certName;
	/**
	 * Provider for key generation and keystore loading; create and update override it for
	 * PKCS11IMPLKS.
	 */
	private String provider;
	private String keystoreType;
	/**
	 * Passed to the key pair generator and to the HSM request factory.
	 */
	private int keyLength;
	/**
	 * Holds the raw CN value; no action method reads it.
	 */
	private String subject;

	// dummy serial number
	private static final int tempCertSerialNumber = -1;

	// dummy validity period
	private static final int tempCertValidityDays = 1;

	/**
	 * Makes update also insert the issued certificate into the trusted-certificate table.
	 */
	private boolean bAddTrustedCert;
	private String algo;
	/**
	 * Null unless signature.algorithm passed the algorithm restriction check in validateArgs.
	 */
	private String signAlgo;
	private String caCertFile;
	private String csrFile;
	/**
	 * Root passphrase bytes from main; used only to encrypt and decrypt the stored store and key
	 * passwords.
	 */
	private byte [] systemPassPhrase;
	private String storePassPhrase;
	private String keyPassPhrase;
	/**
	 * Distinguished name built in validateArgs in the fixed order CN, O, OU, L, ST, C; used as
	 * both subject and issuer of the placeholder certificate and as the CSR subject.
	 */
	private String rdn;

	// place holder subject
	private StringBuffer tempRDN = new StringBuffer("CN=Placeholder,OU=forCSR,O=request");

    /**
     * A simple internal class to hold a result set row for a record in the "CERT_SIGNING_REQ" table.
     */
    public class DataRow
	{
        /**
         * Each field mirrors one column of the row; isLoaded stays false when getEntry finds no
         * match, and callers test it before using the other fields.
         */
        public String name;
        public String createdBy;
        public Timestamp createdDate;
        public int status;
        /**
         * Still encrypted; update and delete turn it back into a char array with
         * DBPasswords.decryptPassphrase and the system passphrase.
         */
        public byte [] encryptedStorePassword;
        public byte [] encryptedKeyPassword;
        public String keyStoreType;
        public String keystoreOID;
        /**
         * Serialized keystore; null for PKCS11IMPLKS rows because the key lives on the HSM token.
         */
        public byte [] keystore_bytes;
        public Timestamp modifiedDate;
        public String modifiedBy;
        public String pkcs10OID;
        public byte [] pkcs10_bytes;
        public String caCertOID;
        public byte [] caCert_bytes;
        /**
         * Raw alias as stored; when the keystore type stores keys by alias this is a GUID that
         * must be passed through makeXMLSafeGUID before keystore lookups.
         */
        public String alias;
        public boolean isLoaded;

		/**
		 * Helper method to get the data from one row in the CERT_SIGNING_REQ table
		 * @param aResultSet result set from executing a query against the CERT_SIGNING_REQ
		 * @param dbConnection the db connection.  Needed to get the blob data.
		 */
        private void getRecordFromResultSet(ResultSet aResultSet, Connection dbConnection) throws Exception
		{
			// Scalar columns are read by name, but the blob columns below use positions 8, 11 and
			// 12, which match the order in which create's INSERT fills RAW_KEYSTORE, RAW_PKCS10
			// and RAW_CACERT.
			this.name = aResultSet.getString("NAME");
			this.createdBy = aResultSet.getString("USERNAME");
			this.createdDate = aResultSet.getTimestamp("CREATE_DATE");
			this.status = aResultSet.getInt("STATUS");

			String tmpStr = aResultSet.getString("STORE_PASSWORD");
			// The column holds the string form produced by PrivateKeyInfo.encodeToString in
			// create; this reverses it to the encrypted bytes.
			this.encryptedStorePassword = PrivateKeyInfo.decodeToBytes(tmpStr);
			tmpStr = aResultSet.getString("KEY_PASSWORD");
			this.encryptedKeyPassword = PrivateKeyInfo.decodeToBytes(tmpStr);

		    this.keyStoreType = aResultSet.getString("KEY_STORE_TYPE");
		    this.keystoreOID = aResultSet.getString("RAW_KEYSTORE");
		    // Blob data is fetched through the open connection, so the row must be read before
		    // getEntry frees it.
		    this.keystore_bytes = JDBCService.getBlob(dbConnection, aResultSet, 8, JDBCBlobTable.CONFIGURATION_DATA);
			this.modifiedDate = aResultSet.getTimestamp("MODIFIED_DATE");
		    this.modifiedBy = aResultSet.getString("MODIFIED_BY");
		    this.pkcs10OID = aResultSet.getString("RAW_PKCS10");
	 	    this.pkcs10_bytes = JDBCService.getBlob(dbConnection, aResultSet, 11, JDBCBlobTable.CONFIGURATION_DATA);
		    this.caCertOID = aResultSet.getString("RAW_CACERT");
	 	    this.caCert_bytes = JDBCService.getBlob(dbConnection, aResultSet, 12, JDBCBlobTable.CONFIGURATION_DATA);
		    this.alias = aResultSet.getString("ALIAS");
			// Set last, so a row that fails part way through reading throws instead of being
			// reported as loaded.
			isLoaded = true;
		}
    }

	/**
	 * hidden constructor
	 */
	private CertificateSigningRequest()
	{

	}

	/**
	 * generate a key pair and a certificate signing request, store the keystore
	 * and the request in the CERT_SIGNING_REQ table with status pending.
	 */
	private void create() throws Exception
	{
		// Both passwords are required because the new keystore and its key entry are protected
		// with them and they are saved encrypted in the row.
		System.out.println("attempting to generate a certifcate signing request for cert name " + certName + " with keystore type of " + keystoreType);

		if ( storePassPhrase == null )
			throw new Exception ("must specify store.password property");

		if ( keyPassPhrase == null )
			throw new Exception ("must specify key.password property");

		// Refuses duplicates: an existing row for the same name and keystore type, pending or
		// issued, makes create print its status and return without changing anything.
		DataRow row = getEntry(certName,keystoreType);
		if ( row.isLoaded  )
		{
			System.out.println("certificate signing request with status " + STATUS_NAMES[row.status]  + " already exists for name " + certName + " with keystore type = " + keystoreType);
			return;
		}

		// HSM keystores need keys generated by the HSM provider, whatever provider the properties
		// named.
		if ("PKCS11IMPLKS".equalsIgnoreCase(keystoreType))
			provider = "IBMPKCS11Impl";

		// For PKCS11IMPLKS the generator draws randomness from the HSM; otherwise it uses the
		// shared software random source.
		KeyPairGenerator kpg = SCIKeyPairGenerator.getInstance(algo, provider);

		if ("PKCS11IMPLKS".equalsIgnoreCase(keystoreType))
			kpg.initialize(keyLength, SCIHSMManager.getInstance().getRandomNumberGenerator());
		else
			kpg.initialize(keyLength, SCIRandom.getRandom());

		KeyPair kp = kpg.generateKeyPair();

		// A key entry can only be stored with a certificate chain, so a throwaway self-signed
		// certificate with serial -1 and a one-day validity stands in until update installs the CA
		// chain.
		SCICertificate scicert = new SCICertificate();
		Integer i = new Integer(tempCertSerialNumber);
		scicert.setSerialNum(new BigInteger(i.toString()));
		scicert.setValidity(tempCertValidityDays);
		scicert.setSubjectKeyInfo (kp.getPublic());
		X500Name x500Name = new X500Name(rdn.toString());
		scicert.setIssuerName(x500Name);
		scicert.setSubjectName(x500Name);
		// In X.509 key usage bit order the four true flags are digitalSignature, nonRepudiation,
		// keyEncipherment and dataEncipherment; the remaining five are cleared.
		boolean[] keyUsageBits = {true, true, true, true, false, false, false, false, false };
		scicert.setKeyUsage(new KeyUsageExtension(keyUsageBits));

		// Without signature.algorithm, the name is built from the key algorithm. For example,
		// algorithm RSA gives "SHA1withRSA" and EC gives "SHA1withECDSA".
		String ssSignatureAlg = signAlgo;
		if ( ssSignatureAlg == null )
			ssSignatureAlg = "SHA1with" + SCISignature.getSignatureKeyType(algo);

		// The placeholder is signed with the same algorithm later used for the CSR.
		scicert.generateCertificate(kp.getPrivate(), ssSignatureAlg);

		Certificate userCert = scicert.getCertificate();

		Certificate[] certList = new Certificate[1];
		certList[0] = userCert;

		// store password as a char array
	    char [] chStorePassphrase = storePassPhrase.toCharArray();

	    // key password as a char array
	    char [] chKeyPassphrase = keyPassPhrase.toCharArray();

		// SCIKS is created without naming a provider, the HSM keystore comes from the HSM manager
		// already open, and every other type is created empty through the configured provider.
		KeyStore keyStore = null;
		if ("SCIKS".equalsIgnoreCase(keystoreType)) {
			keyStore = KeyStore.getInstance(keystoreType);
			keyStore.load(null, chStorePassphrase);
		} else if ("PKCS11IMPLKS".equalsIgnoreCase(keystoreType)) {
			keyStore = SCIHSMManager.getInstance().getHSMKeyStore();
		} else {
		    keyStore = KeyStore.getInstance(keystoreType, provider);
		    keyStore.load(null, chStorePassphrase);
		}

		// With the default alias "Key" the stored alias and the keystore alias are equal; for
		// types that store keys by alias a fresh GUID is stored in the row and its XML-safe form
		// is used in the keystore, which update and delete re-derive the same way.
		String alias = DEFAULT_KEYSTORE_ALIAS;
		String ssKeyStoreAlias = alias;
		if ( true == PrivateKeyInfo.getUseAliasToStoreKey(keystoreType)) {
			alias = SecurityUtil.createGUID();
			ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(alias);
			System.out.println("Using keystore alias " + ssKeyStoreAlias) ;
		} 
		// For PKCS11IMPLKS this writes the key entry directly to the token, so a later failure
		// must delete it again.
		keyStore.setKeyEntry(ssKeyStoreAlias, kp.getPrivate(), chKeyPassphrase, certList);
		ByteArrayOutputStream baos = null;
		// Only software keystores are serialized; baos stays null for the HSM and column 8 is then
		// written as null.
		if( !"PKCS11IMPLKS".equalsIgnoreCase(keystoreType)) {
			baos = new ByteArrayOutputStream();
			keyStore.store(baos, chStorePassphrase);
			baos.close();
		}

		// Both passwords are encrypted with the system passphrase before storage; a null result
		// aborts before anything is written to the table.
		byte [] bStorePassphrase = DBPasswords.encryptPassphrase(chStorePassphrase, systemPassPhrase);
		if ( bStorePassphrase == null )
			throw new Exception("[CertificateSigningRequest] Failure saving keystore access info");

		// this is a string representation of the encrypted store password
		String ssECStorePassphrase = PrivateKeyInfo.encodeToString(bStorePassphrase);

		byte [] bKeyPassphrase = DBPasswords.encryptPassphrase(chKeyPassphrase, systemPassPhrase);
		if ( bKeyPassphrase == null )
			throw new Exception("[CertificateSigningRequest] Failure saving keystore access info");

		// this is a string representation of the encrypted key password
		String ssECKeyPassphrase = PrivateKeyInfo.encodeToString(bKeyPassphrase);

		// Passed to the request factory so the HSM request is built for the key pair just
		// generated.
		KeyPair keyPair = new KeyPair(kp.getPublic(), kp.getPrivate());
		PkEeCertReqTransaction crt = null;
		
		// Key usage names handed to the request factory; no extended key usages and no subject
		// alternative names are requested.
		String[] acceptableUse = {"digital_signature", "non_repudiation",  "key_encipherment", "data_encipherment", "encipher_only", "decipher_only"};
		List<String> kuse = Arrays.asList(acceptableUse);
		
		List<String> extkuse = new ArrayList<String>(0);
		
		List<String> san = null;

		// On the PKCS11 path, failures are printed and recorded here. The key entry is then removed
		// from the token and an exception is thrown without inserting a row. If newCertRequest
		// fails, crt stays null and the next call throws, and that catch also sets error.
		boolean error = false;
		byte[] pkcs10_dat = null;

		// HSM path: the request factory is configured through static setters and then builds and
		// signs the PKCS#10 request for the existing key pair.
		if ( "PKCS11IMPLKS".equalsIgnoreCase(keystoreType)) {
			try {
				// These setters must run before newCertRequest, which reads them.
				PkEeCertReqFactory.setKeyStoreType(keystoreType);
				PkEeCertReqFactory.setProvider(provider);
				PkEeCertReqFactory.setKeystorePwd(chStorePassphrase);
				crt = PkEeCertReqFactory.newCertRequest(
						  keyLength, 
						  "",	// Always empty
						  1, 	
						  algo,	
						  ssSignatureAlg, 
						  true, 
						  san,
						  kuse,
						  extkuse, 
						  null, 
						  null, 
						  rdn.toString(), 
						  keyPair);
			} catch(Exception ex) {
				error = true;
				System.out.println("Exception thrown while creating PkEeCertReqTransaction.");
				ex.printStackTrace();
			}
			
			try {
				// If newCertRequest failed, crt is null here and the call throws, which the catch
				// below turns into error.
				pkcs10_dat = crt.getPKCS10CertReq();
			} catch(Exception ex) {
				error = true;
				System.out.println("Exception thrown while obtaining PKCS10 request.");
				ex.printStackTrace();
			}
			
			CertificationRequest cr = null;
			if ( !error ) {
				try {
					// Parses the returned request bytes and writes them Base64-encoded to
					// csr.file.
					cr = new CertificationRequest(pkcs10_dat);
					cr.writeBASE64(csrFile);				
				} catch(Exception ex) {
					error = true;
					System.out.println("Exception thrown while writing PKCS10 request to file."); 
					ex.printStackTrace();
				}
			}

		} else {
			// Software path: the request is generated and signed with the private key through the
			// configured signature, and its saved string form is what gets stored in the table.
			SCIPKCS10 scipkcs10 = new SCIPKCS10();
			scipkcs10.setName(rdn);
			Signature signature = SCISignature.getInstance(ssSignatureAlg);
			signature.initSign(kp.getPrivate());
			scipkcs10.genCSR(kp, signature);
			String csr_data = scipkcs10.save();
			// Converted with the platform default charset before being stored as the RAW_PKCS10
			// blob.
			pkcs10_dat = csr_data.getBytes();
			// Here csr.file is optional; the request is always printed to the console below.
			if ( csrFile != null )
			{
				if ( ! scipkcs10.save(csrFile) )
					throw new Exception("error saving certficate signing request to " + csrFile);
				System.out.println("certificate signing request saved to file " +  csrFile);
			}

			System.out.println(csr_data);
		}


		if ( error ) {
			// Removes the key entry written to the token so a failed HSM request leaves no orphan
			// key; no row is inserted.
			keyStore.deleteEntry(ssKeyStoreAlias);
			throw new Exception("[CertificateSigningRequest] Failure creating Certficate Signing Request");
		}

		if ( ! error ) {
			// add all of the data to the DB
			Connection conn = Conn.getConnection();
			// Values are bound positionally in the table's column order: name, keystore type,
			// user, creation time, status, encrypted passwords, keystore blob, modified time and
			// user, CSR blob, CA cert blob and alias.
			String sql = "INSERT INTO CERT_SIGNING_REQ VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement ps = conn.prepareStatement(sql);

			try
			{
				ps.setString(1, certName);
				ps.setString(2, keystoreType);
				ps.setString(3,ADMIN_USER);
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.setInt(5, REQUEST_PENDING);
				ps.setString(6, ssECStorePassphrase);
				ps.setString(7, ssECKeyPassphrase);
				if ( baos != null )
				    JDBCService.setBlob(conn, ps, 8, baos.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERT_SIGNING_REQ");
				else
					ps.setString(8, null);

				ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				ps.setString(10,ADMIN_USER);
				JDBCService.setBlob(conn, ps, 11, pkcs10_dat, JDBCBlobTable.CONFIGURATION_DATA, "CERT_SIGNING_REQ");
				// RAW_CACERT starts empty; update fills it after the CA responds.
				JDBCService.setBlob(conn, ps, 12, null, JDBCBlobTable.CONFIGURATION_DATA, "CERT_SIGNING_REQ");
				// The raw alias (GUID or "Key") is stored, not the XML-safe form used inside the
				// keystore.
				ps.setString(13, alias);
				ps.executeUpdate();
				System.out.println("\n "+certName+" added successfully to CERT_SIGNING_REQ\n");
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("[CertificateSigningRequest] Failure adding Certficate Signing Request ",e);
			} finally {
				// The statement is closed and the connection returned whether or not the insert
				// succeeded.
				ps.close();
				Conn.freeConnection(conn);
			}
		}
	}

	/**
	 * update an entry in the CERT_SIGNING_REQ table and the keystore entry.
	 * Also add an entry to the CERTS_AND_PRI_KEY table completing the whole process.
	 * If successful, the status will be updtaed so that it is not longer pending.
	 * Optionally add the CA cert to the trusted store.
	 */
	private void update() throws Exception
	{
		// caCertFile is expected to hold the chain returned by the CA for a request made earlier
		// by create.
		System.out.println("attempting to update a certifcate signing request with the CA cert from " + caCertFile + " for certificate name " + certName );

		// Only a pending row can be updated; a missing row just prints a message, while an issued
		// one throws.
		DataRow dr = getEntry(certName, keystoreType);
		if ( ! dr .isLoaded )
		{
			System.out.println("No entry exists for name " + certName + " with keystore type = " + keystoreType + " unable to update " );
			return;
		}


		if ( dr.status != REQUEST_PENDING )
			throw new Exception("entry found for name " + certName + " with status " + STATUS_NAMES[dr.status] + " unable to update");

		// get the cert chain and the user cert
		SCICertificateFactory factory =	SCICertificateFactory.getInstance("X.509");
		// The file may contain several certificates; all are parsed and put in chain order so that
		// element 0 is the end-entity certificate.
		if (factory == null)
			throw new Exception("failure getting Certificate Factory");

		Certificate userCert = null;
		Collection tempCertList = null;
		Certificate [] certList = null;

		File f = new File(caCertFile);
		long fileLen = f.length();
		// The whole file is read into one array, so its length must fit in an int.
		if ( fileLen > Integer.MAX_VALUE )
			throw new Exception("ca cert file size is greater than " + Integer.MAX_VALUE);

		// read in cert file
		FileInputStream fis = new FileInputStream(caCertFile);
		byte [] caCertBytes = new byte[(int)fileLen];
		int bytesRead;
		try {
			// A single read must return the full file; a shorter read is treated as an error
			// instead of being retried.
			bytesRead = fis.read(caCertBytes);
		} finally {
			fis.close();
		}
		if ( bytesRead != (int)fileLen )
			throw new Exception("error reading cert file " + caCertFile);

		ByteArrayInputStream certStream = new ByteArrayInputStream(caCertBytes);

		try {
		   tempCertList = factory.generateCertificates(certStream);
		} catch (InvalidAlgorithmException e) {
			System.out.println("Failure: Unable to generate certs. " + e.getMessage());
			return;
		}

		int iSize = tempCertList.size();
		certList = new Certificate[iSize];
		certList = (Certificate[]) (Certificate[])tempCertList.toArray(certList);
		// organizeChain orders the certificates so that certList[0] is the certificate for this
		// key, used below as userCert.
		certList = PrivateKeyInfo.organizeChain(certList);
		userCert = certList[0];

		// OK, now add the CA cert to the keystore entry
		System.out.println("attempting load keystore of type " + keystoreType + " via provider " + provider);
		// The keystore is opened the same way create made it, so the stored bytes, passwords and
		// alias match.
		KeyStore currentKeyStore = null;
		if ( "SCIKS".equalsIgnoreCase(keystoreType)) {
			currentKeyStore = KeyStore.getInstance(keystoreType);
		} else if ( "PKCS11IMPLKS".equalsIgnoreCase(keystoreType) ) {
			SCIHSMManager hsmMgr = SCIHSMManager.getInstance();
			currentKeyStore = hsmMgr.getHSMKeyStore();
			// as in create, the HSM keystore goes with the HSM provider, which the new entry records
			provider = hsmMgr.getHSMKeyStoreProvider();
		} else {
			currentKeyStore = KeyStore.getInstance(keystoreType, provider);
		}

		// Both passwords are recovered from the row with the system passphrase that encrypted them
		// in create.
		char [] chStorePassphrase = DBPasswords.decryptPassphrase(dr.encryptedStorePassword, systemPassPhrase);
		char [] chKeyPassphrase = DBPasswords.decryptPassphrase(dr.encryptedKeyPassword, systemPassPhrase);
		ByteArrayInputStream isKeyStoreBytes = null;
		
		// HSM rows have no keystore bytes, so only software keystores are loaded from the saved
		// blob.
		if ( dr.keystore_bytes != null )
		{
			isKeyStoreBytes = new ByteArrayInputStream(dr.keystore_bytes);
			currentKeyStore.load(isKeyStoreBytes, chStorePassphrase);
		}
		// For alias-keyed types the stored GUID is turned into the XML-safe keystore alias create
		// used.
		String ssKeyStoreAlias = dr.alias;
		if ( true == PrivateKeyInfo.getUseAliasToStoreKey(keystoreType)) {
			ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(dr.alias);
		}
		
		// The private key is read back so it can be stored again with the CA chain in place of the
		// placeholder certificate.
		PrivateKey pk = (PrivateKey)currentKeyStore.getKey(ssKeyStoreAlias, chKeyPassphrase);
		currentKeyStore.getCertificate(ssKeyStoreAlias);
		// Software keystores are rewritten and re-serialized into dr.keystore_bytes so that the
		// row and CERTS_AND_PRI_KEY both receive the updated keystore.
		if ( !"PKCS11IMPLKS".equalsIgnoreCase(keystoreType) ) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			if ( true == PrivateKeyInfo.getUseAliasToStoreKey(keystoreType)) {
				ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(dr.alias);
				Key key = currentKeyStore.getKey(ssKeyStoreAlias, chKeyPassphrase);		
				currentKeyStore.setKeyEntry(ssKeyStoreAlias, key, chKeyPassphrase, certList);
				currentKeyStore.store(baos, chStorePassphrase);
			} else {
				System.out.println("Calling currentKeyStore.setKeyEntry for alias " + dr.alias);
				currentKeyStore.setKeyEntry(dr.alias, pk, chKeyPassphrase, certList);
				currentKeyStore.store(baos, chStorePassphrase);
			}
			
			baos.close();
			dr.keystore_bytes = baos.toByteArray();
		} else {
			// On the HSM the entry is replaced on the token itself and keystore_bytes stays null.
			currentKeyStore.setKeyEntry(ssKeyStoreAlias, pk, chKeyPassphrase, certList);
		}
		// now update the database (ensuring that both updates are done or neither).
		// if successful, update the status, if not this will keep retaining the status = 0 so that retry can be attempted.
		dr.caCert_bytes = caCertBytes;
		// Status is changed in memory only; it reaches the table through updateEntry inside the
		// transaction below.
		dr.status = CA_CERT_ISSUED;

		Connection conn = Conn.getConnection();
		// Auto-commit is turned off so the CERT_SIGNING_REQ update and the CERTS_AND_PRI_KEY
		// insert run on one connection as one unit, with rollback on any exception.
		conn.setAutoCommit(false);
		try
		{
			 int updated = updateEntry(conn,dr);
			 // Zero rows means no row matched the name and keystore type, which aborts before the
			 // second table is touched.
			 if ( updated == 0 )
		   	    throw new Exception("failed to update CERT_SIGNING_REQ table");

			// now update CERTS_AND_PRI_KEY table
			String pkiOID = null;
			// For alias-keyed types the stored GUID is passed in as the object id for the new
			// CERTS_AND_PRI_KEY entry; otherwise null is passed.
			if ( PrivateKeyInfo.getUseAliasToStoreKey(keystoreType)) {
				pkiOID = dr.alias;
			}
   		    System.out.println("attempting to add entry to the CERTS_AND_PRI_KEY table");
			pkiOID = PrivateKeyInfo.addKeyStore(null, certName, ADMIN_USER,
								certList, dr.keystore_bytes,
								conn, new String(chStorePassphrase), new String(chKeyPassphrase),
								"none", null, keystoreType, provider,pkiOID);

			// addKeyStore reports failure by returning null, which is turned into an exception so
			// the catch rolls back.
			if ( pkiOID == null )
				throw new Exception("error adding entry to CERTS_AND_PRI_KEY table");

		   	System.out.println("successfully added entry to the CERTS_AND_PRI_KEY table with object id = " + pkiOID);

		} catch (Exception e) {
			e.printStackTrace();
			conn.rollback();
			throw e;
		} finally {
			conn.commit();
			conn.setAutoCommit(true);
			Conn.freeConnection(conn);
		}

		// Runs only after the database work above; it adds the end-entity certificate,
		// certList[0], under the same name.
		if( bAddTrustedCert )
		{
			// add the cert to trusted cert table
		   	System.out.println("attempting to add entry to the TRUSTED_CERT_INFO table");
			TrustedCertificateInfo anInfo = new TrustedCertificateInfo();
			anInfo.getCertificateInfoFromRawCert(userCert);
			anInfo.setName(certName);
			anInfo.setUserName(ADMIN_USER);
			if ( anInfo.addToLocalUserDBTable(null) )
		   		System.out.println("successfully added entry to the TRUSTED_CERT_INFO table");
		}
	}

	/**
	 * remove an entry from CERT_SIGNING_REQ.  remove the entry in the keystore
	 * if the resulting entry is a cached signing request.
	 */
	private void delete() throws Exception
	{
		System.out.println("deleting certfifcate signing request for name = "
							+ certName + ", keystore type = " + keystoreType);
		Connection conn = Conn.getConnection();
		// Columns are read by position below: 1 status, 2 and 3 encrypted passwords, 4 to 6 the
		// keystore, CSR and CA cert blobs, 7 alias.
		PreparedStatement pstmt = conn.prepareStatement("SELECT STATUS, STORE_PASSWORD, KEY_PASSWORD, RAW_KEYSTORE, RAW_PKCS10, RAW_CACERT, ALIAS"
														+ " FROM CERT_SIGNING_REQ "
														+ "WHERE NAME = ? AND KEY_STORE_TYPE = ?");

		ResultSet rs = null;
		// Stays ANY_STATUS when no row matches, which triggers the exception below.
		int status = ANY_STATUS;
		String alias = null;
		String tmpStr = null;
		byte [] encryptedStorePassword = null;
		byte [] encryptedKeyPassword = null;
		byte [] bRawKeyStore = null;

		try
		{
			pstmt.setString(1, certName);
			pstmt.setString(2,keystoreType);
			rs = pstmt.executeQuery();
			if (rs != null)
			{
			  	if ( rs.next() )
			  	{
			  		status = rs.getInt(1);
			  		alias = rs.getString(7);
					System.out.println("STATUS = " + STATUS_NAMES[status]);

					tmpStr = rs.getString(2);
					encryptedStorePassword = PrivateKeyInfo.decodeToBytes(tmpStr);
					tmpStr = rs.getString(3);
					encryptedKeyPassword = PrivateKeyInfo.decodeToBytes(tmpStr);
					// The keystore bytes are copied before the blob is deleted, because a pending
					// entry still has to be removed from the keystore afterwards.
					bRawKeyStore = JDBCService.getBlob(conn, rs, 4,  JDBCBlobTable.CONFIGURATION_DATA);
					if ( bRawKeyStore != null )
						JDBCService.deleteBlob(conn, rs, 4, JDBCBlobTable.CONFIGURATION_DATA);
				    // The CSR blob is always removed; the CA cert blob only exists once the status
				    // is CA_CERT_ISSUED.
				    JDBCService.deleteBlob(conn, rs, 5, JDBCBlobTable.CONFIGURATION_DATA);
				    if ( status == CA_CERT_ISSUED )
					    JDBCService.deleteBlob(conn, rs, 6, JDBCBlobTable.CONFIGURATION_DATA);
			  	}
			}

			if ( status == ANY_STATUS )
		   		throw new Exception("no certificate signing request exists for cert name " + certName +
		   		" for keystore type " + keystoreType );

		  rs.close();
		  rs = null;
		  pstmt.close();
		  pstmt = conn.prepareStatement("DELETE FROM CERT_SIGNING_REQ WHERE NAME = ? AND KEY_STORE_TYPE = ?");
		  pstmt.setString(1, certName);
		  pstmt.setString(2, keystoreType);
		  // Only the exact count 1 prints success; the row lookup above already proved an entry
		  // exists.
		  if ( 1 == pstmt.executeUpdate())
		  {
					System.out.println("entry successfully deleted from CERT_SIGNING_REQ for name = " + certName + " keystore type = " + keystoreType);
		  }

		  // now remove from local keystore
		  // but remember..
		  // entries that have been determined to have been created by this property driven means
		  // may be cached requests...
		  // so only delete the local entry if the state of this removed entry is ready for use (by subsequently obtaining a ca cert)
		  // if the status = CA_CERT_ISSUED, then this entry is likely in the CERTS_AND_PRI_KEY, so tell the user to remove it from there....
		  if ( status == CA_CERT_ISSUED )
			  System.out.print("Certificate has been issued by CA and entry resides in CERTS_AND_PRI_KEY table, use " +
			  "RemoveSystemCert.sh to remove it");
		  else if ( status == REQUEST_PENDING )
		  {
			  // A pending entry is only used by this tool, so its key entry is removed from the
			  // keystore rebuilt from the stored bytes or, for PKCS11IMPLKS, from the token.
			  System.out.println("attempting load keystore of type " + keystoreType + " via provider " + provider);
			  char [] chStorePassphrase = DBPasswords.decryptPassphrase(encryptedStorePassword, systemPassPhrase);
			  KeyStore keystore = null;
			  if ("SCIKS".equalsIgnoreCase(keystoreType)) {
				  keystore = KeyStore.getInstance(keystoreType);
			  } else if ("PKCS11IMPLKS".equalsIgnoreCase(keystoreType)) {
				  // the HSM keystore has no stored bytes: the entry is deleted on the token
				  keystore = SCIHSMManager.getInstance().getHSMKeyStore();
			  } else {
				  keystore = KeyStore.getInstance(keystoreType, provider);
			  }
			  if ( bRawKeyStore != null )
				  keystore.load(new ByteArrayInputStream(bRawKeyStore), chStorePassphrase);
			  String ssKeyStoreAlias = alias;
			  
			  ByteArrayOutputStream bos = new ByteArrayOutputStream();
			  // The alias is derived the same way create stored it: the XML-safe GUID for
			  // alias-keyed types, otherwise the stored alias.
			  if ( true == PrivateKeyInfo.getUseAliasToStoreKey(keystoreType)) {
					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(alias);
			  } 
			  System.out.println("using keystore alias = " + ssKeyStoreAlias);
			  keystore.deleteEntry(ssKeyStoreAlias);
			  keystore.store(bos, chStorePassphrase);
			  bos.close();
			  System.out.println("successfully deleted entry from keystore " + keystoreType + " provider " + provider);
		  }

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Each resource is closed only if it is still open, since rs is nulled and pstmt
			// reassigned on the normal path.
			if ( rs != null )
		  			  rs.close();
			if (pstmt != null)
				pstmt.close();
			Conn.freeConnection(conn);
		}
	}

	/**
	 * list all cert signing requests.
	 */
	private void list() throws Exception
	{
		System.out.println("listing all outstanding certifcate signing requests in local store");
		// Ordering by STATUS puts pending requests (0) before issued ones (1), each group sorted
		// by name.
		String sql = "SELECT NAME, KEY_STORE_TYPE, STATUS FROM CERT_SIGNING_REQ ORDER BY STATUS, NAME";

		Connection conn = Conn.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try
		{
			rs = pstmt.executeQuery();
			if(rs != null)
			{
				System.out.println("Name \t\t\t KeyStore Type \t\t\t Status");
				while(rs.next())
				{
					String name = rs.getString(1);
					String kstype = rs.getString(2);
					String tmp = null;

					int status = rs.getInt(3);

					// Any status other than REQUEST_PENDING is shown as issued.
					if ( status == REQUEST_PENDING )
						tmp = "REQUEST_PENDING";
					else
						tmp = "CERTIFICATE ISSUED";

					System.out.println(name + "\t\t" + kstype + "\t\t\t" + tmp);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if ( rs != null )
				rs.close();
			pstmt.close();
			Conn.freeConnection(conn);
		}
	}

	/**
	 * extract the ca certificate from the table and save it to a file
	 */
	private void getCAcert() throws Exception
	{
		System.out.println("attempting to dump CA certificate to file : " + caCertFile + "\nfor name/keystore type:"
							+  certName + "/" + keystoreType);
		// A missing row only prints a message, a pending row throws, and an issued row whose CA
		// cert blob is null writes no file and prints nothing.
		DataRow dr = getEntry(certName,keystoreType);
		if ( ! dr.isLoaded )
		{
			System.out.println("No entry exists for the specifiedname/keystore type combination");
			return;
		}
		if ( dr.status == REQUEST_PENDING )
			throw new Exception("CA cert has not yet been issued for the specified name/keystore type combination");

		// save it
		if ( dr.caCert_bytes != null )
		{
			// Overwrites any existing file at ca.cert.file with the stored raw bytes, in the form
			// they were read by update.
			FileOutputStream fos = new FileOutputStream(caCertFile);
			fos.write(dr.caCert_bytes);
			fos.close();
			System.out.println(" CA Certificate successfully exported");
		}
	}

	/**
	 * extract the pkcs10 certificate from the table and save it to a file
	 */
	private void getPKCS10() throws Exception
	{
		System.out.println("attempting to dump pkcs10 certificate request to file : " + csrFile + "\nfor name/keystore type:"
							+  certName + "/" + keystoreType);

		// Unlike getCAcert, any status is accepted, because the request is stored as soon as
		// create inserts the row.
		DataRow dr = getEntry(certName,keystoreType);
		if ( ! dr.isLoaded )
		{
			System.out.println("No entry exists for the specifiedname/keystore type combination");
			return;
		}

		// save it
		if ( dr.pkcs10_bytes != null )
		{
			// Writes the bytes stored by create: Base64 text for software keystores, the request
			// bytes returned by the factory for PKCS11IMPLKS.
			FileOutputStream fos = new FileOutputStream(csrFile);
			fos.write(dr.pkcs10_bytes);
			fos.close();
			System.out.println("PKCS10 successfully exported");
		}
	}

	/**
	 * helper to get an entry out of the table
	 */
	private DataRow getEntry(String name, String keystoreType) throws Exception
	{
		// Name plus keystore type selects the row; only the first match is read into the DataRow.
		String sql = "SELECT * FROM CERT_SIGNING_REQ WHERE NAME = ? AND KEY_STORE_TYPE = ?";

		Connection conn = Conn.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		// Returned even when nothing matched, with isLoaded still false, so callers test isLoaded
		// instead of null.
		DataRow rowData =  new DataRow();

		try
		{
			pstmt.setString(1, name);
			pstmt.setString(2,keystoreType);
			rs = pstmt.executeQuery();
			if (rs != null)
			{
			  	if ( rs.next() )
			  	   rowData.getRecordFromResultSet(rs,conn);
			  }
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if ( rs != null )
				rs.close();
			if (pstmt != null)
				pstmt.close();
			// The connection is always freed here, so the blob data must already be loaded into
			// the DataRow by then.
			Conn.freeConnection(conn);
		}

		return rowData;
	}

	/**
	 * helper to update an entry in the table
	 */
	private int updateEntry(Connection conn, DataRow dr) throws Exception
	{
		int rowsUpdated = 0;
		// Rewrites status, keystore blob, modified time and CA cert blob; MODIFIED_BY and the
		// passwords keep their inserted values.
		String sql = "UPDATE CERT_SIGNING_REQ SET STATUS = ?, RAW_KEYSTORE = ?, MODIFIED_DATE = ? , RAW_CACERT = ? WHERE NAME = ? AND KEY_STORE_TYPE = ?";

		PreparedStatement pstmt = conn.prepareStatement(sql);

		try
		{
			pstmt.setInt(1, dr.status);
			JDBCService.setBlob(conn, pstmt, 2, dr.keystore_bytes, JDBCBlobTable.CONFIGURATION_DATA, "CERT_SIGNING_REQ");
			pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			JDBCService.setBlob(conn, pstmt, 4, dr.caCert_bytes, JDBCBlobTable.CONFIGURATION_DATA, "CERT_SIGNING_REQ");
			pstmt.setString(5, dr.name);
			pstmt.setString(6, dr.keyStoreType);
			rowsUpdated = pstmt.executeUpdate();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			pstmt.close();
		}

		// Returns the number of matched rows; 0 means no row had this name and keystore type.
		return rowsUpdated;
	}

	/**
	 * is this a valid action ?
	 */
	private boolean validAction(String theAction)
	{
		// Case-insensitive match against the six supported actions; callers test for null first.
		return (theAction.equalsIgnoreCase(ACTION_CREATE) || theAction.equalsIgnoreCase(ACTION_DELETE) || theAction.equalsIgnoreCase(ACTION_LIST) || theAction.equalsIgnoreCase(ACTION_UPDATE) || theAction.equalsIgnoreCase(ACTION_GET_CACERT) || theAction.equalsIgnoreCase(ACTION_GET_PKCS10) );
	}

	/**
	 * validate arguments
	 */
	private void validateArgs(String [] args) throws Exception
	{
		// Parses -a (action) and -p (properties file); any bad or missing value prints usage and
		// ends the process.
		Arguments argopt = new Arguments();

		String [] usage_arr =
		{
		    "usage: GenCSR.sh (options) ...",
		    "",
		    "options:",
		    "  -a   action to perform (create, update, list, delete, getpkcs10, getcacert)",
		    "  -p   fully qualified path to properties file that contains invocation parameters (not needed if action is list)"
		};

		argopt.setUsage(usage_arr);

		// With no arguments at all, usage is printed and the process exits with status 1.
		if (args.length == 0)
		{
		    argopt.printUsage();
			SecurityUtil.exitForJVMBug(1);
		}

		int c = -1;
		String arg = null;

		// parse the args
		argopt.parseArgumentTokens(args, new char[] {'a', 'p'});

		while ((c = argopt.getArguments()) != -1){
		    switch (c)
				{
				   case 'a':
		        	arg = argopt.getStringParameter();
		          if ( (arg == null) || !validAction(arg) )
						{
		            argopt.printUsage();
							SecurityUtil.exitForJVMBug(1);
		          }
		          else
						{
		            this.action = arg;
		            System.out.println("action = " + this.action);
		          }
		          break;

				 case 'p':
		        	arg = argopt.getStringParameter();

		          // A missing properties file is tolerated only for list; since list also returns
		          // before any property is read, it needs no file.
		          if ( (arg == null) && !this.action.equalsIgnoreCase(ACTION_LIST) )
						{
		            argopt.printUsage();
							SecurityUtil.exitForJVMBug(1);
		          }
		          else
						{
		            System.out.println("properties file name  = " + arg);
						props = SecurityUtil.loadPropertiesFile(arg);
						// do not show the passwords
						Properties shownProps = (Properties) props.clone();
						shownProps.remove(STORE_PASSWORD);
						shownProps.remove(KEY_PASSWORD);
						System.out.println("properties file props = " + shownProps.toString());
		          }
		          break;

		  		    default:
		                    System.out.println("invalid option " + c + "specified");
							argopt.printUsage();
							SecurityUtil.exitForJVMBug(1);
		        }
		}

		// list needs only the database, so none of the properties below are required for it.
		if ( (this.action != null) && this.action.equalsIgnoreCase(ACTION_LIST) )
			return;

		// error if no action or properties specified
		if ( (this.action == null) || (this.props == null) )
		{
			argopt.printUsage();
			SecurityUtil.exitForJVMBug(1);
		}

		// Each optional property overwrites a field only when present; absent ones leave the field
		// null, or 0 for keyLength.
		String tmp = props.getProperty(CERTIFICATE_NAME);
		if(tmp != null) this.certName = tmp;

		tmp = props.getProperty(PROVIDER);
		if(tmp != null) this.provider = tmp;

		tmp = props.getProperty(KEYSTORE_TYPE);
		if(tmp != null) this.keystoreType = tmp;

		tmp = props.getProperty(STORE_PASSWORD);
		if(tmp != null) this.storePassPhrase = tmp;

		tmp = props.getProperty(KEY_PASSWORD);
		if(tmp != null) this.keyPassPhrase = tmp;

		tmp = props.getProperty(CA_CERT);
		if(tmp != null) this.caCertFile = tmp;

		tmp = props.getProperty(PKCS10_FILE);
		if(tmp != null) this.csrFile = tmp;

		bAddTrustedCert = false;
		tmp = props.getProperty(ADD_TO_TRUSTED);
		if(tmp != null && tmp.compareToIgnoreCase("true") == 0)
			bAddTrustedCert = true;

		tmp = props.getProperty(ALGORITHM);
    	this.algo = tmp;

		tmp = props.getProperty(SIGNATURE_ALGORITHM);
		if(tmp != null) {
			// A signature algorithm that fails the restriction check ends the process before any
			// key is generated.
			try {
				SCICrypto.AlgorithmRestrictionCheck(tmp);
			} catch (InvalidAlgorithmException e) {
				System.out.println("Failure: Unable to genereate CSR. " + e.getMessage());
				SecurityUtil.exitForJVMBug();
			}				
			this.signAlgo = tmp;
		}			

		tmp = props.getProperty(KEY_LENGTH);
		if(tmp != null) keyLength = Integer.parseInt(tmp);

		// getting the subject
		StringBuffer sb = new StringBuffer();
		tmp = props.getProperty(COMMON_NAME);
		if ( tmp != null )
			sb.append("CN=" + tmp);
		this.subject = tmp;

		tmp = props.getProperty(ORGANIZATION);
		if ( tmp != null )
			sb.append(",O=" + tmp);

		tmp = props.getProperty(UNIT);
		if ( tmp != null )
			sb.append(",OU=" + tmp);

		tmp = props.getProperty(LOCALITY);
		if ( tmp != null )
		{
			sb.append(",L=" + tmp);
			// Locality, state and country are also appended to the placeholder name tempRDN.
			tempRDN.append(",L=" + tmp);
		}

		tmp = props.getProperty(STATE);
		if ( tmp != null )
		{
			sb.append(",ST=" + tmp);
			tempRDN.append(",ST=" + tmp);
		}

		tmp = props.getProperty(COUNTRY);
		if ( tmp != null )
		{
			sb.append(",C=" + tmp);
			tempRDN.append(",C=" + tmp);
		}

		this.rdn = sb.toString();
	}

	/**
	 * Diagnostic helper printing the keystore's size, type, provider and each alias with its class
	 * name.
	 */
	private static void dumpKeyStore(KeyStore keyStore) throws Exception
	{
		System.out.println("keystore size = " + keyStore.size());
		System.out.println("keystore type " + keyStore.getType());
		System.out.println("keystore provider " + keyStore.getProvider());

		for (Enumeration e = keyStore.aliases(); e.hasMoreElements();)
		{
				Object ob = (Object)e.nextElement();
				System.out.println(" alias = " + ob.toString());
				System.out.println("type = " + ob.getClass().getName());
		}
	}

	/**
	 * Diagnostic helper printing every installed security provider with its properties.
	 */
	private static void listProviders() throws Exception
	{
		 Provider[] providers = Security.getProviders();

		 for (int i = 0; i < providers.length; i++)
		 {
		 	System.out.println("================== provider " + (i+1) + " ===========================================");
			Provider prov = providers[i];
			System.out.println(prov.getName() + ", version = " + prov.getVersion());
			System.out.println( prov.getInfo());

			// list its properties
			Set keys = prov.keySet();

			Iterator it = keys.iterator();
			while (it.hasNext())
			{
			    String key   = (String)it.next();
			    // Keys are cut at the first space, and the "Alg.Alias." prefix, 10 characters
			    // long, is dropped before the value is looked up.
			    key   = key.split(" ")[0];

			    if (key.startsWith("Alg.Alias."))
				{
			  		key = key.substring(10);
			    }

			    String value = prov.getProperty(key);
			    System.out.println(key + " = " + value);
			}
		  }
	}

	public static void main(String [] args) throws Exception
	{
		try
		{
		  // get the system passphrase
		  System.out.print("Enter passphrase: ");
		  byte [] bRootPassphrase = null;
		  // The passphrase is read from the console and converted to US-ASCII bytes; it becomes
		  // the key material for every stored password.
		  bRootPassphrase = Password.getPassword().getBytes("US-ASCII");
		  PrivateKeyInfo.setRootPassphrase(bRootPassphrase);

		  // An unverified passphrase ends the run before any arguments are parsed.
		  if ( ! PrivateKeyInfo.ensurePassphraseSetAndCorrect()  )
		  {
			  System.out.println("System passphrase is possibly incorrect.");
			  System.exit(0);
		  }

		  CertificateSigningRequest csr = new CertificateSigningRequest();
		  csr.validateArgs(args);
		  // Assigned after validateArgs, which does not need it; every action method that touches
		  // passwords reads it.
		  csr.systemPassPhrase = bRootPassphrase;

		  // at this point, must be OK, then do requested action.
		  if ( csr.action.equalsIgnoreCase(ACTION_CREATE) )
		  		csr.create();
		  else if ( csr.action.equalsIgnoreCase(ACTION_LIST) )
		  		csr.list();
		  else if ( csr.action.equalsIgnoreCase(ACTION_UPDATE) )
		  		csr.update();
		  else if ( csr.action.equalsIgnoreCase(ACTION_DELETE) )
		  		csr.delete();
		  else if ( csr.action.equalsIgnoreCase(ACTION_GET_CACERT) )
		  		csr.getCAcert();
		  else if ( csr.action.equalsIgnoreCase(ACTION_GET_PKCS10) )
		  		csr.getPKCS10();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception from the action ends the process with status 255; a normal run falls
			// through to the default exit below.
			SecurityUtil.exitForJVMBug(255);
		}
		SecurityUtil.exitForJVMBug();
	}
}
