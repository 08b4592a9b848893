/*
 * Carries one verification's outcome in public fields that callers set directly; each field starts
 * false or null.
 */
package com.obbenor.security.provider;

import java.security.cert.X509Certificate;

/**
 * The outcome of a certificate verification (SCICertVerifier, CertificateInfoBase.verify).
 */
public class SCICertVerifyResult {

	public boolean bIsSelfSigned = false;
	public boolean bIsVerified = false;
	public boolean bisRevoked = false;
	public X509Certificate[] IssuerCertChain = null;
	public String sRevokationReasonAndDate = null;

	public SCICertVerifyResult() {
	}

	/**
	 * Sets only the verified flag; the self-signed, revoked, chain and reason fields keep their
	 * defaults.
	 */
	public SCICertVerifyResult(boolean verified) {
		bIsVerified = verified;
	}
}
