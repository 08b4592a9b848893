/*
 * Encrypts and decrypts passphrase strings with password-based encryption keyed by a process-wide
 * root passphrase, and renders the ciphertext as Base64 text. A static initializer loads the root
 * passphrase from the "security" properties and obtains an optional encryption handler. The
 * encrypt methods encrypt with a fresh random salt and then Base64-encode; the decrypt methods
 * Base64-decode and then decrypt. defaultHandlerDecrypt and main choose between the handler and
 * the built-in scheme, cutting an "ENCRYPTED:" prefix before the built-in path. Most public
 * methods call SecurityUtil.ensurePassphraseSet before doing any work.
 */
package com.obbenor.security.opsutilities;

import com.obbenor.security.kcapi.ValidateSystemPassphrase;
import com.obbenor.security.provider.SCIPBEWrapper;
import com.obbenor.security.provider.SCIRandom;
import com.obbenor.security.util.SecurityFlatUtil;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.install.interfaces.EncryptionHandlerFactory;
import com.obbenor.woodstock.install.interfaces.IEncryptionHandler;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Properties;

public class DBPasswords
{

  /**
   * Root passphrase used by the overloads that take no key; it stays null until the static
   * initializer or setRootPassphrase sets it. The array is stored as given, so later changes made
   * by the caller show through.
   */
  private static byte[]  m_bRootPassphrase = null;

  /**
   * Stays null if the factory returns null or if the properties step above throws, because both
   * steps share one try block.
   */
  private static IEncryptionHandler encryptionHandler = null;
  private static final String securityProperties = "security";
  private static final String passphraseProperties = "passphrase";
  private static final String shellVendor = "shell";
  private static final String asciiBytes = "US-ASCII";
  private static final String encryptionPrefix = "ENCRYPTED:";
  
  // static initializer
  static
  { 	    
    try
    {
      // Any exception here, including one from getBytes, is caught below and only logged, so class
      // loading still succeeds with whatever state had been reached.
      Properties secProps = Manager.getProperties(securityProperties);
      if (secProps != null)
      {
        String passphrase = (String) secProps.get(passphraseProperties);
        if (passphrase != null )
        {
          // Only log where the passphrase came from when not running from the shell.
          String vendor = Manager.getVendor();
          if (vendor != null && !vendor.equals(shellVendor))
          {
            LogService.log("[DBPasswords] Setting security passphrase from security.properties file.");
          }
          // String.getBytes replaces characters outside US-ASCII with '?', so such a passphrase
          // yields a different key than its text suggests.
          setRootPassphrase(passphrase.getBytes(asciiBytes));
        }
      }
      // Runs only if the passphrase step did not throw; otherwise the handler stays null.
      encryptionHandler = EncryptionHandlerFactory.getEncryptionHandler();
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception initializing DBPasswords",e);
    }
	}
  
  /**
   * Replaces the root passphrase for all later calls in this JVM; passing null makes
   * isRootPassphraseSet return false.
   */
  public static void setRootPassphrase(byte[] b)
  {
      m_bRootPassphrase = b;
  }
  
  public static boolean isRootPassphraseSet()
  {
    if (m_bRootPassphrase != null)
      return true;
    return false;
  }
  
