package com.obbenor.woodstock.util;

import com.obbenor.woodstock.util.frame.cache.CacheManager;

import java.util.Map;

/**
 * Cache upkeep that tools call by name after they change stored entries.
 */
public class CommonUtil {
	/** Empties the named cache, so its next lookup reads the store again; no such cache, nothing. */
	public void handleCacheUpdate(String cacheName) {
		Object cache = CacheManager.getCacheHash().get(cacheName);
		if (cache instanceof Map)
			((Map<?, ?>) cache).clear();
	}
}
