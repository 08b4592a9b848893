/*
 * Walks every alias of a loaded key store. For each trusted-certificate entry of X.509 type, it
 * prints a readable summary and asks on the console whether to copy that entry into the local
 * certificate database. main parses the arguments, loads the store from a file, and hands it to
 * HandleCerts, which drives the whole dialogue. For each accepted entry, HandleCerts settles the
 * target table, a label checked by validateLabel and labelExistsInDB, and a duplicate check
 * through certExistsInDB, and only then writes the record. One console reader is shared by all
 * prompts, and a Q answer or end of input ends the whole run.
 */
package com.obbenor.security.util;

import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.obbenor.woodstock.util.frame.Manager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAKey;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

/**
*
*
* Takes store filename and type as inputs
* interrogates store item by item
* and allows admins to import into trusted or ca store
* with option to not import
* writes results to screen
*
*
*/

public class ImportJKSStore
{
   /**
    * Allowed label characters, tested one at a time by validateLabel through indexOf. The same
    * string is printed verbatim as the hint when a label is rejected, so it doubles as user-facing
    * text.
    */
   public static final String validNumAlphaSpaceDot = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_- &.";
   /**
    * Position i holds the hex digit for value i, so hexDump produces upper-case output with no
    * separators.
    */
   public static final String ssHexArray = "0123456789ABCDEF";
  
   /**
    * Take byte data and formats it by just dumping it in hex with no separator
    */

