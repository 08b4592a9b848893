package com.obbenor.security.util;

import com.obbenor.security.kcapi.PrivateKeyInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class ExportKeyToPKCS12NoMask
{
	/**
	 * Export a key from the key database to a PKCS12 file.
	 */	
    public static void main(String[] args)
    {
    	int iCounter = 0;
		byte[] bCurrentPassphrase = null;
		String ssKeyName = null;
		String ssPKCS12Name = null;
		String ssPKCS12StorePass = null;
		String ssPKCS12KeyPass = null;
		FileOutputStream fStream = null;
		
		try
		{
			// Needs key name, output file, store password and key password. Failures still exit
			// with status 0.
			if (args.length < 4)
			{
				System.out.print ("Usage ExportKeyToPKCS12NoMask keyName PCS12FileName PKCS12StorePassword PKCS12KeyPassword");
		        System.out.flush();
		        System.exit (0);
			}

			// Get keyname, directory to write to, passsword for pkcs12 store, password for pkcs12 key 
			ssKeyName = args[0];
			ssPKCS12Name = args[1];
			ssPKCS12StorePass = args[2];
			ssPKCS12KeyPass = args[3];

			// The passphrase is read from standard input as plain text, with no masking.
			System.out.print ("Enter current system passphrase\n");
			System.out.flush();

			// Read in current system passphrase so don't have to mask password
			BufferedReader rdr = new BufferedReader(new InputStreamReader(System.in));
			// readLine returns null at end of input, so getBytes throws and the stack trace is
			// printed.
			String ssPassword =  rdr.readLine();
			// Uses the platform default charset.
			bCurrentPassphrase = ssPassword.getBytes();
			// The root passphrase is set before the key lookup and read below.
			PrivateKeyInfo.setRootPassphrase(bCurrentPassphrase);
			
			PrivateKeyInfo pki = PrivateKeyInfo.getInstanceByName(null,ssKeyName);
			if (pki == null)
			{
				System.out.print ("Key " + ssKeyName +" not found in database");
				System.out.flush();
				System.exit (0);				
			}

			// Hope passphrase is correct, or this will throw exception and exit
			PrivateKey pKey = pki.getPrivateKey();
			if (pKey ==null)
			{
				System.out.println ("Private key is null");
				System.out.flush();
				System.exit (0);	
			}
										
			Certificate[] pkCerts=pki.getCertificates();
			if (pkCerts == null)
			{
				System.out.println ("cert is null");
				System.out.flush();
				System.exit (0);	
			}
			
			// Uses the default provider for PKCS12, not a named one.
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			pkcs12.load(null,null);			
			pkcs12.setKeyEntry(ssKeyName, pKey, ssPKCS12KeyPass.toCharArray(), pkCerts);
			
			fStream = new FileOutputStream(ssPKCS12Name);
			// The store password covers the file, and the key password covers the entry.
			pkcs12.store(fStream, ssPKCS12StorePass.toCharArray());			
		}
        catch(Exception ex0)
        {
        	ex0.printStackTrace();
        }
        finally
        {
        	if ( fStream != null )
			{
        		try
				{
					fStream.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
        	
        	// Clean out variable holding current passphrase
			if (bCurrentPassphrase != null )
			{
				for (iCounter=0; iCounter < bCurrentPassphrase.length; iCounter++)
					bCurrentPassphrase[iCounter] = (byte)0x00;
			}
        }
    }
}
