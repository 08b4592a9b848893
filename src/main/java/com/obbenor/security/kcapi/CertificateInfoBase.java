package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIPermission;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.acl.SCIUserDB;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.keystoreprovider.SCIX509Cert;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.security.ocsp.SCIOCSPException;
import com.obbenor.security.ocsp.SCIOCSPRequestBroker;
import com.obbenor.security.provider.SCICertVerifier;
import com.obbenor.security.provider.SCICertVerifyResult;
import com.obbenor.security.util.SecurityFlatUtil;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.ui.PlatformDateFormat;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.NameValuePairs;
import com.obbenor.woodstock.util.frame.cache.CacheManager;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class CertificateInfoBase {

	public static final int KEY_USAGE_ALL = 0;
	public static final int KEY_USAGE_SIGNING = 1;
	public static final int KEY_USAGE_ENCRYPTION = 2;

	/**
	 * Values of the STATUS column and of m_iStatus; getCertificateInfoFromRawCert sets OK, and
	 * getRawCertificate, verifyCert and buildAuthChain throw on REVOKED and HELD.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_REVOKED = 1;
	public static final int STATUS_EXPIRED = 2;
	public static final int STATUS_HELD = 3;

	/**
	 * Verify-on-use modes. getRawCertificate tests each one with indexOf on m_ssVerifyOnUse, so
	 * one stored value can combine several: "validity,authchain" turns on both the date check and
	 * the chain check, while "none" contains none of the other three and turns on nothing.
	 */
	public static final String VERIFY_NONE = "none";
	public static final String VERIFY_VALIDITY = "validity";
	public static final String VERIFY_CHAIN = "authchain";
	public static final String VERIFY_CRL = "crlcache";
	
	
	public static final String NAME = "NAME";
	  

	// Key usage strings
	public static final String kusAll = "All";
	/**
	 * Labels that getUsageString prints for key usage bits 0 through 8, in the order of the
	 * constants from here down: digital signature is bit 0 and decrypt only is bit 8.
	 */
	public static final String kusDigitalSignature = "Digital signature";
	public static final String kusNonRepudiation = "Non repudiation";
	public static final String kusKeyEncipherment = "Key encryption";
	public static final String kusDataEncipherment = "Data encryption";
	public static final String kusKeyAgreement = "Key agreement";
	public static final String kusKeyCertSign = "Sign certs";
	public static final String kusCRLSign = "Sign CRLs";
	public static final String kusEncipherOnly = "Encrypt only";
	public static final String kusDecipherOnly = "Decrypt only";

	/**
	 * Names of the two connection pools; every connection taken from one of them is given back to
	 * the same pool by the matching free method.
	 */
	public static final String m_ssNoTrans_POOL_NAME = "dbNoTransPool";
	public static final String m_ssTrans_POOL_NAME = "dbPool";


	// Internal Vars

	private String  m_ssObjectID = null;
	/**
	 * Blob references read from the CERT_ISSUER_RDN and CERT_SUBJECT_RDN columns by readResultSet;
	 * the RDN text held in those blobs goes into the canonical fields below.
	 */
	private String  m_ssIssuerRDNObjectID = null;
	private String  m_ssSubjectRDNObjectID = null;
	/**
	 * Issuer DN as X509Certificate.getIssuerDN().toString() renders it, or as read back from the
	 * issuer blob. The value "RSA", compared ignoring case, marks an entry that holds a bare RSA
	 * public key instead of a certificate, and getForExport, importToLocalDB and getRawCertificate
	 * branch on it.
	 */
	private String  m_ssCannonicalIssuerRDN = null;
	/**
	 * Certificate serial number; CERT_ISSUER_SERIAL holds the decimal string of this value, so
	 * serial 255 is stored as "255".
	 */
	private BigInteger m_IssuerSerial = null;
	private String  m_ssCannonicalSubjectRDN = null;
	/**
	 * One byte per X.509 key usage flag, 1 when set and 0 when clear, in the index order of
	 * X509Certificate.getKeyUsage; null means the certificate has no key usage extension and is
	 * shown as All.
	 */
	private byte    m_bKeyUsageBits[] = null;
	private Date    m_NotBefore = null;
	private Date    m_NotAfter = null;
	/**
	 * One of the STATUS_ constants.
	 */
	private int    m_iStatus = 0;
	/**
	 * SHA digest of the encoded certificate; stored base64-encoded in SHA1_HASH, the column
	 * isCertUnique searches.
	 */
	private byte    m_bSHA1Hash[] = null;
	/**
	 * Where the raw certificate lives. getRawCertificateFromDB and getRawRSACertificateFromDB read
	 * the table name from this field, so it must be filled by readResultSet or
	 * addToLocalUserDBTable before a raw load.
	 */
	private String  m_ssRawCertLocalTableName = null;
	private String  m_ssRawCertObjectID = null;
	/**
	 * Set once the fields come from a row or from a certificate; getRawCertificate,
	 * getRawCertificateInternal and getCertificateIssuerDNHash throw while it is false.
	 */
	private boolean m_bIsLoaded = false;
	/**
	 * Loaded raw certificate, filled on first use by getRawCertificateFromDB or set directly by
	 * getCertificateInfoFromRawCert; the flag below records that it was loaded.
	 */
	private Certificate m_Certificate = null;
	private boolean m_bCertificateLoaded = false;
    private String m_ssName;
    private String m_ssUsername;
    private Timestamp m_Createdate;
    /**
     * Stored text forms of the serial, hash and key usage bits, kept so getForExport can copy them
     * out exactly as read.
     */
    private String m_ssIssuerSerialString = null;
    private String m_ssEncodedSHA1Hash = null;
    private String m_ssEncodedKeyUsageBits = null;
    /**
     * DNs in the format getNormalizedDNInfo produces; issuer lookups compare these with
     * NORM_SUBJ_RDN and the CRL cache is keyed by the issuer one.
     */
    private String m_ssNormalizedIssuerRDN = null;
    private String m_ssNormalizedSubjectRDN = null;
    private Timestamp m_Modifieddate = null;
    private String    m_ssModifiedBy = null;
    /**
     * Starts as "none", so a certificate set up in memory asks for no extra checks until a row or
     * setter supplies another value.
     */
    private String    m_ssVerifyOnUse = VERIFY_NONE;
    /**
     * When exactly "yes", getRawCertificate asks the OCSP broker about the certificate before any
     * status check.
     */
    private String    m_ssOCSPInfo = null;
    /**
     * Cleared by isNISTCompliant when the issuer chain check fails, and reported by
     * isAuthChainValidationSuccessful.
     */
    private boolean authChainValidation = true;
    /**
     * When true, addToLocalUserDBTable rewrites the existing row whose OBJECT_ID is
     * certificateObjectId and reports a modify action, instead of inserting a new row.
     */
    public boolean isEditCert = false;
    public String certificateObjectId = null;



public String getObjectID(){
	return m_ssObjectID;
}
public String getIssuerRDN(){
	return m_ssCannonicalIssuerRDN;
}

public BigInteger getIssuerSerial()
{
	return m_IssuerSerial;
}

public String getSubjectRDN(){
	return m_ssCannonicalSubjectRDN;
}
public byte[] getKeyUsageBits(){
	return m_bKeyUsageBits;
}
public Date getNotBefore(){
	return m_NotBefore;
}
public Date getNotAfter(){
	return m_NotAfter;
}
public int getStatus(){
	return m_iStatus;
}
/**
 * Takes one of the STATUS_ values; updateLocalUserDBTable writes it back to the row.
 */
public void setStatus(int iNewStatus){
	m_iStatus = iNewStatus;
}

public byte[] getSHA1Hash(){
	return m_bSHA1Hash;
}
/**
 * Gives null when no hash is set, because encodeToString catches the failure on a null array and
 * returns null.
 */
public String getBase64EncodedSHA1Hash(){
	return encodeToString(m_bSHA1Hash);
}
public String getRawCertLocalTableName(){
	return m_ssRawCertLocalTableName;
}
public String getRawCertObjectID(){
	return m_ssRawCertObjectID;
}
public String getName(){
	return m_ssName;
}

public void setName(String name) {
	m_ssName = name;
}

public void setUserName(String userid)
{
	m_ssUsername = userid;
}

public String getUserName()
{
	return m_ssUsername;
}

public Timestamp getCreateDate() {
	return m_Createdate;
}

public String getNormalizedIssuerRDN()
{
	return m_ssNormalizedIssuerRDN;
}

protected void setNormalizedIssuerRDN(String ssNewValue)
{
	m_ssNormalizedIssuerRDN = ssNewValue;
}

public String getNormalizedSubjectRDN()
{
	return m_ssNormalizedSubjectRDN;
}

protected void setNormalizedSubjectRDN(String ssNewValue)
{
	m_ssNormalizedSubjectRDN = ssNewValue;
}

public Timestamp getModifiedDate()
{
	return m_Modifieddate;
}

public String getModifiedBy()
{
	return m_ssModifiedBy;
}

public void setModifiedBy(String ssNewValue)
{
	m_ssModifiedBy = ssNewValue;
}

public String getVerifyOnUse()
{
	return m_ssVerifyOnUse;
}

public void setVerifyOnUse(String ssNewValue)
{
	m_ssVerifyOnUse = ssNewValue;
}

public String getOCSPInfo()
{
	return m_ssOCSPInfo;
}

public void setOCSPInfo(String ssInfo){
	m_ssOCSPInfo = ssInfo;
}

/**
 * Empty instance; it must be filled by getCertificateInfoFromRawCert or by one of the read methods
 * before its raw certificate can be used.
 */
public CertificateInfoBase() { }

/**
 * Used by getForExport; a missing row reaches that caller as the CertificateException thrown by
 * getFromDB.
 */
private CertificateInfoBase(String certID, String ssInfoTableName, String ssRawCertTableName) throws CertificateException
{
	getFromDB(certID, ssInfoTableName, ssRawCertTableName);
}
/**
 * Loads every column of the info row with the given OBJECT_ID through readResultSet. A missing row
 * throws CertificateException. An SQLException, including the one readResultSet raises for a
 * missing RDN blob, is only logged, so the call returns normally with the fields filled partly or
 * not at all.
 */
public void getFromDB(String certID, String ssInfoTableName, String ssRawCertTableName) throws CertificateException
{
	Connection dbConnection = null;

	PreparedStatement ps = null;
	ResultSet aResultSet = null;
	try
	{
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo] Getting CertificateInfo "+certID);
		dbConnection = getDBNoTransConnection();
		ps = dbConnection.prepareStatement("SELECT * FROM " + ssInfoTableName +" WHERE OBJECT_ID = ?");
		if (ps != null)
		{
			ps.setString(1, certID);
			aResultSet = ps.executeQuery();

			if (aResultSet != null)
			{
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo]CertificateInfo "+certID+" loaded from database");
				// next() moves the cursor onto the first row; readResultSet reads the current row,
				// so this call has to come before it.
				if (aResultSet.next() == false)
					throw new CertificateException("Certificate for ID "+certID+" not in database");
				readResultSet(aResultSet, dbConnection);
			}
			if (aResultSet != null)
			{
				aResultSet.close();
				aResultSet = null;
			}
		}

		if(ps != null)
		{
			ps.close();
			ps = null;
		}
	}
	catch (SQLException e)
	{
// Only SQL failures are caught here; the CertificateException for a missing row passes through to
// the caller once the finally block has freed the connection.
LogService.out.logException("Exception retrieving certificate", e);
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(SQLException e)
		{
LogService.out.logException("Exception closing statement", e);
		}
		try
		{
			if (aResultSet != null)
			{
				aResultSet.close();
			}
		}
		catch (SQLException e)
		{
LogService.out.logException("Exception closing result set", e);
		}

		// The finally block returns the connection in every outcome, and freeDBNoTransConnection
		// ignores null when no connection was obtained.
		freeDBNoTransConnection(dbConnection);
	}

}


/**
 * Reads the blob in column 2 of the raw table row with the given OBJECT_ID and decodes it as an
 * X.509-encoded RSA public key. The raw table name comes from m_ssRawCertLocalTableName, so a full
 * row must have been read first. A missing row, an empty blob or any failure, including a key that
 * is not RSA, gives null. The key is returned to the caller and not kept in m_Certificate.
 */
public RSAPublicKey getRawRSACertificateFromDB(String ssObjectID){

	Connection dbConnection = null;

	PreparedStatement ps = null;
	ResultSet aResultSet = null;
	RSAPublicKey certRSA = null;
	try
	{
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo]getRawRSACertificateFromDB "+ssObjectID+" called on CertificateInfo");
		dbConnection = getDBNoTransConnection();
		ps = dbConnection.prepareStatement("SELECT * FROM " + m_ssRawCertLocalTableName +" WHERE OBJECT_ID = ?");
		if (ps == null)
			return certRSA;
		ps.setString(1, ssObjectID);
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo]getRawRSACertificateFromDB "+ssObjectID+" called on CertificateInfo");
		aResultSet = ps.executeQuery();
		if (aResultSet == null)
			return certRSA;
		if (aResultSet.next() == false){
			if (LogService.out.debug)
				LogService.out.logDebug("[CertificateInfo]No certificate found for object id "+ssObjectID);
			return null;
		}
		// Column 2 of a raw row holds the reference to the certificate blob; getBlob resolves it
		// to the stored bytes.
		byte bTemp[] = JDBCService.getBlob(dbConnection, aResultSet, 2, JDBCBlobTable.CONFIGURATION_DATA);
		if (bTemp != null && bTemp.length > 0){
			ByteArrayInputStream aStream = new ByteArrayInputStream(bTemp);
			// getRSAPublicKeyInstance throws SecurityException for bytes that do not parse or for
			// a key that is not RSA; the catch below turns either into a null result.
			certRSA = getRSAPublicKeyInstance(bTemp);
			LogService.out.logDebug("[CertificateInfo] certificate found for object id "+certRSA.getModulus());
			m_bCertificateLoaded = true;
		}
	}
	
	catch (Exception e)
	{
LogService.out.logException("Exception retrieving raw certificate", e);
		certRSA = null;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}
		try
		{
			if (aResultSet != null)
				aResultSet.close();
		}
		catch (Exception e)
		{
LogService.out.logException("Non fatal error closing result set", e);
		}

		freeDBNoTransConnection(dbConnection);
	}

	return certRSA;
}

/**
 * Retrieves the certificate info from the DB using the certificate name
 */
public void getFromDB(String certName, String ssInfoTableName, String ssRawCertTableName, boolean byName) throws CertificateException
{
	// Same as the OBJECT_ID form but matches on NAME; when several rows share the name, only the
	// first row the database returns is read.
	Connection dbConnection = null;

	PreparedStatement ps = null;
	ResultSet aResultSet = null;
	try
	{
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo] Getting CertificateInfo "+certName);
		dbConnection = getDBNoTransConnection();
		ps = dbConnection.prepareStatement("SELECT * FROM " + ssInfoTableName +" WHERE NAME = ?");

		if (ps != null)
		{
			ps.setString(1, certName);
			aResultSet = ps.executeQuery();

			if (aResultSet != null)
			{
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo]CertificateInfo "+certName+" loaded from database");
				if (aResultSet.next() == false)
					throw new CertificateException("Certificate for ID "+certName+" not in database");
				readResultSet(aResultSet, dbConnection);
			}
			if (aResultSet != null)
			{
				aResultSet.close();
				aResultSet = null;
			}
		}

		if(ps != null)
		{
			ps.close();
			ps = null;
		}
	}
	catch (SQLException e)
	{
LogService.out.logException("Exception retrieving certificate", e);
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(SQLException e)
		{
LogService.out.logException("Exception closing statement", e);
		}
		try
		{
			if (aResultSet != null)
			{
				aResultSet.close();
			}
		}
		catch (SQLException e)
		{
LogService.out.logException("Exception closing result set", e);
		}

		freeDBNoTransConnection(dbConnection);
	}

}
/**
 * Returns every info row as a disconnected copy, or null when anything fails. The statement and
 * connection are released before the method returns, which is why copyOf is needed: a live result
 * set would be closed together with its statement.
 */
public static ResultSet getCertificateInfos(String ssInfoTableName, String ssRawCertTableName)
{
	Connection dbConnection = null;
	PreparedStatement ps = null;
	try
	{
		dbConnection = getDBNoTransConnection();
		ps = dbConnection.prepareStatement("SELECT * FROM " + ssInfoTableName);
		if (ps == null)
			return null;
		return copyOf(ps.executeQuery());
	}
	catch (Exception e)
	{
LogService.out.logException("Exception retrieving CertificateInfos", e);
		return null;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(SQLException e)
		{
LogService.out.logException("Exception closing statement", e);
		}
		freeDBNoTransConnection(dbConnection);
	}
}

/**
 * A disconnected copy of the rows, so that the result stays readable after the statement is
 * closed and the connection freed.
 */
private static ResultSet copyOf(ResultSet aResultSet) throws SQLException
{
	CachedRowSet aCopy = RowSetProvider.newFactory().createCachedRowSet();
	aCopy.populate(aResultSet);
	return aCopy;
}

/**
 * Carries the statement made by the connection-taking query methods back to the caller, who closes
 * it once done reading, since those methods return a live result set tied to it.
 */
public static class DatabaseData {
	public PreparedStatement ps = null;
	public ResultSet rs = null;
	
	public DatabaseData() {}
}


/**
 * The caller supplies and keeps the connection; the returned result set stays open and depends on
 * ds.ps remaining open.
 */
public static ResultSet getCertificateInfos(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName ) throws Exception
{


	ds.ps = dbConnection.prepareStatement("SELECT * FROM " + ssInfoTableName);
	if(ds.ps != null)
	{
		return ds.ps.executeQuery();
	}
	return null;
}


/**
 * Selects rows by normalized issuer RDN, by serial, or by both. With only the RDN it filters
 * NORM_ISSUER_RDN; with only the serial it filters CERT_ISSUER_SERIAL against the decimal string,
 * so serial 255 is matched as "255". Otherwise it filters on both columns and needs both values.
 */
public static ResultSet getCertificateInfos(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName, String ssCannonicalIssuerRDN, BigInteger iIssuerSerial ) throws SQLException
{
	StringBuffer ssStatement = new StringBuffer();
	ssStatement.append("SELECT * FROM "+ssInfoTableName+" WHERE ");
	if (ssCannonicalIssuerRDN != null && iIssuerSerial == null)
		ssStatement.append("NORM_ISSUER_RDN = ?");
	else if (ssCannonicalIssuerRDN ==null && iIssuerSerial != null)
		ssStatement.append("CERT_ISSUER_SERIAL = ?");

	else
		ssStatement.append("NORM_ISSUER_RDN = ? AND CERT_ISSUER_SERIAL = ?");

	ds.ps = dbConnection.prepareStatement(ssStatement.toString());
	if(ds.ps != null)
	{

		// The binding follows the same three-way choice as the statement text, so the number of
		// bound values always equals the number of placeholders written.
		if (ssCannonicalIssuerRDN != null && iIssuerSerial == null)
			ds.ps.setString(1, ssCannonicalIssuerRDN);
		else if (ssCannonicalIssuerRDN == null && iIssuerSerial != null)
			ds.ps.setString(1, iIssuerSerial.toString());
		else
		{
			ds.ps.setString(1, ssCannonicalIssuerRDN);
			ds.ps.setString(2, iIssuerSerial.toString());
		}
		return ds.ps.executeQuery();
	}

	return null;
}

