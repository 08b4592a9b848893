package com.obbenor.security.provider;

import com.obbenor.security.control.SCICipher;
import com.obbenor.security.control.SCISecretKeyFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of short secrets such as passphrases. PBKDF2 with HMAC-SHA256 derives
 * an AES-256 key from the password, salt and iteration count; AES/GCM encrypts and authenticates,
 * so decrypting with a wrong password fails. The blob describes itself: version (1 byte),
 * iteration count (int), salt length (short) and salt, IV length (short) and IV, then the cipher
 * text with its tag. The header is authenticated too.
 */
public class SCIPBEWrapper {

	private static final int VERSION = 1;
	private static final String KDF = "PBKDF2WithHmacSHA256";
	private static final String CIPHER = "AES/GCM/NoPadding";

	private byte[] m_bBlob = null;

	public SCIPBEWrapper() {
	}

	/**
	 * For decrypt: a blob made by encrypt.
	 */
	public SCIPBEWrapper(byte[] encodedBlob) {
		m_bBlob = encodedBlob;
	}

	public byte[] encrypt(int iterations, byte[] password, byte[] salt, byte[] plain) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[12];
		SCIRandom.getRandom().nextBytes(iv);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeByte(VERSION);
		out.writeInt(iterations);
		out.writeShort(salt.length);
		out.write(salt);
		out.writeShort(iv.length);
		out.write(iv);
		Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, password, salt, iterations, iv, bos.toByteArray());
		out.write(cipher.doFinal(plain));
		return bos.toByteArray();
	}

	/**
	 * Throws (AEADBadTagException) when the password is not the one the blob was made with.
	 */
	public byte[] decrypt(byte[] password) throws GeneralSecurityException, IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_bBlob));
		if (in.readByte() != VERSION)
			throw new IOException("Unknown encrypted data format");
		int iterations = in.readInt();
		byte[] salt = new byte[in.readUnsignedShort()];
		in.readFully(salt);
		byte[] iv = new byte[in.readUnsignedShort()];
		in.readFully(iv);
		int headerLen = m_bBlob.length - in.available();
		Cipher cipher = initCipher(Cipher.DECRYPT_MODE, password, salt, iterations, iv, Arrays.copyOf(m_bBlob, headerLen));
		return cipher.doFinal(m_bBlob, headerLen, m_bBlob.length - headerLen);
	}

	private static Cipher initCipher(int mode, byte[] password, byte[] salt, int iterations, byte[] iv, byte[] header)
			throws GeneralSecurityException {
		// every byte becomes one char, so any password bytes are kept as they are
		char[] chars = new char[password.length];
		for (int i = 0; i < password.length; i++)
			chars[i] = (char) (password[i] & 0xff);
		PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 256);
		byte[] key = SCISecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
		spec.clearPassword();
		Cipher cipher = SCICipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		cipher.updateAAD(header);
		return cipher;
	}
}
