package com.obbenor.security.ocsp;

import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *  This class is used to update the OCSP info setting for certificates
 *  issued from a specific CA. It uses the table and column names
 *  directly, so it will need to be changed if those names change.
 */
public class SetAuthorityCertificatesOCSPInfo extends SCIOCSPBase
{

	/**
	 * This function cycles through all system certificates and
	 * updates the OCSP info of those issued by the authority.
	 */
	public static void updateAuthoritySystemCerts(java.sql.Connection dbConnection, SCICertAuthority theAuthority, String ssNewValue)throws Exception
	{	
		// Nothing is committed here. When called from main, auto-commit is off and main commits
		// after both updates.
		System.out.println("Attempting to update authority system certificates");	
		byte[] bAuthorityDNHash;
		java.sql.PreparedStatement ps = null;			
		try
		{
			System.out.println("Finding certificates by issuer name hash");			
			// Certificate issuer hashes below are taken with the authority's hash algorithm. A match
			// needs this hash to have the same length and bytes.
			bAuthorityDNHash = theAuthority.getNameHash();
			
			System.out.println("Authorithy name hash is "+hexDump(bAuthorityDNHash));
			
			//Step 1: get all certificates
			LinkedList allInfos = PrivateKeyInfo.getInstances(null);
			if (allInfos != null)
			{
				System.out.println("Examining "+allInfos.size()+" system certificates");
			}
	
			//Step 2: For each certificate, filter out certs based on issuer
			Iterator anIterator = allInfos.iterator();
			PrivateKeyInfo pki;
			while(anIterator.hasNext())
			{
				pki = (PrivateKeyInfo)anIterator.next();
				byte[] bCertDNHash = pki.getCertificateIssuerDNHash(theAuthority.getHashAlg());
				System.out.println("Certificate issuer name hash is "+hexDump(bCertDNHash));
				
				// Arrays of different lengths never match. Equal lengths are compared byte by
				// byte, stopping at the first difference.
				boolean bHashesMatch = true;
				
				//check issuer hash against authority hash
				if (bAuthorityDNHash.length == bCertDNHash.length)
				{
					for(int i=0;i<bCertDNHash.length;i++)
					{
						if (bCertDNHash[i] != bAuthorityDNHash[i])
						{
							bHashesMatch = false;
							break;
						}
					}
				} else
					bHashesMatch = false;
				
				if (bHashesMatch)
				{
					//Step 3: Get matching Object IDs
					String ssObjectID = pki.getObjectID();
					System.out.println("Updating system cert with Object ID "+ssObjectID);
					
					//Step 4: execute update statement to update records
					ps = dbConnection.prepareStatement("UPDATE CERTS_AND_PRI_KEY SET OCSP_INFO = ? WHERE OBJECT_ID = ?");
					// A new statement is prepared for each matching certificate and closed right
					// after it runs.
					if (ps != null)
					{
						ps.setString(1,ssNewValue);
						ps.setString(2,ssObjectID);	
						ps.execute();	
						System.out.println("Closing prepared statement ");						
						ps.close();
					}					
				}
			}		
		}
		finally
		{
			try
			{
				// Closes the last statement if an exception skipped its close. Closing an already
				// closed JDBC statement has no effect.
				if (ps != null)					
					ps.close();
			} catch (SQLException sqlE)
			{
				sqlE.printStackTrace();
			}
		}
		System.out.println("Done attempting to update authority system certificates");				
	}
	
	/**
	 * True when any OCSP responder row points to this object ID and keeps its responder
	 * certificate outside the CA store.
	 */
	private static boolean isResponderCert(Connection dbConnection, String objID)throws Exception
	{
		java.sql.PreparedStatement ps = null;		
		java.sql.ResultSet	rs = null;

		try
		{
			ps = dbConnection.prepareStatement("SELECT OBJECT_ID FROM OCSP_RESPONDER WHERE RESP_CERT_IN_CA_STORE = 'false' AND RESP_CERT_OID = ?");
			ps.setString(1,objID);
			rs = ps.executeQuery();
			if (rs.next())
				return true;
			else
				return false;
		}
		finally
		{
			// Close failures are ignored so they never replace the query result or an exception
			// already in flight.
			try
			{
				if (rs != null)
					rs.close();
			} catch (SQLException sqlE)
			{}
			try
			{
				if (ps != null)
					ps.close();					
			} catch (SQLException sqlE)
			{}
		}
	}
	