/**
 * Selects rows by normalized issuer RDN and/or normalized subject RDN, joined with AND, and can
 * narrow the result to a set of serials. The RDN values are bound as parameters, while the serials
 * are written into the SQL as quoted decimal strings: serials 10 and 11 add " AND
 * CERT_ISSUER_SERIAL IN ('10','11')".
 */
public static ResultSet getCertificateInfos(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName, String ssCannonicalIssuerRDN, String ssCannonicalSubjectRDN, BigInteger[] iIssuerSerial) throws SQLException
{
	int iNumParams = 0;
	StringBuffer ssStatement = new StringBuffer();
	HashMap aMap  = new HashMap();
	if (ssCannonicalIssuerRDN != null)
	{
		aMap.put("NORM_ISSUER_RDN = ?", ssCannonicalIssuerRDN);
	}

	if (ssCannonicalSubjectRDN != null)
	{
		aMap.put("NORM_SUBJ_RDN = ?", ssCannonicalSubjectRDN);
	}

	ssStatement.append("SELECT * FROM "+ssInfoTableName + " WHERE ");
	// The same key set is walked twice, once to write the conditions and once to bind their
	// values; binding depends on both walks visiting the keys in the same order, which holds
	// because the map does not change in between.
	Set theKeySet = aMap.keySet();
	Iterator anIterator = theKeySet.iterator();
	while (anIterator.hasNext())
	{
		String ssColumn = (String)anIterator.next();
		ssStatement.append(ssColumn);
		if (anIterator.hasNext())
			ssStatement.append(" AND ");

	}

	// A null or empty serial array leaves the serial filter out.
	if (iIssuerSerial != null && iIssuerSerial.length > 0)
	{
		ssStatement.append(" AND CERT_ISSUER_SERIAL IN ");
		StringBuffer ssSerials = new StringBuffer();
		ssSerials.append("(");
		int x = 0;
		for (x=0;x<iIssuerSerial.length;x++)
		{
			ssSerials.append("'"+iIssuerSerial[x].toString()+"'");
			if (x<iIssuerSerial.length-1)
				ssSerials.append(",");
		}
		ssSerials.append(")");
		ssStatement.append(ssSerials);
	}
	if (LogService.out.debug)
		LogService.out.logDebug("Selecting certs..."+ssStatement.toString());
	// Parameter indexes start at 1 and advance once per condition, in the order the conditions
	// were written above.
	int iCounter = 1;
	ds.ps = dbConnection.prepareStatement(ssStatement.toString());
	if(ds.ps != null)
	{
		anIterator = theKeySet.iterator();
		while (anIterator.hasNext())
		{
			String ssColumn = (String)anIterator.next();
			String ssValue = (String)aMap.get(ssColumn);
			ds.ps.setString(iCounter, ssValue);
			iCounter++;
		}
		return ds.ps.executeQuery();
	}

	return null;
}


/**
 * Compares CN, OU, O, L and C of two DNs, ignoring case, after normalizing the attribute names. An
 * attribute missing from either side is skipped, so two DNs that share no compared attribute
 * match, and ST, DC and E are not looked at. Example: "CN=Root,O=Example" and "cn=ROOT,C=US"
 * match, because CN is the only attribute present in both. A null DN parses to no attributes and
 * matches anything.
 */
public static final boolean issuerRDNsMatch(String ssRDN1, String ssRDN2)
{
	boolean bReturn = false;
	NameValuePairs RDN1 = getNormalizedParsedData(ssRDN1);
	NameValuePairs RDN2 = getNormalizedParsedData(ssRDN2);
	String temp1 = (String)RDN1.getValue("CN");
	String temp2 = (String)RDN2.getValue("CN");
	if (temp1 != null && temp2 !=null)
	{
		if (temp1.compareToIgnoreCase(temp2) != 0)
			return false;
	}
	temp1 = (String)RDN1.getValue("OU");
	temp2 = (String)RDN2.getValue("OU");
	if (temp1 != null && temp2 !=null)
	{
		if (temp1.compareToIgnoreCase(temp2) != 0)
			return false;
	}
	temp1 = (String)RDN1.getValue("O");
	temp2 = (String)RDN2.getValue("O");
	if (temp1 != null && temp2 !=null)
	{
		if (temp1.compareToIgnoreCase(temp2) != 0)
			return false;
	}
	temp1 = (String)RDN1.getValue("L");
	temp2 = (String)RDN2.getValue("L");
	if (temp1 != null && temp2 !=null)
	{
		if (temp1.compareToIgnoreCase(temp2) != 0)
			return false;
	}
	temp1 = (String)RDN1.getValue("C");
	temp2 = (String)RDN2.getValue("C");
	if (temp1 != null && temp2 !=null)
	{
		if (temp1.compareToIgnoreCase(temp2) != 0)
			return false;
	}

	return true;
}

/**
 * Splits a DN on commas and keeps CN, DC, OU, O, L, ST, C and E under their short names, mapping
 * long names such as COMMONNAME to the short form regardless of case. A token without '=' is taken
 * as the rest of a value that contained a comma and is appended, with the comma dropped, to the
 * last kept attribute: "CN=Test, Unit,O=Example" gives CN "Test Unit" and O "Example". A repeated
 * attribute has its values joined with no separator, so "OU=A,OU=B" gives OU "AB".
 */
private static final NameValuePairs getNormalizedParsedData(String indata)
{
	NameValuePairs nv = new NameValuePairs();
	if (indata == null)
		return nv;
	StringTokenizer toks = new StringTokenizer(indata, ",");
	HashMap hBuckets = new HashMap();
	String ssLastItem = null;
	String ssTemp = null;
	boolean bSkip = false;
	while(toks.hasMoreTokens())
	{
		bSkip = false; // initialize
		ssTemp = toks.nextToken();
		int pos = ssTemp.indexOf("=");
		// A continuation before any kept attribute looks up the null key, finds nothing and is
		// dropped.
		if(pos == -1)
		{

			String ssCurrentData = (String)hBuckets.get(ssLastItem);
			if (ssCurrentData != null)
			{
				hBuckets.put(ssLastItem, ssCurrentData+ssTemp);
			}
			continue;
		}
		else
		{
			String name = ssTemp.substring(0, pos).trim();
			String nName = null;
			if (name.compareToIgnoreCase("DOMAINCOMPONENT")==0||name.compareToIgnoreCase("DC")== 0)
				nName = "DC";
			else if (name.compareToIgnoreCase("COMMONNAME") ==0 || name.compareToIgnoreCase("CN") == 0)
				nName = "CN";
			else if (name.compareToIgnoreCase("ORGANIZATIONUNIT")==0||name.compareToIgnoreCase("OU") == 0)
				nName = "OU";
			else if (name.compareToIgnoreCase("ORGANIZATION") == 0 || name.compareToIgnoreCase("O") == 0)
				nName = "O";
			else if (name.compareToIgnoreCase("LOCALITY")==0 || name.compareToIgnoreCase("L")== 0)
					nName = "L";
			else if (name.compareToIgnoreCase("STATEORPROVINCE")==0||name.compareToIgnoreCase("ST")== 0)
					nName = "ST";
			else if (name.compareToIgnoreCase("COUNTRY") == 0 || name.compareToIgnoreCase("C") == 0)
					nName = "C";
			else if (name.compareToIgnoreCase("EMAILADDRESS")==0||name.compareToIgnoreCase("E")== 0)
					nName = "E";
			else
				bSkip = true;

			// An attribute outside the list is dropped without changing ssLastItem, so
			// continuation tokens after it still extend the previous kept attribute.
			if (bSkip == false)
			{
				ssLastItem = nName;
				String ssCurrentData = (String)hBuckets.get(nName);
				String value = null;
				if (ssCurrentData != null)
				{
					value =ssCurrentData+ssTemp.substring(pos+1).trim();
				}
				else
					value = ssTemp.substring(pos+1).trim();
				hBuckets.put(nName, value); // move over the old one

			}
		} // else end
	} // while
	// The pairs come out in HashMap order, not DN order; getNormalizedDNInfo imposes its own fixed
	// order when it rebuilds the text.
	Set aSet = hBuckets.keySet();
	Iterator anIterator = aSet.iterator();
	while (anIterator.hasNext())
	{
		String ssName = (String)anIterator.next();
		String ssValue = (String)hBuckets.get(ssName);

		nv.addElement(ssName, ssValue);

	}
	return nv;
}

/**
 * Same parsing as getNormalizedParsedData, returned as a Hashtable; the certificate-bytes form of
 * getNormalizedDNInfo reads from it.
 */
private static final Hashtable getNormalizedParsedDataInHashtable(String indata)
{
	Hashtable nv = new Hashtable();
	if (indata == null)
		return nv;
	StringTokenizer toks = new StringTokenizer(indata, ",");
	HashMap hBuckets = new HashMap();
	String ssLastItem = null;
	String ssTemp = null;
	boolean bSkip = false;
	while(toks.hasMoreTokens())
	{
		bSkip = false; // initialize
		ssTemp = toks.nextToken();
		int pos = ssTemp.indexOf("=");
		if(pos == -1)
		{

			String ssCurrentData = (String)hBuckets.get(ssLastItem);
			if (ssCurrentData != null)
			{
				hBuckets.put(ssLastItem, ssCurrentData+ssTemp);
			}
			continue;
		}
		else
		{
			String name = ssTemp.substring(0, pos).trim();
			String nName = null;
			if (name.compareToIgnoreCase("DOMAINCOMPONENT")==0||name.compareToIgnoreCase("DC")== 0)
				nName = "DC";
			else if (name.compareToIgnoreCase("COMMONNAME") ==0 || name.compareToIgnoreCase("CN") == 0)
				nName = "CN";
			else if (name.compareToIgnoreCase("ORGANIZATIONUNIT")==0||name.compareToIgnoreCase("OU") == 0)
				nName = "OU";
			else if (name.compareToIgnoreCase("ORGANIZATION") == 0 || name.compareToIgnoreCase("O") == 0)
				nName = "O";
			else if (name.compareToIgnoreCase("LOCALITY")==0 || name.compareToIgnoreCase("L")== 0)
					nName = "L";
			else if (name.compareToIgnoreCase("STATEORPROVINCE")==0||name.compareToIgnoreCase("ST")== 0)
					nName = "ST";
			else if (name.compareToIgnoreCase("COUNTRY") == 0 || name.compareToIgnoreCase("C") == 0)
					nName = "C";
			else if (name.compareToIgnoreCase("EMAILADDRESS")==0||name.compareToIgnoreCase("E")== 0)
					nName = "E";
			else
				bSkip = true;

			if (bSkip == false)
			{
				ssLastItem = nName;
				String ssCurrentData = (String)hBuckets.get(nName);
				String value = null;
				if (ssCurrentData != null)
				{
					value =ssCurrentData+ssTemp.substring(pos+1).trim();
				}
				else
					value = ssTemp.substring(pos+1).trim();
				hBuckets.put(nName, value); // move over the old one

			}
		} // else end
	} // while
	Set aSet = hBuckets.keySet();
	Iterator anIterator = aSet.iterator();
	while (anIterator.hasNext())
	{
		String ssName = (String)anIterator.next();
		String ssValue = (String)hBuckets.get(ssName);

		nv.put(ssName, ssValue);

	}
	return nv;
}



/**
 * @param key
 * @return RSAPublicKey
 * @throws SecurityException
 */
private RSAPublicKey getRSAPublicKeyInstance(byte[] key) throws SecurityException{
	
	// Decodes X.509 SubjectPublicKeyInfo bytes with the platform RSA KeyFactory. A missing RSA
	// algorithm, a bad key spec and a decoded key that is not an RSAPublicKey all end as the
	// unchecked SecurityException.
	String methodName = "getRSAPublicKeyInstance";
	RSAPublicKey rsaPublicKey = null;
	PublicKey publicKey = null;
	
	// Create the X509 key spec object from the supplied key.
	X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
	KeyFactory kf;
	try {
		// Create the RSA KeyFactory object.
		kf = KeyFactory.getInstance("RSA");

		publicKey = kf.generatePublic(spec);
	} catch (NoSuchAlgorithmException e) {

		LogService.out.logDebug("[CertificateInfo]"+methodName+" called on CertificateInfo");
		throw new SecurityException(e);
	} catch (InvalidKeySpecException e) {
		throw new SecurityException(e);
		
	}
	if ( publicKey instanceof RSAPublicKey ) {
		rsaPublicKey = (RSAPublicKey) publicKey;
	} else {
		throw new SecurityException("Invalid RSAkey");
	}
	
	return rsaPublicKey;
	
	
}

/**
 * Simpler DN split that keeps CN, OU, O, L, ST and C under short names and adds one pair per
 * occurrence. Tokens without '=' are dropped instead of joined to the previous value, and other
 * attribute names add nothing.
 */
private static final NameValuePairs getNormalizedParsedDataOld(String indata)
{
	NameValuePairs nv = new NameValuePairs();
	if (indata == null)
		return nv;
	StringTokenizer toks = new StringTokenizer(indata, ",");
	while(toks.hasMoreTokens())
	{
		String s = toks.nextToken();
		int pos = s.indexOf("=");
		if(pos == -1)
		{
			continue;
		}
		else
		{
			String name = s.substring(0, pos).trim();
			String nName = null;
			String value = null;
			if (name.compareToIgnoreCase("COMMONNAME") ==0 || name.compareToIgnoreCase("CN") == 0)
			{
				nName = "CN";
				value = s.substring(pos+1).trim();
				nv.addElement(nName, value);
			}
			else if (name.compareToIgnoreCase("ORGANIZATIONUNIT")==0||name.compareToIgnoreCase("OU") == 0)
			{
				nName = "OU";
				value = s.substring(pos+1).trim();
				nv.addElement(nName, value);

			}
			else if (name.compareToIgnoreCase("ORGANIZATION") == 0 || name.compareToIgnoreCase("O") == 0)
			{
				nName = "O";
				value = s.substring(pos+1).trim();
				nv.addElement(nName, value);
			}
			else if (name.compareToIgnoreCase("LOCALITY")==0 || name.compareToIgnoreCase("L")== 0)
			{
					nName = "L";
					value = s.substring(pos+1).trim();
					nv.addElement(nName, value);
			}
			else if (name.compareToIgnoreCase("STATEORPROVINCE")==0||name.compareToIgnoreCase("ST")== 0)
			{
					nName = "ST";
					value = s.substring(pos+1).trim();
					nv.addElement(nName, value);
			}
			else if (name.compareToIgnoreCase("COUNTRY") == 0 || name.compareToIgnoreCase("C") == 0)
			{
					nName = "C";
					value = s.substring(pos+1).trim();
					nv.addElement(nName, value);
			}
			else
				nName = name;
		}
	}

	return nv;
}
/**
 * This method gets normalized DN info
 * @param theCert byte[] - encoded certificate
 * @param iType int - 0 for issuer 1 for subject
 * @return String - normalized DN
 */
