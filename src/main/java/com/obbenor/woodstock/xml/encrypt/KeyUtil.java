package com.obbenor.woodstock.xml.encrypt;

import com.obbenor.security.control.SCIKeyGenerator;
import com.obbenor.security.control.SCISecretKeyFactory;
import com.obbenor.security.kcapi.CertificateHeldException;
import com.obbenor.security.kcapi.CertificateRevokedException;
import com.obbenor.security.kcapi.IssuerNotFoundException;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class KeyUtil {

	private String dnInfo;

	/**
	 * Set the distinguished name inforamtion to reference later
	 *
	 * @param dn
	 */
	public void setDNInfo(String dn) {
		dnInfo = dn;
	}
	
	/**
	 * returns the distinguished name inforamtion
	 *
	 * @return dnInfo
	 */
	public String getDNInfo() {
		return dnInfo;
	} 
	
	/**
	 * Generates the secret key
	 *
	 * @param algo
	 * @return key
	 * @throws KeyUtilException
	 */
	public Key generateSecretKey(String algo) throws KeyUtilException {

		try { // Generate a secret key using the specified algorithm
			// Failures such as an unknown algorithm surface as KeyUtilException.
			KeyGenerator KG = SCIKeyGenerator.getInstance(algo);
			return KG.generateKey();

		} catch (Exception e) {
			throw new KeyUtilException(e.getMessage());
		}
	}

	
	/**
	 * Generates the secret key using the specified algorithm and symmetric
	 * key bytes
	 *
	 * @param algo
	 * @param decodedKey
	 * @return
	 * @throws KeyUtilException
	 */
	public SecretKey generateSecretKey(String algo, byte[] decodedKey)
				throws KeyUtilException { // Generate a secret key using the
        
		SecretKey sKey = null;

		try { 					  // specified algorithm and symmetric key bytes        
			SecretKeyFactory keyFactory = SCISecretKeyFactory.getInstance(algo);
			// The bytes are always wrapped as a DESede spec, whatever algo names. DESedeKeySpec
			// uses the first 24 bytes and rejects shorter arrays.
			DESedeKeySpec dkSpec = new DESedeKeySpec(decodedKey);
			sKey = keyFactory.generateSecret(dkSpec);
		} catch (Exception e) {
			System.out.println("Unable to generate/set the decryption key.");
			throw new KeyUtilException(e.getMessage());
		}

		return sKey;
	}
   

	/**
	 * Returns the public key of the trusted certificate with the given alias
	 * and stores its distinguished name
	 *
	 * @param alias
	 * @return
	 * @throws KeyUtilException
	 */
	public PublicKey getTrustedCert(String alias) throws KeyUtilException {

		PublicKey publicKey = null;
		X509Certificate cert = null;
		String objectId = null;

		try { 		
			objectId = getTrustedCertObjectId(alias);
			if (objectId == null) {
				throw new KeyUtilException("Could not find trusted certificate: " + alias);
			}
			TrustedCertificateInfo pki = new TrustedCertificateInfo(objectId);
			cert = (X509Certificate)pki.getRawCertificate();
			SCICrypto.AlgorithmRestrictionCheck(cert);
			// This local shadows the field. The setter stores it, so each successful call
			// overwrites the DN held by this instance.
			String dnInfo = parseDN(cert.getSubjectDN().toString());
			setDNInfo(dnInfo);

		} catch (CertificateException cex) { // Generate KeyUtility Exception
			throw new KeyUtilException(cex.getMessage());
		} catch (InvalidAlgorithmException e) {
			throw new KeyUtilException(alias + " cert is not NIST NIST SP800-131a compliant. " + e.getMessage());
		} catch (Exception ex) {
			throw new KeyUtilException(ex.getMessage());
		}

		// Return the certificate's public key
		publicKey = cert.getPublicKey();
		// The cert is non-null here, because any failure in the try has already thrown.
		if (publicKey == null) {
			throw new KeyUtilException("Could not get a public key: " + objectId);
		}
		return publicKey;
   }

	/**
	 * Returns the private key stored under the given alias
	 *
	 * @param alias
	 * @return private key
	 * @throws KeyUtilException
	 */
	public PrivateKey getPrivateKey(String alias) throws KeyUtilException { 

		// This call is outside the try, so anything it throws is not reworded.
		PrivateKeyInfo pki = PrivateKeyInfo.getInstanceByName(null, alias);
		if (pki == null) {
			throw new KeyUtilException("Could not get a key: " + alias);
		}
		PrivateKey privateKey = null;
		X509Certificate cert = null;

		try { 
			privateKey = pki.getPrivateKey();
			cert = (X509Certificate)pki.getCertificate();
			SCICrypto.AlgorithmRestrictionCheck(cert);

		} 
		catch (java.security.cert.CertificateExpiredException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " Certificate expired");
		} 
		catch (java.security.cert.CertificateNotYetValidException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " Certificate not yet valid");
		} 
		catch (CertificateException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " Certificate revoked or invalid");
		} 
		catch (CertificateHeldException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " Certificate held");
		} 
		catch (CertificateRevokedException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " Certificate revoked");
		} 
		catch (IssuerNotFoundException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " Unable to verify certificate - issuer not found");
		}
		catch (InvalidAlgorithmException e) {
			throw new KeyUtilException("Could not get a key: " + alias + " cert is not NIST NIST SP800-131a compliant. " + e.getMessage());
		}

		if (privateKey == null) {
			throw new KeyUtilException("Could not get a key: " + alias);
		}
		return privateKey;
	}
   
	/**
	 * parses the distinguished name data
	 *
	 * @param dndata
	 * @return the normalized distinguished name
	 */
	public final String parseDN(String dndata) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer toks = new StringTokenizer(dndata, "=");

		// Split the data at each '='
		ArrayList aList = new ArrayList();
		while (toks.hasMoreTokens()) {
			String s = toks.nextToken();
			aList.add(s);
		}

		// Lookup the name and alter if needed,
		// lookup the value and alter if needed
		// and combine them together
		for (int i = 0; i < aList.size() - 1; i++) {
			String tmpName = (String)aList.get(i);
			String tmpValue = (String)aList.get(i + 1);
			String name = null;
			String value = null;

			// Get the name in first entry
			int pos = tmpName.lastIndexOf(',');
			if (pos >= 0) { // Get the name
				name = (tmpName.substring(pos + 1)).trim();
			} else {
				name = tmpName.trim();
			}
			// Get the value
			pos = tmpValue.lastIndexOf(',');
			if (pos >= 0) { // Get the value
				value = (tmpValue.substring(0, pos)).trim();
			} else {
                		value = tmpValue.trim();
			}

			// Check if the name needs to be altered
			if (name.compareToIgnoreCase("COMMONNAME") == 0 ||
					name.compareToIgnoreCase("CN") == 0) {
				name = "CN";
			} else if (name.compareToIgnoreCase("ORGANIZATIONUNIT") == 0 ||
					name.compareToIgnoreCase("OU") == 0) {
				name = "OU";
			} else if (name.compareToIgnoreCase("ORGANIZATION") == 0 ||
					name.compareToIgnoreCase("O") == 0) {
				name = "O";
			} else if (name.compareToIgnoreCase("LOCALITY") == 0 ||
					name.compareToIgnoreCase("L") == 0) {
				name = "L";
			} else if (name.compareToIgnoreCase("STATEORPROVINCE") == 0 ||
					name.compareToIgnoreCase("ST") == 0) {
				name = "ST";
			} else if (name.compareToIgnoreCase("EMAILADDRESS") == 0) {
				name = "EMAILADDRESS";
			} else if (name.compareToIgnoreCase("COUNTRY") == 0 ||
					name.compareToIgnoreCase("C") == 0) {
				name = "C";
			}
			sb.append(name + "=" + value + ", ");
		}

		// Remove the trailing comma and space
		String sbString = sb.toString();
		// Drops the ", " added after the last pair. Input that is empty or has no '=' appends
		// nothing, so the empty result is returned as is.
		if (sbString.length() < 2) {
			return sbString;
		}
		return sbString.substring(0, sbString.length() - 2);
	}

	/**
	 * Gets the object id of the Trusted Cert by alias
	 *
	 * @param alias
	 * @return objectId
	 */
	private String getTrustedCertObjectId(String alias) { 
		// Returns null when no row matches or on any error. Errors are logged, not thrown.
		Connection conn = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		String msg = null;
		String objectId = null;

		try {
			conn = Conn.getConnection();
			if(conn != null) {
				pstmt1 = conn.prepareStatement( "SELECT OBJECT_ID FROM TRUSTED_CERT_INFO WHERE NAME = ?" );
			}
			if(pstmt1 != null) {
				pstmt1.setString(1, alias);
				rs = pstmt1.executeQuery();
			}
			
			// With no connection, rs is null. The resulting NullPointerException is caught and
			// logged below.
			if (rs.next()) {
				// Only the first matching row is used.
				objectId = rs.getString(1);
			}
			
		} catch (SQLException se) {
			msg = "KeyUtil.getTrustedCertObjectId() caught SQLException.";
			LogService.out.logException(msg, se);
		} catch (Exception e) {
			msg = "KeyUtil.getTrustedCertObjectId() caught Exception.";
			LogService.out.logException(msg, e);
		} finally {
			// be sure to close everything in a finally
			try {

				// Closes in reverse order of opening. The connection goes back through
				// Conn.freeConnection rather than close.
				if (rs != null) {
					rs.close();
				}
				if (pstmt1 != null) {
					pstmt1.close();
				}
				if (conn != null) {
					Conn.freeConnection(conn);
				}
			} catch (Exception se) {
				msg = "KeyUtil.updPersistLevel() caught Exception cleaning up.";
				LogService.out.logException(msg, se);
			}
		}
		return objectId;
	}

}
