package com.obbenor.security.opsutilities;

import com.obbenor.security.provider.SCIPBEWrapper;
import com.obbenor.security.provider.SCIRandom;
import com.obbenor.security.util.SecurityFlatUtil;
import com.obbenor.woodstock.jni.Password;
import com.obbenor.woodstock.util.PassGUI;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Encrypts and decrypts passphrases with a built-in key, similar to the {@link DBPasswords} class.
 * There are two versions of the decrypt and encrypt methods: one using the built-in key and
 * one taking the key parts explicitly.
 */
public class WPasswords
{

  private final static String asciiBytes = "US-ASCII";
  private static String dec_string1 = "!\u00a97887q77834V\u0097jdajkafjdfkl\u0007\u0095556kkllponbnvgtre567";
  private static String dec_string2 = "obbenor";


  public static byte[] decodeToBytes(String ssInput)
  {
    byte[] bOutput = null;
    try
    {
    	ByteArrayInputStream iStream = new ByteArrayInputStream(ssInput.getBytes(asciiBytes));
    	ByteArrayOutputStream oStream = new ByteArrayOutputStream();
    	SecurityFlatUtil.base64Decode(iStream, oStream);
    	bOutput = oStream.toByteArray();
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception decoding string " + ssInput, e);
      bOutput = null;
    }
    return bOutput;
  }


  public static String encodeToString(byte[] bInput)
  {
    String ssOutput = null;
    int tmpNum = 3;
    int tNum = 4;
    try
    {
    	int iLen = (bInput.length / tmpNum) * tNum;
    	if (bInput.length % tmpNum != 0)
    		iLen += tNum;

    	byte[] bOutput = new byte[iLen];
    	SecurityFlatUtil.base64EncodeLine(bInput, bOutput, bInput.length);
    	ssOutput = new String(bOutput, asciiBytes);
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception encoding bytes", e);
      ssOutput = null;
    }
    return ssOutput;
  }

  /**
   * Uses SCIPBEWrapper class to decrypt data with a key made of the SID and the random value.
   * 
   * @param bInput
   * @return byte array of decrypted data, or null on failure
   */
  private static byte[] decryptPassphrase(byte[] bInput, String ssSID, String ssRandomVal)
  {
    ByteArrayOutputStream bosTemp = null;
    try
    {
      SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
      bosTemp = new ByteArrayOutputStream( );
	  bosTemp.write(ssSID.getBytes(asciiBytes));
	  bosTemp.write(ssRandomVal.getBytes(asciiBytes));
      byte [] decrypted = wrapper.decrypt(bosTemp.toByteArray());
      return decrypted;
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception decrypting passphrase",e);
    } finally {
    	try {
    		if (bosTemp != null) {
    			bosTemp.close();
    		}
    	} catch(Exception e) {
    		System.out.println("Error closing stream...");
    		e.printStackTrace();
    	}
    }
    return null;
  } 
  
  public static final String decrypt(final String encryptedString) throws UnsupportedEncodingException {
	  return WPasswords.decrypt(WPasswords.getASCIIString(encryptedString),
			  WPasswords.getASCIIString(dec_string1) ,
	  			WPasswords.getASCIIString(dec_string2));
  }
  
  public static final String decrypt(String ssEncrypted, String ssSID, String ssRandomVal) throws UnsupportedEncodingException {
    byte[] bytes = decodeToBytes(ssEncrypted);
    byte[] decrypted = decryptPassphrase(bytes, ssSID, ssRandomVal);
    return decrypted == null ? null : new String(decrypted, asciiBytes);
  }
  
