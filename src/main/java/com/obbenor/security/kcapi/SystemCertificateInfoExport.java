package com.obbenor.security.kcapi;

/**
 * Export view of a system certificate record, returned by PrivateKeyInfo.getInstanceForExport;
 * its fields are held in SystemCertificateInfoExportData, so it can be passed straight to
 * PrivateKeyInfo.importToLocalDB.
 */
public class SystemCertificateInfoExport extends SystemCertificateInfoExportData {
}
