package com.obbenor.security.nist;

import com.obbenor.woodstock.util.frame.Manager;

/**
 * The NIST SP800-131a mode, read once from the key SECURITY_MODE of the "security" settings:
 * 1 = algorithm restriction checks off, 2 = restricted, 3 = strict (restricted, TLSv1.2 only and
 * SHA-256 signatures on new RSA/DSA certificates). A missing or unreadable value means 1.
 */
public class SCISecurityMode {

	public static int SECURITY_MODE = readMode();

	public static boolean isNistStrict() {
		return SECURITY_MODE == 3;
	}

	private static int readMode() {
		try {
			return Integer.parseInt(Manager.getProperties("security").getProperty("SECURITY_MODE", "1").trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
