/*
 * Holds the fields of one certificate record as public fields, which the Export and Import
 * subclasses read and write directly, as can any other code. A field given no value stays null,
 * except m_iStatus, which stays 0.
 */
package com.obbenor.security.kcapi;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class TrustedOrCACertificateInfoExportData {

    public String m_ssInfoLocalTableName = null;
    public String m_ssRawCertLocalTableName = null;
    public String m_ssObjectID = null;
    public String m_ssName;
    public String m_ssUsername;
    public Timestamp m_Createdate;
    public String m_ssCannonicalIssuerRDN = null;
    public String m_IssuerSerial = null;
    public String m_ssCannonicalSubjectRDN = null;
    public String m_ssEncodedKeyUsageBits = null;
    public Date m_NotBefore = null;
    public Date m_NotAfter = null;
    public int m_iStatus = 0;
    public String m_ssEncodedSHA1Hash = null;
    public String m_ssRawCertObjectID = null;
    public String m_ssEncodedRawCert = null;
    
    public String m_ssNormalizedIssuerRDN = null;
    public String m_ssNormalizedSubjectRDN = null;
    
    public Timestamp m_Modifieddate = null;
    public String m_ssModifiedBy = null;
    public String m_ssVerifyOnUse = null;
    public String m_ssOCSPInfo = null;
	/**
	 * Stays null until it is set; the Import subclass creates the list on its first addCertGroup.
	 */
	public List<String> m_CertGroupList = null;
}
