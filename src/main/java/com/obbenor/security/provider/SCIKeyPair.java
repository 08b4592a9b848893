package com.obbenor.security.provider;

import com.obbenor.security.control.SCIKeyPairGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * Generates a key pair (RSA unless another algorithm is named) with SCIKeyPairGenerator and
 * SCIRandom, and writes private keys as password-encrypted PKCS#8 PEM.
 */
public class SCIKeyPair {

	private static final String DEFAULT_ALGORITHM = "RSA";
	private static final int PBE_ITERATIONS = 10000;
	/** Does the PKCS#8 encryption (the platform has no AES/CBC/PKCS7Padding); it is not registered. */
	private static final Provider BC = new BouncyCastleProvider();

	private final String m_ssAlgorithm;
	private KeyPair m_KeyPair = null;

	public SCIKeyPair() {
		this(DEFAULT_ALGORITHM);
	}

	public SCIKeyPair(String algorithm) {
		m_ssAlgorithm = algorithm;
	}

	public void generateKeyPair(int bits) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator kpg = SCIKeyPairGenerator.getInstance(m_ssAlgorithm);
		kpg.initialize(bits, SCIRandom.getRandom());
		m_KeyPair = kpg.generateKeyPair();
	}

	public KeyPair getKeyPair() {
		return m_KeyPair;
	}

	/**
	 * The key as "ENCRYPTED PRIVATE KEY" PEM: PKCS#8 EncryptedPrivateKeyInfo, PBES2 with
	 * PBKDF2-HMAC-SHA256 and AES-256-CBC under the password.
	 */
	public static String savePrivateKey(PrivateKey key, byte[] password) throws OperatorCreationException, IOException {
		OutputEncryptor encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
				.setPRF(PKCS8Generator.PRF_HMACSHA256)
				.setIterationCount(PBE_ITERATIONS)
				.setRandom(SCIRandom.getRandom())
				.setPassword(new String(password).toCharArray())
				.setProvider(BC)
				.build();
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter pw = new JcaPEMWriter(sw)) {
			pw.writeObject(new JcaPKCS8Generator(key, encryptor));
		}
		return sw.toString();
	}
}
