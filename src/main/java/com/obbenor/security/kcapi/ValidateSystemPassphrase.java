package com.obbenor.security.kcapi;

import com.obbenor.security.provider.SCIPBEWrapper;
import com.obbenor.security.util.SecurityUtil;
import com.obbenor.woodstock.util.BaseUtil;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class contains methods to validate whether the system passphrase is correct.
 *
 */

  public class ValidateSystemPassphrase {

	/** The m_b root passphrase. */
	private static byte[] m_bRootPassphrase = null;

	/**
	 * Keeps the array as given, with no copy, so later changes to it by the caller are seen here.
	 * Until this is called with a non-null array, every decryption returns null.
	 */
	public static void setRootPassphrase(byte[] b) {
		m_bRootPassphrase = b;
	}

	/**
	 * Returns database connection
	 * 
	 * @return Connection object
	 * @throws Exception
	 */
	private static Connection getDBConnection() throws Exception {

		Connection dbConnection = null;

		try {
			// gets the DB connection
			dbConnection = Conn.getConnection();
		} catch (Exception e) {
			throw e;
		}

		return dbConnection;
	}

	/**
	 * Free the DB connection
	 * 
	 * @param conn
	 */
	private static void freeDBConnection(Connection conn) {

		if (conn == null) {
			return;
		} else {
			Conn.freeConnection(conn);
		}
		return;
	}

	/**
	 * Decrypts the passphrase
	 * 
	 * @param bInput
	 * @return the decrypted passphrase, or null on failure
	 */
	private static char[] decryptPassphrase(byte[] bInput) {
		try
		{
			// Without a root passphrase nothing is decrypted, and callers treat the null as a
			// wrong passphrase.
			if(m_bRootPassphrase == null) {
				LogService.out.logError("[ValidateSystemPassphrase] not initialized correctly");
				return null;
			}
			// decrypt the result
			SCIPBEWrapper wrapper = new SCIPBEWrapper(bInput);
			byte[] passphrase = wrapper.decrypt(m_bRootPassphrase);
			return new String(passphrase, "US-ASCII").toCharArray();
			
		}
		catch (Exception ex) {
			// Every failure is logged and turned into null, so callers cannot tell a wrong
			// passphrase from any other error.
			LogService.out.logException(
				            "[ValidateSystemPassphrase] Exception decrypting passphrase", ex);
			return null;
		}
	}

	/**
	 * Get encrypted passphrase from DB.
	 * 
	 * @param ssVersion version selecting the table to read
	 * @return The encoded passphrase byte array.
	 * @exception Exception
	 */

	private static byte[] getEncryptedKeyPassword(String ssVersion)
			throws Exception {
		/* declare variables */
		Connection dbConnection = null;
		PreparedStatement aStatement = null;
		ResultSet aResultSet = null;
		byte ret[] = null;

		try {

			// gets the DB connection
			dbConnection = getDBConnection();

			// Only these version strings read CERTS_AND_PRIVATE_KEY. Any other value, including
			// null or "", reads CERTS_AND_PRI_KEY.
			if ((ssVersion != null)
					&& (ssVersion.equals("2_0_0")
							|| ssVersion.equals("2_1_0")
							|| ssVersion.equals("2_1_0_AS2")
							|| ssVersion.equals("2_2_0") || ssVersion
								.equals("2_2_0_POST"))) {
				aStatement = dbConnection
						.prepareStatement("SELECT STORE_PASSWORD FROM CERTS_AND_PRIVATE_KEY WHERE NAME = ?");
			} else {
				aStatement = dbConnection
						.prepareStatement("SELECT STORE_PASSWORD FROM CERTS_AND_PRI_KEY WHERE NAME = ?");
			}

			if (aStatement != null) {
				aStatement.setString(1, "OpsKey");
				aResultSet = aStatement.executeQuery();
				// Only the first "OpsKey" row is used. If there is no row, null is returned.
				if (aResultSet != null && aResultSet.next()) {
					ret = PrivateKeyInfo.decodeToBytes(aResultSet
							.getString("STORE_PASSWORD"));

				}
			}
		} catch (SQLException e) {
			LogService.logException(
					"SQLException ValidateSystemPassphrase.getEncryptedKeyPassword() ",
					e);
			// The SQLException is rethrown as a plain Exception that carries only its message
			// text.
			throw new Exception(
					"SQLException ValidateSystemPassphrase.getEncryptedKeyPassword(): "
							+ e.getMessage());
		} catch (Exception e) {
			LogService.logException(
					"Exception ValidateSystemPassphrase.getEncryptedKeyPassword() ",
					e);
			throw e;
		} finally {

			/* Close and clean up */

			try {
				/* Close the result set */
				if (aResultSet != null) {
					aResultSet.close();
				}
			} catch (Exception e) {
				// Close failures are only logged at debug level, so they never replace the result
				// or the exception already raised.
				if (LogService.out.debug)
					LogService.logDebug("Nonfatal error closing result set "
							+ e.toString());
			}
			try {
				/* Close the statement */
				if (aStatement != null) {
					aStatement.close();
				}
			} catch (Exception e) {
				if (LogService.out.debug)
					LogService.logDebug("Nonfatal error closing statement "
							+ e.toString());
			}

			// close DB connection
			freeDBConnection(dbConnection);
		}

		return ret;
	}

	/**
	 * Validate the System Passphrase, by ensuring the Passphrase matches what
	 * was provided during install This method retries only 5 times
	 * 
	 * @param ssVersion version selecting the table to read
	 * @return true if valid passphrase is entered
	 */

	public static boolean validateSystemPassphrase(String ssVersion) {

		boolean success = false;
		int MAX_TRIES = 5;
		int tries = 0;
		char[] ssTempKeyPassword = null;

		/* ask for passphrase until user aborts, or gets it right. */
		while (!(success) && tries < MAX_TRIES) {
			try {
				// ensure the passphrase is set
				SecurityUtil.ensurePassphraseSet();

				// fetch encrypted passphrase from DB
				byte[] key = getEncryptedKeyPassword(ssVersion);
				// decrypt and get the passphrase
				ssTempKeyPassword = decryptPassphrase(key);

				/*
				 * If Passphrase entered accurately, it won't thrown an
				 * exception and ssTempKeyPassword will NOT be null.
				 */

				if (ssTempKeyPassword != null) {
					success = true;
				} else {
					// user mistyped the passphrase, unset and retry
					SecurityUtil.unsetPassphrase();
					tries++;
				}
			} catch (Exception e) {
				// user mistyped the passphrase, unset and retry
				SecurityUtil.unsetPassphrase();
				tries++;
			}
			// After the fifth failure the error banner is printed instead of a warning, and the
			// loop ends.
			if ((!success) && tries == MAX_TRIES) {
				System.err
						.println("******************************************************************");
				System.err
						.println("Incorrect Passphrase Entered!  Exiting Validate System Passphrase.");
				System.err
						.println("******************************************************************");
				break;

			}
			// For example, after two failures this prints a remaining count of '3'.
			if (!success) {
				System.out
						.println("Warning: Incorrect passphrase entered.  Remaining retries = '"
								+ (MAX_TRIES - tries) + "'");
			}
		}

		return success;
	}

	/**
	 * Validate the System Passphrase , by ensuring the Passphrase matches with
	 * what was provided during install. Tries only once.
	 * 
	 * @return boolean - true if validated correctly
	 */
	public static boolean validateSystemPassphrase() {

		boolean success = false;
		char[] ssTempKeyPassword = null;

		try {

			// ensure the passphrase is set
			SecurityUtil.ensurePassphraseSet();

			// fetch encrypted passphrase from DB
			byte[] key = getEncryptedKeyPassword("");
			// decrypt and get the passphrase
			ssTempKeyPassword = decryptPassphrase(key);

			if (ssTempKeyPassword == null) {
				// user mistyped the passphrase, unset and exit
				SecurityUtil.unsetPassphrase();
			} else {
				success = true;
			}

		} catch (Exception e) {
			// user mistyped the passphrase, unset and exit
			SecurityUtil.unsetPassphrase();
		}

		if (!success) {
			System.err
					.println("******************************************************************");
			System.err
					.println("Incorrect Passphrase Entered!  Exiting Validate System Passphrase.");
			System.err
					.println("******************************************************************");
		}

		return success;
	}

	public static void main(String args[]) {

		BaseUtil.noop();
	}
}
