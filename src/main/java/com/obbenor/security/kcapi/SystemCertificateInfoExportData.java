package com.obbenor.security.kcapi;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Field holder for moving a system certificate record (CERTS_AND_PRI_KEY) between systems:
 * PrivateKeyInfo.getInstanceForExport fills it and PrivateKeyInfo.importToLocalDB writes it.
 * Binary values are Base64 text; the serial is decimal text. Object and date fields start as null
 * and m_iStatus starts as 0.
 */
public class SystemCertificateInfoExportData {

    public String m_ssObjectID = null;
    public String m_ssName = null;
    public String m_ssUserName = null;
    public Timestamp m_Createdate = null;
    public String m_ssCertIssuerRDN = null;
    public String m_ssCertIssuerSerial = null;
    public String m_ssCertSubjectRDN = null;
    public String m_ssBASE64EncodedKeyUsageBits = null;
    public Date m_NotBefore = null;
    public Date m_NotAfter = null;
    public int m_iStatus = 0;
    public String m_ssKeyStoreUsed = null;
    public String m_ssBase64EncryptedStorePass = null;
    public String m_ssBase64EncryptedKeyPass = null;
    public String m_ssBase64RawStore = null;

    public String m_ssNormalizedIssuerRDN = null;
    public String m_ssNormalizedSubjectRDN = null;

    public Timestamp m_Modifieddate = null;
    public String m_ssModifiedBy = null;
    public String m_ssVerifyOnUse = null;
    public String m_ssOCSPInfo = null;
}
