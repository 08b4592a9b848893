/*
 * Holds one parsed certificate in a final field that each constructor sets once, and no method
 * changes it afterwards, so every getter answers from the same certificate. A parse failure
 * surfaces from the constructors as CertificateException, so a built object always holds a
 * certificate. Validity checks and signature verification run on the inner certificate, which
 * throws its own exceptions straight through.
 */
package com.obbenor.security.keystoreprovider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate read from DER or PEM; the platform's X.509 CertificateFactory parses it and
 * every call is handed on to the parsed certificate.
 */
public class SCIX509Cert extends X509Certificate {

	/**
	 * The parsed certificate that every override reads; only the stream constructor assigns it.
	 */
	private final X509Certificate m_Cert;

	public SCIX509Cert(InputStream in) throws CertificateException {
		// generateCertificate reads the first certificate from the stream, and the cast holds
		// because the X.509 factory yields X509Certificate objects. An empty or malformed stream
		// throws CertificateException, so no half-built object results.
		m_Cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	public SCIX509Cert(byte[] encoded) throws CertificateException {
		// The whole array becomes one stream, so the bytes may be DER or PEM; only the first
		// certificate in them is used.
		this(new ByteArrayInputStream(encoded));
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		m_Cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		m_Cert.checkValidity(date);
	}

	public int getVersion() {
		return m_Cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return m_Cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return m_Cert.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return m_Cert.getSubjectDN();
	}

	public X500Principal getIssuerX500Principal() {
		return m_Cert.getIssuerX500Principal();
	}

	public X500Principal getSubjectX500Principal() {
		return m_Cert.getSubjectX500Principal();
	}

	public Date getNotBefore() {
		return m_Cert.getNotBefore();
	}

	public Date getNotAfter() {
		return m_Cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return m_Cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return m_Cert.getSignature();
	}

	public String getSigAlgName() {
		return m_Cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return m_Cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return m_Cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return m_Cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return m_Cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return m_Cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return m_Cert.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return m_Cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return m_Cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return m_Cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return m_Cert.getExtensionValue(oid);
	}

	/**
	 * equals and hashCode are not overridden here, so the inherited Certificate versions compare
	 * these encoded bytes; two wrappers of the same encoding are therefore equal.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		return m_Cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		m_Cert.verify(key);
	}

	/**
	 * sigProvider picks which provider's Signature implementation checks the signature; an unknown
	 * provider name throws NoSuchProviderException.
	 */
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		m_Cert.verify(key, sigProvider);
	}

	public PublicKey getPublicKey() {
		return m_Cert.getPublicKey();
	}

	/**
	 * Returns the inner certificate's own description, which says nothing about the wrapper.
	 */
	public String toString() {
		return m_Cert.toString();
	}
}
