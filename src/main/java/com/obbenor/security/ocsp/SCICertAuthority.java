/*
 * Models a CERT_AUTHORITY table row, adding an OCSP policy held as a "when,what" string and a CRL
 * policy to the table logic of SCIOCSPTableBase. Policy text enters through readResultSetAddl when
 * a row is read, or through parseOCSPPolicy. It lives in the two policy fields and leaves through
 * getOCSPPolicy, which swaps any value not found in OCSP_WHEN or OCSP_WHAT for that list's first
 * entry. The add, addToLocalUserDBTable and update paths store that normalized policy with a null
 * CRL policy. A main method offers a command line to list, add, delete or rehash authorities.
 */
package com.obbenor.security.ocsp;

import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.nist.InvalidAlgorithmException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class SCICertAuthority extends SCIOCSPTableBase
{
    /**
     * Passed to the base constructor together with TABLE_NAME; TABLE_NAME also names the table in
     * getAll's query and in delete.
     */
    public static final transient String CLASS_NAME = "SCICertAuthority ";
    public static final transient String TABLE_NAME = "CERT_AUTHORITY";

    // Allowed OCSP policy values; the first entry of each is the default.
    public static final transient String[] OCSP_WHEN = {"never","resp","always"};
    public static final transient String[] OCSP_WHAT = {"none","end-user","both"};

    /**
     * These hold the defaults until a row is read or a policy string with exactly two tokens is
     * parsed.
     */
    private String m_ssOCSPWhenPolicy = OCSP_WHEN[0]; 
    private String m_ssOCSPWhatPolicy = OCSP_WHAT[0];
    /**
     * Null until readResultSetAddl reads the CRL_POLICY column; the write paths in this class set
     * it back to null and store null.
     */
    private String m_ssCRLPolicy = null;

    public String getOCSPWhenPolicy()
    {
        return m_ssOCSPWhenPolicy;
    }

    /**
     * No check here: any string is accepted, and an unknown value is replaced by the default only
     * when getOCSPPolicy builds the stored string.
     */
    public void setOCSPWhenPolicy(String ssNewValue)
    {
        m_ssOCSPWhenPolicy = ssNewValue;
    }

    public String getOCSPWhatPolicy()
    {
        return m_ssOCSPWhatPolicy;
    }

    public void setOCSPWhatPolicy(String ssNewValue)
    {
        m_ssOCSPWhatPolicy = ssNewValue;
    }
    
    public String getCRLPolicy()
    {
        return m_ssCRLPolicy;
    }

    public void setCRLPolicy(String ssNewValue)
    {
        m_ssCRLPolicy = ssNewValue;
    }
    
    /**
     * Shows the raw policy fields, not the normalized form that would be stored, so a value set
     * through a setter appears exactly as given.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("CERT_AUTHORITY: ");
        sb.append(super.toString());

        sb.append("\r\nOCSP_WHEN_POLICY: " + m_ssOCSPWhenPolicy);
        sb.append("\r\nOCSP_WHAT_POLICY: " + m_ssOCSPWhatPolicy);	
        sb.append("\r\nCRL_POLICY: " + m_ssCRLPolicy);

        return sb.toString();
    }

	public String toXML()
	{
		return null;
	}
	
	public void fromXML(String ssInput)
	{
	}

    /**
     * The policy defaults come from the field initializers; the base class receives the class name
     * and the table name.
     */
    public SCICertAuthority()
    {
        super(CLASS_NAME, TABLE_NAME);
    }

    /**
     * Needs the inherited m_ssCertOID, else throws IllegalStateException. Looks up the CA
     * certificate info by that OID, hands its raw certificate to setCertificate and returns it.
     * Any exception from that step is logged and rethrown as CertificateException carrying the
     * cause, while errors from the CACertificateInfo constructor propagate unchanged.
     */
    public X509Certificate determineSigningCert()
        throws SQLException, CertificateException,
            IllegalStateException, IllegalArgumentException, 
            NoSuchAlgorithmException, NoSuchProviderException
    {
        if (m_ssCertOID == null)
        {
            throw new IllegalStateException("Certificate Object ID not set.");
        }

        CACertificateInfo anInfo = new CACertificateInfo(m_ssCertOID);

        if (anInfo == null)
        {
            throw new IllegalStateException("Certificate not retrieved from database");
        }

        try
        {
             X509Certificate theCert =
                (X509Certificate) anInfo.getRawCertificate();
        
            setCertificate(theCert);
            
            return theCert;
        }
        catch (Exception e)
        {
            logException(CLASS_NAME + ".determineSigningCert unable to get raw certificate", e);
            throw new CertificateException("Unable to get raw certificate.  See log for details", e);
        }
    }
    
    /*
     * If a result set contains additional data that should be used
     * to create our object it is retrieved here.
     * 
     * For cert authority the additional data is the OCSP policy
     * and the CRL policy.
     */
    @Override
    protected void readResultSetAddl(ResultSet aResultSet, Connection dbConnection) 
    	throws SQLException
    {
        // The defaults are restored first so that an object reused for another row does not keep
        // the previous row's policy when the new row's OCSP_POLICY is null or short.
        final String METHOD_NAME = "SCICertAuthority .readResultSetAddl ";
        logDebug(METHOD_NAME + "reading result set addl...");
        
        // Set our policyWhen and policyWhat variables to defaults
        m_ssOCSPWhenPolicy = OCSP_WHEN[0]; 
        m_ssOCSPWhatPolicy = OCSP_WHAT[0];

        // Read in what our configured policy is, if we find it we 
        // set m_ssOCSPWhenPolicy and m_ssOCSPWhatPolicy.  If 
        // no Policy is found we use the default values set above.
        // The default value is "never" for WHEN and "none" for WHAT.
        String ssOCSPPolicy = aResultSet.getString("OCSP_POLICY");
        if (ssOCSPPolicy != null)
        {
            logDebug(METHOD_NAME + "got OCSP policy string " + ssOCSPPolicy);
            
            // StringTokenizer skips empty tokens, so "always,,both" still gives two tokens. Fewer
            // than two tokens, e.g. "resp", keeps never,none, and a third token is ignored. Values
            // are taken as written here, without checking them against OCSP_WHEN or OCSP_WHAT.
            StringTokenizer tokenizer = new StringTokenizer(ssOCSPPolicy, ",");
            if (tokenizer.countTokens() < 2)
            {
                logDebug(METHOD_NAME + "found less than the expected 2 tokens in OCSP policy string " + ssOCSPPolicy +
                    " defaulting to never and none");
            }
            else
            {
                m_ssOCSPWhenPolicy = tokenizer.nextToken();
            
                logDebug(METHOD_NAME + "got OCSP WHEN policy string " + m_ssOCSPWhenPolicy);
                
                m_ssOCSPWhatPolicy = tokenizer.nextToken();
                
                logDebug(METHOD_NAME + "got OCSP WHAT policy string " + m_ssOCSPWhatPolicy);            
            }
        }

		// Read as stored, including null.
		m_ssCRLPolicy = aResultSet.getString("CRL_POLICY");
        
        logDebug(METHOD_NAME + "done reading result set addl...");
    }
   
    /**
     * Returns true on the first case-insensitive match in ssPolicies, and false if none matches or
     * the list is empty; a null ssInput with a non-empty list throws NullPointerException.
     */
    public boolean isValidPolicy(String ssInput, String[] ssPolicies)
    {
        boolean bReturn = false;
        
        int iCounter = 0;
        for (iCounter = 0; iCounter < ssPolicies.length; iCounter++)
        {
            if (ssInput.compareToIgnoreCase(ssPolicies[iCounter]) == 0)
            {
                bReturn = true;
                break;
            }
        }
        
        return bReturn;
    }
    
    /*
     * Builds the "when,what" OCSP policy string, falling back to
     * the defaults for invalid values.
     */ 
    String getOCSPPolicy()
    {
        // Valid values keep their stored case. Example: when "ALWAYS" and what "bogus" give
        // "ALWAYS,none"; when "sometimes" and what "both" give "never,both".
        String ssOCSPPolicy = null;
        
        // What should we do with OCSP WHEN?
        if (isValidPolicy(m_ssOCSPWhenPolicy, OCSP_WHEN))
        {
            ssOCSPPolicy = m_ssOCSPWhenPolicy;
        }
        else
        {
            ssOCSPPolicy = OCSP_WHEN[0];            
        }  
        
        // The comma matches the separator that readResultSetAddl and parseOCSPPolicy split on.
        ssOCSPPolicy = ssOCSPPolicy + ",";
        
        // What should we do with OCSP WHAT?
        if (isValidPolicy(m_ssOCSPWhatPolicy, OCSP_WHAT))
        {    
            ssOCSPPolicy = ssOCSPPolicy + m_ssOCSPWhatPolicy;            
        }
        else
        {
            ssOCSPPolicy = ssOCSPPolicy + OCSP_WHAT[0];            
        }     

        return ssOCSPPolicy;       
    }
    
    /*
     * Set the OCSP When and What policies from a "when,what"
     * policy string.
     */ 
    void parseOCSPPolicy(String ssInput)
    {
        final String METHOD_NAME = "SCICertAuthority .parseOCSPPolicy ";
        
        logDebug(METHOD_NAME + "parsing OCSP policy string " + ssInput);
        
        StringTokenizer tokenizer = new StringTokenizer(ssInput, ",");
        // Unlike readResultSetAddl, exactly two tokens are required, and anything else leaves both
        // fields as they were rather than resetting them to defaults; e.g. "resp,end-user,x"
        // changes nothing. Invalid tokens fall back to "never" and "none", the same values as
        // OCSP_WHEN[0] and OCSP_WHAT[0].
        if (tokenizer.countTokens() == 2)
        {
            logDebug(METHOD_NAME + "2 required tokens found in " + ssInput);
            m_ssOCSPWhenPolicy = tokenizer.nextToken();
            
            if (! isValidPolicy(m_ssOCSPWhenPolicy, OCSP_WHEN))
            {
                m_ssOCSPWhenPolicy = "never";
            }

            logDebug(METHOD_NAME + "setting OCSP When policy to " + m_ssOCSPWhenPolicy);
            
            m_ssOCSPWhatPolicy = tokenizer.nextToken();

            if (! isValidPolicy(m_ssOCSPWhatPolicy, OCSP_WHAT))
            {
                m_ssOCSPWhatPolicy = "none";
            }
            
            logDebug(METHOD_NAME + "setting OCSP What policy to " + m_ssOCSPWhatPolicy);
        }
    }
    
	public String addToLocalUserDBTable(String ssObjectID)
		throws SQLException 
	{
 		// Fills the inherited m_addlVals before delegating: slot 0 holds the normalized OCSP
 		// policy and slot 1 the CRL policy, stored as null.
 		m_addlVals = new String[2];
 		
 		// CA may choose not to use OCSP Responder
        m_addlVals[0] = getOCSPPolicy();
        m_ssCRLPolicy = null;
        m_addlVals[1] = null;
        
		return super.addToLocalUserDBTable(TABLE_NAME, ssObjectID);
	}

    public String add(
        String ssObjectID,
        String ssName,
        String ssModifiedBy,
        String ssHashAlg,
        String ssCertOID,
        X509Certificate theCert,
        String[] ssAddlValues)
        throws SQLException, IOException, CertificateException,
            IllegalStateException, IllegalArgumentException, 
            NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmException
    {
 		// The additional values come from this object's current policy fields, so set them through
 		// the setters or a prior read before calling; slot 0 holds the normalized policy and slot
 		// 1 is null.
 		String[] ssAddlVals = new String[2];
 		
		// CA may choose not to use OCSP Responder
        ssAddlVals[0] = getOCSPPolicy();
        m_ssCRLPolicy = null;
        ssAddlVals[1] = null;

        return super.add(
            ssObjectID, ssName, ssModifiedBy, ssHashAlg, ssCertOID, theCert, ssAddlVals, null);
    }
   		
	public String add(
		String ssObjectID,
		String ssName,
		String ssModifiedBy,
		String ssHashAlg,
		String ssCertOID,
		String ssOCSPPolicy,
		String ssCRLPolicy)
		throws SQLException, IOException, CertificateException,
			IllegalArgumentException, IllegalStateException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidAlgorithmException
	{
        // The policy string is parsed into this object's fields first, so a string without exactly
        // two tokens stores whatever policy the object already held. On a new object, "always"
        // stores "never,none" and "always,both" stores "always,both".
        String[] ssAddlVals = new String[2];
		
 		parseOCSPPolicy(ssOCSPPolicy);
 		
		// CA may choose not to use OCSP Responder
        ssAddlVals[0] = getOCSPPolicy();
        
        ssCRLPolicy = null;
        ssAddlVals[1] = null;
        
        return super.add(ssObjectID, ssName, ssModifiedBy, ssHashAlg, 
			ssCertOID, ssAddlVals, null);
	}

    /*
     * Updates the data related to this object in the local DB
     * 
     * @return boolean               true if update OK, throws exception otherwise.
     * @throws SQLException          If A DB error occurs.
     */
	public boolean update()
		throws SQLException
	{
        // Column names and values are matched by position, OCSP_POLICY at 0 and CRL_POLICY at 1,
        // so the two arrays must stay in the same order.
        String[] ssAddlNames = new String[2];
        ssAddlNames[0] = "OCSP_POLICY";
        ssAddlNames[1] = "CRL_POLICY";

        String[] ssAddlVals = new String[2];
 		ssAddlVals[0] = getOCSPPolicy();
 		m_ssCRLPolicy = null;
 		ssAddlVals[1] = null;
		
		return super.update(ssAddlNames, ssAddlVals, null, null);
	}

    /*
     * Get cert authorities in the system.
     * 
     * @return LinkedList          A LinkedList containing the cert authorities.
     * @throws SQLException        A DB error occured during retrieval of the
     *                             object.
     * @throws CertificateException
     */
    static public LinkedList getAll()
        throws SQLException, CertificateException
    {
        // Runs one query for every OBJECT_ID, then builds each entry by calling getByOID on a
        // fresh instance. An empty table gives an empty list, never null.
        final String METHOD_NAME = "SCICertAuthority .getAll ";
        Connection dbConnection = null;
        
		PreparedStatement ps = null;
		ResultSet aResultSet = null;
		LinkedList theList = new LinkedList();
		
		logDebug(METHOD_NAME + "getting all cert authorities");
		
		try
		{
			// Get a DB connection
			dbConnection = CertificateInfoBase.getDBConnection();
            ps = dbConnection.prepareStatement(
                   "SELECT OBJECT_ID FROM " + TABLE_NAME);

            
			logDebug(METHOD_NAME + "getting all object IDs");
			
            aResultSet = ps.executeQuery();
            
            if (aResultSet != null)
            {
            	logDebug(METHOD_NAME + "query successful, Object IDs returned from database");

            	while (aResultSet.next())
            	{
	 				SCICertAuthority toReturn = 
	 					new SCICertAuthority();
	 				
	 				String ssObjectID = aResultSet.getString("OBJECT_ID");

	 				logDebug(METHOD_NAME + "getting cert authority with object ID " + ssObjectID);
	 				
		            // Any exception other than SQLException passes out without the log entry
		            // below, but the finally block still runs.
		            toReturn.getByOID(ssObjectID);
		            
		            theList.add(toReturn);
	 			}
			}
			
			logDebug(METHOD_NAME + "done getting all cert authorities");
			
            return theList;
		}
		catch (SQLException e)
		{
			// Logged and rethrown unchanged, so the caller still sees the original SQLException.
			logException(METHOD_NAME + "exception retrieving all cert authorities", e);
			throw e;
		}
		finally
		{
			// Close failures are only logged, so they cannot replace the returned list or an
			// exception already in flight, and freeDBConnection is still reached.
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch (SQLException e)
			{
				logException(METHOD_NAME + "exception closing statement", e);
			}
			try
			{
				if (aResultSet != null)
				{
					aResultSet.close();
				}
			}
			catch (SQLException e)
			{
				logException(METHOD_NAME + "exception closing result set", e);
			}
			
			
			CertificateInfoBase.freeDBConnection(dbConnection);
		}
    }

/*
* SCICertAuthority -l 
* SCICertAuthority -a name, modifiedby, hash_alg, certoid, ocsp_policy, crl_policy [,objectid]
* SCICertAuthority -d objectid
* SCICertAuthority -u2 objectid
*/ 

    public static void main(String[]args)
    {
        // Dispatches on argument count: one argument must be -l, two must be -d or -u2 followed by
        // an object ID, and three or more must be -a followed by six values and an optional object
        // ID. Options match case-insensitively, usage errors exit with status 0, and any exception
        // is only printed.
        try
        {
            String ssName = null;
            String ssModifiedBy = null;
            String ssHashAlg = null;
            String ssCertOID = null;
            String ssOCSPPolicy = null;
            String ssCRLPolicy = null;
            String ssObjectID = null;
            
            if (args.length < 1)
            {
                System.out.print("\r\nUsage: SCICertAuthority -l \r\n      SCICertAuthority -d objectid\r\n      SCICertAuthority -u2 objectid\r\n      SCICertAuthority -a name, modifiedby, hash_alg, certoid, ocsp_policy, crl_policy [,objectid]\r\n");
                System.exit(0);
            }

            if (args.length == 1)
            {
                if (args[0].compareToIgnoreCase("-l") != 0)
                {
                    System.out.print(
                        "only -l option is allowed with no arguments");
                    System.exit(0);
                }
                
                LinkedList aList = getAll();
                
                if (aList != null)
                {
                    Iterator anIterator = aList.iterator();
                    
                    while (anIterator.hasNext())
                    {
                    	SCICertAuthority toReturn = (SCICertAuthority) anIterator.next();
                    	
                    	System.out.println(toReturn.toString());            	
                    }
                }
                
            }
            else if (args.length == 2)
            {
                if (args[0].compareToIgnoreCase("-d") != 0 && args[0].compareToIgnoreCase("-u2") != 0)
                {
                    System.out.print(
                        "only -d or -u2 option is allowed with 1 argument");
                    System.exit(0);            
                }
                if (args[0].compareToIgnoreCase("-d") == 0)
                {
	                ssObjectID = args[1];
	                delete(ssObjectID);
                }
				
				else if (args[0].compareToIgnoreCase("-u2") == 0)
				{
					SCICertAuthority sci_a = new SCICertAuthority();
                    // The row is loaded into this instance before the two inherited update calls
                    // that follow run on it.
                    sci_a.getByOID(args[1]); // load the existing one using the passed in OID
					(sci_a).updateKeyHashToMethod_2();
					(sci_a).updateNameHashAndAddSubjectDN();
					
				}				
				else
                {
                    System.out.print("-d or u2 expected\r\n");
                    System.out.print("\r\nUsage: SCICertAuthority -l \r\n      SCICertAuthority -d objectid\r\n      SCICertAuthority -u2 objectid\r\n      SCICertAuthority -a name, modifiedby, hash_alg, certoid, ocsp_policy, crl_policy [,objectid]\r\n");
                    System.exit(0);            
                }
            }
            else
            {
                if (args[0].compareToIgnoreCase("-a") != 0)
                {
                    System.out.print("-a expected\r\n");
                    System.out.print("\r\nUsage: SCICertAuthority -l \r\n      SCICertAuthority -d objectid\r\n      SCICertAuthority -u2 objectid\r\n      SCICertAuthority -a name, modifiedby, hash_alg, certoid, ocsp_policy, crl_policy [,objectid]\r\n");
                    System.exit(0);            
                }
                
                // Seven means the flag plus six values, e.g. -a name admin SHA1 certoid
                // always,both crl; an eighth argument becomes the object ID, otherwise add gets
                // null.
                if (args.length < 7)
                {
                    System.out.print("7 arguments expected\r\n");
                    System.out.print("\r\nUsage: SCICertAuthority -l \r\n      SCICertAuthority -d objectid\r\n      SCICertAuthority -u2 objectid\r\n      SCICertAuthority -a name, modifiedby, hash_alg, certoid, ocsp_policy, crl_policy [,objectid]\r\n");
                    System.exit(0);            
                }

                ssName = args[1];
                ssModifiedBy = args[2];
                ssHashAlg = args[3];
                ssCertOID = args[4];
                ssOCSPPolicy = args[5];
                ssCRLPolicy = args[6];
                
                if (args.length > 7)
                {
                    ssObjectID = args[7];
                }
                
                SCICertAuthority aResponder = new SCICertAuthority();
                
                // add parses the policy the same way, so this prints the policy that is stored
                aResponder.parseOCSPPolicy(ssOCSPPolicy);
                System.out.println("Creating authority with OCSP policy " + aResponder.getOCSPPolicy());
                
                // add parses ssOCSPPolicy again on the same object, which gives the same fields as
                // the parse above.
                aResponder.add(
                    ssObjectID, ssName, ssModifiedBy, ssHashAlg, ssCertOID, ssOCSPPolicy, ssCRLPolicy);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	public static void delete(String ssObjectID)
		throws SQLException, IllegalArgumentException
	{
		// Delegates to the base class with this class's table name.
		SCIOCSPTableBase.delete(TABLE_NAME, ssObjectID);
	}
}
