/*
 * Exposes the certificate record fields of TrustedOrCACertificateInfoExportData through getters,
 * plus setters for the normalized RDNs, the modification date and user, verify-on-use, OCSP info
 * and the certificate group list. Each getter returns the stored object itself, so a caller that
 * changes a returned Date, Timestamp or list changes this record.
 */
package com.obbenor.security.kcapi;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class TrustedOrCACertificateInfoExport extends TrustedOrCACertificateInfoExportData {

    public String getSSInfoLocalTableName() {
    	return m_ssInfoLocalTableName;
    }

    public String getSSRawCertLocalTableName() {
    	return m_ssRawCertLocalTableName;
    }

    public String getSSObjectID() {
    	return m_ssObjectID;
    }

    public String getSSName() {
    	return m_ssName;
    }

    public String getSSUsername() {
    	return m_ssUsername;
    }

    public Timestamp getCreatedate() {
    	return m_Createdate;
    }

    public String getSSCannonicalIssuerRDN() {
    	return m_ssCannonicalIssuerRDN;
    }

    public String getIssuerSerial() {
    	return m_IssuerSerial;
    }

    public String getSSCannonicalSubjectRDN() {
    	return m_ssCannonicalSubjectRDN;
    }

    public String getSSEncodedKeyUsageBits() {
    	return m_ssEncodedKeyUsageBits;
    }

    public Date getNotBefore() {
    	return m_NotBefore;
    }

    public Date getNotAfter() {
    	return m_NotAfter;
    }

    /**
     * Returns 0 when no status was set.
     */
    public int getIStatus() {
    	return m_iStatus;
    }

    public String getSSEncodedSHA1Hash() {
    	return m_ssEncodedSHA1Hash;
    }

    public String getSSRawCertObjectID() {
    	return m_ssRawCertObjectID;
    }

    public String getSSEncodedRawCert() {
    	return m_ssEncodedRawCert;
    }

    public String getVerifyOnUse() {
        return m_ssVerifyOnUse;
    }

    public void setSSNormalizedIssuerRDN(String ssNewValue) {
        m_ssNormalizedIssuerRDN = ssNewValue;
    }

    public void setSSNormalizedSubjectRDN(String ssNewValue) {
        m_ssNormalizedSubjectRDN = ssNewValue;
    }

    public void setModifiedDate(Timestamp newValue) {
        m_Modifieddate = newValue;
    }

    public void setModifiedBy(String ssNewValue) {
        m_ssModifiedBy = ssNewValue;
    }

    public void setVerifyOnUse(String ssNewValue) {
        m_ssVerifyOnUse = ssNewValue;
    }
    
    public void setOCSPInfo(String ssNewValue) {
        m_ssOCSPInfo = ssNewValue;
    }
	
    public List<String> getCertGroupList() {
        return m_CertGroupList;
    }

    /**
	 * @param certGroupList the certGroupList to set
	 */
	public void setCertGroupList(List<String> certGroupList) {
		// Stores the caller's list itself; null is accepted, and getCertGroupList then returns
		// null.
		this.m_CertGroupList = certGroupList;
	}
}
