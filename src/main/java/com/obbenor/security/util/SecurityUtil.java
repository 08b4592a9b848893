/*
 * Provides static helpers for the root passphrase, password hashes, signed request parameters and
 * certificate database checks. ensurePassphraseSetSync resolves the passphrase once per process.
 * It tries a clear-text property, then an encrypted property, then on Windows a supplemental
 * properties file, and finally a GUI, reflective or native prompt. Each value it obtains goes to
 * the same four holders that setPassphrase and unsetPassphrase write: PrivateKeyInfo, the
 * reflective SSH record class, ValidateSystemPassphrase and DBPasswords. The static flags
 * forceUIPassphrase and passphraseIsSet are shared by every caller. createSignature caches the
 * loaded key info in pk, and getSecureSig turns its signature into URL query parameters.
 */
package com.obbenor.security.util;

import com.obbenor.security.control.SCIKeyReference;
import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.security.kcapi.CertGroup;
import com.obbenor.security.kcapi.CertificateHeldException;
import com.obbenor.security.kcapi.CertificateRevokedException;
import com.obbenor.security.kcapi.IssuerNotFoundException;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.ValidateSystemPassphrase;
import com.obbenor.security.keystoreprovider.SCIKSProvider;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.security.opsutilities.DBPasswords;
import com.obbenor.security.opsutilities.WPasswords;
import com.obbenor.security.provider.SCIKeyPair;
import com.obbenor.security.provider.SCIRSA;
import com.obbenor.woodstock.install.utils.OSSetup;
import com.obbenor.woodstock.jni.Password;
import com.obbenor.woodstock.util.PassGUI;
import com.obbenor.woodstock.util.PasswordUtil;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.jdbc.JDBCConnectionException;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * base64DecodeLine and base64EncodeLine are called unqualified and are not declared here, so they
 * come from SecurityFlatUtil.
 */
public class SecurityUtil extends SecurityFlatUtil {
	/**
	 * When true, every ensurePassphraseSet overload asks for the GUI prompt whatever gui value its
	 * caller passed.
	 */
	private static boolean forceUIPassphrase = false;
	/**
	 * Set only once a passphrase has been handed to the four holders, either by
	 * ensurePassphraseSetSync or by setPassphrase. The public overloads read it without locking as
	 * a fast path, and ensurePassphraseSetSync checks it again under the class lock.
	 */
	private static boolean passphraseIsSet = false;
	/**
	 * The last PrivateKeyInfo loaded by createSignature. It is reused while callers keep asking
	 * for the same key name.
	 */
	private static PrivateKeyInfo pk = null;

	/**
	 * Does nothing once the flag is set; otherwise it shows the GUI prompt only when
	 * forceUIPassphrase is true.
	 */
	public static void ensurePassphraseSet() {
		if (!passphraseIsSet) {
			ensurePassphraseSetSync(forceUIPassphrase, false);
		}

	}

	/**
	 * The two flags are ORed, so gui=false with forceUIPassphrase=true still shows the GUI.
	 */
	public static void ensurePassphraseSet(boolean gui) {
		if (!passphraseIsSet) {
			ensurePassphraseSetSync((gui || forceUIPassphrase), false);
		}

	}

	/**
	 * The third argument is forwarded as notJNI; the GUI choice follows the same OR rule as the
	 * other overloads.
	 */
	public static void ensurePassphraseSet(boolean gui, boolean NotJNI) {
		if (!passphraseIsSet) {
			ensurePassphraseSetSync((gui || forceUIPassphrase), NotJNI);
		}

	}

