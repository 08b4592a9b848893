package com.obbenor.woodstock.util.frame.cache;

import com.obbenor.security.kcapi.PrivateKeyInfo;

import java.util.Hashtable;
import java.util.Map;

/**
 * The registry of named caches (cache name to a Map of entries). A cache is registered by putting
 * its Map into getCacheHash(); a lookup in a cache that is not registered finds nothing. The
 * program's own cache "SYSTEM_CERTIFICATE_INFOS" is always registered: a system key's
 * PrivateKeyInfo by key name, read from the system key store on its first lookup and then kept.
 */
public class CacheManager {
	private static final Hashtable<String, Object> m_htCaches = new Hashtable<>();

	static {
		m_htCaches.put("SYSTEM_CERTIFICATE_INFOS", new Hashtable<Object, Object>() {
			@Override
			public synchronized Object get(Object key) {
				Object value = super.get(key);
				if (value == null && key instanceof String) {
					value = PrivateKeyInfo.getInstanceByName(null, (String) key);
					if (value != null)
						put(key, value);
				}
				return value;
			}
		});
	}

	/** The caches by name; never null. */
	public static Hashtable getCacheHash() {
		return m_htCaches;
	}

	/** The entry under key in the named cache, or null if there is no such cache or entry. */
	public static Object get(String cacheName, Object key) {
		Object cache = m_htCaches.get(cacheName);
		if (cache instanceof Map)
			return ((Map<?, ?>) cache).get(key);
		return null;
	}
}
