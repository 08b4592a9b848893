package com.obbenor.security.ocsp;

import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.keystoreprovider.SCIX509Cert;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;

/**
 * <b>NOTE:</b> This class is used internally to the package to provide persistence
 * and value functionality for various persistent object types related to
 * OCSP services.
 */
public class SCIOCSPTableBase extends SCIOCSPBase {
	/**
	 * CLASS_NAME is used in log messages prepended to the log entry.
	 */
	protected String CLASS_NAME = "SCIOCSPTableBase ";
	/**
	 * STATIC_CLASS_NAME holds the class name for use in static contexts.
	 */
	public static final String STATIC_CLASS_NAME = "SCIOCSPTableBase ";
	/**
	 * m_ssTableName holds the name of the relational database table where
	 * properties of this object are stored.
	 */
	protected String m_ssTableName = "OCSP_RESPONDER";
	/**
	 * m_ssObjectID holds the object ID of this object.  After add, object ID is
	 * loaded from the object. Before add, object ID may be set to null to have a
	 * new object ID automatically generated at add time or may be set to a known
	 * object ID.
	 */
	protected String m_ssObjectID = null;
	/**
	 * m_ssName holds a human-readable name of this object.
	 */
	protected String m_ssName = null;
	/**
	 * Create date loaded from database is loaded into m_CreateDate.
	 */
	protected Date m_CreateDate = null;
	/**
	 * Modify date loaded from database is loaded into m_ModifiedDate.
	 */
	protected Date m_ModifiedDate = null;
	/**
	 * ID of user/client modifying the database entry for this object is stored
	 * in m_ssModifiedBy.
	 */
	protected String m_ssModifiedBy = null;
	/**
	 * Subject distinguished name from the certificate is stored in m_ssSubjectName.
	 */
	protected String m_ssSubjectName = null;
	/**
	 * Hash of the RDN (subject field) retrieved from the certificate is stored in m_bNameHash.
	 */
	protected byte[] m_bNameHash = null;
	/**
	 * Hash of the signing public key is stored in m_bKeyHash.
	 */
	protected byte[] m_bKeyHash = null;
	/**
	 * Certificate identifier for the certificate is stored in m_ssCertOID.
	 */
	protected String m_ssCertOID = null;
	/**
	 * Lock ID loaded from the database is stored in m_ssEntityLockID.
	 */
	private String m_ssEntityLockID = null;
	/**
	 * Date/time entity was added loaded from the database is stored in
	 * m_ssEntityCreateTS.
	 */
	private Date m_ssEntityCreateTS = null;
	/**
	 * Date/time of most recent entity update loaded from the database is stored in
	 * m_ssEntityModifyTS.
	 */
	private Date m_ssEntityModifyTS = null;
	/**
	 * ID of the user who created the entity loaded from the database is stored in
	 * m_ssEntityCreateUserID.
	 */
	private String m_ssEntityCreateUserID = null;
	/**
	 * ID of the user who most recently modified the entity loaded from the database is stored in
	 * m_ssEntityModifyUserID.
	 */
	private String m_ssEntityModifyUserID = null;
	/**
	 * Program identifier of the program that created the entity loaded from the
	 * database is stored in m_ssEntityCreateProgID.
	 */
	private String m_ssEntityCreateProgID = null;
	/**
	 * Program identifier of the program that most recently modified the entity
	 * loaded from the database is stored in m_ssEntityModifyProgID.
	 */
	private String m_ssEntityModifyProgID = null;
	/**
	 * m_addlNames contains names of additional data items.
	 */
	protected String[] m_addlNames = null;
	/**
	 * m_addlVals contains values of additional data stored after the standard columns.
	 */
	protected String[] m_addlVals = null;
	/**
	 * m_addlEndNames contains names of additional data items stored after the
	 * standard ending columns.
	 */
	protected String[] m_addlEndNames = null;
	/**
	 * m_addlEndVals contains values of additional data stored after the standard
	 * ending columns.
	 */
	protected String[] m_addlEndVals = null;
	/**
	 * If the object has been loaded from the database the certificate to which the object
	 * refers is held here.
	 */
	private X509Certificate m_Cert = null;
	
	
/* **************************************************************************
** ************ Accessors / Utility Methods
** **************************************************************************
 */
	public String getObjectID () {
		return m_ssObjectID;
	}
	public void setObjectID (String ssNewValue) {
		m_ssObjectID = ssNewValue;
	}
	public String getName () {
		return m_ssName;
	}
	public void setName (String ssNewValue) {
		m_ssName = ssNewValue;
	}
	public Date getCreateDate () {
		return m_CreateDate;
	}
	public Date getModifiedDate () {
		return m_ModifiedDate;
	}
	public void setModifiedDate (Date theNewDate) {
		m_ModifiedDate = theNewDate;
	}
	public String getModifiedBy () {
		return m_ssModifiedBy;
	}
	public void setModifiedBy (String ssNewValue) {
		m_ssModifiedBy = ssNewValue;
	}
	public byte[] getKeyHash () {
		return m_bKeyHash;
	}
	public void setKeyHash (byte[] bNewValue) {
		m_bKeyHash = bNewValue;
	}
	public X509Certificate determineSigningCert ()
	  throws SQLException, CertificateException, IllegalStateException,
	  IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException {
		// The base class always throws here. Subclasses that add records or call
		// updateKeyHashToMethod_2 must override this method, since both call it.
		throw new IllegalStateException ("Base class cannot determine signing certificate to use for public key hash.");
	}
	public byte[] getNameHash () {
		return m_bNameHash;
	}
	public void setNameHash (byte[] bNewValue) {
		m_bNameHash = bNewValue;
	}
	public String getHashAlg () {
		return m_ssHashAlg;
	}
	public void setHashAlg (String ssNewValue) {
		m_ssHashAlg = ssNewValue;
	}
	public String getSubjectName () {
		return m_ssSubjectName;
	}
	public void setSubjectName (String ssNewValue) {
		m_ssSubjectName = ssNewValue;
	}
	public X509Certificate getCertificate () {
		return m_Cert;
	}
	public void setCertificate (X509Certificate newCert) {
		m_Cert = newCert;
	}
	public String getCertOID () {
		return m_ssCertOID;
	}
	public void setCertOID (String ssNewValue) {
		m_ssCertOID = ssNewValue;
	}
	/**
	 * Retrieves a string representation of the object for use in user interfaces.
	 * @return String suitable for display
	 */
	public String toString () {
		StringBuffer sb = new StringBuffer ();
		
		sb.append ("\r\nOBJECT_ID: " + m_ssObjectID);
		sb.append ("\r\nNAME: " + m_ssName);
		if (m_CreateDate != null) {
			sb.append ("\r\nCREATE_DATE: " + m_CreateDate);
		} else {
			sb.append ("\r\nCREATE_DATE: ");
		}
		if (m_ModifiedDate != null) {
			sb.append ("\r\nMODIFIED_DATE: " + m_ModifiedDate);
		} else {
			sb.append ("\r\nMODIFIED_DATE: ");
		}
		sb.append ("\r\nMODIFIED_BY: " + m_ssModifiedBy);
		sb.append ("\r\nSUBJECT_NAME: " + m_ssSubjectName);
		sb.append ("\r\nHASH_ALG: " + m_ssHashAlg);
		if (m_bNameHash != null) {
			// Each hash is shown both as hex and in the encodeToString form used in the RDN_HASH
			// and KEY_HASH columns, so it can be matched against stored rows.
			sb.append ("\r\nRDN_HASH: " + hexDump (m_bNameHash));
			sb.append ("\r\nENCODED_RDN_HASH: " + CertificateInfoBase.encodeToString (m_bNameHash));
		} else {
			sb.append ("\r\nRDN_HASH: ");
		}
		if (m_bKeyHash != null) {
			sb.append ("\r\nKEY_HASH: " + hexDump (m_bKeyHash));
			sb.append ("\r\nENCODED_KEY_HASH: " + CertificateInfoBase.encodeToString (m_bKeyHash));
		} else {
			sb.append ("\r\nKEY_HASH: ");
		}
		sb.append ("\r\nCERT_OID: " + m_ssCertOID);
		
		return sb.toString ();
	}
	/**
	 * getCertificateKeyHash computes the hash of the public key in the certificate specified.
	 * @param ssHashAlg a String containing an allowable hashing algorithm
	 * @param theCert a X509Certificate object representing the certificate
	 * @return the hash of the specified certificate's public key
	 * @exception NoSuchAlgorithmException is thrown if ssHashAlg is not supported
	 * @exception NoSuchProviderException is thrown if no supported provider can be found
	 * @exception InvalidAlgorithmException is thrown if ssHashAlg is not enabled
	 */
	static public byte[] getCertificateKeyHash (String ssHashAlg, X509Certificate theCert)
	  throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmException,
	  IOException {
		logDebug ("SCIOCSPTableBase getCertificateKeyHash starting...");
		
		byte[] bToReturn = null;
		
		byte[] bRawKey = getCertificateRawKey (theCert);
		
		logDebug ("SCIOCSPTableBase getCertificateKeyHash SCIMessageDigest for " + ssHashAlg);
		SCIMessageDigest aDigest = SCIMessageDigest.getInstance (ssHashAlg);
		
		if (aDigest != null) {
			logDebug ("SCIOCSPTableBase SCIMessageDigest acquired for " + ssHashAlg);
			logDebug ("SCIOCSPTableBase hashing key ");
			// Hashes whatever getCertificateRawKey returns for theCert. Hashes only compare equal
			// when made with the same algorithm, which is why each row keeps HASH_ALG beside them.
			bToReturn = aDigest.digest (bRawKey);
			logDebug ("SCIOCSPTableBase key hash is " + hexDump (bToReturn));
		} else {
			// A null digest surfaces as an unchecked IllegalStateException rather than one of the
			// declared checked exceptions.
			throw new IllegalStateException ("Unable to acquire SCIMessageDigest object");
		}
		logDebug ("SCIOCSPTableBase getCertificateKeyHash ending...");
		
		return bToReturn;
	}
	/**
	 * getCertificateNameHash computes the hash of the subject name in the certificate specified.
	 * @param ssHashAlg a String containing an allowable hashing algorithm
	 * @param theCert a X509Certificate object representing the certificate
	 * @return the hash of the subject distinguished name from the specified certificate
	 * @exception NoSuchAlgorithmException is thrown if ssHashAlg is not supported
	 * @exception NoSuchProviderException is thrown if no supported provider can be found
	 * @exception InvalidAlgorithmException is thrown if ssHashAlg is not enabled
	 */
	static public byte[] getCertificateNameHash (String ssHashAlg, X509Certificate theCert)
	  throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmException {
		final String METHOD_NAME = "SCIOCSPTableBase .getCertificateNameHash ";
		
		logDebug (METHOD_NAME + "starting...");
		
		byte[] bToReturn = null;
		
		// get name from certificate
		byte[] bEncodedName = theCert.getSubjectX500Principal().getEncoded ();
		// hash subject name
		logDebug (METHOD_NAME + "getting message digest object");
		SCIMessageDigest aDigest = SCIMessageDigest.getInstance (ssHashAlg);
		if (aDigest != null) {
			logDebug (METHOD_NAME + "hashing subject name");
			bToReturn = aDigest.digest (bEncodedName);
			logDebug (METHOD_NAME + "subject name hash is " + hexDump (bToReturn));
		} else {
			throw new IllegalStateException (METHOD_NAME + "unable to acquire SCIMessageDigest object");
		}
		
		return bToReturn;
	}
/* **************************************************************************
** ************ XML Methods
** **************************************************************************
 */
	/**
	 * toXML is not supported by SCIOCSPTableBase and always returns null.
	 * @return null
	 */
	public String toXML () {
		return null;
	}
	/**
	 * fromXML is a no-op on SCIOCSPTableBase.
	 */
	public void fromXML (String ssInput) {
	}
	
/* **************************************************************************
** ************ Constructors / Destructors
** **************************************************************************
 */
	/**
	 * This constructor creates an empty object.  It is used internally and should
	 * not be called by clients.
	 */
	protected SCIOCSPTableBase () {
	}
	/**
	 * Creates a new object and sets the class name and table name
	 * @param ssClassName contains class name to use in log messages
	 * @param ssTableName contains table name to use for persistence
	 */
	protected SCIOCSPTableBase (String ssClassName, String ssTableName) {
		// This logs with the default CLASS_NAME, since the passed name only replaces it on the
		// next line.
		logDebug (CLASS_NAME + "constructor 1 starting");
		CLASS_NAME = ssClassName;
		m_ssTableName = ssTableName;
		logDebug (CLASS_NAME + "constructor 1 done");
	}
	
