/*
 * Writes a stored CA or trusted certificate to an output stream, either as Base64 text or as raw
 * encoded bytes. The factory methods fix the id and format, and get looks the record up by type.
 * When the record's issuer RDN is "RSA", get reads a bare RSA public key; otherwise it reads an
 * X509 certificate. Any failure while looking up the record is reported as a "not found"
 * exception.
 */
package com.obbenor.security.kcapi;

import com.obbenor.security.provider.SCICertConst;
import com.obbenor.security.provider.SCICertificate;
import com.obbenor.woodstock.util.Base64;

import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class CertificateExporter implements SCICertConst
{
  private String certId = null;
  private int format = 0;

  public static int BASE64Format = 0;

  public static int DERFormat = 1;

  /**
   * These are the only type strings getCertificateInfo recognises.
   */
  public static final String CA_CERT = "ca";

  public static final String TRUSTED_CERT = "trusted";

  public static CertificateExporter getInstance(String certId)
  {
    // return default - Base64 format
    //
    return new CertificateExporter(certId, CertificateExporter.BASE64Format);
  }

  public static CertificateExporter getInstance(String certId, int format)
  {
    // out-of-range formats fall back to Base64 in the constructor
    //
    return new CertificateExporter(certId, format);
  }

  private CertificateExporter(String uid, int format)
  {
    certId = uid;

    // Values 0 through 2 are kept, so -1 or 3 become Base64, while 2, which matches neither
    // constant, reaches get's final branch and throws there.
    if ((format < 0) || (format > 2))
       format = 0;

    this.format = format;
  }

  /**
   * A null or unrecognised type gives null, which get turns into a not-found exception.
   */
  public static CertificateInfoBase getCertificateInfo(String certId, String certType) throws Exception
  {
    CertificateInfoBase certInfo = null;
    if (certType != null) {
      if (certType.equals(CA_CERT)) {
        certInfo = CACertificateInfo.getInstance(certId);
      } else if (certType.equals(TRUSTED_CERT)) {
        certInfo = TrustedCertificateInfo.getInstance(certId);
      }
    }
    return certInfo;
  }
  public void get(OutputStream certOS, String certType)
    throws Exception
  {
    try
    {
      X509Certificate theCert = null;

      CertificateInfoBase certInfo = getCertificateInfo(certId, certType);
      RSAPublicKey rsaCert = null;

      if (certInfo != null) {
        // Any exception from the lookup, including a null issuer RDN, is replaced by a plain
        // not-found message, and the original cause is dropped.
        try {
          if (certInfo.getIssuerRDN().equals("RSA")) {
            rsaCert = certInfo.getRawRSACertificateFromDB(certInfo.getRawCertObjectID());
          } else {
            theCert = (X509Certificate)certInfo.getRawCertificate();
          }
        }
        catch (Exception e) {

          // simplify error
          //
          throw new Exception("Certificate " + certId + " not found!");
        }
      }
      else {
        throw new Exception("Certificate " + certId + " not found!");
      }

      // Write the output certificate data in the requested format
      //
        if (!certInfo.getIssuerRDN().equals("RSA")) {
          // The issuer RDN is checked again here to pick the branch that matches the object read
          // above.
          if (theCert != null)
      {
        // The text comes from SCICertificate.saveCertificate and is turned into bytes with the
        // platform default charset.
        if (format == CertificateExporter.BASE64Format)
        {
          String certString = SCICertificate.saveCertificate(theCert);
          certOS.write(certString.getBytes());
          certOS.flush();
        }
        else if (format == CertificateExporter.DERFormat)
        {
          certOS.write(theCert.getEncoded());
          certOS.flush();
        }
        else
        {
          throw new Exception("Check-out format " + format + " has not been implemented yet!");
        }
      }
      else
      {
        // simplify error
        //
        throw new Exception("Certificate " + certId + " not found!");
      } }else {
        // The bare-key branch writes the key's own encoding, in place of a certificate's.
        if (rsaCert != null)
        {
          if (format == CertificateExporter.BASE64Format)
          {
            String certString = saveRSACertificate(rsaCert);
            certOS.write(certString.getBytes());
            certOS.flush();
          }
          else if (format == CertificateExporter.DERFormat)
          {
            certOS.write(rsaCert.getEncoded());
            certOS.flush();
          }
          else
          {
            throw new Exception("Check-out format " + format + " has not been implemented yet!");
          }
        }
        else
        {
          // simplify error
          //
          throw new Exception("Certificate " + certId + " not found!");
        }
     
      }
    }
    catch (Exception e) {
      // Exceptions pass through unchanged.
      throw e;
    }
  }

  /**
   * Returns null for a null key, or when any exception occurs after its stack trace is printed.
   */
  private String saveRSACertificate(RSAPublicKey rsaCert)
  {
    try
    {
      if (rsaCert == null) {
        return null;
      }
      String separator = System.getProperty("line.separator");

      // Base64-encode the key's encoded form.
      //
      String output = new String(Base64.encode(rsaCert.getEncoded()));
      int clen = output.length();
      StringBuffer content = new StringBuffer();

      // Separate the output into lines of 64 characters
      int i = 0;
      for (i = 0; i < clen / 64; i++)
      {
        content.append(output.substring(i * 64, (i + 1) * 64));
        content.append(separator);
      }
      if (clen % 64 != 0)
      {
        content.append(output.substring(i * 64));
        content.append(separator);
      }

      // Format the output consistently
      //
      StringBuffer sb = new StringBuffer();
      // The header and footer end with SCICertConst.NEWLINE, while the body lines end with the
      // platform line.separator.
      sb.append("-----BEGIN CERTIFICATE-----");
      sb.append(SCICertConst.NEWLINE);
      sb.append(content.toString());
      sb.append("-----END CERTIFICATE-----");
      sb.append(SCICertConst.NEWLINE);
      return sb.toString();
    }
    catch (Exception e) {
      e.printStackTrace();
    }return null;
  }
}
