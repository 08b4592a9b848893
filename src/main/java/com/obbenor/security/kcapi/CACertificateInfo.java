package com.obbenor.security.kcapi;

import com.obbenor.security.acl.SCIUserContext;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A record of the CA certificate store: CertificateInfoBase bound to the tables CA_CERT_INFO and
 * RAW_CA_CERTIFICATE.
 */
public class CACertificateInfo extends CertificateInfoBase
{
	// Compile-time constants, so the base class's audit code can compare them with ==.
	private static final String INFO_TABLE = "CA_CERT_INFO";
	private static final String RAW_TABLE = "RAW_CA_CERTIFICATE";

	/**
	 * An empty record, to be filled with getCertificateInfoFromRawCert.
	 */
	public CACertificateInfo()
	{
	}

	/**
	 * Loads the record with this OBJECT_ID; a missing row throws CertificateException.
	 */
	public CACertificateInfo(String ssObjectID) throws CertificateException
	{
		getFromDB(ssObjectID, INFO_TABLE, RAW_TABLE);
	}

	public static CACertificateInfo getInstance(String ssObjectID) throws CertificateException
	{
		return new CACertificateInfo(ssObjectID);
	}

	/**
	 * The records matching the normalised issuer and/or subject RDN and, when given, the serials;
	 * null when none match or the lookup fails.
	 */
	public static LinkedList getCertificateInfos(String ssNormIssuerRDN, String ssNormSubjectRDN, BigInteger[] iIssuerSerial) throws SQLException
	{
		LinkedList aList = CertificateInfoList.get(INFO_TABLE, RAW_TABLE, ssNormIssuerRDN, ssNormSubjectRDN, iIssuerSerial, CACertificateInfo::new);
		return (aList == null || aList.isEmpty()) ? null : aList;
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