	/**
	 * Only affects later calls that still find passphraseIsSet false.
	 */
	public static void forceUIPassphrase(boolean forceUI) {
		forceUIPassphrase = forceUI;
	}

	
	/**
	 * Checks whether the passphrase now held works by loading the "OpsDrv" key info and reading
	 * its certificate. It returns true only when both are non-null and no exception occurred, and
	 * it never changes passphraseIsSet.
	 */
	public static boolean testPassphrase() {
		/*
		 * This is a flag to be returned to the caller. If the passphrase is
		 * not set, the caller can use the flag to obtain the passphrase some
		 * other way (for example a GUI prompt) instead of hanging or failing
		 * while waiting for input.
		 */
		boolean returnValue = true;

		/*
		 * To determine if a passphrase is set or not, check that the private
		 * key information (which was encrypted by the passphrase) can be
		 * pulled. If it can, the passphrase has been set properly and there is
		 * no need to call ensurePassphraseSet().
		 */
		PrivateKeyInfo pki = PrivateKeyInfo.getInstanceByName(null, "OpsDrv");

		/*
		 * So in this case the passphrase has not been set. Return false.
		 */
		if (pki == null) {
			returnValue = false;
		}
		/*
		 * However, in this case it seems like we got private key information,
		 * but we do not really know if it was decrypted ok until we see if we
		 * can get the certificate out or not. If we can pull out the
		 * certificate, then we know things are good.
		 */
		else {
			Certificate cert = null;
			try {
				cert = pki.getCertificate();
			} catch (Exception e) {
				/*
				 * We have to absorb the exception here and continue on. We need
				 * to return false like in the case above
				 */
				cert = null;
			}

			if (cert == null) {
				returnValue = false;
			} else {
				returnValue = true;
			}

		} // End if pki was not null

		// Return the status of the passphrase availability
		return returnValue;
	}