   public static String hexDump(byte input[])
   {
      StringBuffer sbOut = new StringBuffer();
      int iHexNibbleHigh = 0;
      int iHexNibbleLow = 0;
      int iCounter = 0;
        
      // A null input throws inside the try and is only printed, so the method then returns an
      // empty string rather than null.
      try 
      {
         for (iCounter = 0; iCounter < input.length; iCounter++)
         {
            // Masking with 0xFF turns the signed byte into 0..255 before the split. For example,
            // byte -1 becomes 255, giving high nibble 15 and low nibble 15, which are appended as
            // FF. Without the mask, a negative byte would give a negative index into ssHexArray.
            iHexNibbleHigh = (input[iCounter] & 0xFF) / 16;
            iHexNibbleLow = (input[iCounter] & 0xFF) % 16;
            sbOut.append(ssHexArray.charAt(iHexNibbleHigh));
            sbOut.append(ssHexArray.charAt(iHexNibbleLow));
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return(sbOut.toString());
   }

   /**
    *
    * Check for existence of label
    *
    */

   public boolean labelExistsInDB(String ssLabel, String ssType)
      throws Exception
   {
      boolean bReturn = false;
      // The type is upper-cased and given a suffix to form the table name. For example, 'ca'
      // checks CA_CERT_INFO and 'trusted' checks TRUSTED_CERT_INFO.
      String ssTableName = ssType.toUpperCase() + "_CERT_INFO";
      bReturn = CertificateInfoBase.isNameUnique(ssLabel, ssTableName);
      // isNameUnique reports true when the label is free, so the result is inverted here: a true
      // return from this method means the label is already taken in that table.
      if (bReturn)
      {
         /* Label does not exist already, therefore the test is */
         /* successful */
         return false;
      }
      else
      {
         /* Label does exist already, therefore the test failed */
         return true;
      }
   }


   /**
    *
    * Check for existence of cert in DB
    *
    */

   public boolean certExistsInDB(CertificateInfoBase theCert, String ssType)
      throws Exception
   {
      boolean bReturn = false;
      String ssTableName = ssType.toUpperCase() + "_CERT_INFO";
      // Same inversion as labelExistsInDB: isCertUnique returning true means the table has no
      // match, so this method returns false.
      bReturn = theCert.isCertUnique(ssTableName);
      if (bReturn)
      {
         /* Cert does not exist already, therefore the test is */
         /* successful */
         return false;
      }
      else
      {
         /* Cert does exist already, therefore the test failed */
         return true;
      }
   }


   /**
    * Grab some cert thumprints
    */

   public static String getThumbprints(byte[] bData)
   {
      // SHA1 is computed first. Further algorithms come from the comma-separated
      // AddtlCertThumbprintAlgs entry of the ui properties, and each result is appended on its own
      // line, for example "SHA1: AB...\r\nMD5: 12...".
      String ssHashAlg = "SHA1";
      String ssOutput = ssHashAlg + ": ";
      try
      {
         SCIMessageDigest md = SCIMessageDigest.getInstance(ssHashAlg);
         byte[] bDigested = md.digest(bData);
         ssOutput += hexDump(bDigested);
         Properties uiProps = Manager.getProperties("ui");
         if (uiProps != null)
         {
            String ssAlgs = uiProps.getProperty("AddtlCertThumbprintAlgs");
            if (ssAlgs != null)
            {
               // Each token is passed to getInstance exactly as written, with no trimming of
               // surrounding spaces.
               StringTokenizer st = new StringTokenizer(ssAlgs, ",");
               while (st.hasMoreTokens())
               {
                  ssHashAlg = st.nextToken();
                  md = SCIMessageDigest.getInstance(ssHashAlg);
                  // A null digest object or a null digest result skips that one algorithm without
                  // stopping the loop.
                  if (md != null)
                  {
                     bDigested = md.digest(bData);
                     if (bDigested != null)
                     {
                        ssOutput += "\r\n" + ssHashAlg + ": ";
                        ssOutput += hexDump(bDigested);
                     }
                  }
               }
            }
            return ssOutput;
         }
         return ssOutput;
      }
      catch (Exception e)
      {
         System.out.println("Exception caught in getThumbprints");
         e.printStackTrace();
      }
      // Reached only after an exception, including one from the first SHA1 digest. The caller
      // decodeCertInfo then prints the null as the text "null".
      return null;
   }

   /**
    * Decodes cert into something readable and returns it as a string
    */

   public String decodeCertInfo(CACertificateInfo anInfo)
      throws Exception
   {
      StringBuffer sbOut = new StringBuffer();

      // suck out the raw cert
      Certificate jCert = anInfo.getRawCertificate();
      // The encoded certificate bytes are taken before the summary is built, because the
      // thumbprints are computed over the whole encoding rather than over any single field.
      byte[] bEncoded = jCert.getEncoded();


      //Use the methods from CertificateInfoBase
	   sbOut.append("Issuer: " + anInfo.getIssuerRDN() + "\r\n");
	   sbOut.append("Subject: " + anInfo.getSubjectRDN() + "\r\n");
	   sbOut.append("Serial: " + anInfo.getIssuerSerial() + "\r\n");
	   sbOut.append("Not Before: " + anInfo.getNotBefore() + "\r\n");
	   sbOut.append("Not After: " + anInfo.getNotAfter() + "\r\n");

      sbOut.append("Key Usage: " + anInfo.getUsageString(false) + "\r\n");

      String ssThumbprints = null;

      ssThumbprints = getThumbprints(bEncoded);
      sbOut.append("Thumbprints: " + ssThumbprints + "\r\n");

      if (jCert != null)
      {
         PublicKey pubKey = jCert.getPublicKey();
         // Keys of any algorithm other than RSA, DH or DSA get only this algorithm line and no
         // size line.
         String ssPubKeyAlg = pubKey.getAlgorithm();
         sbOut.append("Public key alg: ");
         sbOut.append(ssPubKeyAlg);
         sbOut.append("\r\n");

         // The algorithm name decides how key size is reported, and the case-insensitive compare
         // lets 'rsa' match too. For RSA, the modulus bit length is shown; a 2048-bit key prints
         // "RSA modulus size: 2048".
         if (ssPubKeyAlg.compareToIgnoreCase("RSA") == 0)
         {
            // get the modulus
            RSAKey rsaKey = (RSAKey)pubKey;
            BigInteger theModulus = rsaKey.getModulus();

            sbOut.append("RSA modulus size: ");
            sbOut.append(theModulus.bitLength());
            sbOut.append("\r\n");
         }
         else if ((ssPubKeyAlg.compareToIgnoreCase("DH") == 0) ||
            (ssPubKeyAlg.compareToIgnoreCase("Diffie-Hellman") == 0) ||
            (ssPubKeyAlg.compareToIgnoreCase("DiffieHellman") == 0))
         {
            /* treat as a DH public key */
            DHKey dhKey = (DHKey)pubKey;
            // A DH key has no modulus of its own, so the size shown is the bit length of the prime
            // p from the key's parameters. Three spellings of the name are accepted for this case.
            DHParameterSpec pSpec = dhKey.getParams();
            BigInteger theModulus = pSpec.getP();
            sbOut.append("DH prime size: ");
            sbOut.append(theModulus.bitLength());
            sbOut.append("\r\n");
         }
         else if (ssPubKeyAlg.compareToIgnoreCase("DSA") == 0)
         {
            // get the public value
            DSAPublicKey dsaKey = (DSAPublicKey)pubKey;
            // For DSA, the bit length of the public value Y is reported. Because Y is less than
            // the prime, this can come out a few bits below the parameter size when Y has leading
            // zero bits.
            BigInteger theY = dsaKey.getY();

            sbOut.append("DSA Y size: ");
            sbOut.append(theY.bitLength());
            sbOut.append("\r\n");
         }
      }

      /* if we're going to have best effort access to extensions, this is the place to do it */
      if (bEncoded != null)
      {
          // The cast assumes X.509; HandleCerts calls this method only for entries whose type is
          // X.509.
          X509Certificate x509Cert = (X509Certificate)jCert;
          // getExtensionValue returns the extension's DER OCTET STRING wrapper, so the hex dump
          // starts with the wrapper's tag and length bytes. An absent extension gives null, and
          // its line is left out.
          byte[] subjectKeyID = x509Cert.getExtensionValue("2.5.29.14");

          if (subjectKeyID != null)
          {
             sbOut.append("Subject Key Identifier (2.5.29.14) extension value is: " + hexDump(subjectKeyID) + "\r\n");
          }

          byte[] authorityKeyID = x509Cert.getExtensionValue("2.5.29.35");

          if (authorityKeyID != null)
          {
             sbOut.append("Authority Key Identifier (2.5.29.35) extension value is: " + hexDump(authorityKeyID) + "\r\n");
          }
       }

       return sbOut.toString();
   }

   /**
    * Gets a response from the user
    * @return either Y or N or Q
   **/

   public String getRequiredInput(BufferedReader br, String[] ssInputs)
      throws Exception
   {
      // Returns null when there are no choices or at end of input; every caller treats that null
      // like Q.
      if ((ssInputs == null) || (ssInputs.length == 0))
         return null;
      String ssInput = null;
      // The retry prompt is built once, before reading. With {Y,N,Q} it reads "Enter Y or N or Q:
      // ", while a single choice X gives "Enter X" followed by a line break.
      String ssErrorMessage = "Enter ";
      if (ssInputs.length == 1)
         ssErrorMessage += ssInputs[0] + "\r\n";
      else
      {
         for (int i = 0; i < ssInputs.length; i++)
         {
            ssErrorMessage += ssInputs[i];
            if (i < (ssInputs.length - 1))
               ssErrorMessage += " or ";
            else
               ssErrorMessage += ": ";
         }
      }
      boolean bStop = false;
      while (!bStop)
      {
         // Keeps reading until a line matches one of the choices, ignoring case. The line is
         // returned as typed, so "y" comes back lower-case, and callers must also compare it
         // ignoring case.
         ssInput = br.readLine();
         if (ssInput == null)
            return null;
         for (int i = 0; i < ssInputs.length; i++)
         {
            if (ssInput.compareToIgnoreCase(ssInputs[i]) == 0)
               bStop = true;
         }
         if (!bStop)
            System.out.print(ssErrorMessage);
      }

      return ssInput;
   }

   /**
    * Validate the input
    * Must be one of A-Z, a-z, 0-9, -, SPACE, &, ., _
    * Can be a zero length string
    * @return true if OK
    */

   public boolean validateLabel(String ssInput)
      throws Exception
   {
      boolean bReturn = true;
      // Null or empty input passes. In HandleCerts, an empty reply has already been replaced by
      // the store alias before this check runs.
      if ((ssInput == null) || (ssInput.length() <= 0))
         return bReturn;
      for (int i = 0; i < ssInput.length(); i++)
      {
         // Stops at the first character outside the allowed set; for example, "my/label" fails at
         // '/'.
         if (validNumAlphaSpaceDot.indexOf(ssInput.charAt(i)) < 0)
         {
            bReturn = false;
            break;
         }
      }
      return bReturn;
   }

   /**
    * Runs the console dialogue over all aliases in the store. It returns early on Q or end of
    * input, leaving any later entries unprocessed.
    */
   public void HandleCerts(String ssContainer, KeyStore theKeyStore)
      throws Exception
   {
      String[] ssRequiredInputs = {"Y","N","Q"};
      // One reader is shared by every prompt in the loop, so console input it has already buffered
      // stays available to the next read.
      BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));
      Enumeration aliases = theKeyStore.aliases();
      String ssAlias = null;
      while (aliases.hasMoreElements())
      {
         StringBuffer sbCertInfo = new StringBuffer();
         ssAlias = (String)aliases.nextElement();
         /* only handle trusted certificate entries */
         if (theKeyStore.isCertificateEntry(ssAlias) == true)
         {
            sbCertInfo.append("Certificate Entry\r\nAlias: " + ssAlias + "\r\n");
            // Only certificate entries reach this point. Key entries are passed over silently by
            // the isCertificateEntry check.
            Certificate aCertificate = theKeyStore.getCertificate(ssAlias);
            if (aCertificate == null)
            {
               System.out.println("No certificate returned from store for alias " + ssAlias + ", Skipping entry");
               continue;
            }
            System.out.println(aCertificate.getType());
            /* data import supports X.509 only */
            if (aCertificate.getType().compareToIgnoreCase("X.509") == 0)
            {
               // Two info objects are filled from the same certificate. anInfo is used for the
               // summary and the duplicate check, and is written when the store is ca; anotherInfo
               // is written only when the store is trusted.
               CACertificateInfo anInfo = new CACertificateInfo();
               anInfo.getCertificateInfoFromRawCert(aCertificate);
               TrustedCertificateInfo anotherInfo = new TrustedCertificateInfo();
               anotherInfo.getCertificateInfoFromRawCert(aCertificate);
               sbCertInfo.append(decodeCertInfo(anInfo));
               System.out.println("Do you want to add the following certificate to the local database?");
               System.out.println(sbCertInfo.toString());
               System.out.print("Enter Y or N; or Q to quit ");
               // Only Y goes on to import. Any other accepted answer (N) moves on to the next
               // alias, while Q or end of input ends the whole run.
               String ssInput = getRequiredInput(consoleReader, ssRequiredInputs);
               if ((ssInput == null) || (ssInput.compareToIgnoreCase("Q") == 0))
                  return;
               else if (ssInput.compareToIgnoreCase("Y") != 0)
                  continue;

               // ok, so now we've got a cert entry that the user wants to pay attention to, let's put it somewhere...

               String ssStore = "nothing";
               // A -c value of trusted or ca, in any case, skips the store prompt. Otherwise the
               // user is asked until one of the two is typed; the starting value "nothing" makes
               // that loop run at least once.
               if ((ssContainer != null) && ((ssContainer.compareToIgnoreCase("trusted") == 0) || (ssContainer.compareToIgnoreCase("ca") == 0)))
                  ssStore = ssContainer;
               else
               {
                  while ((ssStore.compareToIgnoreCase("trusted") != 0) && (ssStore.compareToIgnoreCase("ca") != 0))
                  {
                     System.out.print("Enter the store to which you want to add the certificate ('trusted' or 'ca') ");
                     ssStore = consoleReader.readLine();
                     if (ssStore == null)
                        return;
                  }
               }

               String ssAliasToUse = null;
               boolean bAliasOK = false;
               while (!bAliasOK)
               {
                  System.out.print("Enter the alias which you want to use for the certificate. Default is " + ssAlias + " ");
                  ssAliasToUse = consoleReader.readLine();
                  // An empty reply or end of input falls back to the alias from the key store.
                  if ((ssAliasToUse == null) || (ssAliasToUse.compareToIgnoreCase("") == 0))
                     ssAliasToUse = ssAlias;
                  if (validateLabel(ssAliasToUse) == false)
                  {
                     System.out.println("Label must be one of the following:\r\n" + validNumAlphaSpaceDot + "\r\n");
                     continue;
                  }

                  // A label already present in the chosen table can still be reused after a Y
                  // answer. N loops back to ask for another label.
                  if (labelExistsInDB(ssAliasToUse, ssStore))
                  {
                     System.out.print("The label " + ssAliasToUse + " is in use, do you still want to use it? Enter Y or N; or Q to quit ");
                     ssInput = getRequiredInput(consoleReader, ssRequiredInputs);
                     if ((ssInput == null) || (ssInput.compareToIgnoreCase("Q") == 0))
                        return;
                     else if (ssInput.compareToIgnoreCase("Y") != 0)
                        continue;
                  }
                  bAliasOK = true;
                  // Both info objects get the same label and the fixed "console" user, so
                  // whichever one is written carries them.
                  anInfo.setName(ssAliasToUse);
                  /* set modified by to the name of the importtool */
                  anInfo.setModifiedBy("console");
                  anInfo.setUserName("console");
                  anotherInfo.setName(ssAliasToUse);
                  anotherInfo.setModifiedBy("console");
                  anotherInfo.setUserName("console");
               }

               boolean bCertOK = false;
               // The loop body runs at most once, because every path either sets bCertOK or
               // breaks. bCertOK ends true when the certificate is new or the user accepts a
               // duplicate, and stays false after N.
               while (!bCertOK)
               {
                  if (certExistsInDB(anInfo, ssStore))
                  {
                     System.out.print("The certificate is already in the database, do you want to add another copy? Enter Y or N; or Q to quit ");
                     ssInput = getRequiredInput(consoleReader, ssRequiredInputs);
                     if ((ssInput == null) || (ssInput.compareToIgnoreCase("Q") == 0))
                        return;
                     else if (ssInput.compareToIgnoreCase("Y") == 0)
                     {
                        bCertOK = true;
                        break;
                     }
                     else
                     {
                        /* they said no, dont add it */
                        break;
                     }
                  }
                  else
                  {
                     /* hey, this cert doesn't exist already, continue */
                     bCertOK = true;
                  }
               }

               if (bCertOK == true)
               {
                  // ca, in any case, writes to the CA table through anInfo. The only other value
                  // that can reach this point is trusted, which is written through anotherInfo.
                  if (ssStore.compareToIgnoreCase("CA") == 0)
                     anInfo.addToLocalUserDBTable(null);
                  else
                     anotherInfo.addToLocalUserDBTable(null);
               }
            }
            else
            {
               // Certificate entries of any non-X.509 type are reported here and skipped.
               System.out.println("Certificate type " + aCertificate.getType() + " not supported (X.509 only), Skipping entry");
            }
         }
      }
   }

