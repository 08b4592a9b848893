package com.obbenor.security.keystoreprovider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * The key store type "SCIKS": private keys with their certificate chains (and trusted
 * certificates), each key protected by its own password and the stored form by the store password.
 * It hands every call on to a PKCS#12 key store of the platform, which is also its stored form.
 */
public class SCIKeyStore extends KeyStoreSpi {

	private final KeyStore m_Store;

	public SCIKeyStore() throws KeyStoreException {
		m_Store = KeyStore.getInstance("PKCS12");
	}

	/**
	 * A call on the inner store, which is loaded whenever this one is; its "not loaded" exception
	 * cannot happen, and is passed on unchecked where the method cannot throw it.
	 */
	private interface StoreCall<T> {
		T run() throws KeyStoreException;
	}

	private static <T> T call(StoreCall<T> c) {
		try {
			return c.run();
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		m_Store.load(is, password);
	}

	@Override
	public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			m_Store.store(os, password);
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return m_Store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> m_Store.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> m_Store.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> m_Store.getCreationDate(alias));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		m_Store.setKeyEntry(alias, key, password, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		m_Store.setKeyEntry(alias, key, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		m_Store.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		m_Store.deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(() -> m_Store.aliases());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> m_Store.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(() -> m_Store.size());
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> m_Store.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> m_Store.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> m_Store.getCertificateAlias(cert));
	}
}
