package com.obbenor.security.kcapi;

import com.obbenor.woodstock.util.frame.cache.CacheManager;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The serial numbers listed by the CRLs of one issuer, with their CRL reason codes. Entries live
 * in the CacheManager cache "CRLInfoCache" (CRLInfo.CRL_INFO_CACHE_NAME), keyed by the issuer's
 * normalised RDN; CRLInfo.processAndVerifyCRL fills it, and the "crlcache" checks of
 * CertificateInfoBase and PrivateKeyInfo read it.
 */
public class CachedCRLInfo
{
	private final Map<BigInteger, Integer> m_ReasonCodes = new HashMap<BigInteger, Integer>();
	private final Date m_thisUpdate;

	private CachedCRLInfo(Date thisUpdate)
	{
		m_thisUpdate = thisUpdate;
	}

	/**
	 * The reason code of a listed serial (0 = unspecified, 6 = certificateHold, 8 = removeFromCRL,
	 * ...), or -1 when the serial is not listed.
	 */
	public int get(BigInteger serial)
	{
		Integer iReasonCode = m_ReasonCodes.get(serial);
		return (iReasonCode != null) ? iReasonCode.intValue() : -1;
	}

	/**
	 * Records the entries of a verified CRL under its issuer, registering the cache on first use.
	 * A full CRL replaces the issuer's entry; a delta CRL is added to it. A CRL older than the one
	 * last recorded for the issuer is ignored. Reason codes come from CRLInfo.processCRLEntry.
	 */
	static synchronized void put(String ssNormalizedIssuerRDN, X509CRL aCRL, boolean bIsDeltaCRL) throws CRLException
	{
		Hashtable caches = CacheManager.getCacheHash();
		caches.putIfAbsent(CRLInfo.CRL_INFO_CACHE_NAME, new Hashtable());
		Map cache = (Map) caches.get(CRLInfo.CRL_INFO_CACHE_NAME);
		CachedCRLInfo oldInfo = (CachedCRLInfo) cache.get(ssNormalizedIssuerRDN);
		if (oldInfo != null && aCRL.getThisUpdate().before(oldInfo.m_thisUpdate))
			return;
		CachedCRLInfo anInfo = new CachedCRLInfo(aCRL.getThisUpdate());
		if (bIsDeltaCRL && oldInfo != null)
			anInfo.m_ReasonCodes.putAll(oldInfo.m_ReasonCodes);
		Set<? extends X509CRLEntry> entries = aCRL.getRevokedCertificates();
		if (entries != null)
		{
			for (X509CRLEntry anEntry : entries)
				anInfo.m_ReasonCodes.put(anEntry.getSerialNumber(), CRLInfo.processCRLEntry(anEntry, false, null));
		}
		cache.put(ssNormalizedIssuerRDN, anInfo);
	}
}
