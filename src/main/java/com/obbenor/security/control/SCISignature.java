/*
 * Builds a JCA Signature for a key held by an SCIKeyReference, wraps it, and exposes signing and
 * verifying through it. A factory method calls a private constructor, which turns either a single
 * "HASHwithKEY" algorithm name or a list of hash names into candidate hashes. The constructor then
 * calls init, which tries each hash in order with the key's signature type and keeps the first
 * Signature that can be created. The provider is chosen by the static FIPS settings read from
 * Controller. Callers must call initSign or initVerify before update, sign or verify.
 */
package com.obbenor.security.control;

import com.obbenor.security.kcapi.CertificateHeldException;
import com.obbenor.security.kcapi.CertificateRevokedException;
import com.obbenor.security.kcapi.IssuerNotFoundException;
import com.obbenor.security.log.CryptoLogger;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.nist.SCISecurityMode;
import com.obbenor.security.provider.SCIRandom;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAPublicKeySpec;

public class SCISignature extends SCICrypto {

	private static final Logger LOG = CryptoLogger.get();
	private static String HASH_DEFAULT = "SHA1";
	/**
	 * The FIPS flag, FIPS provider name and supported hash list are read once, when the class
	 * loads.
	 */
	private static boolean fipsMode = Controller.getFIPSMode();
	private static String fipsProvider = Controller.getFIPSProvider();
	private static String[] hashList = Controller.getSupportedHashList();
	/**
	 * Per-instance state set by the constructor and init: the key source, the chosen Signature,
	 * the candidate hashes, the providers, and the hash and full algorithm name actually used.
	 */
	private SCIKeyReference keyReference;
	private Signature signature;
	private String[] myHashList;
	private String keyStoreProvider;
	private String signatureProvider;
	private String hashUsed;
	private String reqAlgorithm; 
	private String sigAlgorithm;
	
