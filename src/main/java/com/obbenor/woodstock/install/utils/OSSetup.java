package com.obbenor.woodstock.install.utils;

/**
 * Tells the operating system family.
 */
public class OSSetup {
	/** "windows" on Windows, else "unix". */
	public static String DetermineOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "windows" : "unix";
	}
}
