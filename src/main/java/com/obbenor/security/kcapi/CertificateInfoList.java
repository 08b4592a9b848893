package com.obbenor.security.kcapi;

import com.obbenor.woodstock.util.frame.log.LogService;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.Supplier;

/**
 * Loads the rows of one certificate info table as a list of records, for TrustedCertificateInfo
 * and CACertificateInfo. The queries are CertificateInfoBase.getCertificateInfos and each row is
 * read with CertificateInfoBase.readResultSet.
 */
final class CertificateInfoList
{
	/**
	 * Rows matching the normalised issuer and/or subject RDN and, when given, the serial numbers,
	 * which are queried in chunks of 200. With no RDN and no serials, every row. Any failure is
	 * logged and gives null, never a partial list; an empty serial array also gives null.
	 */
	static LinkedList get(String ssInfoTableName, String ssRawCertTableName, String ssIssuerRDN, String ssSubjectRDN,
			BigInteger[] iIssuerSerial, Supplier<? extends CertificateInfoBase> newInfo)
	{
		if (iIssuerSerial == null)
			return query(ssInfoTableName, ssRawCertTableName, ssIssuerRDN, ssSubjectRDN, null, newInfo);
		LinkedList aList = null;
		for (int idx = 0; idx < iIssuerSerial.length; idx += 200)
		{
			BigInteger[] chunk = Arrays.copyOfRange(iIssuerSerial, idx, Math.min(idx + 200, iIssuerSerial.length));
			LinkedList part = query(ssInfoTableName, ssRawCertTableName, ssIssuerRDN, ssSubjectRDN, chunk, newInfo);
			if (part == null)
				return null;
			if (aList == null)
				aList = part;
			else
				aList.addAll(part);
		}
		return aList;
	}

	private static LinkedList query(String ssInfoTableName, String ssRawCertTableName, String ssIssuerRDN, String ssSubjectRDN,
			BigInteger[] iIssuerSerial, Supplier<? extends CertificateInfoBase> newInfo)
	{
		Connection dbConnection = null;
		CertificateInfoBase.DatabaseData ds = new CertificateInfoBase.DatabaseData();
		try
		{
			dbConnection = CertificateInfoBase.getDBNoTransConnection();
			if (ssIssuerRDN == null && ssSubjectRDN == null && iIssuerSerial == null)
				ds.rs = CertificateInfoBase.getCertificateInfos(dbConnection, ds, ssInfoTableName, ssRawCertTableName);
			else
				ds.rs = CertificateInfoBase.getCertificateInfos(dbConnection, ds, ssInfoTableName, ssRawCertTableName, ssIssuerRDN, ssSubjectRDN, iIssuerSerial);
			LinkedList aList = new LinkedList();
			while (ds.rs != null && ds.rs.next())
			{
				CertificateInfoBase anInfo = newInfo.get();
				anInfo.readResultSet(ds.rs, dbConnection);
				aList.add(anInfo);
			}
			return aList;
		}
		catch (Exception e)
		{
			LogService.out.logException("Exception loading certificate infos from " + ssInfoTableName, e);
			return null;
		}
		finally
		{
			try
			{
				if (ds.rs != null)
					ds.rs.close();
				if (ds.ps != null)
					ds.ps.close();
			}
			catch (Exception e)
			{
				if (LogService.out.debug)
					LogService.out.logDebug("Nonfatal error closing result set " + e.toString());
			}
			CertificateInfoBase.freeDBNoTransConnection(dbConnection);
		}
	}
}