	/**
	 * Static lookup that bypasses the key-based logic: when the security mode equals 2 or 3 the
	 * restriction check runs and then the default provider lookup, otherwise FIPS mode forces the
	 * configured FIPS provider.
	 */
	public static Signature getInstance(String algorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmException {
		if (SCISecurityMode.SECURITY_MODE == 3 || 
				SCISecurityMode.SECURITY_MODE == 2)
			{
				AlgorithmRestrictionCheck(algorithm);
				return Signature.getInstance(algorithm);
			}
		else if (fipsMode)
			{
			return Signature.getInstance(algorithm, fipsProvider);
			}
		else
			{
				return Signature.getInstance(algorithm);
			}
	}
	
	public static SCISignature getInstance(SCIKeyReference keyReference, boolean legacy) throws NoSuchAlgorithmException,
	NoSuchProviderException, InvalidParameterSpecException, InvalidKeyException,
	java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
	CertificateException, CertificateExpiredException, CertificateNotYetValidException,
	CertificateHeldException, CertificateRevokedException, IssuerNotFoundException, InvalidKeyException, InvalidAlgorithmException {
		// Uses the class-wide supported hash list captured from Controller as the candidates.
		return new SCISignature(keyReference, hashList, legacy);
	}
	
	public static SCISignature getInstance(SCIKeyReference keyReference, String[] myHashList, boolean legacy) throws NoSuchAlgorithmException, NoSuchProviderException,
	InvalidParameterSpecException, InvalidKeyException,
	java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
	CertificateException, CertificateExpiredException, CertificateNotYetValidException,
	CertificateHeldException, CertificateRevokedException, IssuerNotFoundException, InvalidKeyException, InvalidAlgorithmException {
		return new SCISignature(keyReference, myHashList, legacy);
	}

	public static SCISignature getInstance(SCIKeyReference keyReference, String[] myHashList) throws NoSuchAlgorithmException, NoSuchProviderException,
	InvalidParameterSpecException, InvalidKeyException,
	java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
	CertificateException, CertificateExpiredException, CertificateNotYetValidException,
	CertificateHeldException, CertificateRevokedException, IssuerNotFoundException, InvalidKeyException, InvalidAlgorithmException {
		return new SCISignature(keyReference, myHashList, false);
	}

	public static SCISignature getInstance(SCIKeyReference keyReference, String algorithm, boolean legacy) throws NoSuchAlgorithmException,
	NoSuchProviderException, InvalidParameterSpecException, InvalidKeyException,
	java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
	CertificateException, CertificateExpiredException, CertificateNotYetValidException,
	CertificateHeldException, CertificateRevokedException, IssuerNotFoundException, InvalidKeyException, InvalidAlgorithmException {
		return new SCISignature(keyReference, algorithm, legacy);
	}

	public static SCISignature getInstance(SCIKeyReference keyReference, String algorithm) throws NoSuchAlgorithmException,
	NoSuchProviderException, InvalidParameterSpecException, InvalidKeyException,
	java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
	CertificateException, CertificateExpiredException, CertificateNotYetValidException,
	CertificateHeldException, CertificateRevokedException, IssuerNotFoundException, InvalidKeyException, InvalidAlgorithmException {
		return new SCISignature(keyReference, algorithm, false);
	}

	/**
	 * The restriction check on key and algorithm is skipped when legacy is true; the lookup then
	 * goes only to the named provider.
	 */
	private static Signature getOneInstance(Key key,
			String alg, String provider, boolean legacy) throws InvalidAlgorithmException, NoSuchAlgorithmException, NoSuchProviderException
	{
		if (!legacy) {
		AlgorithmRestrictionCheck(key, alg);
		}
		Signature sig = Signature.getInstance(alg, provider);
		return sig;
	}

	/**
	 * Same as the overload above, but lets the JCA pick the first provider that supports the
	 * algorithm.
	 */
	private static Signature getOneInstance(Key key, String alg, boolean legacy) throws InvalidAlgorithmException, NoSuchAlgorithmException, NoSuchProviderException
	{
		if (!legacy) {
		AlgorithmRestrictionCheck(key, alg);
		}
		Signature sig = Signature.getInstance(alg);
		return sig;
	}

	private SCISignature(SCIKeyReference keyReference, String algorithm, boolean legacy)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidParameterSpecException, InvalidKeyException,
			java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
			CertificateException, CertificateExpiredException,
			CertificateNotYetValidException, CertificateHeldException,
			CertificateRevokedException, IssuerNotFoundException,
			InvalidKeyException, InvalidParameterException, InvalidAlgorithmException {
		this.keyReference = keyReference;
		if (this.keyReference == null) {
			throw new InvalidParameterException("keyReference can not be null");
		}
		this.reqAlgorithm = algorithm;
		// A null algorithm leaves myHashList unset, so init falls back to the default hash.
		if (reqAlgorithm != null) {
			String tmpHashType = getHashType(reqAlgorithm);
			if (LOG.debug) {
				LOG.logDebug("the hash is " + tmpHashType);
			}
			if (tmpHashType != null) {
				this.myHashList = new String[1];
				myHashList[0] = tmpHashType;
			}
			String tmpKeyType = getKeyType(reqAlgorithm);
			if (LOG.debug) {
				LOG.logDebug("the key type is " + tmpKeyType);
			}
			// The requested key part must match the key reference's type, e.g. "SHA256withECDSA"
			// with an EC key gives "ECDSA" on both sides. A name without "with" yields a null key
			// type, and equalsIgnoreCase(null) is false, so such a name is rejected here.
			if (!getSignatureKeyType(keyReference.getKeyType()).equalsIgnoreCase(tmpKeyType)) {
				throw new InvalidKeyException("Invalid key type " + tmpKeyType);
			}
		}
		this.keyStoreProvider = keyReference.getKeyStoreProvider();
		this.signatureProvider = keyReference.getSignatureProvider();
		init(keyReference.getKeyType(), legacy);
	}

	private static String getKeyType (String reqAlgorithm) {
		String WITH = "WITH";
		// Upper case is used only to find the separator, and the substring comes from the original
		// string: "SHA256withRSA" gives index 6, so substring(10) is "RSA", and "sha1WithRsa"
		// gives "Rsa".
		int index = reqAlgorithm.toUpperCase().indexOf(WITH);
		if (index > -1) {
			return reqAlgorithm.substring(index+WITH.length());
		}
		return null;
	}

	/**
	 * The key part of a signature algorithm name for a key type: EC keys sign as "ECDSA".
	 */
	public static String getSignatureKeyType(String keyType) {
		return "EC".equalsIgnoreCase(keyType) ? "ECDSA" : keyType;
	}

	private static String getHashType (String reqAlgorithm) {
		String WITH = "WITH";
		int index = reqAlgorithm.toUpperCase().indexOf(WITH);
		if (index > -1) {
			// Returns the text before the separator, e.g. "SHA256" from "SHA256withRSA".
			return reqAlgorithm.substring(0, index);
		}
		return null;
	}
	
	private SCISignature(SCIKeyReference keyReference, String[] hashList, boolean legacy)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidParameterSpecException, InvalidKeyException,
			java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
			CertificateException, CertificateExpiredException,
			CertificateNotYetValidException, CertificateHeldException,
			CertificateRevokedException, IssuerNotFoundException,
			InvalidKeyException, InvalidParameterException, InvalidAlgorithmException {
		this.keyReference = keyReference;
		if (keyReference == null) {
			throw new InvalidParameterException("keyReference can not be null");
		}
		// The caller's array is stored as given, and init may replace a null or empty one with the
		// default.
		this.myHashList = hashList;
		this.keyStoreProvider = keyReference.getKeyStoreProvider();
		this.signatureProvider = keyReference.getSignatureProvider();
		init(keyReference.getKeyType(), legacy);
	}

	private void init(String keyType, boolean legacy) throws NoSuchAlgorithmException,
	NoSuchProviderException, InvalidParameterSpecException, InvalidKeyException,
	java.security.spec.InvalidParameterSpecException, java.security.InvalidAlgorithmParameterException,
	CertificateException, CertificateExpiredException, CertificateNotYetValidException,
	CertificateHeldException, CertificateRevokedException, IssuerNotFoundException, InvalidKeyException, InvalidAlgorithmException {
		if (LOG.debug) {
			LOG.logDebug(" the key type " + keyType);
		}
		// use default
		if (myHashList == null || myHashList.length == 0) {
			this.myHashList = new String[1];
			myHashList[0] = HASH_DEFAULT;
		}
		if (!fipsMode) {
		for (int j = 0; j < myHashList.length; j++) {
			if (LOG.debug) {
				LOG.logDebug("hash " + myHashList[j]);
			}
			// Builds the full name from hash and key type, e.g. "SHA512" with an EC key gives
			// "SHA512withECDSA".
			sigAlgorithm = myHashList[j] + "with" + getSignatureKeyType(keyType);
			try {
				if (signatureProvider != null) {
					this.signature = getOneInstance(keyReference.retrieveKey(), sigAlgorithm, signatureProvider, legacy);
				}
				else {
					this.signature = getOneInstance(keyReference.retrieveKey(), sigAlgorithm, legacy);
				}
				// hashUsed and the Signature are kept only for the first candidate that is
				// created, and the return skips the rest.
				hashUsed = myHashList[j];
				if (LOG.debug) {
					LOG.logDebug(" Signature is provided by " + this.signature.getProvider());
				}
				return;
			} catch (NoSuchAlgorithmException e) {
				LOG.logException("Problem instantiating " + myHashList[j], e);
			}
		}
		}
		else {
				// With no provider on the key reference, FIPS mode uses the configured FIPS
				// provider, and this also changes what getProvider returns.
				if (this.signatureProvider == null)
					this.signatureProvider = fipsProvider;
				for (int j = 0; j < myHashList.length; j++) {
					sigAlgorithm = myHashList[j] + "with" + getSignatureKeyType(keyType);
					try {
						// Only the FIPS provider, compared without case, or a provider that
						// Controller accepts as another FIPS signature provider may be used. When
						// the names match, the configured spelling of the FIPS provider is passed
						// instead of the caller's.
						if ((signatureProvider.compareToIgnoreCase(fipsProvider) == 0) ||
								(Controller.isOtherFIPSSignatureProvider(signatureProvider)))
							{
							this.signature = getOneInstance(keyReference.retrieveKey(), sigAlgorithm,
									(signatureProvider.compareToIgnoreCase(fipsProvider) == 0) ? fipsProvider : signatureProvider, legacy);
							}
						else
							{
								throw new NoSuchProviderException("In FIPS mode cannot use requested provider "+signatureProvider);
							}
						
						if (LOG.debug) {
							LOG.logDebug(" Signature is provided by " + this.signature.getProvider());
						}
						hashUsed = myHashList[j];
						return;
					}
					catch (NoSuchAlgorithmException e)
					{
						LOG.logException("Problem instantiating " + myHashList[j], e);
					}
					catch (NoSuchProviderException e)
					{
						LOG.logException("Problem instantiating " + sigAlgorithm, e);
						throw e;
					}
		}
		}
		// Reached when no candidate hash could be instantiated in the chosen mode.
		throw new NoSuchAlgorithmException("No requested algorithms are available");
		
	}

	/**
	 * Returns the hash picked by init, which may differ from the first one requested when earlier
	 * candidates were unavailable.
	 */
	public String getHashUsed() {
		return this.hashUsed;
	}

	public void initSign() throws SCICryptoException
	{
		try {
			// Signs with the reference's private key and the shared random source. Any failure is
			// logged and rethrown as SCICryptoException carrying only the message.
			this.signature.initSign(keyReference.retrievePrivateKey(), SCIRandom.getRandom());
		} catch (Exception e) {
			LOG.logException(e);
			throw new SCICryptoException(e.getMessage());
		}
	}

	public void initVerify() throws InvalidKeyException
	{
		try {
			PublicKey translatedKey = null;
			PublicKey pkp = keyReference.retrievePublicKey();
			translatedKey = pkp;
			String ssType = pkp.getAlgorithm();
			// RSA public keys are rebuilt from modulus and exponent through the key factory of the
			// Signature's own provider, so the verifying key is an object of that provider. If no
			// factory is returned, the original key is used.
			if ((ssType.toUpperCase().indexOf("RSA")) >= 0 )
			{
				RSAPublicKey tempKey = (RSAPublicKey)pkp;
				RSAPublicKeySpec tempSpec = new RSAPublicKeySpec(tempKey.getModulus(), tempKey.getPublicExponent());
				KeyFactory kft = SCIKeyFactory.getInstance(tempKey.getAlgorithm(), (this.signature).getProvider().getName());
				if (kft != null) {
					translatedKey = kft.generatePublic(tempSpec);
				}
			}
			this.signature.initVerify(translatedKey);
		} catch (Exception e) {
			LOG.logException(e);
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void update(byte b) throws SignatureException
	{
		// Delegates to the wrapped Signature, which throws SignatureException if neither initSign
		// nor initVerify has been called.
		this.signature.update(b);
	}

	public void update(byte[] b) throws SignatureException
	{
		this.signature.update(b);
	}

	public void update(byte[] b, int off, int len) throws SignatureException
	{
		this.signature.update(b, off, len);
	}

	public byte[] sign() throws SignatureException
	{
		return this.signature.sign();
	}

	/**
	 * The parameter shadows the field, so the field is reached through this.signature.
	 */
	public boolean verify(byte[] signature) throws SignatureException
	{
		return this.signature.verify(signature);
	}

	public String getProvider()
	{
		// Returns the configured provider name, not the wrapped Signature's provider; outside FIPS
		// mode it is null when the key reference gives none.
		return this.signatureProvider;
	}
	
	/*
	 * Return the signature algorithm string
	 */
	public String getAlgorithm()
	{
		// Holds the algorithm name built in init. After construction succeeds, it is the name that
		// was instantiated.
		return this.sigAlgorithm;
	}
	
	/**
	 * Runs sign-then-verify round trips with one RSA key pair. The first two use a hash list, and
	 * the third uses a full algorithm name.
	 */
	public static void main(String[] args) {
		try {
			byte[] b = "to be signed".getBytes();
			KeyPairGenerator kpg = SCIKeyPairGenerator.getInstance("RSA");
			kpg.initialize(1024, SCIRandom.getRandom());
			KeyPair kp = kpg.generateKeyPair();
			SCIKeyReference ref = new SCIKeyReference("sign", kp.getPrivate());
			SCISignature sign = SCISignature.getInstance(ref, new String[] { "SHA1" });
			sign.initSign();
			sign.update(b);
			byte[] signVal = sign.sign();
			// Verification needs a fresh reference holding the public key, because initVerify
			// retrieves the public key from the reference.
			ref = new SCIKeyReference("verify", kp.getPublic());
			SCISignature verify = SCISignature.getInstance(ref, new String[] { "SHA1" });
			verify.initVerify();
			verify.update(b);
			System.out.println("The result is "
					+ verify.verify(signVal));
			ref = new SCIKeyReference("sign", kp.getPrivate());
			SCISignature sign1 = SCISignature.getInstance(ref, new String[] { "SHA512" });
			sign1.initSign();
			sign1.update(b);
			byte[] signVal1 = sign1.sign();
			ref = new SCIKeyReference("verify", kp.getPublic());
			SCISignature verify1 = SCISignature.getInstance(ref, new String[] { "SHA512" });
			verify1.initVerify();
			verify1.update(b);
			System.out.println("The result is "
					+ verify1.verify(signVal1));
			ref = new SCIKeyReference("sign", kp.getPrivate());
			// Takes the algorithm-name path, so the RSA key part is checked against the key's type
			// before init runs.
			SCISignature sign2 = SCISignature.getInstance(ref, "SHA1withRSA");
			sign2.initSign();
			sign2.update(b);
			byte[] signVal2 = sign2.sign();
			ref = new SCIKeyReference("verify", kp.getPublic());
			SCISignature verify2 = SCISignature.getInstance(ref, "SHA1withRSA");
			verify2.initVerify();
			verify2.update(b);
			System.out.println("The result is "
					+ verify2.verify(signVal2));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
