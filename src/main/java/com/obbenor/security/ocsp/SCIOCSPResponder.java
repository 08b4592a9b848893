/*
 * Holds one row of the OCSP_RESPONDER table in memory and moves it between the database and this
 * object, with the superclass handling the shared columns. Reading fills the fields in
 * readResultSetAddl. Writing (addToLocalUserDBTable, both add overloads, update) packs the fields
 * into two four-element string arrays and hands them to the superclass: the lead values are cache
 * TTL, transport OID, COMM_BP and COMM_WAIT, and the end values are the three flags as
 * "true"/"false" text plus the responder certificate OID. The responder certificate is fetched on
 * demand from the CA or trusted certificate store, chosen by a flag, and kept in a field. A static
 * getAll loads every row, and main is a command-line tool to list, delete, convert or add rows.
 */
package com.obbenor.security.ocsp;

import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.kcapi.TrustedCertificateInfo;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *      This class represents a row in the OCSP_RESPONDER table.
 */

public class SCIOCSPResponder extends SCIOCSPTableBase
{
  /**
   * class name used when logging
   */
  public static final transient String CLASS_NAME = "SCIOCSPResponder ";
  /**
   * Name of the table in the local user database that this class is used to read to and from.
   */
  public static final transient String TABLE_NAME = "OCSP_RESPONDER";
     

  /**
   * Column values are kept as text exactly as read or set, and stay null until a row is read or a
   * setter or add supplies them.
   */
  private String m_ssCacheTTL = null;
  private String m_ssTransProfOID = null;
  private String m_ssCommBP = null;
  private String m_ssCommWait = null;
  /**
   * The three flags default to true, and the write methods store them as the text "true" or
   * "false".
   */
  private boolean m_bSendNonce = true;
  private boolean m_bRequireNonce = true;
  private boolean m_bRespCertIsCA = true;
  private String m_ssRespCertOID = null;
  /**
   * Cached responder certificate, null until determineSigningCert succeeds; the setters for the
   * OID and the store flag do not clear it, so an already cached certificate keeps being returned
   * after they change.
   */
  private X509Certificate m_cResponderCert = null;

  public String getCacheTTL() {return m_ssCacheTTL;}
  public void setCacheTTL(String ssNewValue){m_ssCacheTTL = ssNewValue;}

  public String getTransportOID(){return m_ssTransProfOID;}
  public void setTransportOID(String ssNewValue){m_ssTransProfOID = ssNewValue;}

  public String getCommBP(){return m_ssCommBP;}
  public void setCommBP(String ssNewValue){m_ssCommBP = ssNewValue;}

  public String getCommWait(){return m_ssCommWait;}
  public void setCommWait(String ssNewValue){m_ssCommWait = ssNewValue;}

  public boolean getSendNonce(){return m_bSendNonce;}
  public void setSendNonce(boolean bNewValue){m_bSendNonce = bNewValue;}

  public boolean getRequireNonce(){return m_bRequireNonce;}
  public void setRequireNonce(boolean bNewValue){m_bRequireNonce = bNewValue;}

  public boolean getResponderCertIsCA(){return m_bRespCertIsCA;}
  public void setResponderCertIsCA(boolean bNewValue){m_bRespCertIsCA = bNewValue;}