	/**
	 * Synchronized on the class so that only one thread can read properties or prompt at a time.
	 */
	private static synchronized void ensurePassphraseSetSync(boolean gui, boolean notJNI) {
		String logCommand = "ensurePassphraseSetSync";

		// Rechecked under the lock, so threads that passed the unlocked check while another thread
		// was prompting return here instead of prompting again.
		if (passphraseIsSet){
			return;
		}

		// A root passphrase already held by PrivateKeyInfo is accepted as is, without reading
		// properties or pushing it to the other three holders.
		if (PrivateKeyInfo.rootPassphraseIsSet()){
			passphraseIsSet = true;
			return;
		}

		// Keys read from these properties are jdk64bit, passphrase, useSupplementalPassphrase,
		// enc_pass and supplementalPassphraseFile.
		Properties p = Manager.getProperties("security");
		boolean useJDKLib = false;

		String jdk64bit = (String) p.get("jdk64bit");

		// useJDKLib becomes true only when jdk64bit is exactly "true", os.name equals OSNAME_HPUX
		// and os.arch is not HPUX_IA_ARCH_64. It selects the reflective PasswordField prompt later
		// on.
		if ((jdk64bit != null) && (jdk64bit.equals("true"))) {
			try {
				String os = System.getProperty(OSNAME);

				if (os.equals(OSNAME_HPUX) && !System.getProperty(OS_ARCH).equals(HPUX_IA_ARCH_64)) {
					useJDKLib = true;
				}

			} catch (SecurityException se) {
				System.out.println("Caught SecurityException ensurePassphraseSet");
				se.printStackTrace(System.out);
			}
		}

		String passPhrase = null;
		String enc_passPhrase = null;
		// gotPassphraseFromProp ends the lookup chain once any source yields a value, so later
		// sources and the interactive prompt are skipped.
		boolean gotPassphraseFromProp = false;
		boolean gotEncryptedPassphrase = false;
		String supplementalPassphraseFile = null;
		boolean useSupplementalPassphrase = false;

		if (p != null){
			//Look for the old-style, clear-text passphrase in properties
			passPhrase = (String) p.get("passphrase");

			if ( passPhrase != null ){
				gotPassphraseFromProp = true;

				if (LogService.out.debug){
					LogService.logDebug("[Util] Found security passphrase in security.properties file");
				}

				// Each holder is set only if PrivateKeyInfo has no root passphrase yet, so an
				// existing one is not overwritten from the properties file.
				if (!PrivateKeyInfo.rootPassphraseIsSet()){
					PrivateKeyInfo.setRootPassphrase(passPhrase.getBytes());
					setRootPassphraseForSSH(passPhrase.getBytes());
					ValidateSystemPassphrase.setRootPassphrase(passPhrase.getBytes());
					DBPasswords.setRootPassphrase(passPhrase.getBytes());
				}
			}

			//Set property to indicate whether or not a supplemental passphrase file is being used
			String useSupplementalPassphraseString = (String) p.get("useSupplementalPassphrase");
			// Accepts "true" or "yes" in any letter case; a missing key or any other value leaves
			// the flag false.
			if (useSupplementalPassphraseString != null && (useSupplementalPassphraseString.equalsIgnoreCase("true") || useSupplementalPassphraseString.equalsIgnoreCase("yes"))) {
				useSupplementalPassphrase = true;
			}
			if (LogService.out.debug){
				LogService.logDebug("[SecurityUtil] useSupplementalPassphrase is " + useSupplementalPassphrase);
			}

		}

		//Get *encrypted* passphrase if cleartext passphrase wasn't found in security.properties file
		if (!gotPassphraseFromProp && p != null) {

			// enc_pass is read only when no clear-text passphrase was found, and its value is
			// decrypted through WPasswords.
			enc_passPhrase = (String) p.get("enc_pass");
			if (enc_passPhrase != null) {

				//Get the decrypted passphrase
				try {
					passPhrase = WPasswords.decrypt(enc_passPhrase);
				} catch (UnsupportedEncodingException e) {
					LogService.logException(logCommand, e);
					// Returning here leaves passphraseIsSet false, so the next call runs the whole
					// lookup again.
					return;
				}

				if ( passPhrase != null ){
					gotPassphraseFromProp = true;
					gotEncryptedPassphrase = true;

					if (LogService.out.debug){
						LogService.logDebug("[Util] Found security passphrase in security.properties file for Windows service start up.");
					}

					if (!PrivateKeyInfo.rootPassphraseIsSet()){
						PrivateKeyInfo.setRootPassphrase(passPhrase.getBytes());
						setRootPassphraseForSSH(passPhrase.getBytes());
						ValidateSystemPassphrase.setRootPassphrase(passPhrase.getBytes());
						DBPasswords.setRootPassphrase(passPhrase.getBytes());
					}

				}

			}

		} // Ends if passphrase not found yet before encrypted

		//Use supplemental passphrase if passphrase (encrypted or not) not found yet and OS is windows
		if (!gotPassphraseFromProp && !gotEncryptedPassphrase && (OSSetup.DetermineOS().equals("windows")) && useSupplementalPassphrase && p.get("supplementalPassphraseFile") != null && !p.get("supplementalPassphraseFile").toString().isEmpty() && p != null) {

			// Reached only on Windows when useSupplementalPassphrase is true and
			// supplementalPassphraseFile names a non-empty path. That path is read as a separate
			// properties file.
			supplementalPassphraseFile = (String) p.get("supplementalPassphraseFile");

			if (supplementalPassphraseFile != null) {

				String tmp[] = {supplementalPassphraseFile};

				Properties props = Manager.readPropFromDisk(tmp);

				String supplemental_passPhrase = null;

				String supplemental_enc_passPhrase = null;

				//Check first for old-style, clear-text passphrase property
				passPhrase = props.getProperty("passphrase");

				// As in the main file, a clear-text passphrase in the supplemental file takes
				// precedence, and enc_pass is read only when it is absent.
				if (passPhrase != null) {
					gotPassphraseFromProp = true;
				}

				if (!gotPassphraseFromProp) {
					//Check for enc_pass property
					supplemental_enc_passPhrase = (String) props.get("enc_pass");
				}
				if (supplemental_enc_passPhrase != null) {
					//Decrypt encrypted passphrase in supplementalPassphraseFile
					try {
						passPhrase = WPasswords.decrypt(supplemental_enc_passPhrase);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if (passPhrase != null) {
						gotPassphraseFromProp = true;
						gotEncryptedPassphrase = true;
						try {
							// Pushes the US-ASCII bytes and marks passphraseIsSet. The block below
							// then pushes the same value again with default-charset bytes, and
							// those later calls are what the holders end up with.
							setPassphrase(passPhrase.getBytes("US-ASCII"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						if (LogService.out.debug){
							LogService.logDebug("[SecurityUtil] Found security passphrase in supplementalPassphrase file for Windows service start up.");
						}
					}
				}
				//Store the cleartext passphrase in memory
				if (passPhrase != null) {
					// Unlike the security.properties paths, there is no rootPassphraseIsSet guard
					// here, so any root passphrase already held is replaced.
					PrivateKeyInfo.setRootPassphrase(passPhrase.getBytes());
					setRootPassphraseForSSH(passPhrase.getBytes());
					ValidateSystemPassphrase.setRootPassphrase(passPhrase.getBytes());
					DBPasswords.setRootPassphrase(passPhrase.getBytes());
				}
			}
			else{
				System.out.println("[SecurityUtil] supplementalPassphraseFile IS NULL");
			}

		}

		// Only logs a diagnostic; control falls through to the interactive prompt below.
		if (!gotPassphraseFromProp && !gotEncryptedPassphrase && (OSSetup.DetermineOS().equals("windows")) && useSupplementalPassphrase && (p.get("supplementalPassphraseFile") == null || p.get("supplementalPassphraseFile").toString().isEmpty() )) {
			System.out.println("[SecurityUtil] useSupplementalPassphrase is " + useSupplementalPassphrase + " but supplementalPassphraseFile property location is null or empty");
		}

		if (!gotPassphraseFromProp) {

			// Prompt order: GUI when requested, else the reflective PasswordField reader when
			// useJDKLib is set, else the native Password object.
			if (gui) {
				PassGUI passGUI = new PassGUI();

				passPhrase = passGUI.getPass();
			} else if (useJDKLib) {
				try {

					// Any reflection failure is only printed and leaves passPhrase null, which
					// leads to the error return below.
					Class c = Class.forName("com.obbenor.woodstock.util.PasswordField");

					Method m = c.getMethod("readPassword", new Class[]{String.class});

					passPhrase = (String) m.invoke(null, new Object[]{"Enter passphrase:"});

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else {

				System.out.print("\nEnter passphrase: ");

				Password passObj = new Password();
				passPhrase = passObj.getPassword();
			}

			// Leaves passphraseIsSet false so that a later call prompts again.
			if (passPhrase == null) {
				LogService.logError(logCommand + ": passphrase could not be obtained");
				return;
			}

			PrivateKeyInfo.setRootPassphrase(passPhrase.getBytes());
			setRootPassphraseForSSH(passPhrase.getBytes());
			ValidateSystemPassphrase.setRootPassphrase(passPhrase.getBytes());
			DBPasswords.setRootPassphrase(passPhrase.getBytes());
		}

		// Printed on every path that reaches here, including when the passphrase came from
		// properties.
		System.out.print("\n");

		// Reached only after some source gave a non-null passphrase or an existing root passphrase
		// was found; every early return leaves this flag false.
		passphraseIsSet = true;
	}

	/**
	 * Passes null to all four holders and clears the flag.
	 */
	public static void unsetPassphrase() {
		passphraseIsSet = false;
		PrivateKeyInfo.setRootPassphrase(null);
		setRootPassphraseForSSH(null);
		ValidateSystemPassphrase.setRootPassphrase(null);
		DBPasswords.setRootPassphrase(null);
	}

	/**
	 * Marks the passphrase as set without checking it; testPassphrase can be used afterwards to
	 * see whether it opens the "OpsDrv" key.
	 */
	public static void setPassphrase(byte[] b) {
		PrivateKeyInfo.setRootPassphrase(b);
		setRootPassphraseForSSH(b);
		ValidateSystemPassphrase.setRootPassphrase(b);
		DBPasswords.setRootPassphrase(b);
		passphraseIsSet = true;
	}

	/**
	 * Compared with the os.name and os.arch system properties when ensurePassphraseSetSync decides
	 * on useJDKLib.
	 */
	public static final String HPUX_IA_ARCH_64 = "IA64W";
	public static final String OSNAME_HPUX = "HP-UX";
	public static final String OS_ARCH = "os.arch";
	public static final String OSNAME = "os.name";

	/**
	 * Reflection keeps the SSH record class optional. A missing class is only logged at debug
	 * level, and the other reflective failures are logged as exceptions, so no checked exception
	 * reaches the caller.
	 */
	public static void setRootPassphraseForSSH(byte[] passphrase) {
		try {
			Class c = Class.forName("com.obbenor.woodstock.ssh.db.SSHPrivateKeyDBRecord");

			Method m = c.getMethod("setRootPassphrase", new Class[] { byte[].class });

			m.invoke(null, new Object[] { passphrase });

		} catch (ClassNotFoundException cnfe) {
			if (LogService.out.debug) {
				LogService
						.logDebug("Failed to set root passphrase for SSH. Please make sure the SSHPrivateKeyDBRecord class is installed");
			}
		} catch (SecurityException se) {
			LogService.logException("Failed to set root passphrase for SSH",
					se);
		} catch (java.lang.NoSuchMethodException nsme) {
			LogService.logException("Failed to set root passphrase for SSH",
					nsme);
		} catch (java.lang.reflect.InvocationTargetException ite) {
			LogService.logException("Failed to set root passphrase for SSH",
					ite);
		} catch (java.lang.IllegalAccessException iae) {
			LogService.logException("Failed to set root passphrase for SSH",
					iae);
		}
	}

	/**
	 * A StompInput thread writing to System.out runs while one line is read from stdin and is
	 * stopped afterwards. The result is null at end of stream.
	 */
	public static String readPassword() throws IOException {
		StompInput stinp = new StompInput(System.out);
		stinp.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String password = in.readLine();

		// stop the running thread
		stinp.setDone();
		return password;
	}

	/**
	 * System.console() is null when the JVM has no interactive terminal. In that case, and when
	 * the console read returns null, the result is the empty string, so an empty entry and a
	 * failure look the same to the caller.
	 */
	public static String readPassword(String prompt) {

		String password = null;
		Console console = System.console();
		if (console == null) {
			LogService
					.logError("SecurityUtil:readPassword, Failed to get system console");
			password = "";
		} else {
			char[] cPassword = console.readPassword(prompt);
			password = (cPassword != null) ? new String(cPassword) : "";
		}

		return password;

	}

	/**
	 * Both arguments are base64. Each is decoded into a fresh 20-byte buffer and the two buffers
	 * are compared byte by byte; the loop visits all 20 bytes even after a mismatch.
	 */
	public static boolean validateEncodedPasswordHash(String ssPassword,
			String base64Input) {

		byte[] bHashFromDb = new byte[20];
		byte[] bHashFromUser = new byte[20];
		boolean bReturn = false;

		// Required for Base64 decoding
		byte[] newbyte = null;

		// DB Password
		try {
			newbyte = base64Input.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException eq) {
			// US-ASCII is a charset every Java platform must support, so this catch is not
			// expected to run.
			LogService.logException("UTIL", "UTIL", "ERR_Unable1", eq);
		}

		// Decode the DB Password
		base64DecodeLine(newbyte, bHashFromDb, newbyte.length);

		// User Enter Password
		newbyte = null;
		try {
			newbyte = ssPassword.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException eq) {
			LogService.logException("UTIL", "UTIL", "ERR_Unable2", eq);
		}

		// Decode the User Enter Password
		base64DecodeLine(newbyte, bHashFromUser, newbyte.length);

		if ((bHashFromDb.length == 20) && (bHashFromUser.length == 20)) {

			// Lets do the comparison....
			int iCounter = 0;
			boolean bMatch = true;

			for (iCounter = 0; iCounter < 20; iCounter++)
				if (bHashFromDb[iCounter] != bHashFromUser[iCounter])
					bMatch = false;

			bReturn = bMatch;
		}

		return (bReturn);
	}

	/**
	 * ssPassword is clear text. Its US-ASCII bytes are digested and compared with the 20 bytes
	 * decoded from base64Input, and any exception during digesting gives false.
	 */
	public static boolean validatePasswordHash(String ssPassword,
			String base64Input) {

		byte[] bHashFromDb = new byte[20];
		boolean bReturn = false;

		// Required for Base64 decoding
		byte[] newbyte = null;

		// Get the database password hash
		try {
			newbyte = base64Input.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException eq) {
			LogService.logException("UTIL", "UTIL", "ERR_Unable", eq);
		}

		// Decode the password
		base64DecodeLine(newbyte, bHashFromDb, newbyte.length);

		/* Create the SHA-1 Message Digest Structure */
		byte[] bOutput = null;
		try {
			// A match is possible only when the digest yields exactly 20 bytes and the instance is
			// not null.
			SCIMessageDigest digest = SCIMessageDigest.getInstance("SHA");

			if (digest != null) {
				/* Generate the digest info for the passed information */
				byte[] bTemp = ssPassword.getBytes("US-ASCII");
				bOutput = digest.digest(bTemp);

				if ((bOutput != null) && (bHashFromDb.length == 20)
						&& (bOutput.length == 20)) {

					// Lets do the comparison....
					int iCounter = 0;
					boolean bMatch = true;

					for (iCounter = 0; iCounter < 20; iCounter++)
						if (bHashFromDb[iCounter] != bOutput[iCounter])
							bMatch = false;

					bReturn = bMatch;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (bReturn);
	}

	/**
	 * Returns null after logging if PasswordUtil throws.
	 */
	public static String hashPassword(String ssPassword) {

		String ssReturn = null;
		try {
			ssReturn = PasswordUtil.hashPassword(ssPassword);
		} catch (Exception e) {
			LogService.logException("hashPassword", e);
		}
		return (ssReturn);
	}

        /**
         * Signs with the fixed key name "OpsKey" and passes the key-loading exception straight
         * through.
         */
        public static byte[] createSignature(String secKey) throws UnrecoverableKeyException {
                byte[] signature = null;

                try {
                        signature = createSignature(secKey, "OpsKey");
                        return signature;
                } catch (UnrecoverableKeyException e) {
                        throw e;
                }
        }

        /**
         * Synchronized because it reads and replaces the shared pk cache.
         */
        public static synchronized byte[] createSignature(String secKey, String keyName) throws UnrecoverableKeyException {
                // If a "dontsign" property exists with any value, the bytes of "UTIL" are returned
                // instead of a real signature.
                if (Manager.getProperty("dontsign") != null) {
                        return "UTIL".getBytes();
                }

                // Reloads the key info when there is no cache, keyName is null or the name
                // differs. For example, calls with "OpsKey" then "X" reload twice, and a further
                // "X" call reuses the cache.
                if ((SecurityUtil.pk == null) || (keyName == null)
                                || (!keyName.equals(pk.getName()))) {
                        SecurityUtil.pk = PrivateKeyInfo.getInstanceByName(null, keyName);

                        // pk stays null after a failed lookup, so the next call tries the lookup
                        // again.
                        if (pk == null) {
                                throw new UnrecoverableKeyException(
                                                "\nNot able to get the private key information for the key = "+ keyName);
                        }
                }

                String ssOID = pk.getObjectID();
                PrivateKey tempKey = null;
                SCIKeyReference SCIKR = null;
                try {

                        // CertificateExpiredException and CertificateNotYetValidException are
                        // subclasses of CertificateException, so they must be caught before it to
                        // get their own messages.
                        tempKey = pk.getPrivateKey();
                        SCIKR = new SCIKeyReference(null, ssOID);
                } catch (CertificateExpiredException e) {
                        throw new UnrecoverableKeyException(
                                        "\nThe system certificate has expired.\n");
                } catch (CertificateNotYetValidException e) {
                        throw new UnrecoverableKeyException(
                                        "\nThe system certificate is not yet valid.\n");
                } catch (CertificateException e) {
                        throw new UnrecoverableKeyException(
                                        "\nThe system certificate is revoked or invalid.\n");
                } catch (CertificateHeldException e) {
                        throw new UnrecoverableKeyException(
                                        "\nThe system certificate is held.\n");
                } catch (CertificateRevokedException e) {
                        throw new UnrecoverableKeyException(
                                        "\nThe system certificate is revoked.\n");
                } catch (IssuerNotFoundException e) {
                        throw new UnrecoverableKeyException(
                                        "\nThe system certificate could not be verified because"
                                                        + " the issuer certificate is not available or is invalid.\n");
                }

                // A null private key is reported as a likely wrong passphrase.
                if (tempKey == null) {
                        throw new UnrecoverableKeyException(
                                        "\nThe private key cannot be retrieved.\n"
                                                        + "The system passphrase is probably incorrect.\n");
                }

                // secKey is checked only after the key is loaded, so a null secKey still surfaces
                // key and certificate errors first.
                if ((pk == null) || (secKey == null)) {
                        return null;
                }

                byte[] signature = null;

                try {
                        // Signs the US-ASCII bytes of secKey through a key reference built from
                        // the key's object id. Any failure is logged and gives null.
                        signature = SCIRSA.sign(secKey.getBytes("US-ASCII"), SCIKR);
                        return signature;
                } catch (Exception e) {
                        LogService.logException("createSig", e);
                }

                return null;
        }

        /**
         * secKey is the command plus ":" plus the current time in milliseconds, for example
         * "list:42". The signature and secKey are sent together, so the receiver can verify the
         * pair.
         */
        public static String getSecureSig(String command, boolean first) {
                String secKey = command + ":" + System.currentTimeMillis();
                byte[] sig = null;

                try {
                        sig = createSignature(secKey);
                } catch (UnrecoverableKeyException e) {
                        LogService.out.logException("getSecureSig", e);
                }

                // Returns "" on any signing failure, so the caller appends no parameters.
                if (sig == null) {
                        return "";
                }

                // Sizes the base64 output as n + n/3 rounded up to a multiple of 4. For a 128-byte
                // signature, 128 + 42 = 170, which rounds up to 172, the exact base64 length; 256
                // bytes give 341, which rounds up to 344.
                int lz = sig.length;
                lz += lz / 3;

                while ((lz % 4) != 0) {
                        lz++;
                }

                byte[] out = new byte[lz];
                base64EncodeLine(sig, out, sig.length);
                String base64sig = new String(out);

                // first picks "?" to start a query string, otherwise "&" to append to an existing
                // one.
                if (first) {
                        return ("?sig=" + URLEncoder.encode(base64sig) + "&seckey=" + URLEncoder
                                        .encode(secKey));
                }

                return ("&sig=" + URLEncoder.encode(base64sig) + "&seckey=" + URLEncoder
                                .encode(secKey));
        }

	/**
	 * Returns true when some other row, one whose OBJECT_ID differs from objectId, has the same
	 * NAME ignoring case. certTableName goes into the SQL text, while the name and id are bound
	 * parameters.
	 */
	public static boolean doesCertificateAlreayExist(String certTableName,
			String keyName, String objectId) throws Exception {

		boolean bExist = false;
		Connection dbConnection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT NAME FROM " + certTableName
				+ "  WHERE upper(NAME) = ? and OBJECT_ID <> ?";

		try {
			dbConnection = JDBCService.getConnection();
			ps = dbConnection.prepareStatement(sql);
			// Upper-casing the argument to match upper(NAME) makes the name comparison
			// case-insensitive.
			ps.setString(1, keyName.toUpperCase());
			ps.setString(2, objectId);
			rs = ps.executeQuery();
			if (rs.next()) {
				bExist = true;
			}
		} catch (Exception ex) {

			// Rethrown so the caller sees the failure while finally still releases the statement,
			// result set and connection.
			throw ex;
		} finally {

			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {

			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}

			// The connection is handed back through JDBCService.freeConnection rather than closed
			// here.
			if (dbConnection != null) {
				JDBCService.freeConnection(dbConnection);
			}

		}

		return bExist;
	}

	/**
	 * Returns the names in certGroupNameList that have no CERT_GROUP row, compared ignoring case.
	 * For a non-empty list, it then saves the full list as the groups of ssObjectID. Errors are
	 * only logged, so the returned list may be partial.
	 */
	public static List<String> processCertificateGroups(String ssObjectID, List<String> certGroupNameList) {

		List<String> aList = new ArrayList();

		Connection dbConnection = null;
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		ResultSet rs = null;
		String sql = "SELECT OBJECT_ID FROM CERT_GROUP WHERE upper(GROUPNAME) = ? ";

		try {

			dbConnection = JDBCService.getConnection();

			if (certGroupNameList != null && certGroupNameList.size() > 0) {
				for (String groupName : certGroupNameList) {
					// The previous iteration's result set and statement are closed before a new
					// statement is prepared for the next group name.
					if (rs != null) {
						rs.close();
					}
					if (ps != null) {
						ps.close();
					}
					ps = dbConnection.prepareStatement(sql);
					ps.setString(1, groupName.toUpperCase());
					rs = ps.executeQuery();
					boolean isEmpty = true;
					boolean hasMatch = false;
					// Rows are drained only to learn whether any exist; the OBJECT_ID values are
					// not used.
					while (rs.next()) {
						isEmpty = false;
					}
					if (isEmpty) {
						aList.add(groupName);
					}
				}

				// The full list is saved, including the names just reported as missing from
				// CERT_GROUP.
				CertGroup certGrp = new CertGroup(ssObjectID);
				certGrp.setNewGroupList(certGroupNameList);
				certGrp.save();
			}

		} catch (JDBCConnectionException ex) {
			LogService.logException(
					"TransportProxy::processCertificateGroups() threw JDBC Connection Exception - "
							+ ex.getMessage(), ex);
		} catch (Exception ex) {
			LogService.logException(
					"TransportProxy::processCertificateGroups() threw Exception - "
							+ ex.getMessage(), ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (ps1 != null) {
					ps1.close();
				}
			} catch (Exception e) {

			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}
			if (dbConnection != null) {
				JDBCService.freeConnection(dbConnection);
			}

		}

		return aList;
	}
	
	/**
	 * Test the signing algorithm of an EC certificate against the proper
	 * algorithm for its bit strength. Only needs to happen for EC certs.
	 * 
	 * @param cert
	 * @throws Exception
	 */
	
	public static void checkSigningAlgForECKey(X509Certificate cert) throws Exception {
		// Returns at once unless the certificate's signature algorithm name begins with "EC".
		if (! cert.getSigAlgName().startsWith("EC")) {
			return;
		}
		KeyStore keyStore = null;
		String ssKeyStoreAlias = "anyAlias";
		// Registers the keystore provider on every call; Security.addProvider returns -1 and
		// changes nothing if a provider of that name is already installed.
		Security.addProvider(new SCIKSProvider());
		keyStore = KeyStore.getInstance("SCIKS", "SCIKS");
		keyStore.load(null, null);
		Certificate[] certs = new Certificate[1];
		certs[0] = (Certificate) cert;
		// A fresh 2048-bit key pair is generated only so the certificate can be stored as a key
		// entry. The check then runs on the certificate read back from the keystore.
		SCIKeyPair scikp = new SCIKeyPair();
		scikp.generateKeyPair(2048);
		PrivateKey priv = scikp.getKeyPair().getPrivate();
		keyStore.setKeyEntry(ssKeyStoreAlias, priv,
				"anyPassword".toCharArray(), certs);
		Certificate CertToReturn = keyStore.getCertificate(ssKeyStoreAlias);
		if(null != CertToReturn) {
			String signingAlg = ((X509Certificate) CertToReturn)
					.getSigAlgName();
			// Anything AlgorithmRestrictionCheck throws propagates to the caller through the
			// throws Exception clause.
			SCICrypto.AlgorithmRestrictionCheck(signingAlg);
		}
	}
	
}
