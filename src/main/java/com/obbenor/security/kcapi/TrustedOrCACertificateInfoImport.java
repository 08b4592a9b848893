package com.obbenor.security.kcapi;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Write view used when importing a certificate record. Every field of
 * TrustedOrCACertificateInfoExportData has a setter here, while the getters live on the export
 * class.
 */
public class TrustedOrCACertificateInfoImport extends TrustedOrCACertificateInfoExportData {

    /**
     * @param _Createdate the m_Createdate to set
     */
    public void setCreatedate(Timestamp _Createdate){
        this.m_Createdate = _Createdate;
    }

    /**
     * @param _IssuerSerial the m_IssuerSerial to set
     */
    public void setIssuerSerial(String _IssuerSerial){
        this.m_IssuerSerial = _IssuerSerial;
    }

    /**
     * @param _iStatus the m_iStatus to set
     */
    public void setIStatus(int _iStatus){
        // Status is a plain int and stays 0 if this setter is never called.
        this.m_iStatus = _iStatus;
    }

    /**
     * @param _notAfter the m_NotAfter to set
     */
    public void setNotAfter(Date _notAfter){
        // The Date is stored by reference, so later changes to the caller's object show up in this
        // record.
        this.m_NotAfter = _notAfter;
    }

    /**
     * @param _notBefore the m_NotBefore to set
     */
    public void setNotBefore(Date _notBefore){
        this.m_NotBefore = _notBefore;
    }

    /**
     * @param _ssCannonicalIssuerRDN the m_ssCannonicalIssuerRDN to set
     */
    public void setSSCannonicalIssuerRDN(String _ssCannonicalIssuerRDN){
        this.m_ssCannonicalIssuerRDN = _ssCannonicalIssuerRDN;
    }

    /**
     * @param _ssCannonicalSubjectRDN the m_ssCannonicalSubjectRDN to set
     */
    public void setSSCannonicalSubjectRDN(String _ssCannonicalSubjectRDN){
        this.m_ssCannonicalSubjectRDN = _ssCannonicalSubjectRDN;
    }

    /**
     * @param _ssEncodedKeyUsageBits the m_ssEncodedKeyUsageBits to set
     */
    public void setSSEncodedKeyUsageBits(String _ssEncodedKeyUsageBits){
        this.m_ssEncodedKeyUsageBits = _ssEncodedKeyUsageBits;
    }

    /**
     * @param _ssEncodedRawCert the m_ssEncodedRawCert to set
     */
    public void setSSEncodedRawCert(String _ssEncodedRawCert){
        this.m_ssEncodedRawCert = _ssEncodedRawCert;
    }

    /**
     * @param _ssEncodedSHA1Hash the m_ssEncodedSHA1Hash to set
     */
    public void setSSEncodedSHA1Hash(String _ssEncodedSHA1Hash){
        this.m_ssEncodedSHA1Hash = _ssEncodedSHA1Hash;
    }

    /**
     * @param _ssInfoLocalTableName the m_ssInfoLocalTableName to set
     */
    public void setSSInfoLocalTableName(String _ssInfoLocalTableName){
        this.m_ssInfoLocalTableName = _ssInfoLocalTableName;
    }

    /**
     * @param _ssName the m_ssName to set
     */
    public void setSSName(String _ssName){
        this.m_ssName = _ssName;
    }

    /**
     * @param _ssObjectID the m_ssObjectID to set
     */
    public void setSSObjectID(String _ssObjectID){
        this.m_ssObjectID = _ssObjectID;
    }

    /**
     * @param _ssRawCertLocalTableName the m_ssRawCertLocalTableName to set
     */
    public void setSSRawCertLocalTableName(String _ssRawCertLocalTableName){
        this.m_ssRawCertLocalTableName = _ssRawCertLocalTableName;
    }


    /**
     * @param _ssRawCertObjectID the m_ssRawCertObjectID to set
     */
    public void setSSRawCertObjectID(String _ssRawCertObjectID){
        this.m_ssRawCertObjectID = _ssRawCertObjectID;
    }

    /**
     * @param _ssUsername the m_ssUsername to set
     */
    public void setSSUsername(String _ssUsername){
        this.m_ssUsername = _ssUsername;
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
	
	/**
	 * The group list is created on first use, so a record with no groups keeps a null list.
	 * Duplicates and null names are appended as given.
	 */
	public void addCertGroup(String certGroup) {
        if (m_CertGroupList == null) {
        	m_CertGroupList = new ArrayList<String>();
        }
        m_CertGroupList.add(certGroup);
    }

	public void importCaOrTrustedCert(){
	}

}
