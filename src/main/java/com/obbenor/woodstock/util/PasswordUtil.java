package com.obbenor.woodstock.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashing.
 */
public class PasswordUtil {
	/** Base64 of the SHA-1 hash of the US-ASCII password, as SecurityUtil.validatePasswordHash checks it. */
	public static String hashPassword(String pw) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(pw.getBytes(StandardCharsets.US_ASCII));
		return new String(Base64.encode(hash), StandardCharsets.US_ASCII);
	}
}