  public static byte[] decodeToBytes(String ssInput)
  {
    SecurityUtil.ensurePassphraseSet();
    byte[] bOutput = null;
    try
    {
    	// A null input throws NullPointerException here, which is caught and logged, so the method
    	// returns null.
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
    SecurityUtil.ensurePassphraseSet();
    String ssOutput = null;
    int tmpNum = 3;
    int tNum = 4;
    try
    {
    	// Base64 turns each 3 input bytes into 4 characters and pads a partial group to a full 4.
    	// Example: 20 bytes gives 6 groups, so 24, and the remainder of 2 adds 4, for 28
    	// characters.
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
  
  public static char[] decryptPassphrase(byte[] bInput)
  {
    SecurityUtil.ensurePassphraseSet();
    
    try
    {
      SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
      byte [] decrypted = wrapper.decrypt(m_bRootPassphrase);
      // Reads the plaintext as UTF-8, matching the UTF-8 encoding in the one-argument
      // encryptPassphrase. Any exception is logged and null is returned, which decrypt turns into
      // IllegalArgumentException.
      return new String(decrypted, "UTF-8").toCharArray();
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception decrypting passphrase",e);
    }
    return null;
  }
  
  public static char[] decryptPassphrase(byte[] bInput, byte[] decryptingPassphrase)
  {
    SecurityUtil.ensurePassphraseSet();
    
    try
    {
      SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
      byte [] decrypted = wrapper.decrypt(decryptingPassphrase);
      // Uses the platform default charset, matching the default-charset getBytes in the
      // two-argument encryptPassphrase.
      return new String(decrypted).toCharArray();
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception decrypting passphrase",e);
    }
    return null;
  }
  
  public static byte[] encryptPassphrase(char[] bInput)
  {
    SecurityUtil.ensurePassphraseSet();
    
    try
    {
      SCIPBEWrapper wrapper = new SCIPBEWrapper();
      SecureRandom random = SCIRandom.getRandomWithoutSeed();
      // A new 8-byte salt on each call means that encrypting the same text twice gives different
      // output.
      byte[] bSalt = new byte[8];
      random.nextBytes(bSalt);
      byte[] encrypted = wrapper.encrypt(101, m_bRootPassphrase, bSalt, new String(bInput).getBytes("UTF-8"));
      return encrypted;
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception encrypting passphrase",e);
    }
    return null;
  }
  
  public static byte[] encryptPassphrase(char[] bInput, byte[] encryptingPassphrase)
  {
    SecurityUtil.ensurePassphraseSet();
    
    try
    {
      SCIPBEWrapper wrapper = new SCIPBEWrapper();
      SecureRandom random = SCIRandom.getRandomWithoutSeed();
      byte[] bSalt = new byte[8];
      random.nextBytes(bSalt);
      byte[] encrypted = wrapper.encrypt(101, encryptingPassphrase, bSalt, new String(bInput).getBytes());
      return encrypted;
    }
    catch (Exception e)
    {
      LogService.out.logException("Exception encrypting passphrase",e);
    }
    return null;
  }
  
  public static final String decrypt(String input) 
  {
    SecurityUtil.ensurePassphraseSet();
    // Expects the bare Base64 text, without the "ENCRYPTED:" prefix.
    byte[] bytes = decodeToBytes(input);
    char[] chars = decryptPassphrase(bytes);
    if (chars == null)
      throw new IllegalArgumentException("Unable to decrypt input");
    return new String(chars);
  }
  
  public static final String decrypt(String input, String decryptingPassphrase) 
  {
    SecurityUtil.ensurePassphraseSet();
    byte[] bytes = decodeToBytes(input);
    char[] chars = decryptPassphrase(bytes, decryptingPassphrase.getBytes());
    if (chars == null)
      throw new IllegalArgumentException("Unable to decrypt input");
    return new String(chars);
  }
  
  
  /**
   * Decides which decryption strategy to use based on the contents of the encrypted input:
   * the configured encryption handler, or the "ENCRYPTED:" prefix.
   * Returns null when no encryption handler is configured.
   * See also {@link #encrypt}
   * @param input String to de decrypted
   * @return decrypted input String
   */
  public static final String defaultHandlerDecrypt(String input) {
	SecurityUtil.ensurePassphraseSet();
	String decrypted = null;
	
	// Removes every backslash, so "abc\=" becomes "abc=". A null input throws NullPointerException
	// at this call.
	input = input.replace("\\", "");
	
	if (encryptionHandler != null)
	{
		if(encryptionHandler.shouldDecrypt(input))
		{
			// Handler failures are logged and leave the result null, whereas failures on the
			// built-in path below throw IllegalArgumentException from decrypt.
			try {
				decrypted = encryptionHandler.decrypt(input); 
			} catch (Exception e) {
				 LogService.out.logException("DBPasswords.defaultHandlerDecrypt Exception decrypting string ",e);
			}
		}
		else
		{
			// Prefixed text is built-in ciphertext, as written by main's fallback, and the prefix
			// is cut before decoding. Text without the prefix is also tried with the built-in
			// scheme.
			if( input != null && input.startsWith(encryptionPrefix)) {
				decrypted = decrypt(input.substring(encryptionPrefix.length()));
			}
			else
			{
				decrypted = decrypt(input);
			}
		}
	}
	
	return decrypted;
}

  
  
  /**
   * See also {@link #defaultHandlerDecrypt(String)} 
   * @param input
   * @return the Base64 encoding of the encrypted input
   */
	public static final String encrypt(String input) {
	    SecurityUtil.ensurePassphraseSet();
	    // The result carries no prefix. If encryptPassphrase fails and returns null,
	    // encodeToString catches the resulting exception and also returns null.
	    byte[] bytes = encryptPassphrase(input.toCharArray());
	    return encodeToString(bytes);
	}
    
	public static final String encrypt(String input, String encryptingPassphrase) {
	    SecurityUtil.ensurePassphraseSet();
	    // The key bytes come from the platform default charset, so the same passphrase string must
	    // be given to decrypt(String, String).
	    byte[] bytes = encryptPassphrase(input.toCharArray(),encryptingPassphrase.getBytes());
	    return encodeToString(bytes);
	}
	
	public static void main (final String [] args)
	{
    boolean gui = false;
    boolean encrypt = false;
    boolean decrypt = false;
    String encrypted = null;
    String decrypted = null;
    String data = "";
    final String guiArgs = "-gui";
    final String encryptArgs = "-encrypt";
    final String decrypArgs = "-decrypt";
        
    // Flags may come in any order, and each non-flag argument overwrites data, so the last one
    // wins. Example: "-encrypt a b" encrypts "b".
    for(int i=0; i<args.length; i++)
    {
      if(args[i].equals(guiArgs))
      {
        gui = true;
      }
      else if(args[i].equals(encryptArgs))
      {
        encrypt = true;
      }
      else if(args[i].equals(decrypArgs))
      {
        decrypt = true;
      }
      else
      {
        data = args[i];
      }
    }
    
    
    if (!gui)
    {
      // Without -gui, the system passphrase is checked before any work. A failure throws
      // RuntimeException before the try block, so System.exit is never reached.
      if(!ValidateSystemPassphrase.validateSystemPassphrase("")) 
        throw new RuntimeException("ValidateSystemPassphrase.validateSystemPassphrase Failed to validate the system passphrase. Incorrect Passphrase Entered!");
    }
    else
    {
      SecurityUtil.ensurePassphraseSet(gui);
    }
    
		try
		{
      // Needs a flag plus data. With neither -encrypt nor -decrypt, nothing is printed and the
      // exit code is 0; if both are given, encrypt wins.
      if(args.length >= 2)
      {
        if (encrypt)
        {
          if(encryptionHandler != null)
          {
            try 
            {
              // A handler may refuse with UnsupportedOperationException. The fallback output
              // carries the prefix so that decryption picks the built-in scheme.
              encrypted = encryptionHandler.encrypt(data);
            }
            catch(UnsupportedOperationException uoe) 
            {
              // Fall back to the built-in encryption with the prefix
              encrypted = encryptionPrefix + encrypt(data);
            }    
          }
          else
          {
            encrypted = encryptionPrefix + encrypt(data);
          }
          System.out.println("\n");
          System.out.println("Encrypted string is:");
          System.out.println(encrypted);
        }
        else if(decrypt)
        {
          // Mirrors defaultHandlerDecrypt but also uses the built-in scheme when there is no
          // handler. Handler exceptions are not caught here but by the outer catch.
          data = data.replace("\\", "");
          if(encryptionHandler != null)
          {
          	if(encryptionHandler.shouldDecrypt(data))
          	{
          		decrypted = encryptionHandler.decrypt(data);
          	}
          	else
          	{
          		if( data != null && data.startsWith(encryptionPrefix))
          		{
          			decrypted = decrypt(data.substring(encryptionPrefix.length()));
          		}
          		else
          		{
          			decrypted = decrypt(data);
          		}
          	}
          }
          else
          {
        	if( data != null && data.startsWith(encryptionPrefix))
        	{
        		decrypted = decrypt(data.substring(encryptionPrefix.length()));
        	}
        	else
        	{
        		decrypted = decrypt(data);
        	}
          }
          System.out.println("\n" );
          System.out.println("Decrypted string is:");
          System.out.println(decrypted);
        }
      }
      else
      {
        System.err.println("Usage DBPasswords [-gui] [-encrpt|-decrypt] string");
      }
    }
    catch (Exception e) 
    {
       // Any exception, including IllegalArgumentException from a failed decrypt, exits with -1
       // and prints no message.
       System.exit(-1);
    }
    
    System.exit(0);
  }
}
