package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIUserContext;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A record of the trusted certificate store: CertificateInfoBase bound to the tables
 * TRUSTED_CERT_INFO and RAW_TRUSTED_CERT.
 */
public class TrustedCertificateInfo extends CertificateInfoBase
{
	// Compile-time constants, so the base class's audit code can compare them with ==.
	private static final String INFO_TABLE = "TRUSTED_CERT_INFO";
	private static final String RAW_TABLE = "RAW_TRUSTED_CERT";

	/**
	 * An empty record, to be filled with getCertificateInfoFromRawCert.
	 */
	public TrustedCertificateInfo()
	{
	}

	/**
	 * Loads the record with this OBJECT_ID; a missing row throws CertificateException.
	 */
	public TrustedCertificateInfo(String ssObjectID) throws CertificateException
	{
		getFromDB(ssObjectID, INFO_TABLE, RAW_TABLE);
	}

	public static TrustedCertificateInfo getInstance(String ssObjectID) throws CertificateException
	{
		return new TrustedCertificateInfo(ssObjectID);
	}

	/**
	 * The records matching the normalised issuer and/or subject RDN and, when given, the serials;
	 * null when none match or the lookup fails.
	 */
	public static LinkedList getCertificateInfos(String ssNormIssuerRDN, String ssNormSubjectRDN, BigInteger[] iIssuerSerial) throws SQLException
	{
		LinkedList aList = CertificateInfoList.get(INFO_TABLE, RAW_TABLE, ssNormIssuerRDN, ssNormSubjectRDN, iIssuerSerial, TrustedCertificateInfo::new);
		return (aList == null || aList.isEmpty()) ? null : aList;
	}

	/**
	 * All records of the store (an empty list when there are none); null if the lookup fails.
	 */
	public static LinkedList getCertificateInfos()
	{
		return CertificateInfoList.get(INFO_TABLE, RAW_TABLE, null, null, null, TrustedCertificateInfo::new);
	}

	public boolean addToLocalUserDBTable(SCIUserContext uctx) throws Exception
	{
		return addToLocalUserDBTable(INFO_TABLE, RAW_TABLE, uctx);
	}

	public boolean updateLocalUserDBTable(SCIUserContext uctx) throws Exception
	{
		return updateLocalUserDBTable(INFO_TABLE, uctx);
	}
}
