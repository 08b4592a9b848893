package com.obbenor.security.provider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A key and its certificate chain as one PEM text: the password-encrypted private key followed by
 * the certificates in chain order.
 */
public class SCIKeycert {

	public static String getKeycert(PrivateKey key, X509Certificate[] chain, String password) throws Exception {
		StringBuilder sb = new StringBuilder(SCIKeyPair.savePrivateKey(key, password.getBytes()));
		for (X509Certificate cert : chain)
			sb.append(SCICertificate.saveCertificate(cert));
		return sb.toString();
	}
}
