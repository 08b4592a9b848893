package com.obbenor.security.kcapi;
import com.obbenor.security.acl.SCIUserContext;
import com.obbenor.security.util.SCIHSMManager;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Holds one stored private key entry: the serialized keystore, its encrypted store and key
 * passphrases, and the row ids used to write them back to CERTS_AND_PRI_KEY.
 */
public class PrivateKeyInfo {
		/** Keystore type and provider used when a keystore is rebuilt */
		private static String                     m_ssKeyStoreType;
		private static String                     m_ssKeyStoreProvider;

		private String                            m_ssObjectID = null;
		/**
		 * Incremented and written to the LOCKID column by the password update that opens its own
		 * connection.
		 */
		private int 															lockID=0;

		/** Keystore type e.g. JCEKS, JKS */
		private String                            m_ssKeyStoreUsed = null;
		/** Encrypted passphrase used to access the store */
		private byte[]                            m_bEncryptedStorePassphrase = null;

		/** Key specific encrypted passphrase */
		private byte[]                            m_bEncryptedKeyPassphrase = null;

		/** Oid representing store */
		private String                            m_ssRawStoreOID = null;
		/** The actual keystore used */
		private byte[]                            m_bRawStore = null;
		
		/**
		 * Re-protects the key entry under a new key passphrase and re-serializes the store under a
		 * new store passphrase, then saves both passphrases encrypted with the new system
		 * passphrase. The stored passphrases are decrypted with the old system passphrase, so it
		 * must be the one they were encrypted with.
		 */
		public void updatePasswords(SCIUserContext uctx, byte[] bOldSystemPassphrase, byte[] bNewSystemPassphrase, String ssNewStorePassphrase, String ssNewKeyPassphrase) throws Exception
		{
			Connection dbConnection = null;

			ByteArrayInputStream isKeyStore = null;
			ByteArrayOutputStream oStream = null;
			
			try
			{
				if (null != uctx) {
					PrivateKeyInfo.internalCheck(uctx);
				}
				
				KeyStore keyStore = null;
				String ssKeyStoreAlias = "Key";
				
				// The PKCS11IMPLKS store is the shared HSM instance, not one built from this
				// object's type and provider.
				if("PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{
					// HSM will use 1 and only 1 instance of the keystore
					keyStore =SCIHSMManager.getInstance().getHSMKeyStore();
				}
				else
				{
					String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
					if(ssProviderName != null)
					{
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					}
					else
					{
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
					}
				}
				if (keyStore == null)
				{
					LogService.out.logError("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
					throw new Exception("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
				}
				
				if (m_bRawStore != null)
				{
					isKeyStore = new ByteArrayInputStream(m_bRawStore);
					// Derive the store passphrase and load the keystore with it
					char[] ccStorePassphrase = null;
					// A null stored store passphrase means the store was saved without one, so it
					// is loaded with a null password.
					if(m_bEncryptedStorePassphrase !=  null)
					{
						ccStorePassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedStorePassphrase);
						if (ccStorePassphrase == null)
						{
							throw new Exception("Error decrypting passphrase");
						}
					}
					if (ccStorePassphrase != null)
					{							
						keyStore.load(isKeyStore, ccStorePassphrase);
					}
					else
					{
						keyStore.load(isKeyStore, null);
					}
				}
				// The key passphrase is always required, unlike the store passphrase.
				char[] ssKeyPassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedKeyPassphrase);
				if (ssKeyPassphrase == null)
				{
					throw new Exception("Error decrypting passphrase");
				} 
				// See if we are going to use the object's alias to store our key
				if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				{
					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
				}
				

				PrivateKey theKey = (PrivateKey) keyStore.getKey(ssKeyStoreAlias, ssKeyPassphrase);
				// Now use a new certificate chain - get chain
				Certificate[] certList = null;
				
				certList = keyStore.getCertificateChain(ssKeyStoreAlias);
				// setKeyEntry needs a chain for a private key, so an entry that holds only a
				// single certificate is rewritten with a one-element chain.
				if(	certList == null			&&
						keyStore.getCertificate(ssKeyStoreAlias) != null)
				{
					certList = new Certificate[1];
					certList[0] = keyStore.getCertificate(ssKeyStoreAlias);
				}

				// ssNewKeyPassphrase must not be null; ssNewStorePassphrase may be, which stores
				// the keystore without a password and writes a null STORE_PASSWORD.
				keyStore.setKeyEntry(ssKeyStoreAlias, theKey, ssNewKeyPassphrase.toCharArray(), certList);

				oStream = new ByteArrayOutputStream();
				if(ssNewStorePassphrase != null)
				{
					keyStore.store(oStream, ssNewStorePassphrase.toCharArray());
				}
				else
				{
					keyStore.store(oStream, null);
				}
				oStream.close();		
				


				byte[] bStorePassphrase = null;
				String ssECStorePassphrase = null;
				if(ssNewStorePassphrase != null)
				{
					bStorePassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewStorePassphrase.toCharArray());
					ssECStorePassphrase = encodeToString(bStorePassphrase);
				}
				byte[] bKeyPassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewKeyPassphrase.toCharArray());
				String ssECKeyPassphrase = encodeToString(bKeyPassphrase);
				// Only the encoded strings are used from here on, so the encrypted byte arrays are
				// zeroed.
				int iCounter = 0; 
				if (bStorePassphrase != null) 
				{ 
					for (iCounter = 0; iCounter < bStorePassphrase.length; iCounter++) 
					{ bStorePassphrase[iCounter] = 0x00; } 
				} 
				for (iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++) 
				{ bKeyPassphrase[iCounter] = 0x00; } 

