package com.obbenor.security.util;

import com.obbenor.security.kcapi.PrivateKeyInfo;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class ExportKeyToPKCS12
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
			// Needs key name, output file, store password and key password. Every exit in this
			// tool uses status 0, even on failure.
			if (args.length < 4)
			{
				System.out.print ("Usage: ExportSystemCert keyname pkcs12filename pkcs12storepass pkcs12keypass");
		        System.out.flush();
		        System.exit (0);
			}

			// Get keyname, directory of pkcs12 to write to, passsword for pkcs12 store, password for pkcs12 key 
			ssKeyName = args[0];
			ssPKCS12Name = args[1];
			ssPKCS12StorePass = args[2];
			ssPKCS12KeyPass = args[3];

			// The system passphrase is checked before any key is looked up.
			if (PrivateKeyInfo.ensurePassphraseSetAndCorrect() == false)
			{
				System.out.println ("System passphrase is probably incorrect.");
				System.exit (0);
			}

			PrivateKeyInfo pki = PrivateKeyInfo.getInstanceByName(null,ssKeyName);
			if (pki == null)
			{
				System.out.print ("Key " + ssKeyName +" not found in database");
				System.out.flush();
				System.exit (0);				
			}

			String keyStoreType = pki.getKeyStoreType();
			// If key is on HSM, cannot export it.
			if (PrivateKeyInfo.getStoreKeyOnHSM(keyStoreType) == true)
			{
				System.out.print ("Key " + ssKeyName + " is stored in HSM, cannot be exported.");
				System.out.flush();
				System.exit (0);	
			}

			// Hope passphrase is correct, or this will throw exception and exit
			PrivateKey pKey = pki.getPrivateKey();
			Certificate[] pkCerts=pki.getCertificates();
			
			// Either a missing chain or a missing key stops the export before any file is created.
			if (pkCerts == null || pKey == null)
			{
				System.out.print ("Cannot retrieve the key, make sure passphrase is correct.\n");
		        System.out.flush();
		        System.exit (0);	
			}
			
			// The "BC" provider is registered here, where it is first needed.
			java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12", "BC");
			// load(null, null) starts an empty keystore in memory.
			pkcs12.load(null,null);			
			// The entry alias is the key name, and the key password protects this entry alone.
			pkcs12.setKeyEntry(ssKeyName, pKey, ssPKCS12KeyPass.toCharArray(), pkCerts);
			
			// Open stream to write PKCS#12 key to
			fStream = new FileOutputStream(ssPKCS12Name);
			// The store password covers the whole file.
			pkcs12.store(fStream, ssPKCS12StorePass.toCharArray());
			
			System.out.println ("Exporting " + ssKeyName + " is done.");
			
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
				catch(Exception eIgnore)
				{
					eIgnore.printStackTrace();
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