  public String getResponderCertOID(){return m_ssRespCertOID;}
  public void setResponderCertOID(String ssNewValue){m_ssRespCertOID = ssNewValue;}

  
  /**
   * returns a string containing all the info about this object
   * @return String
   */
  public String toString()
  {
    // Builds one multi-line text: the table name, the superclass text, then one CRLF-separated
    // "COLUMN: value" line per responder field, with null fields printed as "null".
    StringBuffer sb = new StringBuffer();
    
    sb.append (TABLE_NAME +": ");
    sb.append (super.toString());    
    
    sb.append("\r\nCACHE_TTL: " + m_ssCacheTTL);
    sb.append("\r\nTRANSPORT_OID: " + m_ssTransProfOID);
    sb.append("\r\nCOMM_BP: " + m_ssCommBP);
    sb.append("\r\nCOMM_WAIT: " + m_ssCommWait);
    sb.append("\r\nSEND_NONCE: " + m_bSendNonce);
    sb.append("\r\nREQ_NONCE: " + m_bRequireNonce);
    sb.append("\r\nRESP_CERT_IN_CA_STORE: " + m_bRespCertIsCA);
    sb.append("\r\nRESP_CERT_OID: " + m_ssRespCertOID);
    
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
   * Passes the log prefix and table name to the superclass, which uses them for its own reads and
   * writes of this table.
   */
  public SCIOCSPResponder()
  {
    super(CLASS_NAME,TABLE_NAME);
  }  
  
  /**
   * Returns the responder's certificate, looking it up on first use.
   * @return java.security.cert.X509Certificate
   */
  public X509Certificate getResponderCertificate() 
      throws SQLException,
             java.security.cert.CertificateException, 
             java.lang.IllegalStateException,
             java.lang.IllegalArgumentException,
             java.security.NoSuchAlgorithmException,
             java.security.NoSuchProviderException
  {
    // The lookup runs only while the cache is empty; if determineSigningCert throws, the field
    // stays null and the next call tries again.
    if (m_cResponderCert == null)
    {
      // this will set m_cResponderCert
      determineSigningCert();
    }

    return m_cResponderCert;
  }
  
  /**
   * Unlike getResponderCertificate, this always performs the lookup and overwrites the cached
   * certificate.
   */
  public X509Certificate determineSigningCert() 
      throws SQLException,
             java.security.cert.CertificateException,
             java.lang.IllegalStateException,
             java.lang.IllegalArgumentException,
             java.security.NoSuchAlgorithmException,
             java.security.NoSuchProviderException
  {
    String METHOD_NAME = "SCIOCSPResponder .determineSigningCert";
    
    // The OID must first come from setResponderCertOID, the second add overload, or a row read by
    // readResultSetAddl.
    if (m_ssRespCertOID == null)
    {
      throw new IllegalStateException("Responder Certificate Object ID not set.");  
    }
    
    CertificateInfoBase anInfo = null;
    
    // The store flag picks the source, for example RESP_CERT_IN_CA_STORE "no" gives false, so the
    // OID is looked up through TrustedCertificateInfo instead of CACertificateInfo.
    if (m_bRespCertIsCA)
    {
      logDebug(METHOD_NAME + " Looking up cert object id in CA table.");
      anInfo = new CACertificateInfo(m_ssRespCertOID);  
    }
    else
    {
      logDebug(METHOD_NAME + " Looking up cert object id in Trusted table.");
      anInfo = new TrustedCertificateInfo(m_ssRespCertOID);  
    }
    if (anInfo == null)
    {
      throw new IllegalStateException("Certificate not retrieved from database");  
    }
    else
    {
      try
      {
        // Any failure here, including a raw certificate that is not an X509Certificate and so
        // fails the cast, is replaced by a CertificateException with a fixed message, and the
        // cache keeps its previous value.
        m_cResponderCert = (X509Certificate)(anInfo.getRawCertificate());
      }
      catch (Exception e)
      {
        throw new CertificateException("Unable to get raw certificate.  See log for details");
      }
    }
    
    return m_cResponderCert;
  }
  
  /**
   * Reads the responder-specific columns from the current row of the result set; the connection
   * parameter is not used in this method.
   */
  protected void readResultSetAddl(java.sql.ResultSet aResultSet, java.sql.Connection dbConnection)
       throws SQLException
  {
    String METHOD_NAME = "SCIOCSPResponder .readResultSetAddl";
    
    logDebug(METHOD_NAME + "reading result set addl...");
    
    m_ssCacheTTL = aResultSet.getString("CACHE_TTL");
    m_ssTransProfOID = aResultSet.getString("TRANS_PROF_OID");
    m_ssCommBP = aResultSet.getString("COMM_BP");
    m_ssCommWait = aResultSet.getString("COMM_WAIT");
    
    // Flag rule used for all three flags: only "false" or "no" in any case turns the flag off,
    // while null, "No " with a space, "0" or "N" all leave it true; an SQLException from reading
    // the column also leaves the default true.
    String ssTemp = "false";
    m_bSendNonce = true; // default
    try
    {
      ssTemp = aResultSet.getString("SEND_NONCE");
      
      if (ssTemp != null)
      {
        if ((ssTemp.compareToIgnoreCase("false") == 0) ||
            (ssTemp.compareToIgnoreCase("no") == 0))
        {
          m_bSendNonce = false;
        }
      }
    }
    catch (SQLException sqe)
    {
      m_bSendNonce = true; // default
    }
    
    m_bRequireNonce = true; // default
    try
    {
    ssTemp = aResultSet.getString("REQ_NONCE");
    
    if (ssTemp != null)
    {
      if ((ssTemp.compareToIgnoreCase("false") == 0) ||
          (ssTemp.compareToIgnoreCase("no") == 0))
      {
        m_bRequireNonce = false;
      }
    }
    }
    catch (SQLException sqe)
    {
      m_bRequireNonce = true; // default
    }
    
    // Same rule as the nonce flags: the store flag is true unless the column reads "false" or
    // "no".
    m_bRespCertIsCA = true;
    
    try
    {
    ssTemp = aResultSet.getString("RESP_CERT_IN_CA_STORE");
    
    if (ssTemp != null)
    {
      if ((ssTemp.compareToIgnoreCase("false") == 0) ||
          (ssTemp.compareToIgnoreCase("no") == 0))
      {
        m_bRespCertIsCA = false;
      }
    }
    }
    catch (SQLException sqe)
    {
      m_bRespCertIsCA = true;
    }
    
    // Both OIDs are required, but the checks come after every other field has been overwritten, so
    // a failed read leaves the object holding part of the new row.
    m_ssRespCertOID = aResultSet.getString("RESP_CERT_OID");
    if (m_ssRespCertOID == null)
    {
      throw new SQLException(CLASS_NAME + "Responder Certificate OID missing!");
    }
    
    if (m_ssTransProfOID == null)
    {
      throw new SQLException(CLASS_NAME + "Transport profile OID missing!");
    }
    
    logDebug(METHOD_NAME + "done reading result set addl...");
    logDebug(METHOD_NAME + "read result set addl done");
  }
  
  /**
   * Fills the inherited value arrays before delegating; each position must line up with the column
   * order the superclass writes, with the four text columns first and the three flags plus
   * responder OID last.
   */
  public String addToLocalUserDBTable(String ssObjectID)
       throws SQLException
  {      
    m_addlVals = new String[4];
    m_addlEndVals = new String[4];
    
    m_addlVals[0] = m_ssCacheTTL;
    m_addlVals[1] = m_ssTransProfOID;
    m_addlVals[2] = m_ssCommBP;
    m_addlVals[3] = m_ssCommWait;
    
    if (m_bSendNonce == false)
    {
      m_addlEndVals[0] = "false";
    }
    else
    {
      m_addlEndVals[0] = "true";
    }
    if (m_bRequireNonce == false)
    {
      m_addlEndVals[1] = "false";
    }
    else
    {
      m_addlEndVals[1] = "true";
    }
    if (m_bRespCertIsCA == false)
    {
      m_addlEndVals[2] = "false";
    }
    else
    {
      m_addlEndVals[2] = "true";
    }
    // Throws before calling the superclass, so nothing is written, though the inherited arrays
    // have already been replaced.
    if (m_ssRespCertOID == null)
    {
      throw new SQLException(CLASS_NAME + "Responder Certificate OID missing!");
    }
    m_addlEndVals[3] = m_ssRespCertOID;
    
    return super.addToLocalUserDBTable(TABLE_NAME, ssObjectID);
  }
  
  /**
   * Sets only the four text columns from its parameters; the nonce flags, store flag and responder
   * OID come from the object's current fields, so setResponderCertOID must be called first or this
   * throws. The certificate object is passed through to the superclass.
   */
  public String add(String ssObjectID,
                    String ssName,
                    String ssModifiedBy,
                    String ssHashAlg,
                    String ssCertOID,
                    X509Certificate theCert,
                    String ssCacheTTL,
                    String ssTransProfOID,
                    String ssCommBP,
                    String ssCommWait)
      throws SQLException, 
             IOException, 
             java.security.cert.CertificateException,
             java.lang.IllegalStateException,
             java.lang.IllegalArgumentException,
             java.security.NoSuchAlgorithmException,
             java.security.NoSuchProviderException,
             com.obbenor.security.nist.InvalidAlgorithmException
  {
    String[] ssAddlVals = new String[4];
    String[] ssAddlEndVals = new String[4];
    
    m_ssCacheTTL = ssCacheTTL;
    m_ssTransProfOID = ssTransProfOID;
    m_ssCommBP = ssCommBP;
    m_ssCommWait = ssCommWait;
    
    ssAddlVals[0] = ssCacheTTL;
    ssAddlVals[1] = ssTransProfOID;
    ssAddlVals[2] = ssCommBP;
    ssAddlVals[3] = ssCommWait;
    
    if (m_bSendNonce == false)
    {
      ssAddlEndVals[0] = "false";
    }
    else
    {
      ssAddlEndVals[0] = "true";
    }
    if (m_bRequireNonce == false)
    {
      ssAddlEndVals[1] = "false";
    }
    else
    {
      ssAddlEndVals[1] = "true";
    }
    if (m_bRespCertIsCA == false)
    {
      ssAddlEndVals[2] = "false";
    }
    else
    {
      ssAddlEndVals[2] = "true";
    }
    // Checked only after the four text fields were assigned, so a failed call still leaves them
    // changed on this object.
    if (m_ssRespCertOID == null)
    {
      throw new SQLException(CLASS_NAME + "Responder Certificate OID missing!");
    }
    ssAddlEndVals[3] = m_ssRespCertOID;
    
    return super.add(ssObjectID, ssName, ssModifiedBy, ssHashAlg, ssCertOID, theCert, ssAddlVals, ssAddlEndVals );    
  }
  
  /**
   * Sets every responder field from its parameters before building the arrays, so after a call the
   * object matches what was passed even if the OID check then throws. It passes a certificate OID
   * instead of a certificate object.
   */
  public String add(String ssObjectID,
                    String ssName,
                    String ssModifiedBy,
                    String ssHashAlg,
                    String ssCertOID,
                    String ssCacheTTL,
                    String ssTransProfOID,
                    String ssCommBP,
                    String ssCommWait,
                    boolean bSendNonce,
                    boolean bRequireNonce,
                    boolean bRespCertIsCA,
                    String ssRespCertOID)
      throws SQLException, 
             IOException, 
             java.security.cert.CertificateException,
             java.lang.IllegalArgumentException,
             java.lang.IllegalStateException,
             java.security.NoSuchAlgorithmException,
             java.security.NoSuchProviderException,
             com.obbenor.security.nist.InvalidAlgorithmException
  {
    String[] ssAddlVals = new String[4];
    String[] ssAddlEndVals = new String[4];
    
    m_ssCacheTTL = ssCacheTTL;
    m_ssTransProfOID = ssTransProfOID;
    m_ssCommBP = ssCommBP;
    m_ssCommWait = ssCommWait;
    m_bSendNonce = bSendNonce;
    m_bRequireNonce = bRequireNonce;
    m_bRespCertIsCA = bRespCertIsCA;
    m_ssRespCertOID = ssRespCertOID;
    
    ssAddlVals[0] = ssCacheTTL;
    ssAddlVals[1] = ssTransProfOID;
    ssAddlVals[2] = ssCommBP;
    ssAddlVals[3] = ssCommWait;
    
    if (bSendNonce == false)
    {
      ssAddlEndVals[0] = "false";
    }
    else
    {
      ssAddlEndVals[0] = "true";
    }
    if (bRequireNonce == false)
    {
      ssAddlEndVals[1] = "false";
    }
    else
    {
      ssAddlEndVals[1] = "true";
    }
    if (bRespCertIsCA == false)
    {
      ssAddlEndVals[2] = "false";
    }
    else
    {
      ssAddlEndVals[2] = "true";
    }
    if (ssRespCertOID == null)
    {
      throw new SQLException(CLASS_NAME + "Responder Certificate OID missing!");
    }
    ssAddlEndVals[3] = ssRespCertOID;
    
    return super.add(ssObjectID, ssName, ssModifiedBy, ssHashAlg, ssCertOID, ssAddlVals, ssAddlEndVals);
    
  }
  
  /**
   * Names and values pair by index, for example ssAddlNames[1] "TRANS_PROF_OID" goes with
   * ssAddlVals[1] m_ssTransProfOID, so reordering one array without the other writes values into
   * the wrong columns.
   */
  public boolean update()
    throws SQLException
  {
    String[] ssAddlNames = new String[4];
    ssAddlNames[0] = "CACHE_TTL";
    ssAddlNames[1] = "TRANS_PROF_OID";
    ssAddlNames[2] = "COMM_BP";
    ssAddlNames[3] = "COMM_WAIT";
 
    String[] ssAddlEndNames = new String[4];
    ssAddlEndNames[0] = "SEND_NONCE";
    ssAddlEndNames[1] = "REQ_NONCE";
    ssAddlEndNames[2] = "RESP_CERT_IN_CA_STORE";
    ssAddlEndNames[3] = "RESP_CERT_OID";
      
    String[] ssAddlVals = new String[4];
    ssAddlVals[0] = m_ssCacheTTL;
    ssAddlVals[1] = m_ssTransProfOID;
    ssAddlVals[2] = m_ssCommBP;
    ssAddlVals[3] = m_ssCommWait;
    
    String[] ssAddlEndVals = new String[4];

      // Flags are written as "true"/"false", which readResultSetAddl reads back as the same values
      // because only "false" or "no" turn a flag off.
      if (m_bSendNonce == false)
    {
      ssAddlEndVals[0] = "false";
    }
    else
    {
      ssAddlEndVals[0] = "true";
    }
    if (m_bRequireNonce == false)
    {
      ssAddlEndVals[1] = "false";
    }
    else
    {
      ssAddlEndVals[1] = "true";
    }
    if (m_bRespCertIsCA == false)
    {
      ssAddlEndVals[2] = "false";
    }
    else
    {
      ssAddlEndVals[2] = "true";
    }
    if (m_ssRespCertOID == null)
    {
      throw new SQLException(CLASS_NAME + "Responder Certificate OID missing!");
    }
    ssAddlEndVals[3] = m_ssRespCertOID;
    return super.update(ssAddlNames, ssAddlVals, ssAddlEndNames, ssAddlEndVals);
  }
  
  /**
   * Returns a raw LinkedList of SCIOCSPResponder objects, empty if the table has no rows. It first
   * queries only the object IDs, then loads each full row through getByOID.
   */
  public static java.util.LinkedList getAll()
      throws SQLException, java.security.cert.CertificateException
  {
    String METHOD_NAME = "SCIOCSPResponder .getAll ";
    Connection dbConnection = null;
    PreparedStatement ps = null;
    ResultSet aResultSet = null;
    java.util.LinkedList theList = new java.util.LinkedList();
    
    logDebug(METHOD_NAME + "getting all OCSP responders");
    
    try
    {
      dbConnection = CertificateInfoBase.getDBConnection();
      ps = dbConnection.prepareStatement("SELECT OBJECT_ID FROM " + SCIOCSPResponder.TABLE_NAME);
      
      logDebug(METHOD_NAME + "getting all object IDs");
      
      aResultSet = ps.executeQuery();
      
      if (aResultSet != null)
      {
        logDebug(METHOD_NAME + "query successful, Object IDs returned from database");

        // Each object ID yields a new responder that is filled by getByOID before it is added, so
        // the list keeps the order in which the query returned the IDs.
        while (aResultSet.next()) 
        {
          SCIOCSPResponder toReturn = new SCIOCSPResponder();
          String ssObjectID = aResultSet.getString("OBJECT_ID");
          logDebug(METHOD_NAME + "getting OCSP responder with object ID " + ssObjectID);
          toReturn.getByOID(ssObjectID);
          theList.add(toReturn); 
        }
      }
      
      logDebug(METHOD_NAME + "done getting all OCSP responders");
      
      return theList;
    }
    catch (SQLException e)
    {
      // SQL failures are logged with context and rethrown unchanged; the finally block still
      // releases the resources.
      logException(METHOD_NAME + "exception retrieving all OCSP responders", e);
      throw e;
    }
    finally
    {
      // Statement and result set are closed in separate try blocks, so a failure closing one does
      // not stop the other, and the connection is handed back through freeDBConnection on both the
      // success and the failure path.
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (SQLException e)
      {
        logException(METHOD_NAME + "exception closing statement", e);
      }
      try
      {
        if (aResultSet != null)
          aResultSet.close();
      }
      catch (SQLException e)
      {
        logException(METHOD_NAME + "exception closing result set", e);
      }
      CertificateInfoBase.freeDBConnection(dbConnection);
    }
  }
  
  /**
   * Prints the accepted command forms with the class name as the command prefix.
   */
  private static void printUsage()
  {
    System.out.print("\r\nUsage: " + CLASS_NAME + "-l \r\n" +
                     "       " + CLASS_NAME + "-d object_id\r\n" +
                     "       " + CLASS_NAME + "-u2 object_id\r\n" +
                     "       " + CLASS_NAME + "-a name modified_by hash_alg authority_cert_oid response_signing_cert_oid resp_signing_cert_in_ca_store cache_ttl trans_prof_oid comm_bp comm_wait send_nonce require_nonce [object_id]\r\n");
  
  }
  
  /**
   * Chooses the action by argument count: no arguments exits silently, one must be -l, two must be
   * -d or -u2 with an object ID, and three or more must start with -a. Any exception from these
   * actions is printed and not rethrown, so the process does not end with an error status.
   */
  public static void main(String[] args)
  {
      try
      {
      String ssName = null;
      String ssModifiedBy = null;
      String ssHashAlg = null;
      String ssCertOID = null;
      String ssCacheTTL = null;
      String ssTransProfOID = null;
      String ssCommBP = null;
      String ssCommWait = null;
      String ssObjectID = null;
      
      String ssRespCertOID = null;
      String ssRespCertIsCA = null;
      String ssSendNonce = null;
      String ssRequireNonce = null;
      
      if (args.length < 1)
      {
        System.exit(0);
      }
      
      if (args.length == 1)
      {
        if (args[0].compareToIgnoreCase("-l") != 0)
        {
          System.out.print("only -l option is allowed with no arguments");
          printUsage();
          System.exit(0);
        }
        else
        {
          // Each responder is printed through toString, which includes the superclass fields
          // followed by the responder columns.
          java.util.LinkedList aList = getAll();
          
          if (aList != null)
          {
            java.util.Iterator anIterator = aList.iterator();
            
            while (anIterator.hasNext())
            {
              SCIOCSPResponder toReturn = (SCIOCSPResponder)anIterator.next();
              System.out.println(toReturn.toString());
            }
          }
        }
      }
      else if (args.length == 2)
      {
        // Option names are compared ignoring case, so "-D" deletes just as "-d" does.
        if ((args[0].compareToIgnoreCase("-d") != 0) &&
            (args[0].compareToIgnoreCase("-u2") != 0))
        {
          System.out.print("only -d or -u2 option is allowed with 1 argument");
          System.exit(0);
        }
        else
        {
          if (args[0].compareToIgnoreCase("-d") == 0)
          {
            delete(args[1]);
          }
          else if (args[0].compareToIgnoreCase("-u2") == 0)
          {
            // update from method 1 to method 2
            SCIOCSPResponder sci_a = new SCIOCSPResponder();
            // The row must be loaded by object ID before the two superclass conversions run, and
            // they run in this order: key hash first, then name hash and subject DN.
            sci_a.getByOID(args[1]);
            sci_a.updateKeyHashToMethod_2();
            sci_a.updateNameHashAndAddSubjectDN();
          }
          else
          {
            System.out.print("-d or u2 expected\r\n"); 
            printUsage();
            System.exit(0);
          }
        }
      }
      else
      {
        if (args[0].compareToIgnoreCase("-a") != 0)
        {
          System.out.print("-a expected\r\n"); 
          printUsage();
          System.exit(0);
        }
        
        // Needs at least 13 arguments: "-a" followed by twelve values, plus an optional object ID
        // as the fourteenth.
        if (args.length < 13)
        {
          System.out.print("13 arguments expected\r\n"); 
          printUsage();
          System.exit(0);
        }
        
        // Arguments are read by position: the response signing certificate OID and its store flag
        // come before cache TTL, which differs from the parameter order of add, so the two must be
        // mapped here by name.
        ssName = args[1];
        ssModifiedBy = args[2];
        ssHashAlg = args[3];
        ssCertOID = args[4];
        ssRespCertOID = args[5];
        ssRespCertIsCA = args[6];
        ssCacheTTL = args[7];
        ssTransProfOID = args[8];
        ssCommBP = args[9];
        ssCommWait = args[10];
        ssSendNonce = args[11];
        ssRequireNonce = args[12];
        boolean bSendNonce = true;
        boolean bRequireNonce = true;
        boolean bRespCertIsCA = true;

        // Same text rule as readResultSetAddl: only "false" or "no" in any case turn a flag off,
        // so "yes", "true" or "0" all give true.
        if ((ssSendNonce.compareToIgnoreCase("false") == 0) ||
            (ssSendNonce.compareToIgnoreCase("no") == 0))
        {
          bSendNonce = false;
        }
        
        if ((ssRequireNonce.compareToIgnoreCase("false") == 0) ||
            (ssRequireNonce.compareToIgnoreCase("no") == 0))
        {
          bRequireNonce = false;
        }
        
        if ((ssRespCertIsCA.compareToIgnoreCase("false") == 0) ||
            (ssRespCertIsCA.compareToIgnoreCase("no") == 0))
        {
          bRespCertIsCA = false;
        }
        
        // Without a fourteenth argument the object ID stays null and is passed to add as null.
        if (args.length > 13)
        {
          ssObjectID = args[13];
        }
        
        SCIOCSPResponder aResponder = new SCIOCSPResponder();
        
        aResponder.add(ssObjectID, ssName, ssModifiedBy, ssHashAlg, 
                    ssCertOID, ssCacheTTL, ssTransProfOID, ssCommBP, ssCommWait,
                    bSendNonce, bRequireNonce, bRespCertIsCA,
                    ssRespCertOID);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();  
    }
  }
  
  /**
   * Delegates to the superclass's static delete with this table name, so only the OCSP_RESPONDER
   * table is targeted.
   */
  public static void delete(String ssObjectID)
    throws SQLException, IllegalArgumentException
  {
    SCIOCSPTableBase.delete(SCIOCSPResponder.TABLE_NAME, ssObjectID);
  }
}