public static String getNormalizedDNInfo(byte[] theCert, int iType)
{
	// Parses the encoded certificate, takes the issuer DN when iType is 0 and the subject DN for
	// any other value, and rebuilds it as attribute=value pieces in the fixed order CN, DC, OU, O,
	// L, ST, C, E with no separators. Example: subject "CN=Root CA, O=Example, C=US" becomes
	// "CN=Root CAO=ExampleC=US". Any failure, such as bytes that are not a certificate, gives
	// null.
	String ssToReturn= null;
	ByteArrayInputStream aStream = null;
	try
	{
		aStream = new ByteArrayInputStream(theCert);
		SCIX509Cert tempCert = new SCIX509Cert(aStream);
		String ssTemp = null;
		if (iType == 0)
		{
			ssTemp = tempCert.getIssuerDN().toString();
		}
		else
		{
			ssTemp = tempCert.getSubjectDN().toString();
		}

		Hashtable nv = getNormalizedParsedDataInHashtable(ssTemp);
		if (nv != null)
		{
			StringBuffer sb = new StringBuffer();
			ssTemp = (String)nv.get("CN");
			if (ssTemp != null)
			{
				sb.append("CN=");
				if(LogService.out.debug){
					LogService.out.logDebug("CertificationInfoBase.getNormalizedDNInfo CN="+ssTemp);
				}
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.get("DC");
			if (ssTemp != null)
			{
				sb.append("DC=");
				sb.append(ssTemp);
			}


			ssTemp = (String)nv.get("OU");
			if (ssTemp != null)
			{
				sb.append("OU=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.get("O");
			if (ssTemp != null)
			{
				sb.append("O=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.get("L");
			if (ssTemp != null)
			{
				sb.append("L=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.get("ST");
			if (ssTemp != null)
			{
				sb.append("ST=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.get("C");
			if (ssTemp != null)
			{
				sb.append("C=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.get("E");
			if (ssTemp != null)
			{
				sb.append("E=");
				sb.append(ssTemp);
			}

			// The fixed order makes DNs that list the same attributes in a different order, or
			// with long attribute names, produce identical text, which the NORM_ISSUER_RDN and
			// NORM_SUBJ_RDN comparisons depend on.
			ssToReturn = sb.toString();
			// A 300-character result keeps its first 254 characters, so two DNs that differ only
			// past that point normalize to the same text.
			if (ssToReturn.length() > 254)
				ssToReturn = ssToReturn.substring(0,254);
			if (LogService.out.debug) {
			    LogService.out.logDebug("CertificationInfoBase.getNormalizedDNInfo returned DN = " + ssToReturn);
			}
		}

	}
	catch (Exception e)
	{
LogService.logException("Exception getting normalized issuer info", e);
		ssToReturn = null;
	}
	finally
	{
		try
		{
			if (aStream != null)
				aStream.close();
		}
		catch (Exception e)
		{
LogService.logException("NonFatal exception closing stream", e);
		}
	}
	return ssToReturn;
}

/**
 * This method gets normalized DN info
 * @param theDN String - dn to normalize
 * @return String - normalized DN
 */
public static String getNormalizedDNInfo(String theDN)
{
	// Same rebuild as the certificate form, starting from DN text; a null DN yields an empty
	// string rather than null, because the parser returns no pairs for it.
	String ssToReturn= null;
	try
	{
		String ssTemp = theDN;

		NameValuePairs nv = getNormalizedParsedData(ssTemp);
		if (nv != null)
		{
			StringBuffer sb = new StringBuffer();
			ssTemp = (String)nv.getValue("CN");
			if (ssTemp != null)
			{
				sb.append("CN=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.getValue("DC");
			if (ssTemp != null)
			{
				sb.append("DC=");
				sb.append(ssTemp);
			}


			ssTemp = (String)nv.getValue("OU");
			if (ssTemp != null)
			{
				sb.append("OU=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.getValue("O");
			if (ssTemp != null)
			{
				sb.append("O=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.getValue("L");
			if (ssTemp != null)
			{
				sb.append("L=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.getValue("ST");
			if (ssTemp != null)
			{
				sb.append("ST=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.getValue("C");
			if (ssTemp != null)
			{
				sb.append("C=");
				sb.append(ssTemp);
			}
			ssTemp = (String)nv.getValue("E");
			if (ssTemp != null)
			{
				sb.append("E=");
				sb.append(ssTemp);
			}

			ssToReturn = sb.toString();
			if (ssToReturn.length() > 254)
				ssToReturn = ssToReturn.substring(0,254);
		}

	}
	catch (Exception e)
	{
LogService.logException("Exception getting normalized issuer info", e);
		ssToReturn = null;
	}

	return ssToReturn;
}
/**
 * OBJECT_ID and NAME of every row, sorted by name, as a disconnected copy, or null on failure;
 * readResultSetLite reads exactly these two columns.
 */
public static ResultSet listIdAndName( String ssInfoTableName, String ssRawCertTableName )
{
	Connection dbConnection = null;
	PreparedStatement ps = null;
	try
	{
		dbConnection = getDBNoTransConnection();
		String query = "SELECT OBJECT_ID, NAME FROM " + ssInfoTableName + " ORDER BY NAME ASC";
		ps = dbConnection.prepareStatement(query);
		if (ps == null)
			return null;
		return copyOf(ps.executeQuery());
	}
	catch (Exception e)
	{
LogService.out.logException("Exception retrieving CertificateInfos", e);
		return null;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}

		freeDBNoTransConnection(dbConnection);
	}

}

/**
 * Same query on the caller's connection; the result stays tied to ds.ps, which the caller closes.
 */
public static ResultSet listIdAndName(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName) throws Exception
{
	String query = "SELECT OBJECT_ID, NAME FROM " + ssInfoTableName + " ORDER BY NAME ASC";
	ds.ps = dbConnection.prepareStatement(query);
	if (ds.ps != null)
		return ds.ps.executeQuery();
	return null;
}

/**
 * The list must not be null. An empty list means no filter and returns every row, because
 * listIdAndNameByIds would otherwise write an empty IN list.
 */
public static ResultSet listIdAndName(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName, List<String> certificateIds) throws Exception
{
	if (certificateIds.size() == 0)
		return listIdAndName(dbConnection, ds, ssInfoTableName, ssRawCertTableName);
	else
		return listIdAndNameByIds(dbConnection, ds, ssInfoTableName, ssRawCertTableName, certificateIds);
}

/**
 * Writes one placeholder per id and binds the ids in list order: three ids give "WHERE OBJECT_ID
 * IN (?,?,?) ORDER BY NAME ASC". String.format fills the %s slot with the placeholder text, never
 * with the ids themselves.
 */
public static ResultSet listIdAndNameByIds(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName, List<String> certificateIds) throws Exception
{
	String sql = "SELECT OBJECT_ID, NAME FROM " + ssInfoTableName + " WHERE OBJECT_ID IN (%s)";
	sql = String.format(sql, preparePlaceHolders(certificateIds.size()));
	StringBuffer query = new StringBuffer(sql);
	query.append(" ORDER BY NAME ASC");
	ds.ps = dbConnection.prepareStatement(query.toString());
	setValuesInto(ds.ps, certificateIds);
	if (ds.ps != null)
		return ds.ps.executeQuery();
	return null;
}

/**
 * Size 3 gives "?,?,?": the comma is written only when another placeholder follows, and size 0
 * gives an empty string.
 */
private static String preparePlaceHolders(int size) {
	StringBuilder builder = new StringBuilder();
	for (int i = 0; i < size;) {
		builder.append("?");
		if (++i < size) {
			builder.append(",");
		}
	}
	return builder.toString();
}

private static void setValuesInto(PreparedStatement pstmt, List<String> certificateIds)
		throws SQLException {
	// JDBC parameter indexes start at 1. A null id is bound through setString as SQL NULL, which
	// under IN matches no row.
	int i = 1;
	
	Iterator iter = certificateIds.iterator();
	while (iter.hasNext()) {
		String stringObj = (String) iter.next();
		
		if (stringObj != null) {
			pstmt.setObject(i++, stringObj);
		} else {
			pstmt.setString(i++, null);
		}
	}
}
    	
/**
 * Lists the five columns that readResultSetWithInfo reads.
 */
public static ResultSet listIdNameDatesStatus(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName) throws Exception
{
	String query = "SELECT OBJECT_ID, NAME, NOT_BEFORE, NOT_AFTER, STATUS FROM " + ssInfoTableName + " ORDER BY NAME ASC";
	ds.ps = dbConnection.prepareStatement(query);
	if (ds.ps != null)
		return ds.ps.executeQuery();
	return null;
}

/**
 * Fills only the id, name, dates and status, matching listIdNameDatesStatus. The raw table and raw
 * id stay unset, so loading the raw certificate needs a full readResultSet first.
 */
protected void readResultSetWithInfo(ResultSet aResultSet) throws Exception
{
	m_ssObjectID = aResultSet.getString("OBJECT_ID");
	m_ssName = aResultSet.getString("NAME");

	m_NotBefore = aResultSet.getTimestamp("NOT_BEFORE");
	m_NotAfter = aResultSet.getTimestamp("NOT_AFTER");
	m_iStatus = aResultSet.getInt("STATUS");
	m_bIsLoaded = true;

}

/**
 * This method executes a select statement against the info table.
 *
 * If whereClause is not null it is appended after WHERE; whereCriteria, if not null,
 * is bound as the single statement parameter. If whereCriteria contains an escaped
 * underscore, the pool's escape clause is appended. If orderBy is not null it is
 * appended after ORDER BY.
 *
 * @param ssInfoTableName - name of the table to select from
 * @param ssRawCertTableName - name of the table that stores the raw cert
 * @param whereClause - condition appended after WHERE
 * @param whereCriteria - the value passed thru PreparedStatement.setString()
 * @param orderBy - columns appended after ORDER BY
 */
public static ResultSet listWhere( String ssInfoTableName, String ssRawCertTableName, String whereClause, String whereCriteria, String orderBy )
{
	// The result is a disconnected copy; any failure is logged and gives null.
	Connection dbConnection = null;
	PreparedStatement ps = null;
	try
	{
		dbConnection = getDBNoTransConnection();
		StringBuffer query = new StringBuffer("SELECT * FROM " + ssInfoTableName +" ");
		if(whereClause != null)
		{
			query.append("WHERE ");
			query.append(whereClause);
			// The text that the default pool names "escapeString" is appended after the where
			// clause only when the criteria value contains a backslash followed by an underscore,
			// such as "ab\_c%".
			if(whereCriteria != null && whereCriteria.indexOf("\\_") != -1)
			{
				query.append(" ");
				query.append(JDBCService.getNamedSQL(Conn.getDefaultPoolName(), "escapeString"));
			}
		}
		if(orderBy != null)
		{
			query.append(" ORDER BY ");
			query.append(orderBy);
		}
		ps = dbConnection.prepareStatement(query.toString());
		if (ps == null)
			return null;

		// Only parameter 1 is bound, so the where clause can hold at most one placeholder, and it
		// receives whereCriteria.
		if(whereCriteria != null)
			ps.setString(1, whereCriteria);

		return copyOf(ps.executeQuery());
	}
	catch (Exception e)
	{
LogService.out.logException("Exception retrieving CertificateInfos", e);
		return null;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}

		freeDBNoTransConnection(dbConnection);
	}
}

/**
 * Same statement rules as the pooled form, on the caller's connection; the result stays tied to
 * ds.ps.
 */
public static ResultSet listWhere(Connection dbConnection, DatabaseData ds, String ssInfoTableName, String ssRawCertTableName, String whereClause, String whereCriteria, String orderBy) throws Exception
{
	StringBuffer query = new StringBuffer("SELECT * FROM " + ssInfoTableName +" ");
	if(whereClause != null)
	{
		query.append("WHERE ");
		query.append(whereClause);
		if(whereCriteria != null && whereCriteria.indexOf("\\_") != -1)
		{
			query.append(" ");
			query.append(JDBCService.getNamedSQL(Conn.getDefaultPoolName(), "escapeString"));
		}
	}
	if(orderBy != null)
	{
		query.append(" ORDER BY ");
		query.append(orderBy);
	}
	ds.ps = dbConnection.prepareStatement(query.toString());
	if (ds.ps != null)
	{
		if(whereCriteria != null)
			ds.ps.setString(1, whereCriteria);
		return ds.ps.executeQuery();
	}


	return null;
}

public static boolean isNameUnique(String certName, String ssInfoTableName) throws Exception{
	return isNameUnique(null, certName, ssInfoTableName);
}

/**
 * Case-insensitive: both the stored NAME and the argument are upper-cased, so "Root" clashes with
 * an existing "ROOT". A connection passed in is used and left open for its owner; only a borrowed
 * one is freed. SQL failures are logged and rethrown.
 */
public static boolean isNameUnique(Connection existingConn, String certName, String ssInfoTableName) throws Exception
{
	Connection conn = null;
	boolean ret = false;
	PreparedStatement sql = null;
	ResultSet result = null;
	try
	{
		if (existingConn != null) {
			conn = existingConn;
		} else {
			conn = getDBNoTransConnection();
		}
		String sqlString = "SELECT OBJECT_ID FROM " + ssInfoTableName + " WHERE upper(NAME)=?";
		sql = conn.prepareStatement(sqlString);
		sql.setString(1, certName.toUpperCase());
		result = sql.executeQuery();
		// Any matching row means the name is already taken.
		if (result.next())
		{
			ret = false;
		}
		else
		{
			ret = true;
		}
	}
	catch(SQLException e)
	{
LogService.out.logException("Error checking if CertificateInfo name is unique.",e);
		throw e;
	}
	finally
	{
		try
		{
			if(sql != null)
				sql.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}
		try
		{
			if (result!=null)
			{
				result.close();
				result=null;
			}
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing result set", e);
		}
		if (existingConn == null)
			freeDBNoTransConnection(conn);
	}
	return ret;
}

/** Checks that no row in the info table has the SHA1 hash of this object's certificate.
*/
public boolean isCertUnique(String ssInfoTableName) throws Exception
{
	Connection conn = null;
	boolean bReturn = false;

	PreparedStatement sql = null;
	ResultSet result = null;
	try
	{
		// Needs a certificate set by getCertificateInfoFromRawCert or loaded from the raw table;
		// the hash is recomputed from its encoding rather than taken from m_bSHA1Hash.
		if (m_Certificate == null || !m_bCertificateLoaded) {
			throw new Exception("Object has no cert for compare");
		}
		conn = getDBNoTransConnection();
		SCIMessageDigest digest = null;
		digest = SCIMessageDigest.getInstance("SHA");
		byte[] bSHA1Hash = digest.digest(m_Certificate.getEncoded());
		// Digest and base64 are produced the same way addToLocalUserDBTable writes SHA1_HASH, so
		// the same certificate gives the same text and is found.
		String ssHash = encodeToString(bSHA1Hash);
		String sqlString = "SELECT OBJECT_ID FROM " + ssInfoTableName + " WHERE SHA1_HASH=?";
		sql = conn.prepareStatement(sqlString);
		sql.setString(1,ssHash);
		result = sql.executeQuery();
		if (result.next())
		{
			bReturn = false;
		}
		else
		{
			bReturn = true;
		}
	}
	catch(SQLException e)
	{
LogService.out.logException("Exception checking if Certificate hash is unique.",e);
		throw e;
	}
	finally
	{
		try
		{
			if(sql != null)
				sql.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}
		try
		{
			if (result!=null)
			{
				result.close();
				result=null;
			}
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing result set", e);
		}
		freeDBNoTransConnection(conn);
	}
	return bReturn;
}

/**
 * Inserts the encoded certificate under a fresh object id into the two-column raw table on the
 * caller's connection and returns that id, which the info row stores in RAW_CERT_OBJECT_ID.
 */
private String addRawCertToLocalDB(Connection dbConnection, String ssRawCertTableName, byte[] bCert) throws Exception
{
	PreparedStatement ps = null;
	try
	{
		String ssOID = genNewObjectID();
		// Values go in column order: the id first, then the blob reference that setBlob creates
		// for the certificate bytes.
		ps = dbConnection.prepareStatement("INSERT INTO "+ssRawCertTableName+" VALUES(?,?)");
		ps.setString(1, ssOID);
		JDBCService.setBlob(dbConnection, ps, 2, bCert, JDBCBlobTable.CONFIGURATION_DATA, ssRawCertTableName);
		ps.executeUpdate();
		return ssOID;
	}
	catch (Exception se)
	{
		throw se;
	}
	finally
	{
		if(ps!=null)
		{
			try
			{
				ps.close();
			}
			catch(SQLException se)
			{
				throw se;
			}
		}
	}
}

/**
 * Stores under a newly generated object id.
 */
public boolean addToLocalUserDBTable(String ssInfoTableName, String ssRawCertTableName, SCIUserContext uctx) throws Exception
{
	return addToLocalUserDBTable(ssInfoTableName, ssRawCertTableName, uctx, null);
}

/**
 * @return boolean
 * @param ssInfoTableName String
 * @param ssRawCertTableName String
 * @param uctx SCIUserContext
 * @param ssObjectID String
 */
public boolean addToLocalUserDBTable(String ssInfoTableName, String ssRawCertTableName, SCIUserContext uctx, String ssObjectID) throws Exception
{
	
	// A null user context skips both the user check and the "store" permission check on the info
	// table.
	if(uctx != null) {
		if(!SCIUserDB.verifyUser(uctx)) {
			throw new Exception("Cannot verify user.");
		}
	
		if(!SCIPermission.checkPermission(uctx.getRole().getPermission(), ssInfoTableName, "store")) {
			throw new Exception("No Permission on this operation.");
		}
	}
	
	if(LogService.out.debug) LogService.out.logDebug("The table name is ssInfoTable"+ssInfoTableName);
	Connection dbConnection = null;
	PreparedStatement ps = null;
	try
	{
		// The order matters: the algorithm checks run before any row is written, and the raw row
		// is written before the info row because the info row needs the raw row's generated id.
		dbConnection = getDBTransConnection();
		// These checks take m_Certificate, and the serial, dates and RDNs used below are
		// dereferenced without null checks, so getCertificateInfoFromRawCert has to have run on
		// this object.
		SCICrypto.AlgorithmRestrictionCheck(m_Certificate);
		SecurityUtil.checkSigningAlgForECKey((X509Certificate)m_Certificate);
		m_ssRawCertObjectID = addRawCertToLocalDB(dbConnection, ssRawCertTableName, m_Certificate.getEncoded());
		m_ssRawCertLocalTableName = ssRawCertTableName;
		// Only the insert path writes this object id; an edit keys its UPDATE on
		// certificateObjectId.
		if (ssObjectID != null)
			m_ssObjectID = ssObjectID;
		else
			m_ssObjectID = genNewObjectID();
		
		String ssSHA1Hash = null;
		if (m_bSHA1Hash != null)
			ssSHA1Hash = encodeToString(m_bSHA1Hash);
		String ssKeyUsageBits = null;
		if (m_bKeyUsageBits != null)
			ssKeyUsageBits = encodeToString(m_bKeyUsageBits);
		
		// an edited certificate updates its existing row, otherwise a new row is inserted
		if (isEditCert) {
			// For an edit the RDN text lives in blobs whose references sit in the existing row, so
			// those blobs are rewritten in place and the UPDATE leaves the two reference columns
			// as they are.
			PreparedStatement ps1 = dbConnection.prepareStatement("SELECT * FROM " + ssInfoTableName + " WHERE OBJECT_ID = ?");
			try {
			ps1.setString(1, certificateObjectId);
			ResultSet rs1 = ps1.executeQuery();
			if (rs1.next()) {
				JDBCService.updateBlob(dbConnection, rs1.getString("CERT_ISSUER_RDN"), m_ssCannonicalIssuerRDN.getBytes(), 
						JDBCBlobTable.CONFIGURATION_DATA, ssInfoTableName);
				JDBCService.updateBlob(dbConnection, rs1.getString("CERT_SUBJECT_RDN"), m_ssCannonicalSubjectRDN.getBytes(), 
						JDBCBlobTable.CONFIGURATION_DATA, ssInfoTableName);
			}
			} finally {
				ps1.close();
			}
			// Twenty-two SET values plus the key; the positions differ from the INSERT below, so
			// each setter index must follow this statement text.
			ps=dbConnection.prepareStatement(
					new StringBuilder()
					.append("UPDATE ").append(ssInfoTableName)
					.append(" SET NAME = ?, USERNAME = ?, CREATE_DATE = ?, CERT_ISSUER_SERIAL = ?, ")
					.append(" KEY_USAGE_BITS = ?, NOT_BEFORE = ?, NOT_AFTER = ?, STATUS = ?, SHA1_HASH = ?, RAW_CRT_LOC_TABNAM = ?, RAW_CERT_OBJECT_ID = ?, ")
					.append(" NORM_ISSUER_RDN = ?, NORM_SUBJ_RDN = ?, MODIFIED_DATE = ?, MODIFIED_BY = ?, VERIFY_ON_USE = ?, OCSP_INFO = ?, ")
					.append(" CA_CERTIFICATE_INFO_KEY = ?, LOCKID = ?, MODIFYTS = ?, MODIFYUSERID = ?, ")
					.append(" MODIFYPROGID = ? WHERE OBJECT_ID = ?").toString()
					);
			ps.setString(1,m_ssName);
			ps.setString(2, m_ssUsername);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			if (LogService.out.debug)
				LogService.out.logDebug("[CertificateInfoBase]:Issuer "+m_ssCannonicalIssuerRDN);
			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Serial "+m_IssuerSerial.toString());
			ps.setString(4, m_IssuerSerial.toString());
	
			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Subject "+m_ssCannonicalSubjectRDN);
			ps.setString(5, ssKeyUsageBits);
			if (LogService.out.debug)
				LogService.out.logDebug("Not before "+m_NotBefore.getTime());
			ps.setTimestamp(6, new Timestamp(m_NotBefore.getTime()));
			if (LogService.out.debug)
				LogService.out.logDebug("Not after "+m_NotAfter.getTime());
			ps.setTimestamp(7, new Timestamp(m_NotAfter.getTime()));
			ps.setInt(8, m_iStatus);
			ps.setString(9, ssSHA1Hash);
			ps.setString(10, ssRawCertTableName);
			ps.setString(11, m_ssRawCertObjectID);
			// Normalized DNs are recomputed from the certificate bytes here, so values given
			// through setNormalizedIssuerRDN or setNormalizedSubjectRDN are not what gets stored.
			ps.setString(12, getNormalizedDNInfo(m_Certificate.getEncoded(), 0));
			ps.setString(13, getNormalizedDNInfo(m_Certificate.getEncoded(), 1));
			ps.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
			ps.setString(15, m_ssUsername);
			ps.setString(16, m_ssVerifyOnUse);
			ps.setString(17, m_ssOCSPInfo);
			// Each update writes a fresh unique key into CA_CERTIFICATE_INFO_KEY and resets LOCKID
			// to 1.
			ps.setString(18, genNewUniqueKey());
			ps.setInt(19, 1);
			ps.setTimestamp(20, new Timestamp(System.currentTimeMillis()));
			ps.setString(21, m_ssUsername);
			ps.setString(22, "CertificateInfoBase");
			ps.setString(23, certificateObjectId);
			ps.executeUpdate();
			ps.close();
			
		} else {
			// The 28 positional values must follow the table's column order. Positions 5 and 7 are
			// the issuer and subject RDN blobs, which readResultSet reads back by those same
			// column indexes; positions 21 to 28 are the unique key, a lock id of 1, two time
			// stamps, two user ids and two program ids.
			ps = dbConnection.prepareStatement("INSERT INTO "+ssInfoTableName+" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setString(1, m_ssObjectID);
			ps.setString(2,m_ssName);
			ps.setString(3, m_ssUsername);
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			if (LogService.out.debug)
				LogService.out.logDebug("[CertificateInfoBase]:Issuer "+m_ssCannonicalIssuerRDN);
			JDBCService.setBlob(dbConnection, ps, 5, m_ssCannonicalIssuerRDN.getBytes(), JDBCBlobTable.CONFIGURATION_DATA, ssInfoTableName);
			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Serial "+m_IssuerSerial.toString());
			ps.setString(6, m_IssuerSerial.toString());
			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Subject "+m_ssCannonicalSubjectRDN);
			JDBCService.setBlob(dbConnection, ps, 7, m_ssCannonicalSubjectRDN.getBytes(), JDBCBlobTable.CONFIGURATION_DATA, ssInfoTableName);
			ps.setString(8, ssKeyUsageBits);
			if (LogService.out.debug)
				LogService.out.logDebug("Not before "+m_NotBefore.getTime());
			ps.setTimestamp(9, new Timestamp(m_NotBefore.getTime()));
			if (LogService.out.debug)
				LogService.out.logDebug("Not after "+m_NotAfter.getTime());
			ps.setTimestamp(10, new Timestamp(m_NotAfter.getTime()));
			ps.setInt(11, m_iStatus);
			ps.setString(12, ssSHA1Hash);
			ps.setString(13, ssRawCertTableName);
			ps.setString(14, m_ssRawCertObjectID);
			ps.setString(15, getNormalizedDNInfo(m_Certificate.getEncoded(), 0));
			ps.setString(16, getNormalizedDNInfo(m_Certificate.getEncoded(), 1));
			ps.setTimestamp(17, new Timestamp(System.currentTimeMillis()));
			ps.setString(18, m_ssUsername);
			ps.setString(19, m_ssVerifyOnUse);
			ps.setString(20, m_ssOCSPInfo);
			ps.setString(21, genNewUniqueKey());
			ps.setInt(22, 1);
			ps.setTimestamp(23, new Timestamp(System.currentTimeMillis()));
			ps.setTimestamp(24, new Timestamp(System.currentTimeMillis()));
			ps.setString(25, m_ssUsername);
			ps.setString(26, m_ssUsername);
			ps.setString(27, "CertificateInfoBase");
			ps.setString(28, "CertificateInfoBase");
			ps.executeUpdate();
			ps.close();
		}
//      audit event
     	try {
    		 // The audit classes are found by reflection at run time; any failure here, including
    		 // their absence, is logged and the store still returns true.
    		 Class c_ExceptionLevel 						= Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
    		 Class c_AFCDmiVisEventFactory 					= Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
    		 Field f_CREATE_ACTION 							= c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
    		 Field f_DELETE_ACTION							= c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
    		 Field f_MODIFY_ACTION							= c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
    		 Field f_ADMIN_AUDIT_NUMERIC_TAG 				= c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
    		 Field f_CA_CERTIFICATE_OBJECT 					= c_AFCDmiVisEventFactory.getField("CA_CERTIFICATE_OBJECT");
    		 Field f_TRUSTED_CERTIFICATE_OBJECT				= c_AFCDmiVisEventFactory.getField("TRUSTED_CERTIFICATE_OBJECT");
    		  
    		 Method m_fireAdminAuditEvent 					= c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", 
	    		    																        Integer.TYPE, 
	    		    																    	c_ExceptionLevel,
	    		    																    	String.class,
	    		    																    	Long.TYPE,
	    		    																    	String.class,
	    		    																    	String.class,
	    		    																    	String.class,
	    		    																    	String.class,
	    		    																    	String.class);
    		 
    		 // Edit mode reports a modify action, otherwise a create action.
    		 String actionType = (isEditCert ? f_MODIFY_ACTION : f_CREATE_ACTION).get(null).toString();
    		 String certificateObject = "";
    		 if (ssInfoTableName == "CA_CERT_INFO" && ssRawCertTableName == "RAW_CA_CERTIFICATE"){
    			 certificateObject = f_CA_CERTIFICATE_OBJECT.get(null).toString();
    		 }  else if (ssInfoTableName == "TRUSTED_CERT_INFO" && ssRawCertTableName == "RAW_TRUSTED_CERT") {
    			 certificateObject = f_TRUSTED_CERTIFICATE_OBJECT.get(null).toString();
    		 }
    		 
    		 // The arguments follow the reflected signature: numeric tag, NORMAL level, a new
    		 // GUID, the current time, user, action, object type, certificate name and issuer RDN.
    		 m_fireAdminAuditEvent.invoke(null, 
								    			new Object[] {
    				 								f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null),
    				 								c_ExceptionLevel.getField("NORMAL").get(null),
    				 								BaseUtil.createGUID(),
    				 								System.currentTimeMillis(),
    				 								m_ssUsername,
    				 								actionType,
    				          						certificateObject,
    				          						m_ssName,
    				          						m_ssCannonicalIssuerRDN
								    			} 
    		 								    );    		 
             
         } catch (Exception iee) {
        	 LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT",iee);
        	 iee.printStackTrace();
         }
         
		return true;
	}
	catch (Exception e)
	{
		throw e;
	}
	finally
	{
		if(ps!=null)
		{
			try
			{
				ps.close();
			}
			catch(SQLException se)
			{
LogService.out.logException("Exception closing prepared statement", se);
			}
		}
		// The transaction connection goes back to its pool on success and on failure alike.
		freeDBTransConnection(dbConnection);
	}
}

/**
 * Deletes the row of this object, found by m_ssObjectID.
 */
public void deleteFromLocalDB(Connection dbConnection, PreparedStatement ps1, PreparedStatement ps2, ResultSet rs1, ResultSet rs2, String ssInfoTableName, String ssRawCertTableName) throws SQLException {
	deleteFromLocalDB(m_ssObjectID, dbConnection, ps1, ps2, rs1, rs2, ssInfoTableName, ssRawCertTableName);
}

/**
 * Removes, in this order and on the caller's connection: the subject and issuer RDN blobs named by
 * the info row, the raw certificate blob, the raw row, then the info row. When the info row is
 * missing, the blob and raw-row steps are skipped and the final DELETE removes nothing. The
 * statement and result arguments are reassigned at the start, and Java passes references by value,
 * so the caller's variables keep what they held.
 */
public static void deleteFromLocalDB(String ssObjectID, Connection dbConnection, PreparedStatement ps1, PreparedStatement ps2, ResultSet rs1, ResultSet rs2, String ssInfoTableName, String ssRawCertTableName) throws SQLException
{
	System.out.println("[CertificateInfo] Starting delete of certificate "+ssObjectID+" from "+ssInfoTableName);
	if (LogService.out.debug)
		LogService.out.logDebug("[CertificateInfo] Starting delete of certificate "+ssObjectID+" from "+ssInfoTableName);
	ps1 = null;
	ps2 = null;
	rs1 = null;
	rs2 = null;
	try {
	ps1 = dbConnection.prepareStatement("SELECT RAW_CRT_LOC_TABNAM, RAW_CERT_OBJECT_ID, CERT_SUBJECT_RDN, CERT_ISSUER_RDN FROM " + ssInfoTableName+" WHERE OBJECT_ID = ?");
	if(ps1 != null)
	{
		ps1.setString(1, ssObjectID);

		rs1 = ps1.executeQuery();
		if (rs1 == null)
		{
			System.out.println("[CertificateInfo] No subject and issuer blob info found for "+ssObjectID+" from "+ssInfoTableName);
			if (LogService.out.debug)
				LogService.out.logDebug("[CertificateInfo] No subject and issuer blob info found for "+ssObjectID+" from "+ssInfoTableName);
		}
		else {

			if (rs1.next() == false)
			{
				System.out.println("[CertificateInfo] No subject and issuer blob info found for "+ssObjectID+" from "+ssInfoTableName);
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo] No subject and issuer blob info found for "+ssObjectID+" from "+ssInfoTableName);
			}
			else {
				System.out.println("[CertificateInfo] Deleting subject blob info for "+ssObjectID+" from "+ssInfoTableName);
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo] Deleting subject blob info for "+ssObjectID+" from "+ssInfoTableName);
				// Columns 3 and 4 of this SELECT are CERT_SUBJECT_RDN and CERT_ISSUER_RDN.
				JDBCService.deleteBlob(dbConnection, rs1, 3, JDBCBlobTable.CONFIGURATION_DATA);

				System.out.println("[CertificateInfo] Deleting issuer blob info for "+ssObjectID+" from "+ssInfoTableName);
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo] Deleting issuer blob info for "+ssObjectID+" from "+ssInfoTableName);
				JDBCService.deleteBlob(dbConnection, rs1, 4, JDBCBlobTable.CONFIGURATION_DATA);



				ps2 = dbConnection.prepareStatement("SELECT * FROM "+ssRawCertTableName+" WHERE OBJECT_ID = ?");
				if(ps2 != null)
				{
					// Column 2 is RAW_CERT_OBJECT_ID, the key of the raw row; the raw table name
					// comes from the argument rather than from RAW_CRT_LOC_TABNAM in column 1.
					ps2.setString(1, rs1.getString(2));
					rs2 = ps2.executeQuery();
					if (rs2 == null)
					{
						System.out.println("[CertificateInfo] No certificate found for object id "+ssObjectID+" from "+ssInfoTableName);
						if (LogService.out.debug)
							LogService.out.logDebug("[CertificateInfo] No certificate found for object id "+ssObjectID+" from "+ssInfoTableName);
					}
					else
					{
						if (rs2.next() == false){
							System.out.println("[CertificateInfo]No certificate found for object id "+ssObjectID+" from "+ssInfoTableName);
							if (LogService.out.debug)
								LogService.out.logDebug("[CertificateInfo]No certificate found for object id "+ssObjectID+" from "+ssInfoTableName);
						}
						else {
							System.out.println("[CertificateInfo] Deleting raw certificate blob for certificate "+ssObjectID+" from "+ssInfoTableName);
							if (LogService.out.debug)
								LogService.out.logDebug("[CertificateInfo] Deleting raw certificate blob for certificate "+ssObjectID+" from "+ssInfoTableName);
							// Column 2 of the raw row holds the certificate blob reference.
							JDBCService.deleteBlob(dbConnection, rs2, 2, JDBCBlobTable.CONFIGURATION_DATA);
						}
						rs2.close();
					}
					ps2.close();
				}

				// The raw row is deleted by the id from the info row even when no raw row or blob
				// was found above.
				ps2 = dbConnection.prepareStatement("DELETE FROM " + ssRawCertTableName + " WHERE OBJECT_ID = ?");
				ps2.setString(1, rs1.getString(2));
				System.out.println("[CertificateInfo] Deleting local certificate table entry " + rs1.getString(2) + " in " + ssRawCertTableName + " for " + ssObjectID);
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo] Deleting local certificate table entry " + rs1.getString(2) + " in " + ssRawCertTableName + " for " + ssObjectID);
				ps2.execute();
				ps2.close();
			}
			rs1.close();
		}

		ps1.close();
	
		// The info row goes last, after the blobs and the raw row it points to.
		ps1 = dbConnection.prepareStatement("DELETE FROM " + ssInfoTableName+" WHERE OBJECT_ID = ?");
		if(ps1 != null)
		{
			ps1.setString(1, ssObjectID);
			ps1.execute();
			ps1.close();
		}
		
//      audit event
		try {
   		 Class c_ExceptionLevel 						= Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
   		 Class c_AFCDmiVisEventFactory 					= Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
   		 Field f_CREATE_ACTION 							= c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
   		 Field f_DELETE_ACTION							= c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
   		 Field f_MODIFY_ACTION							= c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
   		 Field f_ADMIN_AUDIT_NUMERIC_TAG 				= c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
   		 Field f_CA_CERTIFICATE_OBJECT 					= c_AFCDmiVisEventFactory.getField("CA_CERTIFICATE_OBJECT");
   		 Field f_TRUSTED_CERTIFICATE_OBJECT				= c_AFCDmiVisEventFactory.getField("TRUSTED_CERTIFICATE_OBJECT");
   		  
   		 Method m_fireAdminAuditEvent 					= c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", 
	    		    																        Integer.TYPE, 
	    		    																    	c_ExceptionLevel,
	    		    																    	String.class,
	    		    																    	Long.TYPE,
	    		    																    	String.class,
	    		    																    	String.class,
	    		    																    	String.class,
	    		    																    	String.class,
	    		    																    	String.class);
   		 
   		 // Delete events always report a delete action and carry the object id in place of the
   		 // name, with single spaces for the user and the issuer.
   		 String actionType = f_DELETE_ACTION.get(null).toString();
   		 String certificateObject = "";
   		 if (ssInfoTableName == "CA_CERT_INFO" && ssRawCertTableName == "RAW_CA_CERTIFICATE"){
   			 certificateObject = f_CA_CERTIFICATE_OBJECT.get(null).toString();
   		 }  else if (ssInfoTableName == "TRUSTED_CERT_INFO" && ssRawCertTableName == "RAW_TRUSTED_CERT") {
   			 certificateObject = f_TRUSTED_CERTIFICATE_OBJECT.get(null).toString();
   		 }
   		 
   		 m_fireAdminAuditEvent.invoke(null, 
							    			new Object[] {
				 								f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null),
				 								c_ExceptionLevel.getField("NORMAL").get(null),
				 								BaseUtil.createGUID(),
				 								System.currentTimeMillis(),
				 								" ",
				 								actionType,
				          						certificateObject,
				          						ssObjectID,
				          						" "
							    			} 
   		 								    );
   		 
        } catch (Exception iee) {
       	 LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT",iee);
       	 iee.printStackTrace();
        }
	}
	}
	finally
	{
		// Statements and results already closed above are closed again here; JDBC defines close on
		// an already closed statement or result set as having no effect.
		closeQuietly(rs2, ps2);
		closeQuietly(rs1, ps1);
	}
}

/**
 * Closes the result before its statement, and logs rather than throws a failure of either close,
 * so the second close still runs.
 */
private static void closeQuietly(ResultSet rs, PreparedStatement ps)
{
	try { if (rs != null) rs.close(); }
	catch (SQLException e) { LogService.out.logException("Non fatal error closing result set", e); }
	try { if (ps != null) ps.close(); }
	catch (SQLException e) { LogService.out.logException("Non fatal error closing statement", e); }
}

/**
 * Imports on a connection from the transaction pool.
 */
public static boolean importToLocalDB(TrustedOrCACertificateInfoExportData theData) throws Exception
{
	return importToLocalDB(theData, true);
}

/**
 * Upserts an exported entry. The raw row is keyed by m_ssRawCertObjectID and the info row by
 * m_ssObjectID; each is updated if present and inserted otherwise. With useTrans false, a
 * no-transaction connection has autocommit switched off. It is committed on success, rolled back
 * on any exception, and its autocommit setting is put back before release. An SQLException is
 * logged and false is returned; other exceptions propagate.
 */
public static boolean importToLocalDB(TrustedOrCACertificateInfoExportData theData, boolean useTrans) throws Exception
{
	PreparedStatement ps = null;
	PreparedStatement ps1 = null;
	PreparedStatement ps2 = null;
	PreparedStatement ps3 = null;
	ResultSet rs = null;
	Connection dbConnection = null;
	boolean isAutoCommit = false;
	if (LogService.out.debug)
		LogService.out.logDebug("Importing CertificateInfoData to table"+theData.m_ssInfoLocalTableName);
	try
	{
		if (useTrans) {
			dbConnection = getDBTransConnection();
		} else {
			dbConnection = getDBNoTransConnection();
			isAutoCommit = dbConnection.getAutoCommit();
			if (isAutoCommit) dbConnection.setAutoCommit(false);
		}
		// decodeToBytes returns null for text it cannot decode, and the stream built from null
		// fails at once, so bad base64 ends the import with an exception before anything is
		// written.
		byte[] bDecodedCert = decodeToBytes( theData.m_ssEncodedRawCert );

        ByteArrayInputStream aStream = new ByteArrayInputStream(bDecodedCert);
        Certificate cert = null;
        // An entry whose issuer RDN is "RSA" carries a bare public key rather than a certificate,
        // so no certificate object is built for it.
        if(!theData.m_ssCannonicalIssuerRDN.equalsIgnoreCase("RSA")){
          
        	cert = new SCIX509Cert(aStream);
        	
		}
	      try {
			// A failed algorithm restriction check ends the import before any write, reported as a
			// generic Exception.
			SCICrypto.AlgorithmRestrictionCheck(cert);
	      } catch(InvalidAlgorithmException ex) {
	        LogService.out.logException("Exception in certificate checking" + ex.getMessage(), ex);
	        throw new Exception("The certificate is not NIST compliant");
	      } 
       
		ps1 = dbConnection.prepareStatement("SELECT * FROM "+theData.m_ssRawCertLocalTableName+" WHERE OBJECT_ID = ?");
		ps1.setString(1,theData.m_ssRawCertObjectID);

		rs = ps1.executeQuery();
		
		// An existing raw row keeps its id and has the blob that its CERT column references
		// rewritten in place; otherwise a new raw row is inserted under the exported raw id.
		if (rs.next() == true)
        {
            JDBCService.updateBlob(dbConnection, rs.getString( "CERT" ), bDecodedCert, JDBCBlobTable.CONFIGURATION_DATA, theData.m_ssRawCertLocalTableName);
        }
		else 
		{
			ps3 = dbConnection.prepareStatement("INSERT INTO "+theData.m_ssRawCertLocalTableName+" VALUES(?,?)");
			ps3.setString(1, theData.m_ssRawCertObjectID);
			JDBCService.setBlob(dbConnection, ps3, 2, bDecodedCert, JDBCBlobTable.CONFIGURATION_DATA, theData.m_ssRawCertLocalTableName);
			ps3.executeUpdate();
		}
		
		// The first result is closed before rs is reused for the info-row query.
		rs.close();
		rs = null;
		ps2 = dbConnection.prepareStatement("SELECT * FROM "+theData.m_ssInfoLocalTableName+" WHERE OBJECT_ID = ?");
		ps2.setString(1,theData.m_ssObjectID);
		rs = ps2.executeQuery();
		// An existing info row is updated field by field, with its RDN blobs rewritten in place
		// through the references in CERT_ISSUER_RDN and CERT_SUBJECT_RDN; otherwise a new row is
		// inserted with all 28 columns.
		if (rs.next() == true)
		{
			ps=dbConnection.prepareStatement("UPDATE " + theData.m_ssInfoLocalTableName + " SET NAME = ?, USERNAME = ?, CREATETS = ?, CERT_ISSUER_SERIAL = ?, KEY_USAGE_BITS = ?, NOT_BEFORE = ?, NOT_AFTER = ?, STATUS = ?, SHA1_HASH = ?, RAW_CRT_LOC_TABNAM = ?, RAW_CERT_OBJECT_ID = ?, NORM_ISSUER_RDN = ?, NORM_SUBJ_RDN = ?,MODIFYTS = ?, MODIFYUSERID = ?, VERIFY_ON_USE = ?, OCSP_INFO = ? WHERE OBJECT_ID = ?");
			ps.setString(1,theData.m_ssName);
			ps.setString(2, theData.m_ssUsername);
			// An update keeps the exported creation time, while an insert stamps the current time.
			ps.setTimestamp(3,theData.m_Createdate);
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfoBase]:Issuer "+theData.m_ssCannonicalIssuerRDN);
		JDBCService.updateBlob(dbConnection, rs.getString( "CERT_ISSUER_RDN" ),theData.m_ssCannonicalIssuerRDN.getBytes(),JDBCBlobTable.CONFIGURATION_DATA, theData.m_ssInfoLocalTableName);
			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Serial "+theData.m_IssuerSerial);
				ps.setString(4,theData.m_IssuerSerial);

			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Subject "+theData.m_ssCannonicalSubjectRDN);
		JDBCService.updateBlob(dbConnection, rs.getString( "CERT_SUBJECT_RDN" ), theData.m_ssCannonicalSubjectRDN.getBytes(), JDBCBlobTable.CONFIGURATION_DATA, theData.m_ssInfoLocalTableName);
			ps.setString(5, theData.m_ssEncodedKeyUsageBits);
			if (LogService.out.debug)
				LogService.out.logDebug("Not before "+theData.m_NotBefore.getTime());
			ps.setTimestamp(6, new Timestamp(theData.m_NotBefore.getTime()));
			if (LogService.out.debug)
				LogService.out.logDebug("Not after "+theData.m_NotAfter.getTime());
			ps.setTimestamp(7, new Timestamp(theData.m_NotAfter.getTime()));
			ps.setInt(8, theData.m_iStatus);
			ps.setString(9, theData.m_ssEncodedSHA1Hash);
			ps.setString(10, theData.m_ssRawCertLocalTableName);
			ps.setString(11, theData.m_ssRawCertObjectID);
			// A normalized issuer DN missing from the export is computed from the decoded
			// certificate bytes.
			if (theData.m_ssNormalizedIssuerRDN  != null)
				ps.setString(12, theData.m_ssNormalizedIssuerRDN);
			else
			{
				String ssIssuerDN = getNormalizedDNInfo(bDecodedCert, 0);
				ps.setString(12, ssIssuerDN);
			}
			// A missing normalized subject is computed from the certificate, except for an "RSA"
			// entry, which stores an empty string since there is no certificate to parse.
			if (theData.m_ssNormalizedSubjectRDN != null)
				ps.setString(13, theData.m_ssNormalizedSubjectRDN);
			else if(!theData.m_ssCannonicalIssuerRDN.equalsIgnoreCase("RSA")){
				String ssSubjectDN = getNormalizedDNInfo(bDecodedCert, 1);
				ps.setString(13, ssSubjectDN);
			}	
			else	
				ps.setString(13, "");
			
			// Missing modification data falls back to now and to the exporting user, and a missing
			// verify-on-use falls back to "none".
			if (theData.m_Modifieddate != null)
				ps.setTimestamp(14, theData.m_Modifieddate);
			else
				ps.setTimestamp(14, new Timestamp(System.currentTimeMillis()));
			if (theData.m_ssModifiedBy != null)
				ps.setString(15, theData.m_ssModifiedBy);
			else
				ps.setString(15, theData.m_ssUsername);
			if (theData.m_ssVerifyOnUse != null)
				ps.setString(16, theData.m_ssVerifyOnUse);
			else
				ps.setString(16, "none");
			ps.setString(17, theData.m_ssOCSPInfo);
			ps.setString(18, theData.m_ssObjectID);
			ps.executeUpdate();
		}
		else
		{
			// Same 28-column layout as the INSERT in addToLocalUserDBTable, so readResultSet finds
			// the RDN blobs at columns 5 and 7.
			ps=dbConnection.prepareStatement("INSERT INTO "+theData.m_ssInfoLocalTableName+" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?)");
			ps.setString(1, theData.m_ssObjectID );
			ps.setString(2,theData.m_ssName);
			ps.setString(3, theData.m_ssUsername);
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfoBase]:Issuer "+theData.m_ssCannonicalIssuerRDN);
		JDBCService.setBlob(dbConnection, ps, 5 ,theData.m_ssCannonicalIssuerRDN.getBytes(), JDBCBlobTable.CONFIGURATION_DATA, theData.m_ssInfoLocalTableName);
		if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Serial "+theData.m_IssuerSerial);
				ps.setString(6, theData.m_IssuerSerial);
			if(LogService.out.debug) LogService.out.logDebug("[CertificateInfoBase]:Subject "+theData.m_ssCannonicalSubjectRDN);
		JDBCService.setBlob(dbConnection, ps, 7, theData.m_ssCannonicalSubjectRDN.getBytes(), JDBCBlobTable.CONFIGURATION_DATA, theData.m_ssInfoLocalTableName);
			ps.setString(8, theData.m_ssEncodedKeyUsageBits);
			if (LogService.out.debug)
				LogService.out.logDebug("Not before "+theData.m_NotBefore.getTime());
			ps.setTimestamp(9, new Timestamp(theData.m_NotBefore.getTime()));
			if (LogService.out.debug)
				LogService.out.logDebug("Not after "+theData.m_NotAfter.getTime());
			ps.setTimestamp(10, new Timestamp(theData.m_NotAfter.getTime()));
			ps.setInt(11, theData.m_iStatus);
			ps.setString(12, theData.m_ssEncodedSHA1Hash);
			ps.setString(13, theData.m_ssRawCertLocalTableName);
			ps.setString(14, theData.m_ssRawCertObjectID);
			if (theData.m_ssNormalizedIssuerRDN  != null)
				ps.setString(15, theData.m_ssNormalizedIssuerRDN);
			else
			{
				String ssIssuerDN = getNormalizedDNInfo(bDecodedCert, 0);
				ps.setString(15, ssIssuerDN);
			}
			if (theData.m_ssNormalizedSubjectRDN != null)
				ps.setString(16, theData.m_ssNormalizedSubjectRDN);
			else
			{
				String ssSubjectDN = getNormalizedDNInfo(bDecodedCert, 1);
				ps.setString(16, ssSubjectDN);
			}
			ps.setTimestamp(17, new Timestamp(System.currentTimeMillis()));
			ps.setString(18, theData.m_ssUsername);
			if (theData.m_ssVerifyOnUse != null)
				ps.setString(19, theData.m_ssVerifyOnUse);
			else
				ps.setString(19, "none");
			ps.setString(20, theData.m_ssOCSPInfo);
			ps.setString(21, genNewUniqueKey());
			ps.setInt(22, 1);
			ps.setTimestamp(23, new Timestamp(System.currentTimeMillis()));
			ps.setTimestamp(24, new Timestamp(System.currentTimeMillis()));
			ps.setString(25, theData.m_ssUsername);
			ps.setString(26, theData.m_ssUsername);
			ps.setString(27, "CertificateInfoBase");
			ps.setString(28, "CertificateInfoBase");
			ps.executeUpdate();
		}
		if(!useTrans) dbConnection.commit();
		return true;
	}
	catch (SQLException e)
	{
		if (!useTrans && dbConnection != null) dbConnection.rollback();
LogService.out.logException("Exception importing data", e);
	}
	catch (Exception e)
	{
		if (!useTrans && dbConnection != null) dbConnection.rollback();
		throw e;
	}
	finally
	{
		try
		{
			if(rs!=null)
				rs.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Exception closing result set", e);
		}
		try
		{
			if(ps3!=null)
				ps3.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Exception closing prepared statement", e);
		}
		try
		{
			if(ps2!=null)
				ps2.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Exception closing prepared statement", e);
		}
		try
		{
			if(ps1!=null)
				ps1.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Exception closing prepared statement", e);
		}
		try
		{
			if(ps!=null)
				ps.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Exception closing prepared statement", e);
		}
		
		// Each connection goes back to the pool it was taken from.
		if (useTrans) { 
			freeDBTransConnection(dbConnection);
		} else { 
			if (isAutoCommit) dbConnection.setAutoCommit(isAutoCommit);
			freeDBNoTransConnection(dbConnection);
		}
	}
	// Reached only after an SQLException was logged, since success returns true and other
	// exceptions are rethrown.
	return false;
}

/**
 * Updates only the name, user, status, verify-on-use and OCSP settings and the time stamps of the
 * row with m_ssObjectID. Certificate fields and RDN blobs are not touched, and CREATETS keeps the
 * loaded creation time (or the stored one when none was loaded). With a user context the user
 * needs "update" permission on the info table.
 */
public boolean updateLocalUserDBTable(String ssInfoTableName, SCIUserContext uctx) throws Exception
{
	
	if(uctx != null) {
		if(!SCIUserDB.verifyUser(uctx)) {
			throw new Exception("Cannot verify user.");
		}
		if(!SCIPermission.checkPermission(uctx.getRole().getPermission(), ssInfoTableName, "update")) {
			throw new Exception("No Permission on this operation.");
		}
	}
	
	Connection dbConnection = null;
	PreparedStatement ps = null;
	try
	{
		dbConnection = getDBTransConnection();

		ps=dbConnection.prepareStatement("UPDATE "+ssInfoTableName+" SET NAME = ?, USERNAME = ?, CREATETS = COALESCE(?, CREATETS), STATUS = ?, MODIFYTS = ?, MODIFYUSERID = ?, VERIFY_ON_USE = ?, OCSP_INFO = ? WHERE OBJECT_ID = ?");
		ps.setString(1, m_ssName);
		ps.setString(2, m_ssUsername );
		ps.setTimestamp(3, m_Createdate);
		ps.setInt(4, m_iStatus);
		ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		ps.setString(6, m_ssUsername);
		ps.setString(7, m_ssVerifyOnUse);
		ps.setString(8, m_ssOCSPInfo);
		// The row is found by m_ssObjectID, so the object must have been read from the table; a
		// null id updates no row.
		ps.setString(9, m_ssObjectID);
		ps.executeUpdate();
//      audit event
 		try {
      		 Class c_ExceptionLevel 						= Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
      		 Class c_AFCDmiVisEventFactory 					= Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
      		 Field f_CREATE_ACTION 							= c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
      		 Field f_DELETE_ACTION							= c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
      		 Field f_MODIFY_ACTION							= c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
      		 Field f_ADMIN_AUDIT_NUMERIC_TAG 				= c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
      		 Field f_CA_CERTIFICATE_OBJECT 					= c_AFCDmiVisEventFactory.getField("CA_CERTIFICATE_OBJECT");
      		 Field f_TRUSTED_CERTIFICATE_OBJECT				= c_AFCDmiVisEventFactory.getField("TRUSTED_CERTIFICATE_OBJECT");
      		  
      		 Method m_fireAdminAuditEvent 					= c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", 
  	    		    																        Integer.TYPE, 
  	    		    																    	c_ExceptionLevel,
  	    		    																    	String.class,
  	    		    																    	Long.TYPE,
  	    		    																    	String.class,
  	    		    																    	String.class,
  	    		    																    	String.class,
  	    		    																    	String.class,
  	    		    																    	String.class);
      		 
      		 // Always reported as a modify action; the object type here is chosen from the info
      		 // table name alone, while store and delete also look at the raw table name.
      		 String actionType = f_MODIFY_ACTION.get(null).toString();
      		 String certificateObject = "";
      		 if (ssInfoTableName == "CA_CERT_INFO"){
      			 certificateObject = f_CA_CERTIFICATE_OBJECT.get(null).toString();
      		 }  else if (ssInfoTableName == "TRUSTED_CERT_INFO") {
      			 certificateObject = f_TRUSTED_CERTIFICATE_OBJECT.get(null).toString();
      		 }
      		 
      		 m_fireAdminAuditEvent.invoke(null, 
  								    			new Object[] {
				    				 				f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null),
				    				 				c_ExceptionLevel.getField("NORMAL").get(null),
				    				 				BaseUtil.createGUID(),
				    				 				System.currentTimeMillis(),
				    				 				m_ssUsername,
				    				 				actionType,
				    				          		certificateObject,
				    				          		m_ssName,
				    				          		m_ssCannonicalIssuerRDN
  								    			} 
  	 								    );
      		 
         } catch (Exception iee) {
        	 LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT",iee);
        	 iee.printStackTrace();
         }
         
		return true;
	}
	catch (Exception e)
	{
		throw e;
	}
	finally
	{
		try
		{
			if(ps!=null)
				ps.close();
		}
		catch (SQLException e)
		{
LogService.out.logException("SQLException closing prepared statement", e);
		}

		freeDBTransConnection(dbConnection);
	}
}


/**
 * Copies a full info row into the fields. Most columns are read by name, but the issuer and
 * subject RDN blobs are read by index 5 and 7, so the table must keep them at those positions. A
 * missing blob throws SQLException. The serial text is parsed as decimal, so "255" becomes 255;
 * empty serial, key usage or hash text, or key usage and hash text starting with a space, leaves
 * the previous field value in place.
 */
protected void readResultSet(ResultSet aResultSet, Connection dbConnection) throws SQLException
{
	m_ssObjectID = aResultSet.getString("OBJECT_ID");
	m_ssName = aResultSet.getString("NAME");
	m_ssUsername = aResultSet.getString("USERNAME");
	m_Createdate = aResultSet.getTimestamp("CREATETS");
	m_ssIssuerRDNObjectID = aResultSet.getString("CERT_ISSUER_RDN");
	m_ssSubjectRDNObjectID = aResultSet.getString("CERT_SUBJECT_RDN");

	// getBlob resolves the reference in column 5 to the stored bytes; they become text in the
	// platform default charset, the same charset getBytes() used when they were written.
	byte [] lByte = JDBCService.getBlob(dbConnection, aResultSet, 5, JDBCBlobTable.CONFIGURATION_DATA );
	if (lByte == null)
		throw new SQLException("Database Error: reinitialize database!!!");
	m_ssCannonicalIssuerRDN = new String(lByte);
	m_ssIssuerSerialString = aResultSet.getString("CERT_ISSUER_SERIAL");
	if (m_ssIssuerSerialString != null && m_ssIssuerSerialString.length() > 0)
		m_IssuerSerial = new BigInteger(m_ssIssuerSerialString);

	lByte = JDBCService.getBlob(dbConnection, aResultSet, 7, JDBCBlobTable.CONFIGURATION_DATA );
	if (lByte == null)
		throw new SQLException("Database Error: reinitialize database!!!");
	m_ssCannonicalSubjectRDN = new String(lByte);
	m_ssEncodedKeyUsageBits = aResultSet.getString("KEY_USAGE_BITS");
	if (m_ssEncodedKeyUsageBits != null && m_ssEncodedKeyUsageBits.length() > 0 && m_ssEncodedKeyUsageBits.charAt(0) != ' ')
		m_bKeyUsageBits = decodeToBytes(m_ssEncodedKeyUsageBits);
	m_NotBefore = aResultSet.getTimestamp("NOT_BEFORE");
	m_NotAfter = aResultSet.getTimestamp("NOT_AFTER");
	m_iStatus = aResultSet.getInt("STATUS");
	m_ssEncodedSHA1Hash = aResultSet.getString("SHA1_HASH");

	if (m_ssEncodedSHA1Hash != null && m_ssEncodedSHA1Hash.length() > 0 && m_ssEncodedSHA1Hash.charAt(0) != ' ')
		m_bSHA1Hash = decodeToBytes(m_ssEncodedSHA1Hash);
	m_ssRawCertLocalTableName = aResultSet.getString("RAW_CRT_LOC_TABNAM");
	m_ssRawCertObjectID = aResultSet.getString("RAW_CERT_OBJECT_ID");

	m_ssNormalizedIssuerRDN = aResultSet.getString("NORM_ISSUER_RDN");
	m_ssNormalizedSubjectRDN = aResultSet.getString("NORM_SUBJ_RDN");
	m_Modifieddate = aResultSet.getTimestamp("MODIFYTS");
	m_ssModifiedBy = aResultSet.getString("MODIFYUSERID");
	m_ssVerifyOnUse = aResultSet.getString("VERIFY_ON_USE");
	m_ssOCSPInfo = aResultSet.getString("OCSP_INFO");
	m_bIsLoaded = true;
}

/**
 * Reads the two columns that listIdAndName selects.
 */
protected void readResultSetLite(ResultSet aResultSet) throws Exception
{
	m_ssObjectID = aResultSet.getString("OBJECT_ID");
	m_ssName = aResultSet.getString("NAME");
	m_bIsLoaded = true;
}

/**
 * Needs the issuer RDN blob reference at column 5, so the query must select all columns or keep
 * that column at that position.
 */
protected void readResultSetRDNs(ResultSet aResultSet, Connection dbConnection) throws SQLException{
	
	m_ssObjectID = aResultSet.getString("OBJECT_ID");
	m_ssName = aResultSet.getString("NAME");
	
	byte [] lByte = JDBCService.getBlob(dbConnection, aResultSet, 5, JDBCBlobTable.CONFIGURATION_DATA );
	if (lByte == null)
		throw new SQLException("Database Error: reinitialize database!!!");
	m_ssCannonicalIssuerRDN = new String(lByte);
	
	m_bIsLoaded = true;
}

/**
 * Decodes a string (using base64) into a byte array
 * @param ssInput String input string
 * @return byte[] decoded array, null if decoding fails
 */
public static byte[] decodeToBytes(String ssInput)
{
	// The string is turned into bytes in the platform default charset; a null input fails inside
	// the try and also yields null.
	byte[] bOutput = null;
	ByteArrayInputStream iStream = null;
	ByteArrayOutputStream oStream = null;
	try
	{
		iStream = new ByteArrayInputStream(ssInput.getBytes());
		oStream = new ByteArrayOutputStream();
		SecurityFlatUtil.base64Decode(iStream, oStream);
		bOutput = oStream.toByteArray();
	}
	catch (Exception e)
	{
LogService.out.logException("Exception base64 decoding string", e);
		bOutput = null;
	}
	finally
	{
		if (iStream != null)
			try
			{
				iStream.close();
			}
			catch (IOException ioe)
			{
LogService.out.logException("IOException closing input stream", ioe);
			}
		if (oStream != null)
			try
			{
				oStream.close();
			}
			catch (IOException ioe)
			{
LogService.out.logException("IOException closing output stream", ioe);
			}
	}
	return bOutput;
}

/**
 * Encodes a byte array into a string (using base64)
 * @param bInput byte[] input array
 * @return String encoded string, null if something fails
 */
public static String encodeToString(byte[] bInput)
{
	// The output buffer holds 4 characters per started group of 3 bytes: a 20-byte SHA-1 digest
	// gives 6 full groups, 24 characters, plus 4 for the 2 bytes left over, 28 in all. A null
	// input fails inside the try and yields null.
	String ssOutput = null;
	try
	{

      int iLen = (bInput.length/3)*4;
      if (bInput.length%3 != 0)
               iLen += 4;
      byte[] bOutput = new byte[iLen];

		SecurityFlatUtil.base64EncodeLine(bInput, bOutput, bInput.length);
		// Base64 output is plain ASCII, so reading it as US-ASCII keeps every character.
		ssOutput = new String(bOutput, "US-ASCII");
	}
	catch (Exception e)
	{
LogService.out.logException("Exception base64 encoding bytes", e);
		ssOutput = null;
	}
	return ssOutput;
}

/**
 * This method parses a list of certificate objects from the input bytes.
 */
 public static LinkedList parseCertificateBlob(byte[] bInput) throws Exception
{
	CertificateImporter anImporter = new CertificateImporter();
	LinkedList firstList = anImporter.getCertificates(bInput);
	return firstList;
}

/**
 * This method is same as method with the same name but with debug and logging
 * parameters and an extra list that receives error info
 */
public static LinkedList parseCertificateBlob(byte[] bInput, boolean bDebug, LinkedList errorInfos, Logger aLogger, String ssLoggerPrefix) throws Exception
{
	CertificateImporter anImporter = new CertificateImporter();
	LinkedList firstList = anImporter.getCertificates(bInput, bDebug, errorInfos, aLogger, ssLoggerPrefix);
	return firstList;
}

/**
 * This method initializes the data based on a certificate object
 * @param aCert Certificate base certificate, must be X509
 */
public void getCertificateInfoFromRawCert(Certificate aCert)
 throws Exception
{
	// Sets the DNs, serial, key usage, dates, OK status, hash and both loaded flags, but not the
	// object id, name, user or raw table location, which come from the setters and from
	// addToLocalUserDBTable.
	X509Certificate tempCert = (X509Certificate)aCert;

	m_ssCannonicalIssuerRDN = tempCert.getIssuerDN().toString();
	m_IssuerSerial = tempCert.getSerialNumber();

	m_ssCannonicalSubjectRDN = tempCert.getSubjectDN().toString();
	m_ssNormalizedIssuerRDN = getNormalizedDNInfo(aCert.getEncoded(), 0);
	m_ssNormalizedSubjectRDN = getNormalizedDNInfo(aCert.getEncoded(), 1);
	// getKeyUsage returns null when the extension is absent, which leaves m_bKeyUsageBits as it
	// was. Otherwise each flag becomes a byte: {true,false,false,false,false,true} becomes
	// {1,0,0,0,0,1}, a certificate-signing key that hasCACertKeyUsage accepts.
	boolean bKeyUsage[] = tempCert.getKeyUsage();
	if (bKeyUsage != null)
	{
		m_bKeyUsageBits = new byte[bKeyUsage.length];
		int iCounter = 0;
		for(iCounter = 0; iCounter < bKeyUsage.length; iCounter++)
		{
			if (bKeyUsage[iCounter])
				m_bKeyUsageBits[iCounter] = 1;
			else
				m_bKeyUsageBits[iCounter] = 0;
		}
	}
	m_NotBefore = tempCert.getNotBefore();
	m_NotAfter = tempCert.getNotAfter();
	m_iStatus = CertificateInfoBase.STATUS_OK; // if this returns successfully status is okay
	SCIMessageDigest digest = null;
	digest = SCIMessageDigest.getInstance("SHA");
	m_Certificate = aCert;
	// Digest over the DER encoding; isCertUnique recomputes the same digest for its lookup.
	m_bSHA1Hash = digest.digest(m_Certificate.getEncoded());
	m_bCertificateLoaded = true;
	m_bIsLoaded = true;
}

/**
 * getRawCertificate runs first, so its status and verify-on-use checks can throw before
 * SCICertVerifier is reached.
 */
public SCICertVerifyResult verify()
  throws Exception
{
	X509Certificate aCert = (X509Certificate)this.getRawCertificate();
	return SCICertVerifier.verify(aCert, null, true);
}
/**
 * Keeps only the list entries with certificate-signing or CRL-signing usage and passes them to
 * SCICertVerifier: several as an array, exactly one on its own, and none as no CA at all, in which
 * case bUseDBToo is passed on. Entries without those usages take no part.
 */
public SCICertVerifyResult verify(LinkedList aList, boolean bUseDBToo)
  throws Exception
{
	X509Certificate aCertToVerify = null;
	aCertToVerify = (X509Certificate)this.getRawCertificate();
	LinkedList CACerts = new LinkedList();
	Iterator anIterator = aList.iterator();
	while (anIterator.hasNext())
	{
		CertificateInfoBase tempcert = (CertificateInfoBase)anIterator.next();
		if (tempcert.hasCACertKeyUsage())
		{
			CACerts.add(tempcert);
		}
	}
	if (CACerts.size() > 1)
	{
		X509Certificate certList[] = new X509Certificate[CACerts.size()];
		for (int i = 0; i < certList.length; i++)
			certList[i] = (X509Certificate)((CertificateInfoBase)CACerts.get(i)).getRawCertificate();
		return SCICertVerifier.verify(aCertToVerify, certList, null);
	}
	else if (CACerts.size() == 1)
	{
		CertificateInfoBase tempcert = (CertificateInfoBase)CACerts.getFirst();
		return SCICertVerifier.verify(aCertToVerify, (X509Certificate)tempcert.getRawCertificate(), null);
	}
	else if (CACerts.size() == 0 )
	{
		return SCICertVerifier.verify(aCertToVerify, null, bUseDBToo);
	}
	else
	{
		return new SCICertVerifyResult(true);
	}
}

/**
 * Same CA selection as the instance form, applied to certToVerify.
 */
public static SCICertVerifyResult verifyCert(CertificateInfoBase certToVerify, LinkedList aList, boolean bUseDBToo)
  throws Exception
{
  X509Certificate aCertToVerify = null;
  aCertToVerify = (X509Certificate)certToVerify.getRawCertificate();
  LinkedList CACerts = new LinkedList();
  Iterator anIterator = aList.iterator();
  while (anIterator.hasNext())
  {
    CertificateInfoBase tempcert = (CertificateInfoBase)anIterator.next();
    if (tempcert.hasCACertKeyUsage())
    {
      CACerts.add(tempcert);
    }
  }
  if (CACerts.size() > 1)
  {
    X509Certificate certList[] = new X509Certificate[CACerts.size()];
    for (int i = 0; i < certList.length; i++)
      certList[i] = (X509Certificate)((CertificateInfoBase)CACerts.get(i)).getRawCertificate();
    return SCICertVerifier.verify(aCertToVerify, certList, null);
  }
  else if (CACerts.size() == 1)
  {
    CertificateInfoBase tempcert = (CertificateInfoBase)CACerts.getFirst();
    return SCICertVerifier.verify(aCertToVerify, (X509Certificate)tempcert.getRawCertificate(), null);
  }
  else if (CACerts.size() == 0 )
  {
    return SCICertVerifier.verify(aCertToVerify, null, bUseDBToo);
  }
  else
  {
    return new SCICertVerifyResult(true);
  }
}
/**
 * Takes the one entry without CA usage as the certificate to check and the others as its CAs. Two
 * or more such entries throw "Too many", none throws "No certs". Example: a leaf and two CA
 * entries verify the leaf against an array of the two CAs.
 */
public static SCICertVerifyResult verifyCert(LinkedList aList, boolean bUseDBToo)
  throws Exception
{
	X509Certificate aCertToVerify = null;
	int iNumToVerify = 0;

	LinkedList CACerts = new LinkedList();
	Iterator anIterator = aList.iterator();
	while (anIterator.hasNext())
	{
		CertificateInfoBase tempcert = (CertificateInfoBase)anIterator.next();
		if(LogService.out.debug) { LogService.out.logDebug(tempcert.getUsageString(true)); }
		if (tempcert.hasCACertKeyUsage())
		{
			CACerts.add(tempcert);
		}
		else
		{
			aCertToVerify = (X509Certificate)tempcert.getRawCertificate();
			iNumToVerify++;
		}
	}
	if (iNumToVerify > 1)
	{
		throw new Exception("Too many (more than 1) certs found to verify");
	}

	if (iNumToVerify != 1)
	{
		throw new Exception("No certs found to verify");
	}
	if (CACerts.size() > 1)
	{
		X509Certificate certList[] = new X509Certificate[CACerts.size()];
		for (int i = 0; i < certList.length; i++)
			certList[i] = (X509Certificate)((CertificateInfoBase)CACerts.get(i)).getRawCertificate();
		return SCICertVerifier.verify(aCertToVerify, certList, null);
	}
	else if (CACerts.size() == 1)
	{
		CertificateInfoBase tempcert = (CertificateInfoBase)CACerts.getFirst();
		return SCICertVerifier.verify(aCertToVerify, (X509Certificate)tempcert.getRawCertificate(), null);
	}
	else if (CACerts.size() == 0 )
	{
		return SCICertVerifier.verify(aCertToVerify, null, bUseDBToo);
	}
	else
	{
		return new SCICertVerifyResult(true);
	}
}

/**
 * Checks a stored certificate against its recorded status, the cached CRL data, its validity today
 * and its signature chain. A certificate whose issuer and subject names are equal ignoring case is
 * verified with its own key; any other needs buildAuthChain to reach a self-issued issuer. The
 * result holds the certificate followed by its issuers; a failed check throws. sbInfo, when given,
 * collects text such as "Date is valid, Verified".
 */
public static Vector verifyCert( String ssInfoTableName, String ssRawCertTableName, CertificateInfoBase certToVerify, LinkedList aList, boolean bUseDBToo, StringBuffer sbInfo)
  throws CertificateExpiredException, CertificateNotYetValidException,NoSuchAlgorithmException,InvalidKeyException,NoSuchProviderException,SignatureException, CertificateException, SQLException, CertificateRevokedException, CertificateHeldException, IssuerNotFoundException
{
	boolean bReturn = false;
	boolean bIsSelfSigned = false;
	X509Certificate aCertToVerify = null;
	if (certToVerify.getStatus() == STATUS_HELD)
		throw new CertificateHeldException( "Certificate "+certToVerify.getIssuerRDN() + " "+certToVerify.getIssuerSerial()+" on hold");
	if (certToVerify.getStatus() == STATUS_REVOKED)
		throw new CertificateRevokedException("Certificate "+certToVerify.getIssuerRDN() + " "+certToVerify.getIssuerSerial()+" revoked");
	Hashtable caches = CacheManager.getCacheHash();
	// The CRL cache is consulted only when a cache named CRLInfoCache exists and holds an entry
	// for the normalized issuer RDN. That entry maps the serial to a reason code; a negative code
	// is not acted on, 6 means held, 8 is passed over, and any other code means revoked.
	if (caches.get("CRLInfoCache") != null)
	{
		CachedCRLInfo anInfo = (CachedCRLInfo)CacheManager.get("CRLInfoCache", certToVerify.getNormalizedIssuerRDN());
		if (anInfo != null)
		{
			int iReasonCode = anInfo.get(certToVerify.getIssuerSerial());
			if (iReasonCode >= 0)
			{
				switch(iReasonCode)
				{
				case 6:  // CRLReason.CERTIFICATE_HOLD:
					throw new CertificateHeldException( "Certificate "+certToVerify.getIssuerRDN() + " "+certToVerify.getIssuerSerial()+" on hold");
				case 8:  // CRLReason.REMOVE_FROM_CRL:
					break;
				default:
					throw new CertificateRevokedException("Certificate "+certToVerify.getIssuerRDN() + " "+certToVerify.getIssuerSerial()+" revoked");
				}
			}
		}
	}
	try {
		// The internal loader is used so the checks inside getRawCertificate, including its own
		// chain building, do not run again here.
		aCertToVerify = (X509Certificate)certToVerify.getRawCertificateInternal();
	}
	catch (Exception e)
	{
		throw new CertificateException("Unable to load raw certificate from CertificateInfoBase "+e.toString());
	}
	Date today = new Date();
	// The standard check throws CertificateExpiredException or CertificateNotYetValidException.
	aCertToVerify.checkValidity(today);
	if (sbInfo != null)
		sbInfo.append("Date is valid, ");
	LinkedList signChain = new LinkedList();
	Vector AuthChain = new Vector();
	// Names are compared as plain text ignoring case, not as parsed DNs.
	if (aCertToVerify.getIssuerDN().getName().equalsIgnoreCase(aCertToVerify.getSubjectDN().getName()))
	{
		// Check if the cert is self signed
		bIsSelfSigned = true;
		try
		{
			aCertToVerify.verify(aCertToVerify.getPublicKey());
			if (sbInfo != null)
				sbInfo.append("Self-signed, Verified");
			bReturn = true;
		}
		catch(SignatureException e)
		{
			if (sbInfo != null)
				sbInfo.append("Self-signed, Invalid signature");
			throw e;
		}
	}
	// The certificate itself comes first in the result, ahead of the issuers that buildAuthChain
	// adds.
	AuthChain.add(certToVerify);
	if (bIsSelfSigned == false)
	{
		 Vector av = buildAuthChain(ssInfoTableName,certToVerify, aList, bUseDBToo);
		 if (av != null)
		 {
			AuthChain.addAll(av);
		 	bReturn = true;
			if (sbInfo != null)
			{
				if (sbInfo.length() > 0)
					sbInfo.append(", ");
				sbInfo.append("Verified");
			}
		}
	}
	if (bReturn)
		return AuthChain;
	else
		return null;

}

 /**
  * Walks from the certificate up to a self-issued issuer, one findIssuerCertificate call per step,
  * and checks each issuer's stored status and CRL cache entry the way verifyCert checks the leaf.
  * The returned chain holds only the issuers, nearest first. The walk stops when an issuer's
  * normalized issuer and subject RDNs match ignoring case and ignoring everything from "E=" on, so
  * "CN=Root CAO=ExampleE=..." is compared as "CN=Root CAO=Example". A missing issuer throws
  * IssuerNotFoundException.
  */
 public static Vector buildAuthChain(String ssInfoTableName,CertificateInfoBase certToVerify, LinkedList aList, boolean bUseDBToo) throws CertificateExpiredException,CertificateNotYetValidException,NoSuchAlgorithmException,InvalidKeyException,NoSuchProviderException,SignatureException, CertificateException, SQLException, CertificateRevokedException, CertificateHeldException, IssuerNotFoundException
 {
	 boolean bAuthChainDone = false;
	 Vector authChain = null;
	 CertificateInfoBase currentCert = certToVerify;
	 while(bAuthChainDone == false)
	 {
		 CertificateInfoBase temp = null;
		try {
			// aList is searched before the table; a null list means only the table is searched.
			temp = findIssuerCertificate(currentCert, ssInfoTableName,aList);
		}
		catch (SignatureException e) {
			if(currentCert == certToVerify) {
				// only the end cert signature failure should be reported
				// throw this back up to caller.
				throw e;
				
			} else {
				// if an intermediate CA cert fails signature
				// check, we should report that as the failure
				throw new InvalidIssuerSignatureException(
						  "Invalid signature for certificate with subject: " 
							+ currentCert.getSubjectRDN() + " and serial: " + currentCert.getIssuerSerial() 
							+ " and issuer: " + currentCert.getIssuerRDN(), e);
			}
		}
		 if (temp == null)
		 {
			 throw new IssuerNotFoundException( "Unable to locate issuer certificate for "+currentCert.toString()+" ssDN="+currentCert.getNormalizedIssuerRDN()+" tablename="+ssInfoTableName+" aList="+(aList != null?aList.toString():null));
		 }
 		 if (temp.getStatus() == STATUS_HELD)
 		 {
 			throw new CertificateHeldException( "Issuer certificate "+temp.getIssuerRDN() + " "+temp.getIssuerSerial()+" on hold");
 		 }
 		 if (temp.getStatus() == STATUS_REVOKED)
 			 throw new CertificateRevokedException("Issuer certificate "+temp.getIssuerRDN() + " "+temp.getIssuerSerial()+" revoked");
 		 Hashtable caches = CacheManager.getCacheHash();
 		 if (caches.get("CRLInfoCache") != null)
 		 {
 			 CachedCRLInfo anInfo = (CachedCRLInfo)CacheManager.get("CRLInfoCache", temp.getNormalizedIssuerRDN());
 			 if (anInfo != null)
 			 {
 				 int iReasonCode = anInfo.get(temp.getIssuerSerial());
 				 if (iReasonCode >= 0)
 				 {
 					switch(iReasonCode)
 					{
 					case 6: // CRLReason.CERTIFICATE_HOLD:
 						throw new CertificateHeldException( "Issuer certificate "+temp.getIssuerRDN() + " "+temp.getIssuerSerial()+" on hold");
 					case 8: // CRLReason.REMOVE_FROM_CRL:
 						break;
 					default:
 						throw new CertificateRevokedException("Issuer certificate "+temp.getIssuerRDN() + " "+temp.getIssuerSerial()+" revoked");
 					}

 				 }
 			 }
 		 }

 		 // The vector is created when the first issuer is found, so a walk that throws before then
 		 // returns nothing.
 		 if (authChain == null)
 		 {
 			 authChain = new Vector();
 		 }
 		 authChain.add(temp);
 		 String issuerRDN = temp.getNormalizedIssuerRDN();
 		 int index = issuerRDN.indexOf("E=");
 		 // The cut happens only when "E=" is not at the start, so a DN made of the e-mail
 		 // attribute alone is compared whole.
 		 if (index > 0) {
 			 issuerRDN = issuerRDN.substring(0,index);
 		 }
 		 String subjectRDN = temp.getNormalizedSubjectRDN();
 		 index = subjectRDN.indexOf("E=");
 		 if (index > 0) {
 			 subjectRDN = subjectRDN.substring(0,index);
 		 }
 		 if (issuerRDN.compareToIgnoreCase(subjectRDN) == 0){
 			 bAuthChainDone = true;

 			 break;
 		 }
 		 currentCert = temp;
 	 }
	 return authChain;
 }

 /**
  * Finds a certificate whose normalized subject matches the normalized issuer of certForIssuer,
  * whose key verifies certForIssuer's signature and which is valid today. Entries of aList are
  * tried first, by exact case-insensitive equality; then table rows whose NORM_SUBJ_RDN starts
  * with the issuer RDN cut before "E=". The first candidate that passes wins. Signature failures
  * are remembered while the search goes on, and a candidate that is out of date ends the search
  * with its validity exception.
  */
 public static CertificateInfoBase findIssuerCertificate(CertificateInfoBase certForIssuer, String ssInfoTableName, LinkedList aList) throws CertificateExpiredException,CertificateNotYetValidException,NoSuchAlgorithmException,InvalidKeyException,NoSuchProviderException,SignatureException, CertificateException,SQLException
 {
	  CertificateInfoBase toReturn = null;
	  Connection dbConnection = null;
	  PreparedStatement ps = null;
	  ResultSet aResultSet = null;
	  X509Certificate xCert = null;
	  X509Certificate xCert1 = null;
	  String ssDN = certForIssuer.getNormalizedIssuerRDN();
	  SignatureException sigEx = null;

	 try
	 {
		 if (aList != null)
		 {
		 	Iterator anIterator = aList.iterator();
		 	while (anIterator.hasNext())
		 	{
		 		CertificateInfoBase tempcert = (CertificateInfoBase)anIterator.next();
		 		if (tempcert.getNormalizedSubjectRDN().compareToIgnoreCase(ssDN) == 0){
					try
					{
						try {
							xCert = (X509Certificate)tempcert.getRawCertificateInternal();
							xCert1 = (X509Certificate)certForIssuer.getRawCertificateInternal();
						}
						catch (Exception e)
						{
							throw new CertificateException("Ubable to load raw certificate from CertificateInfoBase "+e.toString());
						}

						xCert1.verify(xCert.getPublicKey());
						Date today = new Date();
						xCert.checkValidity(today);
						toReturn = tempcert;
						if (LogService.out.debug)
							LogService.out.logDebug("[CertificateInfo]Found valid cert for issuer "+ssDN+" in list");
						break;
					}
					catch(SignatureException e)
					{
						if (LogService.out.debug)LogService.out.logDebug("[CertificateInfo]Failed verifying signature of certificate: <"+xCert1.toString()+"> using issuer certificate: <"+xCert.toString()+">.");
						toReturn = null;
						sigEx = e;
					}
				}
		 	}
		 }


	 	if (toReturn == null)
	 	{
	 		StringBuffer ssStatement = new StringBuffer();
	 		ssStatement.append("SELECT * FROM " + ssInfoTableName +" WHERE NORM_SUBJ_RDN LIKE ?");
	 		dbConnection = getDBNoTransConnection();
	 		ps = dbConnection.prepareStatement(ssStatement.toString());
	 		if (ps != null)
	 		{
	 			if (ssDN.contains("E="))
	 			{
	 				// Example: issuer "CN=Sub CAO=ExampleE=..." becomes the pattern "CN=Sub
	 				// CAO=Example%", so stored subjects that differ only in the e-mail part still
	 				// come back as candidates.
	 				ssDN = ssDN.substring(0, ssDN.indexOf("E="));
	 			}
	 			ps.setString(1, ssDN+"%");
	 			if (LogService.out.debug) { LogService.out.logDebug("[CertificateInfo] ssInfoTableName="+ssInfoTableName+" ssDN="+ssDN); }
	 			aResultSet = ps.executeQuery();
	 			if (aResultSet != null)
	 			{
	 				if (LogService.out.debug)
	 					LogService.out.logDebug("[CertificateInfo]Certs for "+ssDN+" loaded from database, tablename="+ssInfoTableName);

	 				// Each row becomes a temporary instance through readResultSet, so its raw
	 				// certificate can be loaded from the raw table recorded in that row.
	 				while (aResultSet.next() == true)
	 				{
	 					CertificateInfoBase temp = new CertificateInfoBase();
	 					temp.readResultSet(aResultSet, dbConnection);
						try
						{
							try {
								xCert = (X509Certificate)temp.getRawCertificateInternal();
								xCert1 = (X509Certificate)certForIssuer.getRawCertificateInternal();
							}
							catch (Exception e)
							{
								throw new CertificateException("Ubable to load raw certificate from CertificateInfoBase "+e.toString());
							}

							xCert1.verify(xCert.getPublicKey());
							Date today = new Date();
							xCert.checkValidity(today);
							if (LogService.out.debug)
								LogService.out.logDebug("[CertificateInfo]Found valid cert for issuer "+ssDN+" in database");
							toReturn = temp;
							break;
						}
						catch(SignatureException e)
						{
							if (LogService.out.debug)
								LogService.out.logDebug("[CertificateInfo]Failed verifying signature of certificate: <"+xCert1.toString()+"> using issuer certificate: <"+xCert.toString()+">.");
							toReturn = null;
							sigEx = e;
						}

	 				}
	 			}
	 		}
 	}
	}
	catch (CertificateExpiredException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}
	catch (CertificateNotYetValidException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}
	catch (NoSuchAlgorithmException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}
	catch (InvalidKeyException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}
	catch (NoSuchProviderException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}

	catch (CertificateException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}
	catch (SQLException e)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", e);
		throw e;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(SQLException e)
		{
LogService.out.logException("Exception closing statement", e);
		}
		try
		{
			if (aResultSet != null)
			{
				aResultSet.close();
			}
		}
		catch (SQLException e)
		{
LogService.out.logException("SQLException closing result set", e);
		}
		freeDBNoTransConnection(dbConnection);
	}
	// A signature failure surfaces only when no candidate passed, so one candidate with a bad
	// signature does not hide a good issuer found later; with no failure at all the result is
	// null.
	if (toReturn == null && sigEx != null)
	{
			if (LogService.out.debug)
	LogService.out.logException("Exception retrieving certificate", sigEx);
		throw sigEx;
	}
	return toReturn;

 }


/**
 * Reads from the fixed USER_CERTIFICATE_INFO table. With no matching row, reading the columns
 * fails and the catch returns null, as it does for any other failure.
 */
public static CertificateInfoBase getCertificateInfo(String ssObjectID)
{
	CertificateInfoBase anInfo = null;
	Connection dbConnection = null;
	PreparedStatement ps = null;
	ResultSet aResultSet = null;
	try
	{
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo]Getting CertificateInfo "+ssObjectID);
		dbConnection = getDBNoTransConnection();
		ps = dbConnection.prepareStatement("SELECT * FROM USER_CERTIFICATE_INFO WHERE OBJECT_ID = ?");
		if (ps != null)
		{
			ps.setString(1, ssObjectID);
			aResultSet = ps.executeQuery();
			if (aResultSet != null)
			{
				if (LogService.out.debug)
					LogService.out.logDebug("[CertificateInfo]CertificateInfo "+ssObjectID+" loaded from database");
				aResultSet.next();
				anInfo = new CertificateInfoBase();
				anInfo.readResultSet(aResultSet , dbConnection);
				anInfo.m_bIsLoaded = true;
			}
		}
	}
	catch (Exception e)
	{
LogService.out.logException("Exception retrieving certificate", e);
		anInfo = null;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}
		try
		{
			if (aResultSet != null)
			{
				aResultSet.close();
				aResultSet = null;
			}
		}
		catch (Exception e)
		{
LogService.out.logException("Non fatal error closing result set", e);
		}

		freeDBNoTransConnection(dbConnection);
	}

	return anInfo;
}

/**
 * Builds an export record from the stored row, its group list and the base64-encoded raw data. The
 * serial, key usage bits and hash are copied in their stored text form. A missing row, or a
 * failure to read the group list or the raw data, throws CertificateException.
 */
public static TrustedOrCACertificateInfoExport getForExport(String ssObjectID, String ssInfoTableName, String ssRawCertLocalTableName) throws CertificateException
{
	TrustedOrCACertificateInfoExport anExport = null;
	CertificateInfoBase anInfo = new CertificateInfoBase(ssObjectID, ssInfoTableName, ssRawCertLocalTableName);
	CertGroup certGroup = null;
	try { certGroup = new CertGroup(ssObjectID); }
	catch (SQLException sqle) {
		LogService.out.logException("Exception creating CertGroup", sqle);
		throw new CertificateException(sqle);
	}
	if (anInfo != null)
	{
		anExport = new TrustedOrCACertificateInfoExport();
		anExport.m_ssInfoLocalTableName = ssInfoTableName;
		anExport.m_ssRawCertLocalTableName = ssRawCertLocalTableName;

        anExport.m_ssObjectID = anInfo.getObjectID();
        anExport.m_ssName = anInfo.getName();
		anExport.m_ssUsername = anInfo.getUserName() ;
		anExport.m_Createdate = anInfo.getCreateDate();
		anExport.m_ssCannonicalIssuerRDN = anInfo.getIssuerRDN();
		anExport.m_IssuerSerial = anInfo.m_ssIssuerSerialString;
		anExport.m_ssCannonicalSubjectRDN = anInfo.getSubjectRDN();
		anExport.m_ssEncodedKeyUsageBits = anInfo.m_ssEncodedKeyUsageBits;
		anExport.m_NotBefore = anInfo.getNotBefore();
		anExport.m_NotAfter = anInfo.getNotAfter();
		anExport.m_iStatus = anInfo.getStatus();
		anExport.m_ssEncodedSHA1Hash = anInfo.m_ssEncodedSHA1Hash;
		anExport.m_ssRawCertObjectID = anInfo.getRawCertObjectID();
		anExport.m_ssNormalizedIssuerRDN = anInfo.getNormalizedIssuerRDN();
		anExport.m_ssNormalizedSubjectRDN = anInfo.getNormalizedSubjectRDN();
		anExport.m_Modifieddate = anInfo.getModifiedDate();
		anExport.m_ssModifiedBy = anInfo.getModifiedBy();
		anExport.m_ssVerifyOnUse = anInfo.getVerifyOnUse();
		anExport.m_ssOCSPInfo = anInfo.getOCSPInfo();
		// The group membership of the entry travels with it, read through CertGroup for the same
		// object id.
		anExport.m_CertGroupList = certGroup.getGroupList();
		// get the certificate as encoded string
		// we set the OCSP info to "no" so that the OCSP
		// check will not block the raw certificate details
		anInfo.setOCSPInfo("no");
		try
		{
			if(!anInfo.getIssuerRDN().equalsIgnoreCase("RSA")){
				Certificate rawCert = anInfo.getRawCertificate();
				anExport.m_ssEncodedRawCert = encodeToString(rawCert.getEncoded());
			}
			else{
				// An "RSA" entry has no certificate, so its key is read from the raw row and its
				// X.509 key encoding is exported instead.
				RSAPublicKey rsaCert = anInfo.getRawRSACertificateFromDB(anInfo.getRawCertObjectID());
				anExport.m_ssEncodedRawCert = encodeToString(rsaCert.getEncoded());
			}
		}
		catch (Exception e)
		{
			throw new CertificateException("Failure getting raw cert from db "+e.toString());
		}
		// set back the OCSP info that was stored
		// before fetching the raw certificate
		anInfo.setOCSPInfo(anExport.m_ssOCSPInfo);
    }
	return anExport;
}

/**
 * Returns the certificate after the checks its stored settings ask for, in this order: OCSP when
 * the OCSP info is "yes"; then, unless OCSP reported the certificate fine, the stored status and,
 * for "crlcache", the CRL cache; then, for "validity", the dates, and for "authchain", the
 * signature chain against CA_CERT_INFO. A failed check throws. The certificate is loaded from the
 * raw table on first use.
 */
public Certificate getRawCertificate() throws Exception{

	if (LogService.out.debug)
		LogService.out.logDebug("[CertificateInfo]getCertificate() called on CertificateInfo");
	if (m_bIsLoaded == false)
		throw new Exception("No data in object");

	if (m_bCertificateLoaded == false || m_Certificate == null)
		getRawCertificateFromDB(m_ssRawCertObjectID);

	boolean bOCSPCheckDone = false;
	String ssOCSPInfo = getOCSPInfo();
	// bOCSPCheckDone starts false, so only the stored OCSP info decides whether the broker is
	// asked.
	if (ssOCSPInfo != null && ssOCSPInfo.compareTo("yes") == 0 && !bOCSPCheckDone)
	{
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo]Performing OCSP check of certificate if authority configured");
		try {
			// An OCSP exception is reported as a revocation, so a broker failure also stops the
			// certificate from being returned.
			bOCSPCheckDone = SCIOCSPRequestBroker.getInstance().isCertificateOK(m_Certificate);
			if (LogService.out.debug)
				LogService.out.logDebug("[CertificateInfo]OCSP check returns "+bOCSPCheckDone);
		}
		catch(SCIOCSPException e)
		{
			if (LogService.out.debug)
				LogService.out.logException("OCSP exception caught", e);

			throw new CertificateRevokedException(e);
		}
	}
	// status and CRL cache checks are skipped when the OCSP check succeeded
	if (!bOCSPCheckDone)
	{
		if (m_iStatus != STATUS_OK)
		{
			if (m_iStatus == STATUS_REVOKED && !m_ssCannonicalIssuerRDN.equalsIgnoreCase("RSA")){
				if (m_IssuerSerial != null)
					throw new CertificateRevokedException("Certificate is revoked: "+m_ssCannonicalIssuerRDN+" "+m_IssuerSerial.toString());
			}
			if (m_iStatus == STATUS_HELD)
				throw new CertificateHeldException("Certificate is held: "+m_ssCannonicalIssuerRDN+" "+m_IssuerSerial);
		}
		// Same reason-code handling as verifyCert, keyed by this entry's normalized issuer RDN and
		// serial.
		if (m_ssVerifyOnUse != null && m_ssVerifyOnUse.indexOf(VERIFY_CRL) >= 0)
		{
			Hashtable caches = CacheManager.getCacheHash();
			if (caches.get("CRLInfoCache") != null)
			{
				CachedCRLInfo anInfo = (CachedCRLInfo)CacheManager.get("CRLInfoCache", m_ssNormalizedIssuerRDN);
				if (anInfo != null)
				{
					int iReasonCode = anInfo.get(m_IssuerSerial);
					if (iReasonCode >= 0)
					{
						switch(iReasonCode)
						{
						case 6:  // CRLReason.CERTIFICATE_HOLD:
							throw new CertificateHeldException( "Certificate "+m_ssCannonicalIssuerRDN+" "+m_IssuerSerial+" on hold");
						case 8:  // CRLReason.REMOVE_FROM_CRL:
							break;
						default:
							throw new CertificateRevokedException("Certificate "+m_ssCannonicalIssuerRDN+" "+m_IssuerSerial+" revoked");
						}
					}
				}
			}
		}
	}
	// The date check parses the encoding again into an SCIX509Cert and checks it against the
	// current time.
	if(m_ssVerifyOnUse != null && m_ssVerifyOnUse.indexOf(VERIFY_VALIDITY) >= 0 &&
														m_Certificate.getType().compareToIgnoreCase("X.509") == 0)

	{
		SCIX509Cert tempCert = new SCIX509Cert(m_Certificate.getEncoded());
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo] checking validity for certificate "+(tempCert).getIssuerDN()+" "+tempCert.getSerialNumber()+" which is valid from "+tempCert.getNotBefore()+" to "+tempCert.getNotAfter());
		tempCert.checkValidity();
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo] certificate "+(tempCert).getIssuerDN()+" "+tempCert.getSerialNumber()+" is valid");
	}
	if (m_ssVerifyOnUse != null && m_ssVerifyOnUse.indexOf(VERIFY_CHAIN) >= 0){
		// A certificate whose canonical issuer and subject are equal ignoring case is verified
		// with its own key; any other needs a chain of stored CA certificates, searched in
		// CA_CERT_INFO.
		if (m_ssCannonicalIssuerRDN.equalsIgnoreCase(m_ssCannonicalSubjectRDN))
		{
			m_Certificate.verify(m_Certificate.getPublicKey());
		}
		else{
            // The chain itself is not kept; only an exception thrown during the walk affects the
            // caller.
            buildAuthChain("CA_CERT_INFO", this, null,true);
		}
	}
	return m_Certificate;
}

/**
 * Loads the certificate the way getRawCertificate does but runs no checks; chain building uses it
 * so that checking one certificate does not run the checks, and the chain walk, of every issuer.
 */
private final Certificate getRawCertificateInternal() throws Exception{


	if (LogService.out.debug)
		LogService.out.logDebug("[CertificateInfo]getCertificate() called on CertificateInfo");
	if (m_bIsLoaded == false)
		throw new Exception("No data in object");

	if (m_bCertificateLoaded == false || m_Certificate == null)
		getRawCertificateFromDB(m_ssRawCertObjectID);

	return m_Certificate;
}


/**
 * Digests the encoded issuer name of the loaded certificate with the named algorithm.
 */
public byte[] getCertificateIssuerDNHash(String ssHashAlg) throws Exception{


	if (LogService.out.debug)
		LogService.out.logDebug("[CertificateInfo]getCertificate() called on CertificateInfo");
	if (m_bIsLoaded == false)
		throw new Exception("No data in object");

	if (m_bCertificateLoaded == false || m_Certificate == null)
		getRawCertificateFromDB(m_ssRawCertObjectID);

	// Needs an X.509 certificate; the encoded principal is the issuer name as encoded in the
	// certificate, not the normalized text.
	byte[] bEncodedName = ((X509Certificate)m_Certificate).getIssuerX500Principal().getEncoded();
	SCIMessageDigest aDigest = SCIMessageDigest.getInstance(ssHashAlg);
	if( aDigest == null) {
		throw new IllegalStateException("Unable to acquire SCIMessageDigest object");
	}
	byte[] bNameHash = aDigest.digest( bEncodedName );

	return bNameHash;
}

/**
 * Loads and caches the certificate from column 2 of the raw row, using the raw table recorded in
 * this object. A missing row returns null and leaves the cached value as it was; any exception is
 * logged and clears the cached value to null.
 */
protected Certificate getRawCertificateFromDB(String ssObjectID)
{

	Connection dbConnection = null;
	PreparedStatement ps = null;
	ResultSet aResultSet = null;
	try
	{
		if (LogService.out.debug)
			LogService.out.logDebug("[CertificateInfo]getCertificate "+ssObjectID+" called on CertificateInfo");
		dbConnection = getDBNoTransConnection();
		ps = dbConnection.prepareStatement("SELECT * FROM "+m_ssRawCertLocalTableName+" WHERE OBJECT_ID = ?");
		if (ps != null)
		{
			ps.setString(1, ssObjectID);
			if (LogService.out.debug)
				LogService.out.logDebug("[CertificateInfo]getCertificate "+ssObjectID+" called on CertificateInfo");
			aResultSet = ps.executeQuery();
			if (aResultSet != null)
			{
				if (aResultSet.next() == false){
					if (LogService.out.debug)
						LogService.out.logDebug("[CertificateInfo]No certificate found for object id "+ssObjectID);
					return null;
				}
				byte bTemp[] = JDBCService.getBlob(dbConnection, aResultSet, 2, JDBCBlobTable.CONFIGURATION_DATA);
				if (bTemp != null && bTemp.length > 0)
				{
					ByteArrayInputStream aStream = new ByteArrayInputStream(bTemp);
					m_Certificate = new SCIX509Cert(aStream);
					m_bCertificateLoaded = true;
				}
			}
		}
	}
	catch (Exception e)
	{
LogService.out.logException("Exception retrieving raw certificate", e);
		m_Certificate = null;
	}
	finally
	{
		try
		{
			if(ps != null)
				ps.close();
		}
		catch(Exception e)
		{
LogService.out.logException("Non fatal error closing statement", e);
		}
		try
		{
			if (aResultSet != null)
				aResultSet.close();
		}
		catch (Exception e)
		{
LogService.out.logException("Non fatal error closing result set", e);
		}

		freeDBNoTransConnection(dbConnection);
	}

	return m_Certificate;
}

/**
 * Hands out a no-transaction pool connection; freeDBConnection returns it to the same pool.
 */
public static Connection getDBConnection() throws SQLException
{
	Connection dbConnection = null;
	try{
		dbConnection = getDBNoTransConnection();
	}
	finally {
	}
	return dbConnection;
}
public static void freeDBConnection(Connection dbConnection)
{
	freeDBNoTransConnection(dbConnection);
}

/**
 * Strict at both ends: at the exact NotBefore or NotAfter instant the result is false.
 */
public boolean isDateValid()
{
	Date aDate = new Date();
	if(m_NotBefore.before(aDate) == false)
		return false;
	if(m_NotAfter.after(aDate) == false)
		return false;
	return true;
}

/**
 * True when key usage bit 5, certificate signing, or bit 6, CRL signing, is set. A shorter array
 * simply lacks those bits, and a null array, meaning no key usage extension, gives false.
 */
public boolean hasCACertKeyUsage()
{
	boolean bReturn = false;
	if (this.m_bKeyUsageBits != null)
	{
		if (m_bKeyUsageBits.length > 5)
		{
			if (m_bKeyUsageBits[5] != 0)
			{
				bReturn = true;
				return true;
			}
		}
		if (m_bKeyUsageBits.length > 6)
		{
			if (m_bKeyUsageBits[6] != 0)
			{

				bReturn = true;
				return true;
			}
		}
	}
	return bReturn;
}

/**
 * One-line summary; the serial must be set, since it is printed through toString().
 */
public String getStringInfo()
{
	 StringBuffer ssOutput = new StringBuffer();

		ssOutput.append("Issuer= ");
		ssOutput.append(m_ssCannonicalIssuerRDN);
		ssOutput.append(" Serial= ");
		ssOutput.append(m_IssuerSerial.toString());
		ssOutput.append(" Subject= ");
		ssOutput.append(m_ssCannonicalSubjectRDN);
		ssOutput.append(" Usage=");
		if (m_bKeyUsageBits == null)
		{
			ssOutput.append(" All");
		}
		else
		{
			// Same bit-to-label mapping as getUsageString, each label with a leading space.
			if (m_bKeyUsageBits.length > 0 && m_bKeyUsageBits[0] != 0)
			{
				ssOutput.append(" Digital signature");
			}
			if (m_bKeyUsageBits.length > 1 && m_bKeyUsageBits[1] != 0)
			{
				ssOutput.append(" Non repudiation");
			}
			if (m_bKeyUsageBits.length > 2 && m_bKeyUsageBits[2] != 0)
			{
				ssOutput.append(" Key encryption");
			}
			if (m_bKeyUsageBits.length > 3 && m_bKeyUsageBits[3] != 0)
			{
				ssOutput.append(" Data encryption");
			}
			if (m_bKeyUsageBits.length > 4 && m_bKeyUsageBits[4] != 0)
			{
				ssOutput.append(" Key agreement");
			}
			if (m_bKeyUsageBits.length > 5 && m_bKeyUsageBits[5] != 0)
			{
				ssOutput.append(" Sign certs");
			}
			if (m_bKeyUsageBits.length > 6 && m_bKeyUsageBits[6] != 0)
			{
				ssOutput.append(" Sign CRLs");
			}
			if (m_bKeyUsageBits.length > 7 && m_bKeyUsageBits[7] != 0)
			{
				ssOutput.append(" Encrypt only");
			}
			if (m_bKeyUsageBits.length > 8 && m_bKeyUsageBits[8] != 0)
			{
				ssOutput.append(" Decrypt only");
			}
		}
		ssOutput.append("\nNotBefore");
		if (m_NotBefore != null)
			ssOutput.append(m_NotBefore);
		else
			ssOutput.append("empty");
		ssOutput.append("\nNotAfter");
		if (m_NotAfter != null)
			ssOutput.append(m_NotAfter);
		else
			ssOutput.append("empty");

		ssOutput.append("\nStatus = ");
		ssOutput.append(m_iStatus);

		return ssOutput.toString();
	}

/**
 * Multi-line dump; unlike getStringInfo it prints a null serial as "null", since it appends the
 * object itself, and shows the hash in base64.
 */
public String toString()
{
	 StringBuffer ssOutput = new StringBuffer();
		ssOutput.append("Digital Certificate for ID= ");
		ssOutput.append(m_ssObjectID);
        ssOutput.append("\nName= ");
        ssOutput.append(m_ssName);
        ssOutput.append("\nUserid= ");
        ssOutput.append(m_ssUsername);
        ssOutput.append("\nCreateDate= ");
        ssOutput.append(m_Createdate);
		ssOutput.append("\nIssuer= ");
		ssOutput.append(m_ssCannonicalIssuerRDN);
		ssOutput.append("\nSerial= ");
		ssOutput.append(m_IssuerSerial);
		ssOutput.append("\nSubject= ");
		ssOutput.append(m_ssCannonicalSubjectRDN);
		ssOutput.append("\nUsage= ");
		if (m_bKeyUsageBits == null)
		{
			ssOutput.append(" \nAll");
		}
		else
		{
			if (m_bKeyUsageBits.length > 0 && m_bKeyUsageBits[0] != 0)
			{
				ssOutput.append(" \nDigital signature");
			}
			if (m_bKeyUsageBits.length > 1 && m_bKeyUsageBits[1] != 0)
			{
				ssOutput.append(" \nNon repudiation");
			}
			if (m_bKeyUsageBits.length > 2 && m_bKeyUsageBits[2] != 0)
			{
				ssOutput.append(" \nKey encryption");
			}
			if (m_bKeyUsageBits.length > 3 && m_bKeyUsageBits[3] != 0)
			{
				ssOutput.append(" \nData encryption");
			}
			if (m_bKeyUsageBits.length > 4 && m_bKeyUsageBits[4] != 0)
			{
				ssOutput.append(" \nKey agreement");
			}
			if (m_bKeyUsageBits.length > 5 && m_bKeyUsageBits[5] != 0)
			{
				ssOutput.append(" \nSign certs");
			}
			if (m_bKeyUsageBits.length > 6 && m_bKeyUsageBits[6] != 0)
			{
				ssOutput.append(" \nSign CRLs");
			}
			if (m_bKeyUsageBits.length > 7 && m_bKeyUsageBits[7] != 0)
			{
				ssOutput.append(" \nEncrypt only");
			}
			if (m_bKeyUsageBits.length > 8 && m_bKeyUsageBits[8] != 0)
			{
				ssOutput.append(" \nDecrypt only");
			}
		}
		ssOutput.append("\nNotBefore");
		if (m_NotBefore != null)
			ssOutput.append(m_NotBefore);
		else
			ssOutput.append("empty");
		ssOutput.append("\nNotAfter");
		if (m_NotAfter != null)
			ssOutput.append(m_NotAfter);
		else
			ssOutput.append("empty");

		ssOutput.append("\nStatus = ");
		ssOutput.append(m_iStatus);
		ssOutput.append("\nSHA1Hash= ");
		if (m_bSHA1Hash != null)
		{
			String ssTemp = encodeToString(m_bSHA1Hash);
			ssOutput.append(ssTemp);

		}
		else
			ssOutput.append("null");
		ssOutput.append("\nRawCertLocalTableName= ");
		ssOutput.append(m_ssRawCertLocalTableName);
		ssOutput.append("\nRawCertObjectID= ");
		ssOutput.append(m_ssRawCertObjectID);
		ssOutput.append("\n");
		return ssOutput.toString();
	}

	/**
	 * This method gets a new object id
	 */
	public static String genNewObjectID()
	{
	    // Object ids for info rows and raw rows are GUIDs from SecurityUtil.
	    return SecurityUtil.createGUID();
	}

	/**
	 * Both dates in the platform short date format joined by " - "; both dates must be set.
	 */
	public String getValidDateString()
	{
		StringBuffer s = new StringBuffer();
		SimpleDateFormat sdf = (SimpleDateFormat)PlatformDateFormat.getDateInstance(PlatformDateFormat.SHORT);
		s.append(sdf.format(m_NotBefore));
		s.append(" - ");
		s.append(sdf.format(m_NotAfter));
		return s.toString();
	}


	/**
	 * Lists the labels of the set key usage bits in bit order, separated by a space, or by a space
	 * and a newline when bUseReturns is true. Bits 0 and 1 set with bUseReturns false give
	 * "Digital signature Non repudiation"; null bits give "All" and all-zero bits give an empty
	 * string.
	 */
	public String getUsageString(boolean bUseReturns)
	{
		 StringBuffer ssOutput = new StringBuffer();
		 String ssSpace = null;
		 if (bUseReturns)
			 ssSpace = " \n";
		 else
			 ssSpace = " ";
			if (m_bKeyUsageBits == null)
			{
				ssOutput.append("All");
			}
			else
			{
				if (m_bKeyUsageBits.length > 0 && m_bKeyUsageBits[0] != 0)
				{
					ssOutput.append(kusDigitalSignature);
				}
				// The separator goes before every label except the first one written, whichever
				// bit that first one is.
				if (m_bKeyUsageBits.length > 1 && m_bKeyUsageBits[1] != 0)
				{
					if (ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusNonRepudiation);
					else
						ssOutput.append(kusNonRepudiation);
				}
				if (m_bKeyUsageBits.length > 2 && m_bKeyUsageBits[2] != 0)
				{
					if (ssOutput.length()> 0)
						ssOutput.append(ssSpace+kusKeyEncipherment);
					else
						ssOutput.append(kusKeyEncipherment);
				}
				if (m_bKeyUsageBits.length > 3 && m_bKeyUsageBits[3] != 0)
				{
					if(ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusDataEncipherment);
					else
						ssOutput.append(kusDataEncipherment);
				}
				if (m_bKeyUsageBits.length > 4 && m_bKeyUsageBits[4] != 0)
				{
					if(ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusKeyAgreement);
					else
						ssOutput.append(kusKeyAgreement);
				}
				if (m_bKeyUsageBits.length > 5 && m_bKeyUsageBits[5] != 0)
				{
					if(ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusKeyCertSign);
					else
						ssOutput.append(kusKeyCertSign);
				}
				if (m_bKeyUsageBits.length > 6 && m_bKeyUsageBits[6] != 0)
				{
					if(ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusCRLSign);
					else
						ssOutput.append(kusCRLSign);
				}
				if (m_bKeyUsageBits.length > 7 && m_bKeyUsageBits[7] != 0)
				{
					if(ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusEncipherOnly);
					else
						ssOutput.append(kusEncipherOnly);
				}
				if (m_bKeyUsageBits.length > 8 && m_bKeyUsageBits[8] != 0)
				{
					if(ssOutput.length() > 0)
						ssOutput.append(ssSpace+kusDecipherOnly);
					else
						ssOutput.append(kusDecipherOnly);
				}
			}

			return ssOutput.toString();
	}

	// Get the data in a simple name/value format
	// Basically take the subject string and parse it
	// into a simple string

	public NameValuePairs getParsedSubjectData()
	{
		return getParsedData(m_ssCannonicalSubjectRDN);
	}

	public NameValuePairs getParsedIssuerData()
	{
		return getParsedData(m_ssCannonicalIssuerRDN);
	}

	/**
	 * Splits the canonical RDN on commas and keeps each attribute name as written, passing its
	 * value through processHexDump. Unlike the normalized parser, tokens without '=' are dropped,
	 * so "CN=Test, Unit" gives CN "Test", and a repeated attribute stays as separate pairs.
	 */
	private final NameValuePairs getParsedData(String indata)
	{
		NameValuePairs nv = new NameValuePairs();
		if (indata == null)
			return nv;
		StringTokenizer toks = new StringTokenizer(indata, ",");

		while(toks.hasMoreTokens())
		{
			String s = toks.nextToken();
			int pos = s.indexOf("=");
			if(pos == -1)
			{
				continue;
			}
			else
			{
				String name = s.substring(0, pos).trim();
				String value = s.substring(pos+1).trim();
				// processHexDump returns the value unchanged unless it is a '#'-prefixed string
				// value, so ordinary values pass through as read.
				value = processHexDump(value);
				nv.addElement(name, value);
			}
		}

		return nv;
	}

	public String getSubjectRDNData(String tag)
	{
		return parseRDNData(tag, m_ssCannonicalSubjectRDN);
	}

	public String getIssuerRDNData(String tag)
	{
		return parseRDNData(tag, m_ssCannonicalIssuerRDN);
	}

	/**
	 * For NIST compliance, to make sure all the algorithms used are part
	 * of the NIST approved algorithm set
	 *
	 */

	public boolean isNISTCompliant(Logger log)
	{
		// Returns true without checking when SECURITY_MODE is 1. Otherwise an algorithm
		// restriction failure is logged and gives false, while any other failure, such as a
		// certificate that cannot be loaded, is logged and leaves the result true. A failed chain
		// check clears authChainValidation first, and counts as false only when it was itself an
		// algorithm restriction failure.
		boolean bCompliant = true;
		if (SCISecurityMode.SECURITY_MODE != 1) {
			try {
				// Check if the certificate is NIST compliant or not by performing algorithm restriction check
				Certificate cert = getRawCertificate();
				SCICrypto.AlgorithmRestrictionCheckWithAlias(cert,getName());
				SecurityUtil.checkSigningAlgForECKey((X509Certificate)cert);
				if(m_ssVerifyOnUse.indexOf(VERIFY_CHAIN) >= 0){
					try {
						isCertAuthChainNISTCompliant(cert);
					}
					catch (Exception exx) {
						authChainValidation= false;
						String msg = "Auth chain check failed for "+getName()+". "+exx.getMessage();
						if (log != null) {
							log.logError(msg);
						} else {
							LogService.out.logError(msg);
						}
						throw exx;
					}
					
				}
			}
			catch(InvalidAlgorithmException ex)
			{
				if(log != null)
					log.logError(ex.getMessage());
				else
					LogService.out.logError(ex.getMessage());
				bCompliant = false;
			}
			catch(Exception ex)
			{	
				String msg = "Can't determine if the certificate is NIST compliant or not";
				if(log != null)
					log.logException(msg, ex);
				else
					LogService.out.logException("Can't determine if the certificate is NIST compliant or not", ex);
			}
		}
		return bCompliant;
	}

	public boolean isNISTCompliant()
	{
		return isNISTCompliant(null);
	}

	public static void main(String args[]) throws Exception
	{
	}

	/**
	 * Returns the text after the first occurrence of the tag plus '=' up to the next comma,
	 * untrimmed. The search is plain substring matching, so tag "N" finds the "N=" inside
	 * "CN=Root" and returns "Root"; for "CN=Root, O=Example" and tag "O" the result is "Example".
	 * A null or empty tag, null data or a tag not found gives null.
	 */
	private final String parseRDNData(String tag, String data)
	{
		if (tag == null || tag.length() == 0)
			return null;
		if(!tag.endsWith("="))
			tag = tag + "=";
		if(data == null)
			return null;

		int start = data.indexOf(tag);
		if (start == -1)
			return null;
		start = start + tag.length();
		int end = data.indexOf(",", start);
		if(end != -1)
			return data.substring(start, end);
		else
			return data.substring(start);
	}
	/**
	 * Upper-case hex digits; a character's index in this string is its value.
	 */
	final static String ssHexArray = "0123456789ABCDEF";
	/**
	 * Turns a '#'-prefixed hex value into the original text followed by a line break and the
	 * decoded characters in brackets. Layout: '#', two hex digits of tag, two of length, then the
	 * data as two hex digits per byte. Input that is shorter than 5 characters, has the wrong tag
	 * or length, or holds a non-hex digit is returned unchanged.
	 */
	public static String processHexDump(String ssInput)
	{
		String ssOutput = ssInput;
		String ssDataToProcess = null;
		try
		{
			if (ssInput == null || ssInput.length() <= 0)
				return ssOutput;	// Not data return original string
			// Tries to decode a '#'-prefixed tag/length/hex value of a string type
			// and append the decoded text. If the data is not in the right format
			// it just returns the original text
			if (ssInput.charAt(0) != '#')
				return ssOutput;

			// not hex dump format
			if (ssInput.length() < 5)
				return ssOutput;	// not enough characters
			int iLength = 0;
			String tagString = ssInput.substring(1, 2);
			// Only tag 0x0C and the ranges 0x12 to 0x16 and 0x19 to 0x1E are accepted; any other
			// tag throws, and the catch returns the input unchanged.
			int iTag = Integer.parseInt(ssInput.substring(1, 3), 16);

			// handle string data types (as opposed to asn.1 data)
			if (iTag == 0x0c ||
			    	(iTag >= 0x12 && iTag <=0x16) ||        // numeric and printable
			    	(iTag >= 0x19 && iTag <=0x1E)  )        // graphic and visible
			 {

			}
			else
			{
				throw new Exception("Input data tag not a string type: "+iTag+" "+tagString+" data "+ssInput);
			}


			// Short form: a length byte below 0x80 is the data length in bytes, so "#0C05" needs
			// exactly 10 hex digits after it. Long form: the low 7 bits say how many length bytes
			// follow, so "#0C8181" means one length byte, 0x81, which is 129 data bytes or 258 hex
			// digits.
			int iLengthType = Integer.parseInt(ssInput.substring(3, 5), 16);

			// do we have a long or short length description?
			// long or short depends on if the high bit is set
			// in the length
			if (((byte)iLengthType & ~0x7F) == 0)
			{

				iLength = (byte)iLengthType & 0x7F;
				ssDataToProcess = ssInput.substring(5);

			}
			else
			{
				// long form (ie multibyte)
				int iLengthBytes = (byte)iLengthType & 0x7F;
				// Rejects a long-form length that claims more length bytes than the remaining text
				// can hold.
				if ((ssInput.length()-5)*2 < iLengthBytes)
					throw new Exception("Long form length looks does not have enough characters: data "+ssInput);
				iLength = Integer.parseInt(ssInput.substring(5,5+(iLengthBytes*2)),16);
				ssDataToProcess = ssInput.substring(5+(iLengthBytes*2));
			}
			// The data must be exactly twice the length in hex digits: for length 3, six digits.
			if (ssDataToProcess.length() != (iLength*2))
				throw new Exception("Input data length not equal to expected length: data "+ssInput);
			ssDataToProcess = ssDataToProcess.toUpperCase();
			for(int i = 0; i < ssDataToProcess.length(); i++)
			{
				if (ssHexArray.indexOf(ssDataToProcess.charAt(i)) < 0)
					throw new Exception("Input data does not contain only hex digits: data "+ssInput);
			}

			// now we are good to process the string
			// assume it is US ASCII ...
			ssOutput = ssOutput+"\r\n [";
			int iChar = 0;
			byte[] bTemp = new byte[iLength];
			// Each pair of hex digits becomes the byte at index i/2, and the bytes are read as
			// US-ASCII text.
			for(int i = 0; i < ssDataToProcess.length(); i=i+2)
			{
				iChar = ssHexArray.indexOf(ssDataToProcess.charAt(i))*16;
				iChar += ssHexArray.indexOf(ssDataToProcess.charAt(i+1));
				bTemp[(i+1)/2] = (byte)iChar;
			}
			ssOutput = ssOutput+new String(bTemp, "US-ASCII");

			ssOutput = ssOutput + "]";
		}
		catch(Exception e)
		{
			if (LogService.out.debug)
				LogService.out.logException("Non critical exception processing RDN string for hex dump", e);
			ssOutput = ssInput;
		}
		return ssOutput;
	}

	/**
	 * Generates a unique key that is stored with a new row.
	 */
	public static String genNewUniqueKey()
	{
		// Stored by addToLocalUserDBTable, as CA_CERTIFICATE_INFO_KEY in its UPDATE, and at
		// position 21 of every INSERT in this class.
		return SecurityUtil.createYantraUniqueKey();
	}

	protected static Connection getDBNoTransConnection() throws SQLException
	{
		Connection dbConnection = null;
		try{
			dbConnection = Conn.getConnection(m_ssNoTrans_POOL_NAME);
		}
		catch(SQLException e)
		{
LogService.out.logException("Exception getting db connection", e);
			dbConnection = null;
			throw e; 	// rethrow so the failure is reported to the caller
		}
		return dbConnection;
	}

	/**
	 * Accepts null so finally blocks can call it whether or not a connection was obtained; a
	 * release failure is logged only when debug logging is on and is not thrown.
	 */
	protected static void freeDBNoTransConnection(Connection conn)
	{
		try{
			if(conn == null)
			{
				return;
			}
			Conn.freeConnection(conn, m_ssNoTrans_POOL_NAME);
		}
		catch(Exception e)
		{
			if(LogService.out.logOn(Logger.LOG_DEBUG))
LogService.out.logException("[CertificateInfo].freeDBConnect", e);
		}
	}
	public static Connection getDBTransConnection() throws SQLException
	{
		Connection dbConnection = null;
		try{
			dbConnection = Conn.getConnection(m_ssTrans_POOL_NAME);
		}
		catch(SQLException e)
		{
LogService.out.logException("Exception getting db connection", e);
			dbConnection = null;
			throw e; 	// rethrow so the failure is reported to the caller
		}

		return dbConnection;
	}

	public static void freeDBTransConnection(Connection conn)
	{
		try{
			if(conn == null)
			{
				return;
			}
			Conn.freeConnection(conn, m_ssTrans_POOL_NAME);
		}
		catch(Exception e)
		{
			if(LogService.out.logOn(Logger.LOG_DEBUG))
LogService.out.logException("[CertificateInfo].freeDBConnect", e);
		}
	}
	
	/**
	 * When SECURITY_MODE is not 1, builds the issuer chain of the certificate against
	 * CA_CERT_INFO, with the database searched, and runs the algorithm restriction and EC signing
	 * checks on every issuer found. Any failure, including an issuer that cannot be found, throws.
	 * getRawCertificate on each issuer also applies that issuer's own verify-on-use checks.
	 */
	public static void isCertAuthChainNISTCompliant(Certificate cert) throws Exception {
		
		if (SCISecurityMode.SECURITY_MODE != 1) 
		{
			CertificateInfoBase certToVerify = new CertificateInfoBase();
			certToVerify.getCertificateInfoFromRawCert(cert);
			
			Vector av = buildAuthChain("CA_CERT_INFO",certToVerify, null, true);
			if (av != null && av.size() > 0 )
			{
				for(int i = 0; i<av.size(); i++)
				{
					CertificateInfoBase caCert = (CertificateInfoBase)av.get(i);
					SCICrypto.AlgorithmRestrictionCheckWithAlias(caCert.getRawCertificate(),caCert.getName());
					SecurityUtil.checkSigningAlgForECKey((X509Certificate)caCert.getRawCertificate());
				}
			}
		}
	}
	
	public boolean isAuthChainValidationSuccessful() {
		return authChainValidation;
	}
}
