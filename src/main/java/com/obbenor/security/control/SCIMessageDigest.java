/*
 * Wraps a MessageDigest picked by the crypto policy: getInstance runs the NIST restriction check,
 * then takes the FIPS provider's digest in FIPS mode, else the default one; the other methods pass
 * straight through.
 */
package com.obbenor.security.control;

import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A MessageDigest from the FIPS provider in FIPS mode, after the NIST algorithm restriction check.
 */
public class SCIMessageDigest {

	/**
	 * Read once at class load, so later settings changes are not seen.
	 */
	private static boolean fipsMode = Controller.getFIPSMode();
	private static String fipsProvider = Controller.getFIPSProvider();

	private final MessageDigest m_Digest;

	private SCIMessageDigest(MessageDigest digest) {
		m_Digest = digest;
	}

	public static SCIMessageDigest getInstance(String algorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmException {
		// Runs in both modes, before any provider lookup.
		SCICrypto.AlgorithmRestrictionCheck(algorithm);
		if (!fipsMode) {
			return new SCIMessageDigest(MessageDigest.getInstance(algorithm));
		} else {
			// With no FIPSProvider set, fipsProvider is null and this throws
			// IllegalArgumentException.
			return new SCIMessageDigest(MessageDigest.getInstance(algorithm, fipsProvider));
		}
	}

	public void update(byte[] input) {
		m_Digest.update(input);
	}

	/**
	 * Resets the digest afterwards, so it can be reused.
	 */
	public byte[] digest() {
		return m_Digest.digest();
	}

	public byte[] digest(byte[] input) {
		return m_Digest.digest(input);
	}

	public void reset() {
		m_Digest.reset();
	}
}
