/*
 * Wraps a JDK CertificateFactory so that parsed certificates go through the inherited
 * AlgorithmRestrictionCheck before they are returned. The constructor is private, so the static
 * getInstance methods are the only way to build one; they delegate to
 * CertificateFactory.getInstance and keep the result in cf. The generate methods without a flag
 * pass legacy as false, so the check runs by default and callers skip it by passing true. CRL
 * parsing and the type, provider and path-encoding queries go straight to cf with no check.
 */
package com.obbenor.security.nist;

import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

public class SCICertificateFactory extends SCICrypto {

	private CertificateFactory cf;

	private SCICertificateFactory(CertificateFactory cf) {
		this.cf = cf;
	}

	public final static SCICertificateFactory getInstance(String type) 
	throws CertificateException {

		CertificateFactory cf = CertificateFactory.getInstance(type);
		return new SCICertificateFactory(cf);
	}
	
    public final static SCICertificateFactory getInstance(String type, 
        String provider) throws CertificateException, NoSuchProviderException {

        CertificateFactory cf = CertificateFactory.getInstance(type, provider);
        return new SCICertificateFactory(cf);
    }
	
	
	public final Certificate generateCertificate(InputStream inStream) 
	throws CertificateException, InvalidAlgorithmException {
		return generateCertificate(inStream, false);
	}
	
	
	public final Certificate generateCertificate(InputStream inStream, boolean legacy) 
	throws CertificateException, InvalidAlgorithmException {
		
		// The certificate is fully parsed from the stream first, so if the check then throws, the
		// stream has already been read and the parsed certificate is dropped.
		Certificate cert = cf.generateCertificate(inStream);
		if(!legacy)
			AlgorithmRestrictionCheck(cert);
		return cert;
	}
	
	public final Collection<? extends Certificate> generateCertificates(InputStream inStream)
	throws CertificateException, InvalidAlgorithmException{
		return generateCertificates(inStream, false);
	}
	
	
	public final Collection<? extends Certificate> generateCertificates(InputStream inStream, boolean legacy)
	throws CertificateException, InvalidAlgorithmException{
		// All certificates are parsed before any is checked, and the first one that fails throws,
		// so the caller gets no collection at all even if earlier entries passed; with legacy true
		// the loop still runs but does nothing.
		Collection<? extends Certificate> certs = cf.generateCertificates(inStream);
		Iterator<? extends Certificate> i = certs.iterator();
		while(i.hasNext()) {
			Certificate cert = i.next();
			if(!legacy)
				AlgorithmRestrictionCheck(cert);
		}
		return certs;
	}
	
	public Provider getProvider()
	{
		return cf.getProvider();
	}
	
	public String getType()
	{
		return cf.getType();
	}

	
	public Iterator<String> getCertPathEncodings() {
		return cf.getCertPathEncodings();
	}
	
	public CRL generateCRL(InputStream inStream) throws CRLException {
		return cf.generateCRL(inStream);
	}
	
	public Collection<? extends CRL> generateCRLs(InputStream inStream) throws CRLException {
		return cf.generateCRLs(inStream);
	}
}
