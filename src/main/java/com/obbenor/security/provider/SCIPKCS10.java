package com.obbenor.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A PKCS#10 certificate signing request for a key pair and a subject DN, signed with a Signature
 * the caller has initialised for signing, and written as "CERTIFICATE REQUEST" PEM.
 */
public class SCIPKCS10 {

	private String m_ssName = null;
	private PKCS10CertificationRequest m_Request = null;

	/**
	 * The subject, an RFC 2253 DN such as "CN=host,O=Example,C=US".
	 */
	public void setName(String dn) {
		m_ssName = dn;
	}

	public void genCSR(KeyPair kp, final Signature signature) {
		final AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find(signature.getAlgorithm());
		final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
		ContentSigner signer = new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algId;
			}

			public OutputStream getOutputStream() {
				return tbs;
			}

			public byte[] getSignature() {
				try {
					signature.update(tbs.toByteArray());
					return signature.sign();
				} catch (SignatureException e) {
					throw new RuntimeOperatorException("Unable to sign the certificate request", e);
				}
			}
		};
		m_Request = new JcaPKCS10CertificationRequestBuilder(new X500Principal(m_ssName), kp.getPublic()).build(signer);
	}

	/**
	 * The request as PEM text.
	 */
	public String save() throws IOException {
		StringWriter sw = new StringWriter();
		write(sw);
		return sw.toString();
	}

	/**
	 * Writes the PEM text to the file; false when it cannot be written.
	 */
	public boolean save(String file) {
		try (FileWriter fw = new FileWriter(file)) {
			write(fw);
			return true;
		} catch (IOException e) {
			SCILogger.logException("Unable to write the certificate request to " + file, e);
			return false;
		}
	}

	private void write(Writer w) throws IOException {
		JcaPEMWriter pw = new JcaPEMWriter(w);
		pw.writeObject(m_Request);
		pw.flush();
	}
}
