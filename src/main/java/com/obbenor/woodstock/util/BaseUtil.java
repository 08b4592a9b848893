package com.obbenor.woodstock.util;

import java.util.UUID;

/**
 * Small general helpers.
 */
public class BaseUtil {
	/** A new globally unique id. */
	public static String createGUID() {
		return UUID.randomUUID().toString();
	}

	/** Does nothing; marks a place where nothing is to be done. */
	public static void noop() {
	}

	/** Ends the JVM with the given exit status. */
	public static void exitForJVMBug(int code) {
		System.exit(code);
	}
}
