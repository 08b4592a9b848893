package com.obbenor.security.nist;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.interfaces.DHKey;

/**
 * The NIST SP800-131a algorithm restriction checks, and the base class of the NIST-aware crypto
 * wrappers. The rules are an AlgorithmConstraints: refused are MD2, MD4, MD5, DES, RC2 and RC4 in
 * any use, SHA-1 as the hash of a signature, RSA, DSA and DH keys under 2048 bits and EC keys
 * under 224 bits. Every check passes when SCISecurityMode.SECURITY_MODE is 1.
 */
public class SCICrypto {

	/**
	 * The results of the permits methods of the rules. PERMITTED allows the use; any other value
	 * refuses it and becomes the reasonCode of the InvalidAlgorithmException.
	 */
	public static final int PERMITTED = 0;
	public static final int ALGORITHM_NOT_ALLOWED = 1;
	public static final int KEY_TOO_SHORT = 2;

	private static final AlgorithmConstraints RULES = new SP800131aConstraints();

	public static void AlgorithmRestrictionCheck(String alg) throws InvalidAlgorithmException {
		check("", alg, null);
	}

	public static void AlgorithmRestrictionCheck(Key key, String alg) throws InvalidAlgorithmException {
		check("", alg, key);
	}

	/**
	 * A null certificate (a stored bare key) passes.
	 */
	public static void AlgorithmRestrictionCheck(Certificate cert) throws InvalidAlgorithmException {
		AlgorithmRestrictionCheckWithAlias(cert, null);
	}

	public static void AlgorithmRestrictionCheck(X509Certificate cert, String alg) throws InvalidAlgorithmException {
		AlgorithmRestrictionCheck(cert);
		if (cert != null)
			check("", alg, cert.getPublicKey());
	}

	/**
	 * Checks the signature algorithm and the public key of the certificate; the alias (or, without
	 * one, the subject) names the certificate in the message.
	 */
	public static void AlgorithmRestrictionCheckWithAlias(Certificate cert, String alias) throws InvalidAlgorithmException {
		if (cert == null)
			return;
		String sigAlg = null;
		String name = alias;
		if (cert instanceof X509Certificate) {
			sigAlg = ((X509Certificate) cert).getSigAlgName();
			if (name == null)
				name = ((X509Certificate) cert).getSubjectX500Principal().getName();
		}
		check("Certificate " + name + ": ", sigAlg, cert.getPublicKey());
	}

	/**
	 * Applies the rules to an algorithm name, a key, or both, and throws for a refused one unless
	 * the security mode is 1.
	 */
	private static void check(String prefix, String alg, Key key) throws InvalidAlgorithmException {
		if (SCISecurityMode.SECURITY_MODE == 1)
			return;
		int result;
		if (alg == null)
			result = RULES.permits(primitivesOf(key.getAlgorithm()), key);
		else if (key == null)
			result = RULES.permits(primitivesOf(alg), alg, null);
		else
			result = RULES.permits(primitivesOf(alg), alg, key, null);

		if (result == KEY_TOO_SHORT)
			throw new InvalidAlgorithmException(prefix + key.getAlgorithm() + " key of " + keySize(key)
					+ " bits is shorter than NIST SP800-131a allows", result);
		if (result != PERMITTED)
			throw new InvalidAlgorithmException(prefix + "Algorithm " + (alg != null ? alg : key.getAlgorithm())
					+ " is not allowed by NIST SP800-131a", result);
	}

	/**
	 * The primitive an algorithm name stands for: "xxxwithyyy" is a signature, SHA and MD names are
	 * digests, RSA alone is key transport, anything else a cipher.
	 */
	private static Set<CryptoPrimitive> primitivesOf(String alg) {
		String name = alg.toUpperCase(Locale.ROOT);
		if (name.contains("WITH"))
			return EnumSet.of(CryptoPrimitive.SIGNATURE);
		if (name.startsWith("SHA") || name.startsWith("MD"))
			return EnumSet.of(CryptoPrimitive.MESSAGE_DIGEST);
		if (name.equals("RSA"))
			return EnumSet.of(CryptoPrimitive.PUBLIC_KEY_ENCRYPTION);
		return EnumSet.of(CryptoPrimitive.BLOCK_CIPHER);
	}

	/**
	 * Key size in bits, 0 when it cannot be told (secret keys, keys held in a device).
	 */
	private static int keySize(Key key) {
		if (key instanceof RSAKey)
			return ((RSAKey) key).getModulus().bitLength();
		if (key instanceof DSAKey && ((DSAKey) key).getParams() != null)
			return ((DSAKey) key).getParams().getP().bitLength();
		if (key instanceof DHKey)
			return ((DHKey) key).getParams().getP().bitLength();
		if (key instanceof ECKey)
			return ((ECKey) key).getParams().getOrder().bitLength();
		return 0;
	}

	/**
	 * The SP800-131a rules. Algorithm names may also be given as OIDs known to AlgMapping.
	 */
	private static class SP800131aConstraints implements AlgorithmConstraints {

		private static final Set<String> REFUSED = Set.of("MD2", "MD4", "MD5", "DES", "RC2", "RC4");

		public int permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
			for (AlgMapping mapping : AlgMapping.values())
				if (algorithm.equals(mapping.getOID()))
					algorithm = mapping.getPrintableName();
			// "PBEWithMD5AndDES" gives PBE, MD5, DES; "SHA-1withRSA" gives SHA1, RSA
			for (String part : algorithm.toUpperCase(Locale.ROOT).replace("-", "").split("WITH|AND|/")) {
				if (REFUSED.contains(part))
					return ALGORITHM_NOT_ALLOWED;
				if (primitives.contains(CryptoPrimitive.SIGNATURE) && (part.equals("SHA1") || part.equals("SHA")))
					return ALGORITHM_NOT_ALLOWED;
			}
			return PERMITTED;
		}

		public int permits(Set<CryptoPrimitive> primitives, Key key) {
			int result = permits(primitives, key.getAlgorithm(), (AlgorithmParameters) null);
			if (result != PERMITTED)
				return result;
			int size = keySize(key);
			int minimum = (key instanceof ECKey) ? 224 : 2048;
			return (size != 0 && size < minimum) ? KEY_TOO_SHORT : PERMITTED;
		}

		public int permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
			int result = permits(primitives, algorithm, parameters);
			if (result != PERMITTED || key == null)
				return result;
			return permits(EnumSet.noneOf(CryptoPrimitive.class), key);
		}
	}
}
