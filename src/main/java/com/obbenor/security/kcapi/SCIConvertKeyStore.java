/*
 * Implements a KeyStoreSpi that keeps each private key and its certificate chain as a PKCS12
 * object from the com.trustpoint library, indexed by alias in the in-memory keycertTable.
 * engineSetKeyEntry builds and password-encrypts those objects, and engineGetKey and the
 * certificate getters read them back as platform key and X.509 objects. engineStore and engineLoad
 * move the whole table to and from a stream through the inner FormattedOutputStream and
 * FormattedInputStream. That stream holds an entry count, then for each entry the alias as a
 * serialized String and a length-prefixed, MAC-protected PFX encoding.
 */
package com.obbenor.security.kcapi;

import com.trustpoint.pkcs.pkcs12.PFX;
import com.trustpoint.pkcs.pkcs12.PKCS12;
import com.trustpoint.pkcs.pkcs12.PKCS12PasswordKey;
import com.trustpoint.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class SCIConvertKeyStore extends KeyStoreSpi {
	
	/**
	 * Maps alias strings to PKCS12 objects; Properties serves only as a Hashtable here, so its
	 * values are not strings. Both inner stream classes read and write this table of the enclosing
	 * instance.
	 */
	private Properties keycertTable = new Properties();
	/**
	 * Cipher with which engineSetKeyEntry encrypts each private key, using a 192-bit key length.
	 */
	private static final String CIPHER2 = "DESede/CBC/PKCS5Padding";
	
    static {
        // Runs once when the class loads; any exception is printed and swallowed, so loading still
        // succeeds.
        try {
            SecurityUtils.setPreferredProviders(new String[] { "Certicom", "SUN", "NULL" });
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    @Override
    public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        FormattedInputStream ffis;
        
        // A null stream leaves the table as it is, which is how KeyStore.load(null, ...) yields an
        // empty keystore.
        if (is == null) {
                return;
        }

        // The password is needed to verify each entry's MAC, so without one the load fails before
        // anything is read.
        if (password == null)
           throw new IOException("Passphrase is not set. mac didn't verify it.");
        
        // The constructor reads the serialization header, so input without one fails here with an
        // IOException.
        ffis = new FormattedInputStream(is);
        // load clears the table and then adds entries one by one; if a MAC check fails it throws,
        // and the entries read before the failing one stay in the table.
        ffis.load(password);
        
        try {
			ffis.reset();
		} catch (Exception e) {
		}
        
    }
	
    
    
    
    
    @Override
    public Certificate engineGetCertificate(String alias) {
            
            PKCS12 pkcs12;
            com.trustpoint.pkix.pkix1explicit.Certificate[] tcert = null;
            
            Certificate cert = null;
            ByteArrayInputStream iCertStream = null;
    
            try {
                    // For an unknown alias this gives null, and the next call then throws inside
                    // the try, so the method prints a message and returns null.
                    pkcs12 = (PKCS12)keycertTable.get(alias);
                    tcert = pkcs12.getCertificates();

                    if (tcert == null)
                            return null;
                    
                    // Only the first certificate of the stored chain is returned, re-encoded by
                    // the library and parsed by the platform X.509 factory; an empty array also
                    // ends in null.
                    byte[] bTemp = tcert[0].encode(2);
                    
                    CertificateFactory aFactory = CertificateFactory.getInstance("X.509");

                    iCertStream = new ByteArrayInputStream(bTemp);
                    
                    cert = aFactory.generateCertificate(iCertStream);
                    iCertStream.close();

            } catch (Exception e1) {
                    System.out.println("SCIConvertKS: Exception retrieving certificate" + e1.toString());
                    return null;
            }
            finally
            {
            	try
            	{
            		if(iCertStream!=null)
            		{
            			iCertStream.close();
            		}
            	}
            	catch(Exception ex)
            	{
            		
            	}
            }

            return cert;
    }

    
    
    
    
	@Override
	public int engineSize() {
		return keycertTable.size();
	}
	
	
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
	    PKCS12 pkcs12;
	    
        try {
            if (chain == null)
                throw new KeyStoreException("SCIConvertKS: Invalid certificate chain");
            
            // Decode the explicit chain
            com.trustpoint.pkix.pkix1explicit.Certificate[] tcert = new com.trustpoint.pkix.pkix1explicit.Certificate[chain.length];
            // Each certificate reaches the library's own type through its encoded bytes; one
            // failed encode or decode aborts the whole call.
            for (int i = 0; i < chain.length; i++) {
                    byte b[] = chain[i].getEncoded();
                    tcert[i] = new com.trustpoint.pkix.pkix1explicit.Certificate();
                    tcert[i].decode(new ByteArrayInputStream(b));
            }
            
            // Any Key that is not a PrivateKey throws ClassCastException here, which the catch
            // turns into a KeyStoreException with that message.
            pkcs12 = new PKCS12(tcert, (PrivateKey) key);
            // The key is encrypted with the entry password before it is stored, and engineGetKey
            // later decrypts with the password it is given.
            pkcs12.encryptKey(CIPHER2, password, 192);

            keycertTable.put(alias, pkcs12);

        } catch (Exception e2) {
                throw new KeyStoreException(e2.getMessage());
        }

	}
    
	

	
	
	
	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	
	@Override
	public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
	    FormattedOutputStream ffos;

        try {
            // An empty table still writes the stream header and a zero count, which load reads
            // back as an empty store.
            ffos = new FormattedOutputStream(os);
            // store computes every entry's MAC with this password.
            ffos.store(password);
            ffos.close();
            
            try {
    			ffos.reset();
    		} catch (Exception e) {
    		}
        } catch (Exception e) {
                throw new IOException(e.toString());
        }

	}


	
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
	    PKCS12 pkcs12;
	    PrivateKey privateKey = null;

        try {
            // An unknown alias returns null instead of throwing.
            pkcs12 = (PKCS12) keycertTable.get(alias);

            if (pkcs12 == null) {
            	return null;
            }

            // Any failure here or in the cast below is reported as an UnrecoverableKeyException
            // carrying the original exception's text.
            pkcs12.decryptKey(password);
            privateKey = (PrivateKey) pkcs12.getPrivateKey();

            return privateKey;
        }

        catch (Exception e1) {
            throw new UnrecoverableKeyException(e1.toString());
        }        
	}

	
	
	
	
	

	
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {      

            PKCS12 pkcs12;
            com.trustpoint.pkix.pkix1explicit.Certificate[] tcert = null;

            Certificate[] x509chain = null;
            ByteArrayInputStream iCertStream = null;

            try {
                    pkcs12 = (PKCS12) keycertTable.get(alias);
                    tcert = pkcs12.getCertificates();

                    if (tcert == null){
                            return null;
                    }

                    x509chain = new Certificate[tcert.length];
                    CertificateFactory aFactory = CertificateFactory.getInstance("X.509");

                    // A failure on any certificate returns null for the whole chain, never a
                    // partial array.
                    for (int i = 0; i < tcert.length; i++) {
                            byte[] bTemp = tcert[i].encode(2);

                            iCertStream = new ByteArrayInputStream(bTemp);

                            x509chain[i] = aFactory.generateCertificate(iCertStream);
                            iCertStream.close();
                    }
            }
            catch (Exception e3) {
                    System.out.println("SCIConvertKS: Exception retrieving certificate chain" + e3.toString());
                    return null;
            }
            finally
            {
            	try
            	{
            		if(iCertStream!=null)
            		{
            			iCertStream.close();
            		}
            	}
            	catch(Exception ex)
            	{
            		
            	}
            }

            return x509chain;
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Certificate-only entries are refused, so every table value stays a PKCS12 that holds
            // a key.
            throw new KeyStoreException("SCIConvertKS:  Not supported");
	}
	
	
	
	
	
	
	

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}
	
	
	
	
	
	
	
	@Override
	public boolean engineContainsAlias(String alias) {
        return keycertTable.containsKey(alias);
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// No time is stored per entry, so the current time is returned for any alias, unknown ones
		// included.
		return new Date();
	}

	
	
	
	
	
	
	
	@Override
	public boolean engineIsKeyEntry(String alias) {
		return keycertTable.containsKey(alias);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		keycertTable.remove(alias);
	}

	
	
	
	
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Only the Key-based engineSetKeyEntry creates entries.
        throw new KeyStoreException("SCIConvertKS:  Not supported");	    
	}

	
	
	
	

	@Override
	public Enumeration engineAliases() {
        // Hashtable key order, which is also the order in which store writes the entries.
        return keycertTable.keys();
	}
	
	
	

	
	private class FormattedOutputStream extends ObjectOutputStream {
	    public FormattedOutputStream(OutputStream out) throws Exception {
	            super(out);
	    }

	    /**
	     * The int length before the bytes tells readArray how many to read; for example, 300 bytes
	     * are written as the int 300 followed by those 300 bytes.
	     */
	    public void writeArray(byte[] array) throws Exception {
	            writeInt(array.length);
	            write(array);
	    }
	    
	    private void store(char[] password) throws IOException {
            Enumeration<Object> keys;
            String alias;
            PFX pfx;
            PKCS12 pkcs12;
            ByteArrayOutputStream bos;

            try {
                    // The count comes first so load knows how many alias/PFX pairs follow; with no
                    // entries nothing else is written.
                    writeInt(keycertTable.size());
                    keys = keycertTable.keys();

                    while (keys.hasMoreElements()) {
                            alias = (String) keys.nextElement();
                            writeObject(alias);
                            bos = new ByteArrayOutputStream();

                            pkcs12 = (PKCS12) keycertTable.get(alias);
                            pfx = pkcs12.mac(new PKCS12PasswordKey(password));
                            
                            pfx.encode(bos, 2);        // encode the MAC-protected PFX
                            
                            writeArray(bos.toByteArray());
                            bos.close();
                            
                            try {
                    			// Clears the handle table after each entry, so no later entry
                    			// refers back to objects written earlier.
                    			reset();
                    		} catch (Exception e) {
                    		}
                    }
            } catch (Exception e) {
                    throw new IOException(e.getMessage());
            }
		}
   }
	
	private class FormattedInputStream extends ObjectInputStream {

            public FormattedInputStream(InputStream in) throws IOException {
                    super(in);
            }

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Aliases are the only objects in the format, so any class other than String
                    // stops the read before an instance is created.
                    if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in keystore");
                    }
                    return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in keystore");
            }

            private void load(char[] password) throws IOException, SecurityException {
                    int keyCount;
                    String alias;
                    PFX pfx = null;
                    PKCS12 pkcs12 = null;
                    byte[] keyandcert;
                    
                    try {
                            keycertTable.clear();
                            
                            // When available reports zero bytes, the table is left empty.
                            if (available() == 0)
                                    return;
                            
                            keyCount = readInt();
            
                            for (int i = 0; i < keyCount; i++) {
                                    alias = (String) readObject();
                                    keyandcert = readArray();
        
                                    // Create pfx from encoded byte stream
                                    pfx = new PFX();
                                    pfx.decode(keyandcert, 1);
        
                                    pkcs12 = new PKCS12(pfx);
        
                                    // The SecurityException is caught below and rethrown as an
                                    // IOException, so a wrong password or altered data reaches
                                    // callers as an I/O failure.
                                    if (!pkcs12.verifyMac(new PKCS12PasswordKey(password))) {
                                            throw new SecurityException("mac didn't verify");
                                    }
                                    keycertTable.put(alias, pkcs12);
                            }
                            	
                            
                            try {
                            	reset();
                            } catch (Exception e) {
                            }
                            
                    } catch (Exception e) {
                    	throw new IOException(e.toString());
                    }
            }

            public byte[] readArray() throws IOException {
                    int length;
                    byte[] array;
                    
                    // The length is taken from the stream; a negative value throws at allocation,
                    // and load reports that as an IOException.
                    length = readInt();
                    array = new byte[length];
                    readFully(array, 0, array.length);
                    
                    return array;
            }

		
	}







	
	
	
	

	public static void main(String args[])
	{

	}






	
	
	
	

	

}
