package com.obbenor.security.util;

import com.obbenor.woodstock.util.Base64;
import com.obbenor.woodstock.util.BaseUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers of the security classes (superclass of SecurityUtil): Base64, unique ids and
 * keys, property files and process exit.
 */
public class SecurityFlatUtil {

	public static final String LINE_SEP = System.getProperty("line.separator");

	private static final AtomicInteger m_UniqueCounter = new AtomicInteger();

	/**
	 * Decodes Base64 text; line breaks and other non-Base64 characters are skipped.
	 */
	public static byte[] base64Decode(byte[] in) {
		return java.util.Base64.getMimeDecoder().decode(in);
	}

	public static void base64Decode(InputStream in, OutputStream out) throws IOException {
		out.write(base64Decode(in.readAllBytes()));
	}

	/**
	 * Decodes the first inLen bytes of in into out, which the caller sized for the result.
	 */
	public static void base64DecodeLine(byte[] in, byte[] out, int inLen) {
		byte[] decoded = base64Decode(Arrays.copyOf(in, inLen));
		System.arraycopy(decoded, 0, out, 0, Math.min(decoded.length, out.length));
	}

	/**
	 * Base64 of the first inLen bytes of in, padded and without line ends, into out, which the
	 * caller sized for it (4 bytes for every started 3).
	 */
	public static void base64EncodeLine(byte[] in, byte[] out, int inLen) {
		byte[] encoded = base64Encode(Arrays.copyOf(in, inLen));
		System.arraycopy(encoded, 0, out, 0, Math.min(encoded.length, out.length));
	}

	/**
	 * Base64 without line ends.
	 */
	public static byte[] base64Encode(byte[] in) {
		return Base64.encode(in);
	}

	/**
	 * Writes the Base64 of the whole input without line ends; returns its length, -1 on failure.
	 */
	public static int base64EncodeNoEOL(InputStream in, OutputStream out) {
		try {
			byte[] encoded = base64Encode(in.readAllBytes());
			out.write(encoded);
			return encoded.length;
		} catch (IOException e) {
			return -1;
		}
	}

	public static String createGUID() {
		return BaseUtil.createGUID();
	}

	/**
	 * The id as an XML name: every character other than a letter, digit, '.', '-' or '_' becomes
	 * '_', and '_' goes in front of a first character that is no letter or '_'. The same id always
	 * gives the same name (key store aliases are found with it).
	 */
	public static String makeXMLSafeGUID(String guid) {
		if (guid == null)
			return null;
		String safe = guid.replaceAll("[^A-Za-z0-9._-]", "_");
		if (safe.isEmpty() || !(Character.isLetter(safe.charAt(0)) || safe.charAt(0) == '_'))
			safe = "_" + safe;
		return safe;
	}

	/**
	 * A new unique key for the *_KEY columns: the time to the millisecond and a counter.
	 */
	public static String createYantraUniqueKey() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%06d", m_UniqueCounter.incrementAndGet() % 1000000);
	}

	/**
	 * The base name followed by a new unique key.
	 */
	public static String getUniqueFileName(String base) {
		return base + createYantraUniqueKey();
	}

	public static Properties loadPropertiesFile(String path) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		}
		return props;
	}

	public static void exitForJVMBug(int code) {
		BaseUtil.exitForJVMBug(code);
	}

	public static void exitForJVMBug() {
		exitForJVMBug(0);
	}
}
