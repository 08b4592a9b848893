package com.obbenor.security.control;

import com.obbenor.security.nist.AlgMapping;
import com.obbenor.woodstock.util.frame.Manager;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The crypto policy read once from the "security" settings: FIPSMode ("true" turns FIPS mode on),
 * FIPSProvider, SupportedHashList (preferred signature hashes), OtherFIPSSignatureProviders and
 * OtherFIPSKeyTransProviders (further approved providers) and TLSProtocol; lists are comma
 * separated. It also keeps the in-memory caches of system private keys, certificates and
 * certificate chains, keyed by object id.
 */
public class Controller {

	private static final Properties m_Props = Manager.getProperties("security");
	private static final Controller m_Instance = new Controller();

	private static final Map<String, PrivateKey> m_KeyCache = Collections.synchronizedMap(new HashMap<>());
	private static final Map<String, Certificate> m_CertCache = Collections.synchronizedMap(new HashMap<>());
	private static final Map<String, Certificate[]> m_ChainCache = Collections.synchronizedMap(new HashMap<>());

	private Controller() {
	}

	public static Controller getInstance() {
		return m_Instance;
	}

	public static boolean getFIPSMode() {
		return "true".equalsIgnoreCase(getSetting("FIPSMode"));
	}

	/**
	 * The FIPS JCE provider, null when none is set.
	 */
	public static String getFIPSProvider() {
		return getSetting("FIPSProvider");
	}

	/**
	 * The preferred signature hashes, null when none are set (SCISignature then uses SHA1).
	 */
	public static String[] getSupportedHashList() {
		String list = getSetting("SupportedHashList");
		return list == null ? null : list.split("\\s*,\\s*");
	}

	public static boolean isOtherFIPSSignatureProvider(String provider) {
		return isListed("OtherFIPSSignatureProviders", provider);
	}

	public static boolean isOtherFIPSKeyTransProvider(String provider) {
		return isListed("OtherFIPSKeyTransProviders", provider);
	}

	/**
	 * The Java name and key length of a key transport algorithm, from AlgMapping when it knows
	 * the name, else the name itself with key length 0.
	 */
	public static SCIAlgData getKeyTransAlgInfo(String alg) {
		for (AlgMapping mapping : AlgMapping.values())
			if (mapping.getShortName().equalsIgnoreCase(alg))
				return new SCIAlgData(mapping.getShortName(), mapping.getKeyLength());
		return new SCIAlgData(alg, 0);
	}

	/**
	 * The configured TLS protocol, null for the default of the security mode.
	 */
	public static String getTLSProto() {
		return getSetting("TLSProtocol");
	}

	public static PrivateKey getKeyCacheEntry(String oid) {
		return m_KeyCache.get(oid);
	}

	public static void addKeyCacheEntry(String oid, PrivateKey key) {
		m_KeyCache.put(oid, key);
	}

	public static void removeKeyCacheEntry(String oid) {
		m_KeyCache.remove(oid);
	}

	public static Certificate getSystemCertCacheEntry(String oid) {
		return m_CertCache.get(oid);
	}

	public static void addSystemCertCacheEntry(String oid, Certificate cert) {
		m_CertCache.put(oid, cert);
	}

	public static void removeSystemCertCacheEntry(String oid) {
		m_CertCache.remove(oid);
	}

	public static Certificate[] getSystemCertChainCacheEntry(String oid) {
		return m_ChainCache.get(oid);
	}

	public static void addSystemCertChainCacheEntry(String oid, Certificate[] chain) {
		m_ChainCache.put(oid, chain);
	}

	public static void removeSystemCertChainCacheEntry(String oid) {
		m_ChainCache.remove(oid);
	}

	/**
	 * A setting, null when absent or empty.
	 */
	private static String getSetting(String key) {
		String value = m_Props.getProperty(key);
		return (value == null || value.trim().length() == 0) ? null : value.trim();
	}

	private static boolean isListed(String key, String provider) {
		String list = getSetting(key);
		return list != null && provider != null
				&& Arrays.stream(list.split("\\s*,\\s*")).anyMatch(provider::equalsIgnoreCase);
	}
}
