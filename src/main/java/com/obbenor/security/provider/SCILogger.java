package com.obbenor.security.provider;

import com.obbenor.security.log.CryptoLogger;

/**
 * Static logging for the provider classes, written to the crypto logger.
 */
public class SCILogger {

	public static void logDebug(String msg) {
		CryptoLogger.get().logDebug(msg);
	}

	public static void logException(String msg, Exception e) {
		CryptoLogger.get().logException(msg, e);
	}
}