   public static void main(String[] args)
   {
      try
      {
         String ssContainer = null;
         String ssFileName = null;
         String ssKeyStoreType = null;
         String ssStorePassword = null;
         String ssProvider = null;
         // iArgsIdx walks the arguments in order. For example, "-c ca store.jks JKS pw" sets the
         // container to ca, then takes the file, type and password from indexes 2 to 4; a sixth
         // argument would be the provider.
         int iArgsIdx = 0;

         /* args pattern is:
            [-c <ca|trusted>] optional
            file
            type
            pass
            provider optional
         */
         if ((args.length < 3) || ((args[0].compareToIgnoreCase("-c") == 0) && (args.length < 5)))
         {
            // With -c first, at least five arguments are required; otherwise at least three. Too
            // few prints the usage text and exits with status 0.
            System.out.print("Syntax: ImportJKSStore [-c container] keystorefile keystoretype storepassword [provider]");
            System.exit(0);
         }

         if (args[iArgsIdx].compareToIgnoreCase("-c") == 0)
         {
            System.out.println("Found -c");
            iArgsIdx++;
            ssContainer = args[iArgsIdx];
            System.out.println("Found container " + ssContainer);
            iArgsIdx++;
         }
         ssFileName = args[iArgsIdx++];
         System.out.println("Filename is " + ssFileName);
         ssKeyStoreType = args[iArgsIdx++];
         ssStorePassword = args[iArgsIdx++];
         // A single argument after the password is taken as the provider name; any further
         // arguments are ignored.
         if (args.length > (iArgsIdx))
            ssProvider = args[iArgsIdx];

         ImportJKSStore importer = new ImportJKSStore();
         FileInputStream fStoreIn = new FileInputStream(ssFileName);
         KeyStore theKeyStore = null;
         if (ssProvider == null)
            theKeyStore = KeyStore.getInstance(ssKeyStoreType);
         else
            theKeyStore = KeyStore.getInstance(ssKeyStoreType, ssProvider);
         // The password is required. load reads the whole store from the file, so the stream is
         // closed before the interactive pass begins.
         theKeyStore.load(fStoreIn, ssStorePassword.toCharArray());
         fStoreIn.close();
         importer.HandleCerts(ssContainer, theKeyStore);
      }
      catch (Exception e)
      {
         // Any failure, from a bad store file to a database error, is printed here and ends the
         // run.
         e.printStackTrace();
      }
   }
}