	/**
	 * Populates the object from the database by querying using the name hash provided.
	 * @param bNameHash byte array containing hash of issuer RDN
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByNameHash (byte[] bNameHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByNameHash ";
		
		logDebug (METHOD_NAME + "getting object by name hash " + hexDump (bNameHash));
		// The byte form is encoded with encodeToString to match the stored column format, then the
		// String overload does the lookup.
		String ssTemp = CertificateInfoBase.encodeToString (bNameHash);
		getByNameHash (ssTemp);
		logDebug (METHOD_NAME + "done getting object by name hash " + hexDump (bNameHash));
	}

	/**
	 * Checks for the existence of an object in the database by querying using
	 * the name hash provided.
	 * @param bNameHash byte array containing hash of issuer RDN
	 * @return true if the object exists, false otherwise
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * object cannot be queried.
	 * @exception CertificateException declared for subclasses.
	 */
	public boolean existsByNameHash (byte[] bNameHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".existsByNameHash ";
		boolean bReturn = false;
		
		logDebug (METHOD_NAME + "getting object by name hash " + hexDump (bNameHash));
		String ssTemp = CertificateInfoBase.encodeToString (bNameHash);
		bReturn = existsByNameHash (ssTemp);
		logDebug (METHOD_NAME + "done getting object by name hash " + hexDump (bNameHash));
		
		return bReturn;
	}
	/**
	 * Populates the object from the database by querying using the encoded name hash.
	 * This must contain an encoded byte array of issuer RDN hash.
	 * @param ssNameHash String containing encoded issuer RDN hash
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByNameHash (String ssNameHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByNameHash ";
		Connection dbConnection = null;
		
		logDebug (CLASS_NAME + "getting object by encoded name hash " + ssNameHash);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			getFromDB (dbConnection, ssNameHash, "WHERE RDN_HASH = ?");
			logDebug (METHOD_NAME + "done getting object by encoded name hash " + ssNameHash);
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving object " + ssNameHash
			  + " by encoded name hash", e);
			throw e;
		} finally {
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by encoded name hash " + ssNameHash);
	}
	/**
	 * Checks for the existence of an object by querying using the encoded name hash.
	 * This must contain an encoded byte array of issuer RDN hash.
	 * @param ssNameHash String containing encoded issuer RDN hash
	 * @return true if the object exists, false otherwise
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be queried.
	 * @exception CertificateException declared for subclasses.
	 */
	public boolean existsByNameHash (String ssNameHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".existsByNameHash ";
		boolean bReturn = false;
		Connection dbConnection = null;
		
		logDebug (CLASS_NAME + "getting object by encoded name hash " + ssNameHash);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			bReturn = existsInDB (dbConnection, ssNameHash, "WHERE RDN_HASH = ?");
			logDebug (METHOD_NAME + "done getting object by encoded name hash " + ssNameHash);
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving object " + ssNameHash
			  + " by encoded name hash", e);
			throw e;
		} finally {
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by encoded name hash " + ssNameHash);
		
		return bReturn;
	}
	/**
	 * Populates the object from the database by querying using the key hash provided.
	 * @param bNameHash byte array containing hash of issuing entity's public key
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByKeyHash (byte[] bNameHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByKeyHash ";
		
		logDebug (METHOD_NAME + "getting object by key hash " + hexDump (bNameHash));
		String ssTemp = CertificateInfoBase.encodeToString (bNameHash);
		getByKeyHash (ssTemp);
		logDebug (METHOD_NAME + "done getting object by key hash " + hexDump (bNameHash));
	}
	/**
	 * Populates the object from the database by querying using the encoded key hash.
	 * This must contain an encoded byte array of issuer key hash.
	 * @param ssKeyHash String containing encoded hash of issuing entity's public key
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByKeyHash (String ssKeyHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByKeyHash ";
		Connection dbConnection = null;
		
		logDebug (METHOD_NAME + "getting object by encoded key hash " + ssKeyHash);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			getFromDB (dbConnection, ssKeyHash, "WHERE KEY_HASH = ?");
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving object " + ssKeyHash
			  + " by encoded key hash", e);
			throw e;
		} finally {
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by encoded key hash " + ssKeyHash);
	}
	/**
	 * Populates the object from the database by querying using the object name.
	 * @param ssName name of the object
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByName (String ssName)
	  throws SQLException, CertificateException {
		Connection dbConnection = null;
		final String METHOD_NAME = CLASS_NAME + ".getByName ";
		
		logDebug (METHOD_NAME + "getting object by name " + ssName);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			getFromDB (dbConnection, ssName, "WHERE NAME = ?");
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving object " + ssName
			  + " by name", e);
			throw e;
		} finally {
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by name " + ssName);
	}
	/**
	 * Populates the object from the database by querying using the object ID.
	 * @param ssOID object ID of the object
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByOID (String ssOID)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByKeyOID ";
		Connection dbConnection = null;
		
		logDebug (METHOD_NAME + "getting object by OID " + ssOID);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			getFromDB (dbConnection, ssOID, "WHERE OBJECT_ID = ?");
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving object " + ssOID
			  + " by OID", e);
			throw e;
		} finally {
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by OID " + ssOID);
	}
	/**
	 * Populates the object from the database using the certificate provided.  The
	 * certificate's SHA1 hash is used to look up its OID in CA_CERT_INFO, which is
	 * then used to query this object's table by CERT_OID.
	 * @param theCert the certificate the object refers to
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByCert (Certificate theCert)
	  throws SQLException, NoSuchAlgorithmException, NoSuchProviderException,
	  CertificateEncodingException, CertificateException, InvalidAlgorithmException {
		final String METHOD_NAME = CLASS_NAME + ".getByCert ";
		Connection dbConnection = null;
		PreparedStatement ps = null;
		ResultSet aResultSet = null;
		
		logDebug (METHOD_NAME + "getting object by certificate " + theCert);
		SCIMessageDigest digest = null;
		logDebug (METHOD_NAME + "getting message digest " + theCert);
		// The lookup key is the SHA1 digest of the whole encoded certificate, not a name or key
		// hash. It is encoded with encodeToString before being compared with SHA1_HASH.
		digest = SCIMessageDigest.getInstance ("SHA1");
		logDebug (METHOD_NAME + "got message digest " + digest);
		byte[] bHash = digest.digest (theCert.getEncoded ());
		String ssTemp = CertificateInfoBase.encodeToString (bHash);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			logDebug (METHOD_NAME + "querying CA_CERT_INFO table for certificate OID by hash " + ssTemp);
			ps = dbConnection.prepareStatement ("SELECT OBJECT_ID FROM CA_CERT_INFO WHERE SHA1_HASH = ?");
			if (ps != null) {
				ps.setString (1, ssTemp);
				logDebug (METHOD_NAME + "executing query");
				aResultSet = ps.executeQuery ();
				if (aResultSet != null) {
					logDebug (METHOD_NAME + "query successful, cert found in database");
					if (aResultSet.next()) {
						String ssCertOID = aResultSet.getString ("OBJECT_ID");
						logDebug (METHOD_NAME + "cert object ID is " + ssCertOID);
						if (ssCertOID == null) {
							throw new SQLException ("Cert OID not found");
						}
						// The second query runs on the same connection while this result set is
						// still open. The OBJECT_ID found in CA_CERT_INFO becomes the CERT_OID to
						// match in this object's table.
						getFromDB (dbConnection, ssCertOID, "WHERE CERT_OID = ?");
						if (aResultSet != null) {
							aResultSet.close ();
							aResultSet = null;
						}
						if (ps != null) {
							ps.close ();
							ps = null;
						}
					} else {
						throw new SQLException (METHOD_NAME + "certificate " + ssTemp + " not found in database");
					}
				}
			}
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving by certificate", e);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "Exception closing statement", e);
			}
			try {
				if (aResultSet != null) {
					aResultSet.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "Exception closing result set", e);
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by certificate");
	}
	/**
	 * Populates the object from the database using the name hash and key hash
	 * provided concatenated in one array.  Both halves must be the same size.
	 * @param bNameHashAndKeyHash name hash followed by key hash
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 * @exception IllegalArgumentException is thrown if the array length is odd
	 */
	public void getByNameAndKeyHash (byte[] bNameHashAndKeyHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByNameAndKeyHash ";
		
		// The array is split into two equal halves. A 40-byte input gives a 20-byte name hash
		// (bytes 0-19) and a 20-byte key hash (bytes 20-39). An odd length cannot be split evenly
		// and is rejected; a null array throws NullPointerException when its length is read.
		if (bNameHashAndKeyHash.length % 2 != 0) {
			throw new IllegalArgumentException (METHOD_NAME + "Name hash and key hash must be same size.");
		}
		int iLen = bNameHashAndKeyHash.length / 2;
		byte[] bTempNameHash = new byte[iLen];
		byte[] bTempKeyHash = new byte[iLen];
		System.arraycopy (bNameHashAndKeyHash, 0, bTempNameHash, 0, iLen);
		System.arraycopy (bNameHashAndKeyHash, iLen, bTempKeyHash, 0, iLen);
		logDebug (METHOD_NAME + "getting object by name and key hashs " + hexDump (bTempNameHash) + " "
		  + hexDump (bTempKeyHash));
		// Both halves are encoded with encodeToString, because the hash columns hold that encoded
		// form as written by addToLocalUserDBTable.
		String ssTempNameHash = CertificateInfoBase.encodeToString (bTempNameHash);
		String ssTempKeyHash = CertificateInfoBase.encodeToString (bTempKeyHash);
		getByNameAndKeyHash (ssTempNameHash, ssTempKeyHash);
		logDebug (METHOD_NAME + "done getting object by name and key hash " + hexDump (bNameHashAndKeyHash));
	}
	/**
	 * Populates the object from the database using the encoded name hash and key hash.
	 * @param ssNameHash String containing encoded name hash
	 * @param ssKeyHash String containing encoded key hash
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getByNameAndKeyHash (String ssNameHash, String ssKeyHash)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getByNameAndKeyHash ";
		Connection dbConnection = null;
		
		logDebug (METHOD_NAME + "getting object by encoded name and key hashs " + ssNameHash + " " + ssKeyHash);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			String[] ssTemp = new String[2];
			ssTemp[0] = ssNameHash;
			ssTemp[1] = ssKeyHash;
			getFromDB (dbConnection, ssTemp, "WHERE RDN_HASH = ? AND KEY_HASH = ?");
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving object " + ssNameHash + " " + ssKeyHash
			  + " by encoded name and key hash", e);
			throw e;
		} finally {
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done getting object by encoded name and key hash " + ssNameHash + " " + ssKeyHash);
	}
	/**
	 * Retrieves all records from the specified table.  This method is static.
	 * @param ssTableName name of table to retrieve all records from
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * records cannot otherwise be retrieved.
	 * @exception CertificateException is thrown if a certificate cannot be loaded.
	 */
	public static LinkedList getAll (String ssTableName) throws SQLException, CertificateException {
		final String METHOD_NAME = "SCIOCSPTableBase .getAll ";
		Connection dbConnection = null;
		PreparedStatement ps = null;
		ResultSet aResultSet = null;
		LinkedList theList = new LinkedList ();
		
		logDebug (METHOD_NAME + "getting all objects");
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			// ************** build query
			ps = dbConnection.prepareStatement ("SELECT * FROM " + ssTableName);
			logDebug (METHOD_NAME + "executing query");
			aResultSet = ps.executeQuery ();
			if (aResultSet != null) {
				logDebug (METHOD_NAME + "query successful, object info loaded from database");
				while (aResultSet.next()) {
					// Each element is a plain SCIOCSPTableBase, so readResultSetAddl does nothing
					// and subclass columns are not loaded. Each row is loaded again by OBJECT_ID
					// on the same connection, which also loads its certificate; a single row whose
					// certificate cannot be loaded fails the whole call.
					SCIOCSPTableBase toReturn = new SCIOCSPTableBase ();
					String ssObjectID = aResultSet.getString ("OBJECT_ID");
					logDebug (METHOD_NAME + "getting object with object ID " + ssObjectID);
					toReturn.getFromDB (dbConnection, ssObjectID, "WHERE OBJECT_ID = ?");
					theList.add (toReturn);
				}
			}
			logDebug (METHOD_NAME + "done getting all objects");
			return theList;
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception retrieving all objects", e);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "exception closing statement", e);
			}
			try {
				if (aResultSet != null) {
					aResultSet.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "exception closing result set", e);
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
	}

	/**
	 * Deletes the specified record from the database table specified.
	 * @param ssTableName name of table from which record is to be removed
	 * @param ssObjectID object ID of record to delete
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * record cannot otherwise be deleted.
	 * @exception IllegalArgumentException is thrown if ssObjectID is null
	 */
	public static void delete (String ssTableName, String ssObjectID)
	  throws SQLException, IllegalArgumentException {
		final String METHOD_NAME = "SCIOCSPTableBase .delete ";
		Connection dbConnection = null;
		PreparedStatement ps = null;
		
		// A null ID is rejected before a connection is taken. An ID that matches no row deletes
		// nothing and raises no error.
		if (ssObjectID == null) {
			throw new IllegalArgumentException (METHOD_NAME + "Object ID cannot be null"); 
		}
		logDebug (METHOD_NAME + "deleting object with object ID " + ssObjectID);
		try {
			// get a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			// ************** build query
			ps = dbConnection.prepareStatement ("DELETE FROM " + ssTableName + " WHERE OBJECT_ID = ?");
			if (ps != null) {
				ps.setString (1, ssObjectID);
				logDebug (METHOD_NAME + "executing query");
				ps.execute ();
			}
		} catch (SQLException e) {
			logException (METHOD_NAME + "exception deleting object with object ID " + ssObjectID, e);
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "exception closing statement", e);
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		logDebug (METHOD_NAME + "done deleting object with OID " + ssObjectID);
	}
	/**
	 * Populates the object from the database using the ID and where clause specified.
	 * This allows internal queries against either object ID, name hash, key hash, or
	 * internal object name.  When several records match, only the first is used.
	 * @param dbConnection a JDBC database Connection object
	 * @param ssID object ID or name to use in query
	 * @param ssWhereClause partial query to use when constructing a query
	 * @exception SQLException is thrown if the object cannot be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getFromDB (Connection dbConnection, String ssID, String ssWhereClause)
	  throws SQLException, CertificateException {
		String[] theIDs = {ssID};
		
		getFromDB (dbConnection, theIDs, ssWhereClause);
	}

	/**
	 * Returns boolean indicator as to whether an object matching the ID and
	 * where clause specified exists in the database.
	 * @param dbConnection a JDBC database Connection object
	 * @param ssID object ID or name to use in query
	 * @param ssWhereClause partial query to use when constructing a query
	 * @return true if the object exists, false otherwise
	 * @exception SQLException is thrown if the object cannot be queried.
	 * @exception CertificateException declared for subclasses.
	 */
	public boolean existsInDB (Connection dbConnection, String ssID, String ssWhereClause)
	 throws SQLException, CertificateException {
		String[] theIDs = {ssID};
		
		return existsInDB (dbConnection, theIDs, ssWhereClause);
	}

	/**
	 * Returns boolean indicator as to whether an object matching the IDs and
	 * where clause specified exists in the database.
	 * @param dbConnection a JDBC database Connection object
	 * @param ssID array of String values to use in query
	 * @param ssWhereClause partial query to use when constructing a query
	 * @return true if the object exists, false otherwise
	 * @exception SQLException is thrown if the object cannot be queried.
	 * @exception CertificateException declared for subclasses.
	 */
	public boolean existsInDB (Connection dbConnection, String[] ssID, String ssWhereClause)
	 throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".existsInDB ";
		PreparedStatement ps = null;
		ResultSet aResultSet = null;
		boolean bReturn = false;
		
		try {
			// ************** build query
			logDebug (METHOD_NAME + "getting object using WHERE clause " + ssWhereClause);
			// Builds the query the same way as getFromDB. Only whether a first row exists is
			// reported; nothing is read into the object and no certificate is loaded.
			if (ssWhereClause != null) {
				ps = dbConnection.prepareStatement ("SELECT * FROM " + m_ssTableName + " " + ssWhereClause);
			} else {
				ps = dbConnection.prepareStatement ("SELECT * FROM " + m_ssTableName);
			}
			if (ps != null) {
				if (ssWhereClause != null) {
					if (ssID != null) {
						for (int i = 0; i < ssID.length; i++) {
							ps.setString (i + 1, ssID[i]);
						}
					}
				}
				logDebug (METHOD_NAME + "executing query");
				aResultSet = ps.executeQuery ();
				if (aResultSet != null) {
					if (aResultSet.next()) {
						logDebug (METHOD_NAME + "query successful, object found loaded from database");
						bReturn = true;
					}
				}
				if (aResultSet != null) {
					aResultSet.close ();
					aResultSet = null;
				}
			}
			if (ps != null) {
				ps.close ();
				ps = null;
			}
		} catch (SQLException e) {
			logException (METHOD_NAME + "SQLException querying object " + ssID + " " + ssWhereClause, e);
			throw e;
		} finally {
			try {
				if (ps != null) { 
					ps.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "Exception closing statement", e);
			}
			try {
				if (aResultSet != null) { 
					aResultSet.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "Exception closing result set", e);
			}
		}
		return bReturn;
	}

	/**
	 * Populates the object from the database using the IDs and where clause specified,
	 * then loads the referenced certificate.  When several records match, only the
	 * first is used.
	 * @param dbConnection a JDBC database Connection object
	 * @param ssID array of values to use in query
	 * @param ssWhereClause partial query to use when constructing a query
	 * @exception SQLException is thrown if the object is not found or cannot otherwise
	 * be retrieved.
	 * @exception CertificateException is thrown if the certificate cannot be loaded.
	 */
	public void getFromDB (Connection dbConnection, String[] ssID, String ssWhereClause)
	  throws SQLException, CertificateException {
		final String METHOD_NAME = CLASS_NAME + ".getFromDB ";
		PreparedStatement ps = null;
		ResultSet aResultSet = null;
		
		try {
			// ************** build query
			logDebug (METHOD_NAME + "getting object using WHERE clause " + ssWhereClause);
			// With a null where clause, every row of m_ssTableName is selected, ssID is ignored,
			// and the first row returned is used. Otherwise the clause must hold exactly one ? per
			// ssID entry, bound in array order starting at index 1.
			if (ssWhereClause != null) {
				ps = dbConnection.prepareStatement ("SELECT * FROM " + m_ssTableName + " " + ssWhereClause);
			} else {
				ps = dbConnection.prepareStatement ("SELECT * FROM " + m_ssTableName);
			}
			if (ps != null) {
				if (ssWhereClause != null) {
					if (ssID != null) {
						for (int i = 0; i < ssID.length; i++) {
							ps.setString (i + 1, ssID[i]);
						}
					}
				}
				logDebug (METHOD_NAME + "executing query");
				aResultSet = ps.executeQuery ();
				if (aResultSet != null) {
					logDebug (METHOD_NAME + "query successful, info loaded from database");
					// Only the first matching row is read, and further rows are ignored. No
					// matching row gives an SQLException, so "not found" and a database failure
					// reach the caller the same way.
					if (aResultSet.next()) {
						// read the result set
						readResultSet (aResultSet, dbConnection);
						//*************** Get certificate from database
						logDebug (METHOD_NAME + "getting certificate...");
						CACertificateInfo anInfo = null;
						try {
							// The certificate is found through CERT_OID. Any failure building
							// CACertificateInfo is logged, then rethrown as a CertificateException
							// that does not carry the original cause.
							anInfo = new CACertificateInfo (m_ssCertOID);
						} catch (Exception e) {
							logException (METHOD_NAME + "exception getting CACertificateInfo", e);
							throw new CertificateException (METHOD_NAME + "unable to get CACertificateInfo.  See log for details");
						}
						if (anInfo != null) {
							try {
								m_Cert = (X509Certificate) anInfo.getRawCertificate ();
							} catch (Exception e) {
								logException (METHOD_NAME + "exception getting raw certificate", e);
								throw new CertificateException (METHOD_NAME + "unable to get raw certificate.  See log for details");
							}
							if (m_Cert == null) {
								throw new SQLException (METHOD_NAME + "object " + ssID + " " + ssWhereClause + " unable to load raw certificate");
							}
						} else {
							throw new SQLException (METHOD_NAME + "object " + ssID + " " + ssWhereClause + " unable to load certificate info");
						}
						logDebug (METHOD_NAME + "done getting certificate...");
						//*************** Done getting certificate from database
					} else {
						throw new SQLException (METHOD_NAME + "object " + ssID + " " + ssWhereClause + " not found in database");
					}
				}
				// The result set is closed here and set to null so the finally block does not
				// close it again; finally only closes what an exception left open.
				if (aResultSet != null) {
					aResultSet.close ();
					aResultSet = null;
				}
			}
			if (ps != null) {
				ps.close ();
				ps = null;
			}
		} catch (SQLException e) {
			logException (METHOD_NAME + "SQLException querying object " + ssID + " " + ssWhereClause, e);
			throw e;
		} finally {
			try {
				if (ps != null) { 
					ps.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "Exception closing statement", e);
			}
			try {
				if (aResultSet != null) { 
					aResultSet.close ();
				}
			} catch (SQLException e) {
				logException (METHOD_NAME + "Exception closing result set", e);
			}
		}
	}
	/**
	 * Hook for subclasses to read additional properties from the result set.
	 * Does nothing in this class.
	 * @param aResultSet contains properties of object
	 * @exception SQLException is thrown if the properties cannot be read.
	 */
	protected void readResultSetAddl (ResultSet aResultSet, Connection dbConnection) throws SQLException {
	}
	/**
	 * Reads relational database record into this object.  This reads the
	 * standard properties and calls readResultSetAddl to load any additional
	 * properties.
	 * @param aResultSet contains properties of object
	 * @exception SQLException is thrown if a required property is missing or cannot
	 * be read.
	 */
	private void readResultSet (ResultSet aResultSet, Connection dbConnection) throws SQLException {
		final String METHOD_NAME = CLASS_NAME + ".readResultSet ";
		
		logDebug (METHOD_NAME + "reading result set...");
		m_ssObjectID = aResultSet.getString ("OBJECT_ID");
		m_ssName = aResultSet.getString ("NAME");
		// The subject name is read by position (column 3), not by column name. It must stay the
		// third column, matching index 3 in the INSERT.
		byte[] lByte = JDBCService.getBlob (dbConnection, aResultSet, 3);
		if (lByte == null) {
			throw new SQLException (METHOD_NAME + "Subject name missing!");
		}
		m_ssSubjectName = new String (lByte);
		m_ssHashAlg = aResultSet.getString ("HASH_ALG");
		String ssTemp = aResultSet.getString ("RDN_HASH");
		if (ssTemp == null) {
			throw new SQLException (METHOD_NAME + "RDN hash missing!");
		}
		if (ssTemp != null) {
			// An empty value, or one starting with a space, is treated as absent and not decoded;
			// m_bNameHash then keeps whatever it held before.
			if (ssTemp.length() > 0) {
				if (ssTemp.charAt(0) != ' ') {
				m_bNameHash = CertificateInfoBase.decodeToBytes (ssTemp);
				}
			}
		}
		if (m_bNameHash == null) {
			throw new SQLException (CLASS_NAME + "Cannot decode RDN hash!");
		}
		ssTemp = aResultSet.getString ("KEY_HASH");
		if (ssTemp == null) {
			throw new SQLException (CLASS_NAME + "Key hash missing!");
		}
		if (ssTemp != null) {
			// The same rule applies to the key hash: an empty value or one starting with a space
			// is not decoded, and m_bKeyHash keeps its previous value.
			if (ssTemp.length() > 0) {
				if (ssTemp.charAt(0) != ' ') {
				m_bKeyHash = CertificateInfoBase.decodeToBytes (ssTemp);
				}
			}
		}
		if (m_bKeyHash == null) {
			throw new SQLException (CLASS_NAME + "Cannot decode key hash!");
		}
		m_ssCertOID = aResultSet.getString ("CERT_OID");
		if (m_ssCertOID == null) {
			throw new SQLException (CLASS_NAME + "Cert OID missing!");
		}
		//**************** Pull in additional properties
		logDebug (METHOD_NAME + "calling readResultSetAdd...");
		// The subclass hook runs after the standard fields are set and before the ending audit
		// columns are read, so it can rely on m_ssCertOID and both hashes.
		readResultSetAddl (aResultSet, dbConnection);
		//**************** Now pull in standard end uber table columns
		m_ssEntityLockID = aResultSet.getString ("LOCKID");
		// getTimestamp keeps the time of day. These feed m_CreateDate and
		// m_ModifiedDate below.
		m_ssEntityCreateTS = aResultSet.getTimestamp ("CREATETS");
		m_ssEntityModifyTS = aResultSet.getTimestamp ("MODIFYTS");
		m_ssEntityCreateUserID = aResultSet.getString ("CREATEUSERID");
		m_ssEntityModifyUserID = aResultSet.getString ("MODIFYUSERID");
		m_ssEntityCreateProgID = aResultSet.getString ("CREATEPROGID");
		m_ssEntityModifyProgID = aResultSet.getString ("MODIFYPROGID");
		
		// The public create and modify accessors mirror the audit columns. m_ssModifiedBy takes
		// MODIFYUSERID, so an update after a load writes that same user again unless setModifiedBy
		// is called first.
		m_CreateDate = m_ssEntityCreateTS;
		m_ModifiedDate = m_ssEntityModifyTS;
		m_ssModifiedBy = m_ssEntityModifyUserID;
		logDebug (METHOD_NAME + "done calling readResultSetAdd...");
		logDebug (METHOD_NAME + "done reading result set...");
	}
	
	/**
	 * adds the calling objects' properties to the specified database table.
	 * If ssObjectID is null the object ID will be generated when the object
	 * is added.  If specified, the object ID will be used.  
	 * @param ssTableName contains the table the object is to be added to
	 * @param ssObjectID contains the object ID under which the object is to be stored
	 * @return object ID of the added object
	 * @exception SQLException is thrown if a database connection cannot be established or the
	 * object cannot otherwise be added.
	 * @exception IllegalStateException is thrown if the name hash, key hash or
	 * certificate OID is not set
	 */
	public String addToLocalUserDBTable (String ssTableName, String ssObjectID) throws SQLException {
	    Connection dbConnection = null;
	    PreparedStatement ps = null;
		final String METHOD_NAME = CLASS_NAME + ".addToLocalUserDBTable ";
		
		logDebug (METHOD_NAME + "starting...");
		try {
			// allocate a database connection
		    dbConnection = CertificateInfoBase.getDBConnection ();
			// assign an object ID
			if (ssObjectID != null) {
				m_ssObjectID = ssObjectID;
			} else {
				// The ID is assigned before the other checks. On an SQLException below it is reset
				// to null, so the object does not look stored.
				m_ssObjectID = CertificateInfoBase.genNewObjectID();
			}
			// process name and key hashes
			String ssNameHash = null;
			// Both hashes and the cert OID are required. m_ssSubjectName must also be non-null,
			// because its bytes are taken unconditionally for column 3.
			if (m_bNameHash == null) {
				throw new IllegalStateException (METHOD_NAME + "name hash must be set before attempting to add record.");
			}
			ssNameHash = CertificateInfoBase.encodeToString(m_bNameHash);
			String ssKeyHash = null;
			if (m_bKeyHash == null) {	
				throw new IllegalStateException (METHOD_NAME + "key hash must be set before attempting to add record.");
			}
			ssKeyHash = CertificateInfoBase.encodeToString(m_bKeyHash);
			if (m_ssCertOID == null) {
				throw new IllegalStateException (METHOD_NAME + "certificate must be set before attempting to add record.");
			}
			// add all the stuff!
			StringBuffer sbS = new StringBuffer ("INSERT INTO " + ssTableName + " VALUES(?,?,?,?,?,?,?");
			if (m_addlVals != null) {
				for (int ic = 0; ic < m_addlVals.length; ic++) {
					sbS.append (",?");
				}
			}
			sbS.append (",?,?,?,?,?,?,?");
			if (m_addlEndVals != null) {
				for (int ic = 0; ic < m_addlEndVals.length; ic++) {
					sbS.append (",?");
				}
			}
			sbS.append (")");
			logDebug (METHOD_NAME + "using prepared statement " + sbS.toString());
			ps = dbConnection.prepareStatement (sbS.toString());
			ps.setString (1, m_ssObjectID);
			ps.setString (2, m_ssName);
			// The subject name is stored as a blob in column 3, using the platform default
			// charset. readResultSet reads column 3 back with new String(bytes), so both sides
			// need the same default charset for the name to survive the round trip.
			JDBCService.setBlob(dbConnection, ps, 3, m_ssSubjectName.getBytes());
			ps.setString (4, m_ssHashAlg);
			ps.setString (5, ssNameHash);
			ps.setString (6, ssKeyHash);
			ps.setString (7, m_ssCertOID);
			int ic = 0;
			if (m_addlVals != null) {
				for (ic = 0; ic < m_addlVals.length; ic++) {
					// A null entry is bound as SQL NULL, as update() writes it.
					ps.setString (8 + ic, m_addlVals[ic]);
				}
			}
			// After the loop, ic equals m_addlVals.length, or 0 when there are no additional
			// values, so the seven ending values follow the additional ones directly. They line up
			// with the columns readResultSet reads as LOCKID, CREATETS, MODIFYTS, CREATEUSERID,
			// MODIFYUSERID, CREATEPROGID and MODIFYPROGID. With two additional values at 8 and 9,
			// these take 10 through 16.
			ps.setInt (8 + ic, 0);
			ps.setTimestamp (8 + ic + 1, new Timestamp (System.currentTimeMillis()));
			ps.setTimestamp (8 + ic + 2, new Timestamp (System.currentTimeMillis()));
			ps.setString (8 + ic + 3, m_ssModifiedBy);
			ps.setString (8 + ic + 4, m_ssModifiedBy);
			ps.setString (8 + ic + 5, "OCSP_UTILITY");
			ps.setString (8 + ic + 6, "OCSP_UTILITY");
			if (m_addlEndVals != null) {
				for (int icc = 0; icc < m_addlEndVals.length; icc++) {
					// End extras start after the seven ending values. With two additional
					// values, the first end value goes to 8 + 2 + 0 + 7 = 17.
					ps.setString (8 + ic + icc + 7, m_addlEndVals[icc]);
				}
			}
			logDebug (METHOD_NAME + "executing update");
			ps.executeUpdate();
			logDebug (METHOD_NAME + "done...");
		} catch (SQLException e) {
			logException (METHOD_NAME + "SQLException caught attempting to add object", e);
			// Clearing the ID shows that no row was added under it.
			m_ssObjectID = null;
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.close ();
				} catch (SQLException se) {
					logException (METHOD_NAME + "exception closing prepared statement", se);
				}
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
		
		return m_ssObjectID;
	}
	
	/**
	 * Adds the current object to the database table.  Certificate to add
	 * is provided as a Certificate object.  This simply parses the certificate and
	 * populates the appropriate calling objects properties then delegates add to
	 * addToLocalUserDBTable.  
	 * @param ssObjectID name by which the object will be known in the specified database table
	 * @param ssName name to refer to the object by
	 * @param ssModifiedBy String containing ID of entity that added the object
	 * @param ssHashAlg algorithm currently allowed for use by the system
	 * @param ssCertOID OID of the certificate
	 * @param theCert certificate data loaded into object
	 * @param ssAddlValues String array of additional values to add to object
	 * @param ssAddlEndVals String array of additional values to add to object
	 * @return OID of new object
	 * @exception CertificateException is thrown if theCert cannot be parsed
	 * @exception SQLException if thrown if a failure occurs while attempting to
	 * retrieve a database connection, to store/retrieve the object, etc.
	 */
	public String add (String ssObjectID, String ssName, String ssModifiedBy, String ssHashAlg,
	    String ssCertOID, X509Certificate theCert, String[] ssAddlValues, String[] ssAddlEndVals)
	  throws SQLException, CertificateException, IOException, IllegalStateException,
	  IllegalArgumentException, NoSuchAlgorithmException, NoSuchProviderException,
	  InvalidAlgorithmException {
		final String METHOD_NAME = CLASS_NAME + ".add ";
		// load passed parameters into object
		m_ssName = ssName;
		m_ssHashAlg = ssHashAlg;
		m_ssCertOID = ssCertOID;
		m_ssModifiedBy = ssModifiedBy;
		// instantiate SCIX509Cert object based on certificate and get subject DN
		ByteArrayInputStream aStream = new ByteArrayInputStream (theCert.getEncoded());
		SCIX509Cert tempCert = null;
		try {
			if (theCert != null) {
				logDebug (METHOD_NAME + "parsing certificate " + theCert);
			}
			tempCert = new SCIX509Cert (aStream);
		} catch (Exception e) {
			logException (METHOD_NAME + "exception instantiating SCIX509Cert", e);
			throw new CertificateException (METHOD_NAME + "exception instantiating SCIX509Cert.  See log for details");
		}
		// The subject name text comes from SCIX509Cert, while the name hash comes from the DER
		// subject of theCert; both are read from the same encoded certificate.
		m_ssSubjectName = tempCert.getSubjectDN().toString();
		// hash the certificate's subject name
		m_bNameHash = getCertificateNameHash (m_ssHashAlg, theCert);
		// hash the signing certificates public key
		logDebug (METHOD_NAME + "hashing signing public key");
		// The key hash comes from the signing certificate, not from theCert. determineSigningCert
		// always throws in this class, so this add only completes in a subclass that overrides it.
		m_bKeyHash = getCertificateKeyHash (m_ssHashAlg, determineSigningCert ());
		logDebug (METHOD_NAME + "signing public key hash is "  + hexDump (m_bKeyHash));
		// load additional values into object
		m_addlVals = ssAddlValues;
		m_addlEndVals = ssAddlEndVals;
		// add it to the local database
		logDebug (METHOD_NAME + "calling addToLocalUserDBTable");
		// Passing m_ssTableName means the target table is the one set through the constructor.
		return addToLocalUserDBTable (m_ssTableName, ssObjectID);
	}

	/**
	 * Adds the current object to the database table.  Certificate to add is
	 * retrieved from the database using the certificate OID provided.
	 * This simply retrieves the certificate then delegates add to the other add method.
	 * @param ssObjectID name by which the object will be known in the specified database table
	 * @param ssName name to refer to the object by
	 * @param ssModifiedBy String containing ID of entity that added the object
	 * @param ssHashAlg algorithm currently allowed for use by the system
	 * @param ssCertOID certificate ID used to retrieve certificate from the database
	 * @param ssAddlValues String array of additional values to add to object
	 * @param ssAddlEndVals String array of additional values to add to object
	 * @return OID of new object
	 * @exception CertificateException is thrown if the certificate cannot be retrieved
	 * or parsed
	 * @exception SQLException is thrown if a failure occurs while attempting to
	 * retrieve a database connection, to store/retrieve the object, etc.
	 * @exception IOException is thrown if an I/O error occurs while processing the certificate
	 * @exception IllegalStateException is thrown if:
	 *   the certificate to which the object refers is not present in the db
	 * @exception IllegalArgumentException is thrown if:
	 *   -- ssCertOID is null
	 */
	public String add (String ssObjectID, String ssName, String ssModifiedBy, String ssHashAlg,
	    String ssCertOID, String[] ssAddlValues, String[] ssAddlEndVals)
	  throws SQLException, CertificateException, IOException, IllegalArgumentException,
	  IllegalStateException, NoSuchAlgorithmException, NoSuchProviderException,
	  InvalidAlgorithmException {
		final String METHOD_NAME = CLASS_NAME + ".add ";
		
		if (ssCertOID == null) {
			throw new IllegalArgumentException (METHOD_NAME + "certificate OID cannot be null");
		}
		logDebug (METHOD_NAME + "getting CACertificateInfo for " + ssCertOID);
		CACertificateInfo anInfo = new CACertificateInfo (ssCertOID);
		if (anInfo == null) {
			throw new IllegalStateException (METHOD_NAME + "certificate not retrieved from database");
		}
		X509Certificate theCert = null;
		try {
			theCert = (X509Certificate) anInfo.getRawCertificate ();
		} catch (Exception e) {
			logException (METHOD_NAME + "exception getting raw certificate", e);
			throw new CertificateException (METHOD_NAME + "exception getting raw certificate.  See log for details");
		}
		
		// The OID that gets stored and the certificate that gets hashed both come from the same
		// ssCertOID.
		return add (ssObjectID, ssName, ssModifiedBy, ssHashAlg, ssCertOID, theCert, ssAddlValues, ssAddlEndVals);
	}

	/**
	 * Updates object in database using m_ssObjectID as the key.  This allows arbitrary properties to be
	 * updated.  ssAddlNames and ssAddlVals and ssAddlEndNames ssAddlEndVals must be same length (may be null).
	 * Callers properties m_bNameHash, m_bKeyHash, and m_ssCertOID are assumed to be set by the caller
	 * to the values used to update the database table.
	 * @param ssAddlNames ssAddlNames is a String array containing names of additional properties to update
	 * @param ssAddlVals ssAddlVals is a String array containing additional property values
	 * @param ssAddlEndNames ssAddlEndNames is a String array containing names of additional properties to update
	 * @param ssAddlEndVals ssAddlEndVals is a String array containing additional property values
	 * @return true once the update has been executed
	 * @exception IllegalArgumentException is thrown if:
	 *   -- ssAddlNames and ssAddlVals are not both provided or both null
	 *   -- lengths of ssAddlNames and ssAddlVals are not same size
	 *   -- lengths of ssAddlEndNames and ssAddlEndVals are not same size
	 * @exception IllegalStateException is thrown if:
	 *   -- m_bNameHash is null
	 *   -- m_bKeyHash is null
	 * @exception SQLException is thrown if:
	 *   -- Connection to database cannot be pulled from pool
	 *   -- SQL statement cannot be created
	 *   -- SQL statement cannot be executed
	 */
	public boolean update (String[] ssAddlNames, String[] ssAddlVals, 
	  String[] ssAddlEndNames, String[] ssAddlEndVals) throws IllegalArgumentException, SQLException {
		
	    final String METHOD_NAME = CLASS_NAME + ".update ";
	    Connection dbConnection = null;
	    PreparedStatement ps = null;
	    
		logDebug (METHOD_NAME + "starting...");
		try {
			// allocate a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			// build the action for the prepared statement
			StringBuffer sbS = new StringBuffer ("UPDATE " + m_ssTableName + " SET " +
			  "NAME = ?, " +
			  "HASH_ALG = ?, " +
			  "RDN_HASH = ?, " +
			  "KEY_HASH = ?, " +
			  "CERT_OID = ? ");
			// Additional names and values must be given together: either both null or both set.
			if (ssAddlNames == null) {
				if (ssAddlVals != null) {
					throw new IllegalArgumentException ("Must provide both additional names and values or none");
				}
			}
			if (ssAddlNames != null) {
				if (ssAddlVals == null) {
					throw new IllegalArgumentException ("Must provide both additional names and values or none");
				}
			}
			if (ssAddlNames != null) {
				if (ssAddlVals != null) {
					if (ssAddlNames.length != ssAddlVals.length) {
						throw new IllegalArgumentException ("Lists of additional names and values must be of same size");
					}
					// add additional values (names are the input names!)
					// (this allows arbitrary distribution of properties to columns)
					for (int ic = 0; ic < ssAddlNames.length; ic++) {
						sbS.append (",");
						// The names go into the SQL text as column names, so each must be a column
						// of m_ssTableName; only the values go through placeholders.
						sbS.append (ssAddlNames[ic]);
						sbS.append ("= ?");
					}
				}
			}
			// now add ending columns
			sbS.append (", MODIFYTS = ?");
			sbS.append (", MODIFYUSERID = ?");
			// End names and values only take effect when both are non-null. If either one is null,
			// the other is ignored without error.
			if (ssAddlEndNames != null) {
				if (ssAddlEndVals != null) {
					if (ssAddlEndNames.length != ssAddlEndVals.length) {
						throw new IllegalArgumentException ("Lists of additional names and values must be of same size");
					}
					// add additional values (names are the input names!)
					// (this allows arbitrary distribution of properties to columns)
					for (int ic = 0; ic < ssAddlEndNames.length; ic++) {
						sbS.append (",");
						sbS.append (ssAddlEndNames[ic]);
						sbS.append ("= ?");
					}
				}
			}
			sbS.append ("where OBJECT_ID = ?");
			// build the prepared statement
			logDebug (METHOD_NAME + "using prepared statement " + sbS.toString());
			String ssNameHash = null;
			// The hash checks run after the SQL text is built but before the statement is
			// prepared, so a missing hash fails before any statement exists.
			if (m_bNameHash == null) {
				throw new IllegalStateException ("Name hash must be set before attempting to add record.");
			}
			ssNameHash = CertificateInfoBase.encodeToString(m_bNameHash);
			String ssKeyHash = null;
			if (m_bKeyHash == null) {	
				throw new IllegalStateException ("Key hash must be set before attempting to add record.");
			}
			ssKeyHash = CertificateInfoBase.encodeToString(m_bKeyHash);
			ps = dbConnection.prepareStatement (sbS.toString());
			// now set the values (using names set above)
			ps.setString (1, m_ssName);
			ps.setString (2, m_ssHashAlg);
			ps.setString (3, ssNameHash);
			ps.setString (4, ssKeyHash);
			ps.setString (5, m_ssCertOID);
			int ic = 0;
			if (ssAddlNames != null) {
				if (ssAddlVals != null) {
					for (ic = 0; ic < ssAddlVals.length; ic++) {
						ps.setString (6 + ic, ssAddlVals[ic]);
					}
				}
			}
			// Worked indices: with one additional value and two end values, the value binds at 6,
			// MODIFYTS at 7, MODIFYUSERID at 8, the end values at 9 and 10, and OBJECT_ID at 11 (6
			// + 1 + 2 + 2).
			ps.setTimestamp (6 + ic, new Timestamp (System.currentTimeMillis()));
			ps.setString (6 + ic + 1, m_ssModifiedBy);
			int icc = 0;
			if (ssAddlEndNames != null) {
				if (ssAddlEndVals != null) {
					for (icc = 0; icc < ssAddlEndVals.length; icc++) {
						ps.setString (6 + ic + 2 + icc, ssAddlEndVals[icc]);
					}
				}
			}
			ps.setString (6 + ic + icc + 2, m_ssObjectID);
			logDebug (METHOD_NAME + "executing update");
			ps.executeUpdate();
			logDebug (METHOD_NAME + "done");
			return true;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close ();
				}
			} catch (SQLException e) {
				logException ("SQLException closing prepared statement", e);
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
	}
	/**
	 * Updates the key hash property for the object in the database using method II.
	 * The signing certificate is used to compute the hash of the
	 * signing public key and update the value for the object in the database.
	 * @exception IllegalStateException is thrown if:
	 *   -- m_ssObjectID is null
	 *   -- m_ssHashAlg is null
	 *   -- m_ssCertOID is null
	 *   -- the computed key hash is null
	 *   -- the signing certificate cannot be determined
	 * @exception CertificateException is thrown if:
	 *   -- The signing certificate cannot be determined from the database
	 *   -- Error occurs processing certificate
	 * @exception NoSuchAlgorithmException is thrown if the requested algorithm is not supported
	 * @exception NoSuchProviderException is thrown if the requested provider is not supported or doesn't exist
	 * @exception SQLException is thrown if:
	 *   -- Connection to database cannot be pulled from pool
	 *   -- SQL statement cannot be created
	 *   -- SQL statement cannot be executed
	 * @exception InvalidAlgorithmException is thrown if the current algorithm is not allowed
	 */
	public void updateKeyHashToMethod_2 ()
	  throws IllegalArgumentException, IOException, IllegalStateException, CertificateException,
	  CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException, SQLException,
	  InvalidAlgorithmException {
		final String METHOD_NAME = CLASS_NAME + ".updateKeyHashToMethod_2 ";
	    Connection dbConnection = null;
	    PreparedStatement ps = null;
	    
		logDebug (METHOD_NAME + "starting...");
		try {
			// These checks need an object that has been loaded or added, and they run before any
			// hashing or database work.
			if (m_ssObjectID == null) {
				throw new IllegalStateException (METHOD_NAME + "cannot be called on unitialized object");
			}
			if (m_ssHashAlg == null) {
				throw new IllegalStateException (METHOD_NAME + "cannot be called on unitialized object");
			}
			if (m_ssCertOID == null) {
				throw new IllegalStateException (METHOD_NAME + "cert OID not set");
			}
			logDebug (METHOD_NAME + "hashing signer public key");
			// The key hash is computed before a connection is taken, so hashing or certificate
			// failures never hold a connection. Only the KEY_HASH column changes; m_bKeyHash in
			// this object keeps its old value.
			byte[] bKeyHash = getCertificateKeyHash (m_ssHashAlg, determineSigningCert());
			String ssKeyHash = null;
			if (bKeyHash == null) {
				throw new IllegalStateException ("Key hash must be set before attempting to update record.");
			}
			ssKeyHash = CertificateInfoBase.encodeToString(bKeyHash);
			// allocate a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			// build the action for the prepared statement
			StringBuffer sbS = new StringBuffer ("UPDATE " + m_ssTableName + " SET KEY_HASH = ?");
			sbS.append (" where OBJECT_ID = ?");
			// build the prepared statement
			logDebug (METHOD_NAME + "using prepared statement " + sbS.toString());
			ps = dbConnection.prepareStatement (sbS.toString());
			// now set the values (using names set above)
			ps.setString (1, ssKeyHash);
			ps.setString (2, m_ssObjectID);
			logDebug (METHOD_NAME + "executing update");
			ps.executeUpdate();
			logDebug (METHOD_NAME + "done");
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close ();
				}
			} catch (SQLException e) {
				logException ("SQLException closing prepared statement", e);
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
	}
	/**
	 * Updates the calling object's certificate subject distinguished name and subject
	 * distinguished name hash properties, both in the object and in the database.
	 * @exception IllegalStateException is thrown if:
	 *   -- m_ssObjectID is null
	 *   -- m_ssHashAlg is null
	 *   -- m_ssCertOID is null
	 *   -- the certificate to which the object refers cannot be retrieved
	 * @exception CertificateException is thrown if:
	 *   -- certificate info object cannot be created
	 *   -- Error occurs processing certificate
	 * @exception CertificateEncodingException is thrown if an exception occurs acquiring encoded name
	 * @exception NoSuchAlgorithmException is thrown if the requested algorithm is not supported
	 * @exception NoSuchProviderException is thrown if the requested provider is not supported or doesn't exist
	 * @exception SQLException is thrown if:
	 *   -- Connection to database cannot be pulled from pool
	 *   -- SQL statement cannot be created
	 *   -- SQL statement cannot be executed
	 * @exception InvalidAlgorithmException is thrown if the currently set hashing algorithm is not allowed
	 */
	public void updateNameHashAndAddSubjectDN ()
	  throws IllegalArgumentException,IllegalStateException, CertificateException,
	  CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException, SQLException,
	  InvalidAlgorithmException {
		final String METHOD_NAME = CLASS_NAME + ".updateNameHashAndAddSubjectDN ";
	    Connection dbConnection = null;
	    PreparedStatement ps = null;
	    
		logDebug (METHOD_NAME + "starting...");
		try {
			if (m_ssObjectID == null) {
				throw new IllegalStateException (METHOD_NAME + "cannot be called on unitialized object");
			}
			if (m_ssHashAlg == null) {
				throw new IllegalStateException (METHOD_NAME + "cannot be called on unitialized object");
			}
			if (m_ssCertOID == null) {
				throw new IllegalStateException (METHOD_NAME + "cert OID not set");
			}
			logDebug (METHOD_NAME + "getting CACertificateInfo for " + m_ssCertOID);
			CACertificateInfo anInfo = new CACertificateInfo (m_ssCertOID);
			if (anInfo == null) {
				throw new IllegalStateException (METHOD_NAME + "certificate not retrieved from database");
			}
			X509Certificate theCert = null;
			try {
				theCert = (X509Certificate) anInfo.getRawCertificate ();
			} catch (Exception e) {
				logException (METHOD_NAME + "exception getting raw certificate", e);
				throw new CertificateException (METHOD_NAME + "exception getting raw certificate.  See log for details");
			}
			// instantiate SCIX509Cert object based on certificate and get subject DN
			ByteArrayInputStream aStream = new ByteArrayInputStream (theCert.getEncoded());
			SCIX509Cert tempCert = null;
			try {
				logDebug (METHOD_NAME + "parsing certificate " + theCert);
				tempCert = new SCIX509Cert (aStream);
			} catch (Exception e) {
				logException (METHOD_NAME + "exception instantiating SCIX509Cert", e);
				throw new CertificateException (METHOD_NAME + "exception instantiating SCIX509Cert.  See log for details");
			}
			// The in-memory fields are updated before the database write. If the write fails, they
			// no longer match the stored row.
			m_ssSubjectName = tempCert.getSubjectDN().toString();
			m_bNameHash = getCertificateNameHash (m_ssHashAlg, theCert);
			// process name hash
			String ssNameHash = null;
			if (m_bNameHash == null) {
				throw new IllegalStateException ("Name hash must be set before attempting to add record.");
			}
			ssNameHash = CertificateInfoBase.encodeToString(m_bNameHash);
			// allocate a database connection
			dbConnection = CertificateInfoBase.getDBConnection ();
			// build the action for the prepared statement
			StringBuffer sbS = new StringBuffer ("UPDATE " + m_ssTableName + " SET ISSUER_NAME = ?, RDN_HASH = ?");
			sbS.append (" where OBJECT_ID = ?");
			// build the prepared statement
			logDebug (METHOD_NAME + "using prepared statement " + sbS.toString());
			ps = dbConnection.prepareStatement (sbS.toString());
			// now set the values (using names set above)
			JDBCService.setBlob (dbConnection, ps, 1, m_ssSubjectName.getBytes());
			ps.setString (2, ssNameHash);
			ps.setString (3, m_ssObjectID);
			logDebug (METHOD_NAME + "executing update");
			ps.executeUpdate();
			logDebug (METHOD_NAME + "done");
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (ps != null) {
					ps.close ();
				}
			} catch (SQLException e) {
				logException ("SQLException closing prepared statement", e);
			}
			CertificateInfoBase.freeDBConnection (dbConnection);
		}
	}
}
