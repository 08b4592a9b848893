package com.obbenor.woodstock.util;

/**
 * Base64 encoding (standard alphabet, with padding, on one line).
 */
public class Base64 {
	public static byte[] encode(byte[] in) {
		return java.util.Base64.getEncoder().encode(in);
	}
}
