package com.obbenor.security.control;

import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.provider.SCIRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption with raw key and IV bytes: the symmetric counterpart of SCIKeyTransport.
 * The cipher comes from SCICipher, keys from SCIKeyGenerator and IVs from SCIRandom. One instance
 * serves one caller at a time.
 */
public class SCISymmetricCipher {

	private final String m_sAlgorithm;
	private final Cipher m_CipherObject;

	private SCISymmetricCipher(String sAlgorithm, Cipher cipher) {
		m_sAlgorithm = sAlgorithm;
		m_CipherObject = cipher;
	}

	public static SCISymmetricCipher getInstance(String sAlgorithm, String sMode, String sPadding)
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmException {
		SCICrypto.AlgorithmRestrictionCheck(sAlgorithm);
		return new SCISymmetricCipher(sAlgorithm, SCICipher.getInstance(sAlgorithm + "/" + sMode + "/" + sPadding));
	}

	/**
	 * A new random key of the generator's default length.
	 */
	public byte[] generateRawKeyBytes() throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator kg = SCIKeyGenerator.getInstance(m_sAlgorithm);
		kg.init(SCIRandom.getRandom());
		return kg.generateKey().getEncoded();
	}

	/**
	 * A new random IV of one cipher block.
	 */
	public byte[] generateRawIVBytes() {
		byte[] iv = new byte[m_CipherObject.getBlockSize()];
		SCIRandom.getRandom().nextBytes(iv);
		return iv;
	}

	public void initEncryption(byte[] iv, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException {
		m_CipherObject.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, m_sAlgorithm), new IvParameterSpec(iv));
	}

	public void initDecryption(byte[] iv, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException {
		m_CipherObject.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, m_sAlgorithm), new IvParameterSpec(iv));
	}

	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return m_CipherObject.doFinal(input);
	}
}