	/**
	 * This function cycles through all trusted certificates and
	 * updates the OCSP info of those issued by the authority.
	 */
	public static void updateAuthorityTrustedCerts(java.sql.Connection dbConnection, SCICertAuthority theAuthority, String ssNewValue)throws Exception
	{	
		System.out.println("Attempting to update authority trusted certificates");	
		byte[] bAuthorityDNHash;
		java.sql.PreparedStatement ps = null;			
		try
		{
			System.out.println("Finding certificates by issuer name hash");			
			bAuthorityDNHash = theAuthority.getNameHash();
			
			System.out.println("Authorithy name hash is "+hexDump(bAuthorityDNHash));
			
			//Step 1: get all certificates
			LinkedList allInfos = TrustedCertificateInfo.getCertificateInfos();
			if (allInfos != null)
			{
				System.out.println("Examining "+allInfos.size()+" system certificates");
			}
	
			//Step 2: For each certificate, filter out certs based on issuer
			Iterator anIterator = allInfos.iterator();
			TrustedCertificateInfo pki;
			while(anIterator.hasNext())
			{
				pki = (TrustedCertificateInfo)anIterator.next();
				byte[] bCertDNHash = pki.getCertificateIssuerDNHash(theAuthority.getHashAlg());
				System.out.println("Certificate issuer name hash is "+hexDump(bCertDNHash));
				
				boolean bHashesMatch = true;
				
				//check issuer hash against authority hash
				if (bAuthorityDNHash.length == bCertDNHash.length)
				{
					for(int i=0;i<bCertDNHash.length;i++)
					{
						if (bCertDNHash[i] != bAuthorityDNHash[i])
						{
							bHashesMatch = false;
							break;
						}
					}
				} else
					bHashesMatch = false;
				
				if (bHashesMatch)
				{
					//Step 3: Get matching Object IDs
					String ssObjectID = pki.getObjectID();
					// Responder certificates keep their existing OCSP_INFO.
					if (isResponderCert(dbConnection, ssObjectID))
					{
						//do not update since this is responder cert
					}
					else
					{
						System.out.println("Updating trusted cert with Object ID "+ssObjectID);
							
						//Step 4: execute update statement to update records
						ps = dbConnection.prepareStatement("UPDATE TRUSTED_CERT_INFO SET OCSP_INFO = ? WHERE OBJECT_ID = ?");
						if (ps != null)
						{
							ps.setString(1,ssNewValue);
							ps.setString(2,ssObjectID);	
							ps.execute();	
							System.out.println("Closing prepared statement ");						
							ps.close();
						}
					}					
				}
			}		
		}
		finally
		{
			try
			{
				if (ps != null)					
					ps.close();
			} catch (SQLException sqlE)
			{
				sqlE.printStackTrace();
			}
		}
		System.out.println("Done attempting to update authority trusted certificates");				
	}
	
	/**
	 *  Main entry point into this class
	 */
	public static void main(String[] args)
	{
		Connection dbConnection = null;
		try
		{
			// Exactly three arguments are expected: -n or -o, then the authority name or object
			// ID, then yes or no. Every usage error exits with status 0.
			if (args.length!=3)
			{
				System.out.print("Usage: SetAuthorityCertificatesOCSPInfo -n/-o [name/object_id] yes/no");
				System.exit(0);
			}

			SCICertAuthority anAuthority = new SCICertAuthority();
			if (args[0].compareTo("-n") == 0)
			{
				System.out.println("Getting authority by name "+args[1]);
				anAuthority.getByName(args[1]);
			}
			else if (args[0].compareTo("-o") == 0)
			{
				System.out.println("Getting authority by object ID "+args[1]);
				anAuthority.getByOID(args[1]);
			}
			else
			{
				System.out.print("First argument must be -n or -o");
				System.exit(0);
			}
			
			// The third argument is written verbatim into OCSP_INFO, so only the strings yes and
			// no are accepted.
			if ((args[2].compareTo("yes") != 0) &&
				(args[2].compareTo("no") != 0))
			{
				System.out.print("Third argument must be yes or no");
				System.exit(0);
			}

			dbConnection = CertificateInfoBase.getDBConnection();
			// Auto-commit is off so both table updates commit together. An exception in either
			// update skips the commit.
			dbConnection.setAutoCommit(false);
			
			updateAuthoritySystemCerts(dbConnection, anAuthority, args[2]);
			updateAuthorityTrustedCerts(dbConnection, anAuthority, args[2]);
			
			// Caches are refreshed only after the commit, so they reload the stored values.
			dbConnection.commit();

			try
			{
				//calling the handleCacheUpdate method through reflection
				String ssCacheName1 = "TRUSTED_CERTIFICATE_INFOS";				
				String ssCacheName2 = "SYSTEM_CERTIFICATE_INFOS";				
				java.lang.Object anObject;
				java.lang.Class aClass;	
				Object result = null;					
				
				System.out.println("Using reflection to perform cache update");
				// Loaded by name so this tool has no compile-time dependency on that class.
				// handleCacheUpdate runs on a new instance once per cache name.
				aClass = Class.forName("com.obbenor.woodstock.util.CommonUtil");	
				if (aClass != null)
				{			
					anObject = aClass.newInstance();
					if (anObject != null)
					{
						Method handleCacheUpdate = aClass.getMethod("handleCacheUpdate", String.class);
						
						System.out.println("Calling invoke 1 on object");																
						result = handleCacheUpdate.invoke(anObject, ssCacheName1);						
						System.out.println("Done calling invoke 1 on object");
						
						System.out.println("Calling invoke 2 on object");																
						result = handleCacheUpdate.invoke(anObject, ssCacheName2);						
						System.out.println("Done calling invoke 2 on object");
					}					
				}
				System.out.println("Done using reflection to perform cache update");
			} catch (Exception anExc)
			{
				// A failed cache refresh is only reported. The committed database change stays.
				System.out.println("Failure using reflection to perform cache update");
				anExc.printStackTrace();
			}
			
		} catch (Exception anE)
		{
			anE.printStackTrace();
		} finally
		{
			// Runs after success or any caught exception, and receives null if the connection was
			// never obtained.
			CertificateInfoBase.freeDBConnection(dbConnection);
		}
	}	
}