				dbConnection = PrivateKeyInfo.getDBConnection();

				// The keystore blob is written before the passphrase columns that decrypt it.
				JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
				

				
				PreparedStatement ps = dbConnection.prepareStatement
				("UPDATE CERTS_AND_PRI_KEY SET STORE_PASSWORD = ?, KEY_PASSWORD = ?, LOCKID= ? WHERE OBJECT_ID = ?");


				ps.setString(1, ssECStorePassphrase);
				ps.setString(2, ssECKeyPassphrase);
				// The field is incremented before binding, so this instance keeps the LOCKID value
				// it wrote.
				ps.setInt(3, ++lockID);
				ps.setString(4, m_ssObjectID);
				ps.executeUpdate();
				ps.close();


				//firing an administration audit change event			
				try
				{
					// Loaded by reflection, so this class needs no compile-time link to the event
					// classes; any failure is only logged and the password change stands.
					Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
					Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
					// These lookups only require the fields to exist; a missing one skips the
					// audit event.
					c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
					c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
					Field f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
					Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
					Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
			  	        Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", new Class[] { int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class });

					String actionType = f_MODIFY_ACTION.get(null).toString();
				
					m_fireAdminAuditEvent.invoke(null, new Object[] { f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(), new Long(System.currentTimeMillis()), getUserName(), actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), getName(), "Version 1" });
				}
				catch(Exception iee)
				{
					LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
					iee.printStackTrace();
				}




				freeDBConnection(dbConnection);
			}

			catch(Exception e)
			{
				LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
				throw e;
			}

			finally
			{
				if (dbConnection != null)
				{
					freeDBConnection(dbConnection);
				}
				try	{if (oStream != null)	{						
						oStream.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
				try	{if (isKeyStore != null)	{						
						isKeyStore.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
			}
		}
		/**
		 * Same as the other overload, but on a connection the caller supplies and does not get
		 * freed here, and without touching LOCKID. For PKCS11IMPLKS only the passphrase columns
		 * change.
		 */
		public void updatePasswords(SCIUserContext uctx, Connection dbConnection, byte[] bOldSystemPassphrase, byte[] bNewSystemPassphrase, String ssNewStorePassphrase, String ssNewKeyPassphrase) throws Exception
		{
			ByteArrayInputStream isKeyStore = null;
			ByteArrayOutputStream oStream = null;
			
			try
			{
				if (null != uctx) {
					PrivateKeyInfo.internalCheck(uctx);
				}
				
				KeyStore keyStore = null;
				String ssKeyStoreAlias = "Key";

				if("PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{
					// HSM will use 1 and only 1 instance of the keystore
					keyStore =SCIHSMManager.getInstance().getHSMKeyStore();
				}
				else
				{	
					String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
					if(ssProviderName != null)
					{
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					}
					else
					{	
						keyStore = KeyStore.getInstance(m_ssKeyStoreUsed);
					}
				}
				if (keyStore == null)
				{
					LogService.out.logError("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
					throw new Exception("KeyStore is invalid for KeyStore Type: " + m_ssKeyStoreUsed );
				}
				
				if (m_bRawStore != null)
				{
					isKeyStore = new ByteArrayInputStream(m_bRawStore);
					// Derive the store passphrase and load the keystore with it
					char[] ccStorePassphrase = null;
					if(m_bEncryptedStorePassphrase !=  null)
					{
					  ccStorePassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedStorePassphrase);
                                        }
					// A stored keystore is only loaded when an encrypted store passphrase exists
					// and decrypts; otherwise the update stops here.
					if (ccStorePassphrase == null)
					{
					    throw new Exception("Error processing keystore access info");
					}
					if (ccStorePassphrase != null)
					{							
						keyStore.load(isKeyStore, ccStorePassphrase);
					}
					else
					{
						keyStore.load(isKeyStore, null);
					}
				}

				
				char[] ssKeyPassphrase = PrivateKeyInfo.decryptPassphrase(bOldSystemPassphrase, m_bEncryptedKeyPassphrase);
				if (ssKeyPassphrase == null )
				{
                    throw new Exception("Error processing key access info");
				}
				// See if we are going to use the object's alias to store our key
				if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				{

					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
				}
				

				PrivateKey theKey = (PrivateKey) keyStore.getKey(ssKeyStoreAlias, ssKeyPassphrase);
				
				// Now use a new certificate chain - get chain
				Certificate[] certList = null;
				certList = keyStore.getCertificateChain(ssKeyStoreAlias);
				if(	certList == null			&&
						keyStore.getCertificate(ssKeyStoreAlias) != null)
				{
					certList = new Certificate[1];
					certList[0] = keyStore.getCertificate(ssKeyStoreAlias);
				}

				keyStore.setKeyEntry(ssKeyStoreAlias, theKey, ssNewKeyPassphrase.toCharArray(), certList);

				// The HSM keystore lives on the device, so there are no bytes to serialize.
				if (!"PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{				
					oStream = new ByteArrayOutputStream();
					if(ssNewStorePassphrase != null)
					{						
						keyStore.store(oStream, ssNewStorePassphrase.toCharArray());
					}
					else
					{
						keyStore.store(oStream, null);
					}
					oStream.close();		
				}				


				String ssECStorePassphrase = null;
				
				byte[] bStorePassphrase = null;

					
				if(ssNewStorePassphrase != null)
				{
					bStorePassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewStorePassphrase.toCharArray());
					ssECStorePassphrase = encodeToString(bStorePassphrase);
				}
				byte[] bKeyPassphrase = PrivateKeyInfo.encryptPassphrase(bNewSystemPassphrase, ssNewKeyPassphrase.toCharArray());
				String ssECKeyPassphrase = encodeToString(bKeyPassphrase);
				
				int iCounter = 0;

				if (bStorePassphrase != null)
				{
					for (iCounter = 0; iCounter < bStorePassphrase.length; iCounter++)
					{ bStorePassphrase[iCounter] = 0x00; }
				}
				for (iCounter = 0; iCounter < bKeyPassphrase.length; iCounter++)
				{ bKeyPassphrase[iCounter] = 0x00; }
				
			  // For PKCS11IMPLKS just update the password in the DB - the raw_keystore is worthless

				if (!"PKCS11IMPLKS".equals(m_ssKeyStoreUsed))
				{				
					JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, oStream.toByteArray(), JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");
				}				

				PreparedStatement ps = dbConnection.prepareStatement
				("UPDATE CERTS_AND_PRI_KEY SET STORE_PASSWORD = ?, KEY_PASSWORD = ? WHERE OBJECT_ID = ?");


				ps.setString(1, ssECStorePassphrase);
				ps.setString(2, ssECKeyPassphrase);
				ps.setString(3, m_ssObjectID);
				ps.executeUpdate();
				ps.close();

				//firing an administration audit change event						
				try
				{
					Class c_ExceptionLevel = Class.forName("com.obbenor.woodstock.event.ExceptionLevel");
					Class c_AFCDmiVisEventFactory = Class.forName("com.obbenor.woodstock.dmi.visibility.event.AFCDmiVisEventFactory");
					c_AFCDmiVisEventFactory.getField("CREATE_ACTION");
					c_AFCDmiVisEventFactory.getField("DELETE_ACTION");
					Field f_MODIFY_ACTION = c_AFCDmiVisEventFactory.getField("MODIFY_ACTION");
					Field f_ADMIN_AUDIT_NUMERIC_TAG = c_AFCDmiVisEventFactory.getField("ADMIN_AUDIT_NUMERIC_TAG");
					Field f_SYSTEMS_CERTIFICATE_OBJECT = c_AFCDmiVisEventFactory.getField("SYSTEMS_CERTIFICATE_OBJECT");
			        Method m_fireAdminAuditEvent = c_AFCDmiVisEventFactory.getMethod("fireAdminAuditEvent", new Class[] { int.class, c_ExceptionLevel, String.class, long.class, String.class, String.class, String.class, String.class, String.class });

					String actionType = f_MODIFY_ACTION.get(null).toString();
				
					m_fireAdminAuditEvent.invoke(null, new Object[] { f_ADMIN_AUDIT_NUMERIC_TAG.getInt(null), c_ExceptionLevel.getField("NORMAL").get(null), BaseUtil.createGUID(), new Long(System.currentTimeMillis()), getUserName(), actionType, f_SYSTEMS_CERTIFICATE_OBJECT.get(null).toString(), getName(), "Version 1" });
				}
				catch(Exception iee)
				{
					LogService.out.logException("FAIL TO FIRE ADMIN AUDIT EVENT", iee);
					iee.printStackTrace();
				}



			}

			catch(Exception e)
			{
				LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
				throw e;
			}

			finally
			{					
				try	{if (oStream != null)	{						
						oStream.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
				try	{if (isKeyStore != null)	{						
						isKeyStore.close();
					}

				}
				catch (Exception e){
					LogService.out.logException("Error closing stream", e);}
			}
		}

		/**
		 * Rebuilds the stored keystore as a store of the class-wide type and provider, keeping the
		 * same alias, store passphrase and key passphrase. The passphrase columns therefore stay
		 * as they are and only the blob is replaced.
		 */
		public void updateKeystore(SCIUserContext uctx, byte[] bSystemPassphrase) throws Exception
		{
			Connection dbConnection = null;
			ByteArrayInputStream is1 = null;
			ByteArrayOutputStream os1 = null;
			try
			{
				if (null != uctx) {
					PrivateKeyInfo.internalCheck(uctx);
				}
				// JCEKS keystores are left as they are
				if(m_ssKeyStoreUsed.compareToIgnoreCase("JCEKS") == 0)
				{
					return;
				}
				// Get all the objects required
				// Raw keystore, store / key passphrase
				// The new ones we are going to set - source type and provider
				// take all the info and create a new keystore and store it in the db
				char[] ccStorePassphrase = null;
				if(m_bEncryptedStorePassphrase !=  null)
				{
					ccStorePassphrase = PrivateKeyInfo.decryptPassphrase(bSystemPassphrase, m_bEncryptedStorePassphrase);
					if (ccStorePassphrase == null)
					{
						throw new Exception("Error decrypting passphrase");
					}
				}
				char[] ssKeyPassphrase = PrivateKeyInfo.decryptPassphrase(bSystemPassphrase, m_bEncryptedKeyPassphrase);
				if (ssKeyPassphrase == null)
				{
					throw new Exception("Error decrypting passphrase");
				}
				PrivateKey thePrivateKey = null;
				Certificate theCert = null;
				byte[] bNewStore = null;
				KeyStore theCurrentKeystore = null;
				String ssKeyStoreAlias = "Key";
				String ssProviderName = PrivateKeyInfo.getKeyStoreProvider(m_ssKeyStoreUsed);
				// 1 - load the current keystore into memory
				if(ssProviderName != null)
				{
					// A failure with the configured provider is logged and the default provider
					// for the type is tried instead.
					try 
					{
						theCurrentKeystore = KeyStore.getInstance(m_ssKeyStoreUsed, ssProviderName);
					} 
					catch (Exception e) 
					{
						LogService.out.logException("Nonfatal exception loading keystore", e);
						theCurrentKeystore = null;
					}
				}
				if(theCurrentKeystore == null)
				{
					theCurrentKeystore = KeyStore.getInstance(m_ssKeyStoreUsed);
				}
				if(theCurrentKeystore == null)
				{
					throw new Exception("Unable to load " + m_ssKeyStoreUsed  + " keystore instance");
				}
								
				// m_bRawStore must hold the current serialized keystore here. There is no null
				// check as in the password updates.
				is1 = new ByteArrayInputStream(m_bRawStore);
				if(ccStorePassphrase != null)
				{
					theCurrentKeystore.load(is1, ccStorePassphrase);
				}
				else
				{
					theCurrentKeystore.load(is1, null);
				}
				if (getUseAliasToStoreKey(m_ssKeyStoreUsed))
				{
					ssKeyStoreAlias = SecurityUtil.makeXMLSafeGUID(m_ssObjectID);
				}

				// Only the entry's own certificate is carried over. A longer chain in the old
				// store ends up as a one-element chain.
				theCert = theCurrentKeystore.getCertificate(ssKeyStoreAlias);
				thePrivateKey = (PrivateKey)theCurrentKeystore.getKey(ssKeyStoreAlias, ssKeyPassphrase);
				KeyStore theNewKeystore = KeyStore.getInstance(m_ssKeyStoreType, m_ssKeyStoreProvider);
				// A keystore must be initialized before entries can be set; loading from null
				// creates an empty one.
				theNewKeystore.load(null, null);
				Certificate[]certList = new Certificate[1];
				certList[0] = theCert;
				theNewKeystore.setKeyEntry(ssKeyStoreAlias, thePrivateKey, ssKeyPassphrase, certList);

				os1 = new ByteArrayOutputStream();
				if(ccStorePassphrase != null)
				{
					theNewKeystore.store(os1, ccStorePassphrase);
				}
				else
				{
					theNewKeystore.store(os1, null);
				}
				bNewStore = os1.toByteArray();
				int iCounter = 0;
				// The decrypted passphrases are zeroed once the new store is serialized, before
				// the database write.
				if (ccStorePassphrase != null)
				{
					for (iCounter = 0; iCounter < ccStorePassphrase.length; iCounter++)
					{ ccStorePassphrase[iCounter] = 0x00; }
				}
				for (iCounter = 0; iCounter < ssKeyPassphrase.length; iCounter++)
				{ ssKeyPassphrase[iCounter] = 0x00; }
				
				dbConnection = PrivateKeyInfo.getDBConnection();
				JDBCService.updateBlob(dbConnection, m_ssRawStoreOID, bNewStore, JDBCBlobTable.CONFIGURATION_DATA, "CERTS_AND_PRI_KEY");

				
			}
			catch(Exception e)
			{
				LogService.out.logException("Exception adding PrivateKeyInfo to database " + e.getMessage(), e);
				throw e;
			}

			finally
			{
				if (dbConnection != null)
				{
					freeDBConnection(dbConnection);
				}
				try
				{
					if(os1 != null)
					{
						os1.close();
					}
				}
				catch(Exception e)
				{
					if(LogService.out.debug )
					{
						LogService.out.logDebug("Nonfatal error closing stream "+ e.toString());			
					}
				}
				try
				{
					if(is1 != null)
					{
						is1.close();
					}
				}
				catch(Exception e)
				{
					if(LogService.out.debug )
					{
						LogService.out.logDebug("Nonfatal error closing stream "+ e.toString());			
					}
				}
			}
		}
	}