  /**
   * Encrypts the passphrase with a key made of the SID and the random value.
   * 
   * @param ssPassphrase
   * @return byte array of encrypted data, or null on failure
   */
  private static final byte[] encryptPassphrase(String ssSID, String ssRandomVal, String ssPassphrase)
  {
    ByteArrayOutputStream bosTemp = null;
    try
    {
      SCIPBEWrapper wrapper = new SCIPBEWrapper();
      SecureRandom random = SCIRandom.getRandomWithoutSeed();
      byte[] bSalt = new byte[8];
      random.nextBytes(bSalt);
      bosTemp = new ByteArrayOutputStream( );
	  bosTemp.write(ssSID.getBytes(asciiBytes));
	  bosTemp.write(ssRandomVal.getBytes(asciiBytes));
	  byte[] encrypted = wrapper.encrypt(101, bosTemp.toByteArray(), bSalt, ssPassphrase.getBytes(asciiBytes));
      return encrypted;
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception encrypting passphrase",e);
    } finally {
    	try {
    		if (bosTemp != null) {
    			bosTemp.close();
    		}
    	} catch(Exception e) {
    		System.out.println("Error closing stream...");
    		e.printStackTrace();
    	}
    }
    return null;
  }
  
  private static String getASCIIString(final String inputString) {
	  try {
	      byte[] asciiBytes = inputString.getBytes("US-ASCII");
	      return new String(asciiBytes, "US-ASCII");
	    } catch (UnsupportedEncodingException e) {
	        System.out.println("US-ASCII is an unsupported encoding.");
	        e.printStackTrace();
	      return "";
	    }
  }

  
  public static final String encrypt(String ssPassphrase) {
	return WPasswords.encrypt(WPasswords.getASCIIString(dec_string1),
		  	  WPasswords.getASCIIString(dec_string2),
	  			  WPasswords.getASCIIString(ssPassphrase));
  }
  
  public static final String encrypt(String ssID, String ssRandomVal, String ssPassphrase) {
    byte[] bytes = encryptPassphrase(ssID, ssRandomVal, ssPassphrase);
    return encodeToString(bytes);
  }

  public static String getPassword(String GISuser) {
     String pwd1 = null;
     String pwd2 = null;
     if (System.getProperty("os.name").indexOf("Windows") == -1) {
        try {
            new com.obbenor.woodstock.jni.Password();
        } catch(java.lang.UnsatisfiedLinkError ule) {
           System.out.println("The native passwordlib (e.g. /usr/lib/lwp) could not be located!");
           return null;
        } catch(java.lang.Throwable ule) {
           System.out.println("The native passwordlib (e.g. /usr/lib/lwp) could not be located!");
           return null;
        }

        do {
           if (GISuser != null)
               System.out.println("Please enter the password for user [" + GISuser + "] : ");
           else
               System.out.println("Please enter the password: ");
           pwd1 = com.obbenor.woodstock.jni.Password.getPassword();

           System.out.println("Please confirm the password: ");
           pwd2 = com.obbenor.woodstock.jni.Password.getPassword();

           if (pwd1.equals("") || !pwd1.equals(pwd2)) {
              System.out.println("Sorry, you entered different passwords or both are empty; please retry!");
           }
        } while (pwd1.equals("") || !pwd1.equals(pwd2));
     } else {
        do {
           if (GISuser != null) {
              System.out.println("Please enter the password for user [" + GISuser + "] in the dialogue box!");
           }
           else {
              System.out.println("Please enter the password in the dialogue box!");
           }

           PassGUI pg = new PassGUI();
           pwd1 = pg.enterPass();
        } while (pwd1.equals(""));
     }
          
     return pwd1;
  }

  public static void main(String [] args) {
     String passwd = "";
     String obscure_pass = "";
     String usage = "Usage: WPasswords [-q or] <passphrase_to_encrypt>";

     if (args.length == 1 && args[0].equals("called_from_script")) {
        // exit code 99 tells the calling script this run was invoked from it
        System.exit(99);
     } else if (args.length > 0 && args[0].length() == 0) {
               System.err.println(usage);
               return;
     } else if (args.length < 1) {
               System.err.println(usage);
               return;
     } else {
        passwd = args[0];
        if (passwd.equalsIgnoreCase("-q")) {
           passwd = getPassword(null);
           if (passwd == null) {
              return;
           }
           obscure_pass = encrypt(passwd);

           System.err.println("enc_pass = " + obscure_pass);
        }
        else {
             System.out.println("The encrypted value is:");
             System.out.println(encrypt(passwd));
        }
     }
  }
}
