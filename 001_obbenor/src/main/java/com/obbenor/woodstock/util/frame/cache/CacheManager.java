package com.obbenor.woodstock.util.frame.cache;

import java.util.Hashtable;
import java.util.Map;

/**
 * The registry of named caches (cache name to a Map of entries). A cache is registered by putting
 * its Map into getCacheHash(); a lookup in a cache that is not registered finds nothing.
 */
public class CacheManager {
	private static final Hashtable<String, Object> m_htCaches = new Hashtable<>();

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
