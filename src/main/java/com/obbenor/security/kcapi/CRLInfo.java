/*
 * Stores X.509 certificate revocation lists in the CRL_INFO table, checks them before they are
 * stored, and applies the serial numbers they list to the local certificate records.
 * processAndVerifyCRL fills an instance from a parsed CRL: it normalizes the issuer, verifies the
 * signature against CA certificates with that issuer, reads the update times and CRL numbers, and
 * hands the CRL to CachedCRLInfo. addOrUpdate then uses those fields on one pooled connection to
 * insert, overwrite or skip against the CRLs already stored for the issuer. readResultSet turns
 * rows back into instances for getForIssuer and getByObjectID, and the encoded CRL lives in a blob
 * referenced from the RAW_CRL column. The static decoders and processCRLEntry turn extension
 * values into numbers and reason codes, and the three revoke methods apply a serial-to-reason map
 * to private key, TrustedCertificateInfo and CA certificate records.
 */
package com.obbenor.security.kcapi;

import com.obbenor.security.asnutils.SCICMSEnumerated;
import com.obbenor.security.asnutils.SCICMSInteger;
import com.obbenor.security.asnutils.SCICMSOctetString;
import com.obbenor.security.asnutils.SCIIssuingDistributionPointExtension;
import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.jdbc.JDBCBlobTable;
import com.obbenor.woodstock.util.frame.jdbc.JDBCService;
import com.obbenor.woodstock.util.frame.log.LogService;
import com.obbenor.woodstock.util.frame.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * This class is used to store and retrieve certificate revocation lists
 * to and from the database.
 */
public class CRLInfo {

    /*----------------------------------------
    ACCESS TYPE CONSTANTS
    ----------------------------------------*/
    public static final String DELTA_CRl_OID = "2.5.29.27";
    /**
     * Together with the delta CRL indicator above, these are the standard X.509 extension OIDs for
     * CRL number, certificate issuer, entry reason code and issuing distribution point. They are
     * matched case-insensitively against the dotted OID strings that the JDK's X509CRL and
     * X509CRLEntry report.
     */
    public static final String CRL_NUMBER_OID = "2.5.29.20";
    public static final String CERTIFICATE_ISSUER_OID = "2.5.29.29";
    public static final String CERT_REASON_CODE = "2.5.29.21";
    public static final String ISSUING_DISTRIBUTION_POINT_OID = "2.5.29.28";
    public static final String CRL_INFO_CACHE_NAME = "CRLInfoCache";

    /*----------------------------------------
    STATIC (CLASS) CONSTANTS / METHODS
    ----------------------------------------*/

    // special notes on reading the code in this class: all strings ssXXX
    // are assumed to be Strings, all integers iXXX are assumed to be ints.

    public static final String m_ssPOOL_NAME		= "dbNoTransPool";
    /**
     * Each method here that obtains its own connection takes it from the pool named above and
     * returns it to the same pool in a finally block. The table name is joined into each SQL
     * string, while every value is bound as a parameter.
     */
    public static final String m_ssTableName		= "CRL_INFO";

    /**
     * Row key. It is set by add from CertificateInfoBase.genNewObjectID or by readResultSet, and
     * update uses it as its WHERE value, so update only reaches a row through an instance that has
     * been added or loaded.
     */
    private String                    m_ssObjectID                  = null;
    /**
     * Filled only from CREATE_DATE by readResultSet. add and update write the current clock time
     * to that column and do not read this field.
     */
    private Timestamp                 m_Createdate                  ;
    /**
     * Normalized issuer produced by TrustedCertificateInfo.getNormalizedDNInfo. It is the key
     * getForIssuer matches on and the issuer passed to the CA, TrustedCertificateInfo and
     * PrivateKeyInfo lookups.
     */
    private String                    m_ssNormlalizedIssuerRDN      = null;
    /**
     * CRL number and, for a delta CRL, the base CRL number taken from the delta indicator; each is
     * null when its extension is absent. Both are stored as decimal text, so values of any size
     * round-trip: 12345 is written as "12345" and read back with new BigInteger.
     */
    private BigInteger                m_CRLNumber                   = null;
    private BigInteger                m_BaseCRLNumber               = null;
    /**
     * Issue and next-update times held as java.sql.Date built from the millisecond value, so the
     * time of day is kept in memory and written as a Timestamp. m_nextUpdate is null when the CRL
     * names no next update.
     */
    private Date                      m_thisUpdate                  = null;
    private Date                      m_nextUpdate                  = null;
    /**
     * String read from the RAW_CRL column. update passes it to JDBCService.updateBlob to find the
     * blob that holds the encoded CRL.
     */
    private String                    m_ssRawCRLOID                 = null;
    /**
     * Encoded CRL bytes. addOrUpdate parses them with the X.509 CertificateFactory to compare
     * issuers, so they must be set before it runs, either by processAndVerifyCRL or by the
     * six-argument constructor.
     */
    private byte[]                    m_CRL                         = null;
    
    public final String getNormalizedIssuerRDN()	{return(m_ssNormlalizedIssuerRDN);}
    public final BigInteger getBaseCRLNumber() {return(m_BaseCRLNumber);};
    public final BigInteger getCRLNumber(){return(m_CRLNumber);}
    public final Date getThisUpdate(){return(m_thisUpdate);}
    public final Date getNextUpdate(){return(m_nextUpdate);}
    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this instance.
     */
    public final byte[] getRawCRL(){return(m_CRL);}
    public final String getRawCRLOID(){return(m_ssRawCRLOID);}

    private String                    m_ssFullIssuerRDN             = null;

    /**
     * Processing, verification and revocation messages go to the "SecurityLogger" logger, while
     * the database methods log through LogService.out.
     */
    private static Logger m_Logger = null;
    
    static {
		m_Logger = LogService.getLogger("SecurityLogger");
    }
    /* ---------------------------------------
    * A constructor
    * ---------------------------------------*/
    public CRLInfo()
    {

    }

    /**
     * Stores the given values as they are, without parsing CRL. The object ID stays null until add
     * assigns one.
     */
    public CRLInfo(String ssNormlalizedIssuerRDN,
                   BigInteger CRLNumber,
                   BigInteger BaseCRLNumber,
                   Date thisUpdate,
                   Date nextUpdate,byte[] CRL)
    {
        m_ssNormlalizedIssuerRDN	= ssNormlalizedIssuerRDN;
        m_CRLNumber					= CRLNumber;
        m_BaseCRLNumber				= BaseCRLNumber;
        m_thisUpdate				= thisUpdate;
        m_nextUpdate				= nextUpdate;
        m_CRL						= CRL;
    }

    /* -----------------------------------------------------
    * Return the CRLInfo Objects with the same issuer as the
    * normalized Pattern.  If no error occurs a LinkedList
    * is returned.  If no CRLs with the specified issuer
    * exist or no connection is available, NULL is returned.
    * -----------------------------------------------------*/
    public static final LinkedList getForIssuer(String ssIssuerDN) throws SQLException
    {
        // The connection is held only for this call. The overload below runs the query and closes
        // its own statement, and the finally block returns the connection to the pool even when
        // the query throws.
        Connection dbConnection		= null;
        LinkedList	toReturn		= null;

        try
        {
            if (LogService.out.debug)
                LogService.out.logDebug("[CRLInfo] Getting CRLS for " + ssIssuerDN);

            // Get a connection

            dbConnection = Conn.getConnection(m_ssPOOL_NAME);
            // Without a pooled connection the method returns null, the same value as for an issuer
            // with no rows, so the result alone does not tell the two cases apart. The finally
            // block still runs on this early return.
            if(dbConnection == null)
                return(null);
				
           // For example, two stored CRLs for the issuer give a two-element list, and none gives
           // null.
           toReturn = getForIssuer(dbConnection, ssIssuerDN);
        }
        catch(SQLException e)
        {
            LogService.out.logException("[CRLInfo] Exception retrieving CRLs",e);
            throw(e);
        }
        finally
        {
            // free Connection
            Conn.freeConnection(dbConnection,m_ssPOOL_NAME);
        }
        return(toReturn);
    }
	
	/* -----------------------------------------------------
    * Return the CRLInfo Objects with the same issuer as the
    * normalized Pattern.  If no error occurs a LinkedList
    * is returned.  If no CRLs with the specified
    * issuer exist, NULL is returned.
    * -----------------------------------------------------*/
    public static final LinkedList getForIssuer(Connection dbConnection, 
								String ssIssuerDN) throws SQLException
    {
        // Uses the caller's connection and leaves it open. This lets addOrUpdate run this query
        // and its later insert or update on one connection.
        LinkedList	toReturn		= null;
        PreparedStatement ps = null;
        ResultSet aResultSet = null;

        try
        {
            if (LogService.out.debug)
                LogService.out.logDebug("[CRLInfo] Getting CRLS for " + ssIssuerDN);

            // Get a statement
            ps = dbConnection.prepareStatement(
                "SELECT * FROM " + m_ssTableName + " WHERE NORM_ISSUER_RDN = ?");
            // The match on NORM_ISSUER_RDN is exact, so the argument must be in the same
            // normalized form as the stored values, which come from getNormalizedDNInfo in
            // processAndVerifyCRL.
            if(ps != null)
            {
                ps.setString(1,ssIssuerDN);
                // Get a Result set
                aResultSet = ps.executeQuery();
                if(aResultSet != null)
                {
                    if (LogService.out.debug)
                        LogService.out.logDebug("[CRLInfo] CRLS for " + ssIssuerDN + " loaded from database");

                    // Walk the result set and add the elements to the LinkedList
                    while(aResultSet.next())
                    {
                        // Return null, not an empty list, when nothing is found
                        if(toReturn == null)
                            toReturn = new LinkedList();
                            
                        CRLInfo anInfo = new CRLInfo();
                        // readResultSet also fetches the blob through the same connection while
                        // the result set is open, so each row is loaded in full, bytes included,
                        // before next() moves on.
                        anInfo.readResultSet(aResultSet,dbConnection);
                        toReturn.add(anInfo);
                    }
                }
            }         
        }

        catch(SQLException e)
        {
            LogService.out.logException("[CRLInfo] Exception retrieving CRLs",e);
            // Any partly built list is dropped and the SQLException is rethrown after logging. The
            // statement and result set are still closed in the finally block.
            toReturn = null;
            throw(e);
        }
        finally
        {
            // clean up objs
            try
            {
                // The statement is closed before its result set. Each close has its own try, so a
                // failure closing one does not stop the other, and close failures are only logged.
                if(ps != null)
                    ps.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("Exception closing statement",e);
            }
            try
            {
                if(aResultSet != null)
                    aResultSet.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("Exception closing result set",e);
            }
        }
        return(toReturn);
    }

    /* -----------------------------------------------------
    * Return list of Object IDs of all CRLs in the database.
    * List is a Vector of String objects.  No elements returns null
    * -----------------------------------------------------*/
    public static final Vector getOIDs() throws SQLException
    {
        // Lists every OBJECT_ID in the table over a pooled connection. For example, three rows
        // give a three-element Vector of Strings, and an empty table gives null.
        Vector toReturn = null;
        Connection dbConnection		= null;
        PreparedStatement ps = null;
        ResultSet aResultSet = null;

        try
        {
            if (LogService.out.debug)
                LogService.out.logDebug("[CRLInfo] Getting CRL Object IDs");

            // Get a connection

            dbConnection = Conn.getConnection(m_ssPOOL_NAME);
            // Get a statement
            ps = dbConnection.prepareStatement(
                "SELECT OBJECT_ID FROM " + m_ssTableName);

            if(ps != null)
            {
                // Get a Result set
                aResultSet = ps.executeQuery();

                if(aResultSet != null)
                {
                    if (LogService.out.debug)
                        LogService.out.logDebug("[CRLInfo] CRL Object IDs loaded from database");

                    // Walk the result set and add the elements to the Vector
                    while(aResultSet.next())
                    {
                        // Return null, not an empty Vector, when nothing is found
                        if(toReturn == null)
                            toReturn = new Vector();
                        // Only the key column is read, so no blob data is loaded; each ID can be
                        // passed to getByObjectID to load the full record.
                        toReturn.add(aResultSet.getString("OBJECT_ID"));
                    }
                }
            }
        }
        catch(SQLException e)
        {
            LogService.out.logException("[CRLInfo] Exception retrieving CRL Object IDs",e);
            toReturn = null;
            throw(e);
        }
        finally
        {
            // free DB objects
            try
            {
                if(ps != null)
                    ps.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("Exception closing statement",e);
            }

            try
            {
                if(aResultSet != null)
                    aResultSet.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("Exception closing result set",e);
            }
            // free up connection
            Conn.freeConnection(dbConnection,m_ssPOOL_NAME);
        }
        return(toReturn);
    }
    /*-----------------------------------------------------
    * Load this CRLInfo Object from the record with this
    * objectID if it is in the database
    * ---------------------------------------------------*/
    public final void   getByObjectID(String ssObjectID)  throws SQLException, CRLException
    {
        // Loads the record into this instance instead of returning a new one. Only the first
        // matching row is read.
        Connection dbConnection		= null;
        PreparedStatement ps 		= null;
        ResultSet aResultSet        = null;

        try
        {
            if (LogService.out.debug)
                LogService.out.logDebug("[CRLInfo] Getting CRL " + ssObjectID);

            // Get a connection

            dbConnection = Conn.getConnection(m_ssPOOL_NAME);
            // Get a statement
            ps = dbConnection.prepareStatement(
                "SELECT * FROM " + m_ssTableName + " WHERE OBJECT_ID = ?");

            if(ps != null)
            {
                ps.setString(1,ssObjectID);
                // Get a Result set
                aResultSet = ps.executeQuery();

                if(aResultSet != null)
                {
                    if (LogService.out.debug)
                        LogService.out.logDebug("[CRLInfo] CRL " + ssObjectID + " loaded from database");

                    // A missing ID is reported as CRLException, not SQLException, so it bypasses
                    // the catch below, while the finally block still releases the statement,
                    // result set and connection.
                    if(aResultSet.next() == false)
                    {
                        throw(new CRLException("CRL for ID " + ssObjectID + " not in database"));
                    }

                    // Initialize the object from the database
                    readResultSet(aResultSet,dbConnection);
                }
            }
        }
        catch(SQLException e)
        {
            LogService.out.logException("[CRLInfo] Exception retrieving CRL",e);
            throw(e);
        }
        finally
        {
            try
            {
                if(ps != null)
                    ps.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("[CRLInfo] Exception closing statement",e);
            }

            try
            {
                if(aResultSet != null)
                    aResultSet.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("[CRLInfo] Exception closing result set",e);
            }
            // free up connection
            Conn.freeConnection(dbConnection,m_ssPOOL_NAME);
        }
    }

    /*---------------------------------------------------------------
    * Initialize a CRLInfo object from the current row of a result set.
    * -------------------------------------------------------------*/
    protected void readResultSet(ResultSet aResultSet,Connection dbConnection)
        throws SQLException
    {
        // Columns are read by name, so their order in the result set does not matter here, unlike
        // the positional INSERT in add.
        m_ssObjectID		= aResultSet.getString("OBJECT_ID");
        m_Createdate		= aResultSet.getTimestamp("CREATE_DATE");
        m_ssNormlalizedIssuerRDN                        = aResultSet.getString("NORM_ISSUER_RDN");
        // A null column leaves the current field value in place instead of clearing it; only a
        // non-null decimal string is parsed.
        String ssTemp       = aResultSet.getString("CRL_NUMBER");
        if(ssTemp != null)
        {
            m_CRLNumber     = new BigInteger(ssTemp);
        }

        ssTemp = null;
        ssTemp           = aResultSet.getString("BASE_CRL_NUMBER");
        if(ssTemp != null)
        {
            m_BaseCRLNumber = new BigInteger(ssTemp);
        }
        // Timestamps become java.sql.Date through their millisecond value, keeping the time of
        // day, and a null column gives a null field.
        Timestamp tsTemp    = aResultSet.getTimestamp("THIS_UPDATE");
        m_thisUpdate		= (tsTemp != null) ? new Date(tsTemp.getTime()) : null;
        tsTemp              = aResultSet.getTimestamp("NEXT_UPDATE");
        m_nextUpdate		= (tsTemp != null) ? new Date(tsTemp.getTime()) : null;
        // RAW_CRL is read twice: here as a string kept for update, and just below through
        // JDBCService.getBlob to get the bytes.
        m_ssRawCRLOID		= aResultSet.getString("RAW_CRL");
        // Get the CRL from the database
        m_CRL				= JDBCService.getBlob(dbConnection, aResultSet,"RAW_CRL",
								JDBCBlobTable.CONFIGURATION_DATA);
    }


    /* ---------------------------------------------------------------
    * Add a new row to the database using the values already set by the
    * object.
    * -------------------------------------------------------------   */
    public boolean add(Connection dbConnection ) throws SQLException
    {
        // Inserts this instance as a new row on the caller's connection, which is neither
        // committed nor closed here.
        PreparedStatement ps 		= null;

        try
        {
            // get next available ObjectID

            m_ssObjectID = CertificateInfoBase.genNewObjectID();

            // Get a prepared statement

            ps = dbConnection.prepareStatement(
                "INSERT INTO " + m_ssTableName + " VALUES(?,?,?,?,?,?,?,?)");


            // The eight values are bound in the order object ID, create time, issuer, CRL number,
            // base number, this update, next update, CRL blob, so the table's columns must be in
            // that order. A fresh ID is drawn each time, so calling add twice inserts two rows.
            ps.setString(1,m_ssObjectID);

            // The creation time comes from the local clock at insert time, not from the CRL.
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

            ps.setString(3, m_ssNormlalizedIssuerRDN);

            // A null number is written as SQL NULL, which readResultSet reads back as a null
            // field.
            if(m_CRLNumber != null)
                ps.setString(4, m_CRLNumber.toString());
            else
                ps.setString(4, null);

            if(m_BaseCRLNumber != null)
                ps.setString(5, m_BaseCRLNumber.toString());
            else
                ps.setString(5, null);

            if(m_thisUpdate != null)
                ps.setTimestamp(6,new Timestamp(m_thisUpdate.getTime()));
            else
                ps.setTimestamp(6,null);

            if(m_nextUpdate != null)
                ps.setTimestamp(7,new Timestamp(m_nextUpdate.getTime()));
            else
                ps.setTimestamp(7,null);

            // The CRL bytes for the eighth parameter go through JDBCService.setBlob with the
            // CONFIGURATION_DATA blob table and this table's name, not through a direct byte
            // binding.
            JDBCService.setBlob(dbConnection, ps, 8,m_CRL, JDBCBlobTable.CONFIGURATION_DATA,"CRL_INFO");

            ps.executeUpdate();
        }
        catch(SQLException e)
        {
            LogService.out.logException("[CRLInfo] Exception inserting record",e);
            throw(e);
        }
        finally
        {
            try
            {
                if(ps != null)
                    ps.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("[CRLInfo] Exception closing statement",e);
            }
        }

    // Reaching here always returns true; every failure leaves through the rethrown SQLException.
    return(true);
    }
    /* ---------------------------------------------------------------
    * Update a row in the database with the values passed in
    * -------------------------------------------------------------   */
    public boolean update(Connection dbConnection,
                          String ssNormlalizedIssuerRDN,
                          BigInteger CRLNumber,
                          BigInteger BaseCRLNumber,
                          Date thisUpdate,
                          Date nextUpdate,byte[] bCRL ) throws SQLException
    {
        // Overwrites the row keyed by this instance's object ID with the values passed in. This
        // instance's own fields stay as they were loaded; addOrUpdate calls this on the stored
        // match, passing the incoming CRL's values.
        PreparedStatement ps 		= null;

        try
        {
            // Get a prepared statement

            ps = dbConnection.prepareStatement(
                "UPDATE " + m_ssTableName + " SET " +
                "CREATE_DATE =?, " + "NORM_ISSUER_RDN= ?, " + "CRL_NUMBER= ?, " + "BASE_CRL_NUMBER= ?, " +
                "THIS_UPDATE= ?, " + "NEXT_UPDATE= ? " + "WHERE OBJECT_ID = ?");

            // CREATE_DATE is reset to the current time on every update, so after an overwrite it
            // records the last replacement.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setString(2, ssNormlalizedIssuerRDN);
            if(CRLNumber != null)
                ps.setString(3, CRLNumber.toString());
            else
                ps.setString(3, null);

            if(BaseCRLNumber != null)
                ps.setString(4, BaseCRLNumber.toString());
            else
                ps.setString(4, null);

            ps.setTimestamp(5,(thisUpdate != null) ? new Timestamp(thisUpdate.getTime()) : null);
            ps.setTimestamp(6,(nextUpdate != null) ? new Timestamp(nextUpdate.getTime()) : null);

            // The WHERE key needs m_ssObjectID already set, as it is on an instance loaded by
            // readResultSet.
            ps.setString(7, m_ssObjectID);

            // The blob referenced by m_ssRawCRLOID is replaced before the row statement executes.
            // RAW_CRL is not in the SET list, so the row keeps pointing at the same blob.
            JDBCService.updateBlob(dbConnection, this.m_ssRawCRLOID,bCRL,JDBCBlobTable.CONFIGURATION_DATA,"CRL_INFO");

            ps.executeUpdate();
        }
        catch(SQLException e)
        {
            LogService.out.logException("[CRLInfo] Exception inserting record",e);
            throw(e);
        }
        finally
        {
            try
            {
                if(ps != null)
                    ps.close();
            }
            catch(SQLException e)
            {
                LogService.out.logException("[CRLInfo] Exception closing statement",e);
            }
        }
    return(true);
    }


    /* ---------------------------------------------------------------
    * Determines whether the CRL held by this object is better than
    * the one in the database, then adds or updates a record.
    * Return codes are as follows:
    *
    * 1 - no CRLs for this issuer hint, CRL added to database
    * 2 - issuer hint matches, but no CRL with matching issuer (and
    *     base CRL number for delta CRLs), CRL added to database
    * 3 - matching delta CRL is older, record updated
    * 4 - matching delta CRL is not older, record skipped
    * 5 - matching CRL has a higher CRL number, record skipped
    * 6 - matching CRL has the same CRL number, record updated
    *     only if this one is newer
    * 7 - matching CRL has a lower CRL number, record updated
    * 8 - no CRL numbers to compare, matching CRL is older, record updated
    * 9 - no CRL numbers to compare, matching CRL is not older, record skipped
    * -------------------------------------------------------------   */
    public final int addOrUpdate() throws SQLException, CRLException, CertificateException
    {
        Connection dbConnection = null;
        LinkedList existingCRLs = null;
		// Declared outside the try so the finally block can close whichever stream was still open
		// when generateCRL threw.
		ByteArrayInputStream bi1 = null;
		ByteArrayInputStream bi2 = null;

        // The finally block frees the connection on every path, including each early return inside
        // this try.
        try
        {
            if(LogService.out.debug)
                LogService.out.logDebug("[CRLInfo] addOrUpdate getting dbConnection ");

            // Hold the same db connection while processing.  This will be
            // passed on down to getForIssuer and add
            dbConnection = Conn.getConnection(m_ssPOOL_NAME);


            /* ----------------------------------------------------------
            * FIRST STEP: Check if any other CRLs return for this issuer.
            * ---------------------------------------------------------*/

            if(LogService.out.debug)
                LogService.out.logDebug("[CRLInfo] addOrUpdate checking for existing CRLs for issuer hint" +
                        m_ssNormlalizedIssuerRDN);

            // The normalized string only narrows the candidates. The loop below compares issuer
            // Principals parsed from the stored and incoming encodings before a stored CRL counts
            // as a match.
            existingCRLs = CRLInfo.getForIssuer(dbConnection,m_ssNormlalizedIssuerRDN);

            if(existingCRLs == null)
            {
                // no CRLs from this issuer, add
                if(LogService.out.debug)
                    LogService.out.logDebug("[CRLInfo] addOrUpdate no existing CRLs found for issuer hint" +
                            m_ssNormlalizedIssuerRDN + " adding...");

                add(dbConnection);
                return(1);
            }
            else
            {
                 // issuer hints found, but need to check if issuer DN's match
                 if(LogService.out.debug)
                    LogService.out.logDebug("[CRLInfo] addOrUpdate " + existingCRLs.size() +
                            " existing CRLs found for issuer hint" +  m_ssNormlalizedIssuerRDN );
				 // Parsing requires m_CRL to be set. CRLException and CertificateException from
				 // generateCRL reach the caller unlogged, since only SQLException is caught below.
				 bi1 = new ByteArrayInputStream(m_CRL);
				CertificateFactory aFactory = CertificateFactory.getInstance("X.509");
				X509CRL thisCRL = (X509CRL)aFactory.generateCRL(bi1);
				try
				{
					// Each stream is closed and set to null as soon as parsing ends, so the
					// finally block only closes one that an exception left open.
					bi1.close();
					bi1 = null;
				}
				catch(IOException e)
				{
					if(LogService.out.debug)
						LogService.out.logException("Nonfatal exception closing stream",e);
				}
                Principal thisIssuer = thisCRL.getIssuerDN();
				
                CRLInfo theRightCRL = null;
                Iterator anIterator = existingCRLs.iterator();
                // The first matching stored CRL is taken, so result-set order decides among
                // several. A full incoming CRL matches any stored CRL with an equal issuer. A
                // delta needs a stored CRL with an equal base number: base 41 matches a stored
                // delta with base 41, but not base 40 or a full CRL.
                while(anIterator.hasNext() == true)
                {
                    CRLInfo anInfo = (CRLInfo) anIterator.next();
					bi2 = new ByteArrayInputStream(anInfo.getRawCRL());
					X509CRL aCRLImpl = (X509CRL)aFactory.generateCRL(bi2);
					Principal Issuer = aCRLImpl.getIssuerDN();
					try
					{
						bi2.close();
						bi2 = null;
					}
					catch(IOException e)
					{
						if(LogService.out.debug)
							LogService.out.logException("Nonfatal exception closing stream",e);
					}
                    if(Issuer.equals(thisIssuer))
                    {
                        // Found a CRL with a principal that matches this one.  Now check
                        // for CRL Numbers
                        if(m_BaseCRLNumber == null)
                        {
                            // Not a delta CRL, take the first CRL from this issuer
                            theRightCRL = anInfo;
                            break;
                        }
                        else if(anInfo.m_BaseCRLNumber != null &&
                                anInfo.m_BaseCRLNumber.equals(m_BaseCRLNumber))
                        {
                            // A delta CRL with the same base CRL number
                            theRightCRL = anInfo;
                            break;
                        }
                    }
                }
                if(theRightCRL == null)
                {
                    // No matching CRL, add
                    if(LogService.out.debug)
                        LogService.out.logDebug("[CRLInfo] addOrUpdate issuer hint matches, but no existing CRLs match issuer info"+
                            m_ssNormlalizedIssuerRDN + " adding...");

                    add(dbConnection);
                    return(2);
                }

                // Both are delta CRLs, keep the newer one
                if (m_BaseCRLNumber != null &&
                    theRightCRL.m_BaseCRLNumber != null)
                {
                    // When both are deltas, only the issue times decide. For example, a stored
                    // thisUpdate one hour earlier than the incoming one makes before() true, so
                    // the row is overwritten and 3 is returned; equal times give false and 4.
                    if(theRightCRL.m_thisUpdate.before(m_thisUpdate))
                    {
                        if(LogService.out.debug)
                            LogService.out.logDebug("[CRLInfo] addOrUpdate existing delta CRL matches issuer info and has earlier update time" +
                            m_ssNormlalizedIssuerRDN + " updating...");

                        theRightCRL.update(dbConnection,m_ssNormlalizedIssuerRDN,m_CRLNumber,
                                          m_BaseCRLNumber,m_thisUpdate,m_nextUpdate,m_CRL);
                        return(3);
                    }
                    else
                    {
                        // Skip this entry, it is not newer than the one in the database
                        if(LogService.out.debug)
                            LogService.out.logDebug("[CRLInfo] addOrUpdate existing delta CRL matches issuer info but does not have earlier update time" +
                                m_ssNormlalizedIssuerRDN + " skipping...");
                        return(4);
                    }

                }
                else if(m_CRLNumber != null &&
                        theRightCRL.m_CRLNumber != null)
                {
                    // BigInteger comparison keeps numbers beyond long range in order. For example,
                    // incoming 40 against stored 41 returns 5, incoming 42 gives a positive result
                    // and reaches the update that returns 7, and an equal 41 goes on to the time
                    // check.
                    if(m_CRLNumber.compareTo(theRightCRL.m_CRLNumber) < 0)
                    {
                        if(LogService.out.debug)
                            LogService.out.logDebug("[CRLInfo] addOrUpdate existing CRL matches issuer info but has lower CRL number" +
                                m_ssNormlalizedIssuerRDN + " skipping...");
                        return(5);
                    }
                    else if(m_CRLNumber.compareTo(theRightCRL.m_CRLNumber) == 0)
                    {
                        // Same CRL number, update only if this one is newer
                        if(theRightCRL.m_thisUpdate.before(m_thisUpdate))
                        {
                            if(LogService.out.debug)
                                LogService.out.logDebug("[CRLInfo] addOrUpdate existing CRL matches issuer info has same CRL number but has earlier update time" +
                                    m_ssNormlalizedIssuerRDN + " updating...");

                            theRightCRL.update(dbConnection,m_ssNormlalizedIssuerRDN,m_CRLNumber,
                                          m_BaseCRLNumber,m_thisUpdate,m_nextUpdate,m_CRL);

                            // Update it yes, but DONT return 3
                        }

                        return(6);
                    }
                    else
                    {
                        // Higher CRL number than known, update
                        if(LogService.out.debug)
                            LogService.out.logDebug("[CRLInfo] addOrUpdate existing CRL matches issuer info and higher CRL number" +
                                m_ssNormlalizedIssuerRDN + " updating...");

                        theRightCRL.update(dbConnection,m_ssNormlalizedIssuerRDN,m_CRLNumber,
                                          m_BaseCRLNumber,m_thisUpdate,m_nextUpdate,m_CRL);
                        return(7);
                    }
                }
                else
                {
                    // No CRL numbers to compare, so comparing the update
                    // times is the only way left
                    if(theRightCRL.m_thisUpdate.before(m_thisUpdate))
                    {
                        if(LogService.out.debug)
                            LogService.out.logDebug("[CRLInfo] addOrUpdate existing CRL matches issuer info and has earlier update time" +
                                m_ssNormlalizedIssuerRDN + " updating...");

                        theRightCRL.update(dbConnection,m_ssNormlalizedIssuerRDN,m_CRLNumber,
                                          m_BaseCRLNumber,m_thisUpdate,m_nextUpdate,m_CRL);
                        return(8);
                    }
                    else
                    {
                        // Skip this entry, it is not newer than the one in the database
                        if(LogService.out.debug)
                            LogService.out.logDebug("[CRLInfo] addOrUpdate existing CRL matches issuer info but does not have earlier update time" +
                                m_ssNormlalizedIssuerRDN + " skipping...");
                        return(9);
                    }
                }

            }
        }
        catch(SQLException e)
        {
            // Only SQLException is logged here. The parsing exceptions declared on the method pass
            // through, and the finally block still closes the streams and frees the connection.
            LogService.out.logException("[CRLInfo] Exception adding or updating CRL",e);
            throw(e);
        }
        finally
        {

            try
            {
                if(bi1 != null)
                    bi1.close();
            }
            catch (IOException e)
            {
                if(LogService.out.debug)
                    LogService.out.logException("Nonfatal exception closing stream",e);
            }
			try
            {
                if(bi2 != null)
                    bi2.close();
            }
            catch (IOException e)
            {
                if(LogService.out.debug)
                    LogService.out.logException("Nonfatal exception closing stream",e);
            }
            // free Connection
            Conn.freeConnection(dbConnection,m_ssPOOL_NAME);
        }
    }
    /*
    * This will process and verify the CRL passed in the
    * array, extract m_thisUpdate, m_nextUpdate, and the CRL numbers,
    * and examine the critical extensions
    */
    public void processAndVerifyCRL(byte[] bRawCRL,X509CRL aCRLImpl,
                                    boolean bFailOnExpired,
                                    boolean bFailOnUnsupportedCritExtension,
                                    StringBuffer ssLog)
        throws CRLException, SQLException
    {
        // Set when a critical delta CRL indicator is found, then passed to CachedCRLInfo.put.
        boolean bIsDeltaCRL = false;

        if(m_Logger.debug)
			m_Logger.logDebug("Processing CRL FailOnExpired=" + bFailOnExpired +
                           " FailOnUnsupportedCritExtension=" + bFailOnUnsupportedCritExtension);
        
        if(ssLog != null)
            ssLog.append("Processing CRL FailOnExpired=" + bFailOnExpired +
                           " FailOnUnsupportedCritExtension=" + bFailOnUnsupportedCritExtension + "\r\n");

        // Set the normalized issuer, the DN of the CRL in database is normalized
        java.security.Principal Issuer = aCRLImpl.getIssuerDN();

        // The issuer is normalized and stored first, because the CA lookup, the database key and
        // the cache entry all use the normalized form.
        String ssName = Issuer.getName();

        if(m_Logger.debug)
			m_Logger.logDebug("CRL issuer is " + Issuer);
        
        if(ssLog != null)
            ssLog.append("CRL issuer is " + Issuer + "\r\n");

        m_ssNormlalizedIssuerRDN = TrustedCertificateInfo.getNormalizedDNInfo(ssName);
		
		if(m_Logger.debug)
			m_Logger.logDebug("Normalizing CRL issuer to " + m_ssNormlalizedIssuerRDN);
        
        if(ssLog != null)
            ssLog.append("Normalizing CRL issuer to " + m_ssNormlalizedIssuerRDN + "\r\n");

        // CRL can be authenticated by CA cert and returned public key

        LinkedList caCerts = CACertificateInfo.getCertificateInfos(null,m_ssNormlalizedIssuerRDN,null);
        // Verification comes before any other field is taken. When no CA certificate with this
        // issuer verifies the signature, CRLException is thrown; by then only the normalized
        // issuer has been overwritten.
        if(verifyCRL(aCRLImpl,caCerts,ssLog) == false)
        {
			if(m_Logger.debug)
				m_Logger.logDebug("CRL verification failed");
            if(ssLog != null)
                ssLog.append("CRL verification failed\r\n");
            throw new CRLException("CRL verification failed, unable to process CRL.  Check the status report or log for details.");
        }

        // Now compare the validity periods against the current time on this CPU

        java.util.Date dateTmp = null;

        // construct java SQL dates from the update fields

        m_thisUpdate = new java.sql.Date(aCRLImpl.getThisUpdate().getTime());

        // The next-update field is optional in a CRL. When it is absent the field stays null and
        // the CRL is never treated as expired here.
        dateTmp = aCRLImpl.getNextUpdate();
        m_nextUpdate = (dateTmp != null) ? new java.sql.Date(dateTmp.getTime()) : null;

        // Just need to compare next update
        java.util.Date dateNow = new java.util.Date();

        // Expiry is judged against the local clock. For example, a next update one day in the past
        // is logged, but it throws only when bFailOnExpired is true; otherwise processing
        // continues and the CRL can still be stored.
        if(m_nextUpdate != null && m_nextUpdate.before(dateNow))
        {
			if(m_Logger.debug)
				m_Logger.logDebug("CRL expired on " + m_nextUpdate.toString());
            if(ssLog != null)
                ssLog.append("CRL expired on " + m_nextUpdate.toString() + "\r\n");
            if(bFailOnExpired)
                throw new CRLException("CRL expired on " + m_nextUpdate.toString());
        }

        // Process critical extensions
        if(m_Logger.debug)
			m_Logger.logDebug("Examining critical extensions...");
        
        if(ssLog != null)
            ssLog.append("Examining critical extensions...\r\n");
        // The JDK returns null here when the CRL has no extensions, so the loop is skipped in that
        // case.
        Set critOIDs = aCRLImpl.getCriticalExtensionOIDs();
        if(critOIDs != null)
        {
            // Well, critical entries exist, need to determine if we care.
            // Only the Delta CRL indicator and the issuing distribution point
            // are known, any other will force failure if user setting dictates
            Iterator critIterator = critOIDs.iterator();
            while(critIterator.hasNext())
            {
                String ssOID = (String) critIterator.next();
				if(m_Logger.debug)
					m_Logger.logDebug("Found critical CRL extension " + ssOID);
                if(ssLog != null)
                    ssLog.append("Found critical CRL extension " + ssOID + "\r\n");
                
                // The delta indicator carries the base CRL number, decoded the same way as the CRL
                // number. A malformed value throws CRLException from decodeCRLNumber.
                if(ssOID.compareToIgnoreCase(DELTA_CRl_OID) == 0)
                {
                    bIsDeltaCRL = true;
                    byte[] bValue = aCRLImpl.getExtensionValue(ssOID);
                    m_BaseCRLNumber = decodeCRLNumber(bValue);
                }
                else if(ssOID.compareToIgnoreCase(ISSUING_DISTRIBUTION_POINT_OID) == 0)
                {
                    // Decoded, but the result is not used
                    byte[] bValue = aCRLImpl.getExtensionValue(ssOID);
                    // The decoder returns null instead of throwing for contents it cannot parse,
                    // so this branch accepts the extension whether or not it decodes.
                    decodeIssuingDistributionPoint(bValue);
                }
                else
                {
					if(m_Logger.debug)
						m_Logger.logDebug("Critical CRL extension " + ssOID +
									" not supported");
                    if(ssLog != null)
                        ssLog.append("Critical CRL extension " + ssOID +
									" not supported\r\n");
                    // Every other critical CRL extension counts as unsupported, including a CRL
                    // number marked critical. With the flag false it is only logged and processing
                    // continues.
                    if(bFailOnUnsupportedCritExtension)
                        throw new CRLException("Critical CRL extension " + ssOID +
									" not supported");
                }
            }
        }

        // Process non crit entries of interest
        Set nonCritOIDs = aCRLImpl.getNonCriticalExtensionOIDs();
        // Only the CRL number is taken from the non-critical extensions; any other is logged and
        // otherwise ignored.
        if(nonCritOIDs != null)
        {
            // Yes, process only crl numb
            Iterator nonCritIterator = nonCritOIDs.iterator();
            while(nonCritIterator.hasNext())
            {
                String ssOID = (String) nonCritIterator.next();
				if(m_Logger.debug)
					m_Logger.logDebug("Found non-critical CRL extension " + ssOID);
                if(ssLog != null)
                    ssLog.append("Found non-critical CRL extension " + ssOID + "\r\n");
                // CRL Number must be not critical
                if(ssOID.compareToIgnoreCase(CRL_NUMBER_OID) == 0)
                {
                    byte[] bValue = aCRLImpl.getExtensionValue(ssOID);
                    m_CRLNumber = decodeCRLNumber(bValue);
                }
            }
        }
        // The raw bytes are kept only after verification and all the extension checks have passed,
        // so a rejected CRL leaves m_CRL as it was.
        m_CRL = bRawCRL;
        // The listed serials go into the "CRLInfoCache" that the crlcache checks read.
        CachedCRLInfo.put(m_ssNormlalizedIssuerRDN, aCRLImpl, bIsDeltaCRL);
		if(m_Logger.debug)
			m_Logger.logDebug("Done processing CRL...");
        if(ssLog != null)
            ssLog.append("Done processing CRL...\r\n");
    }

    /*
    * Loops through all ca certs matching a DN pattern.  Searches those
    * for one that can verify the crl
    */
    public boolean verifyCRL(X509CRL theCRL,LinkedList caCerts,StringBuffer ssLog)
    {
        // Tries each CA certificate in list order and stops at the first whose public key verifies
        // the signature; a failure for one certificate is logged and the loop moves on. An empty
        // list returns false, and an exception outside the inner try, such as from a null list, is
        // caught and also gives false.
        boolean bReturn = false;
        try
        {
            // Iterate over the ca accounts
            Iterator anIterator = caCerts.iterator();
            while(anIterator.hasNext() == true)
            {
                CACertificateInfo aCAInfo = (CACertificateInfo) anIterator.next();

                Certificate aCACert = aCAInfo.getRawCertificate();
                try
                {
		    if(m_Logger.debug)
			    m_Logger.logDebug("Attempting to verify CRL with certificate: Issuer " + aCAInfo.getIssuerRDN() +
                                   " Serial " + aCAInfo.getIssuerSerial().toString());
                    if(ssLog != null)
                        ssLog.append("Attempting to verify CRL with certificate: Issuer " + aCAInfo.getIssuerRDN() +
                                   " Serial " + aCAInfo.getIssuerSerial().toString() + "\r\n");
                    // verify returns normally only when the signature checks out and throws
                    // otherwise, so reaching the next statement means success.
                    theCRL.verify(aCACert.getPublicKey());
                    if(m_Logger.debug)
                       m_Logger.logDebug("CRL verified with certificate: Issuer " + aCAInfo.getIssuerRDN() +
                                   " Serial " + aCAInfo.getIssuerSerial().toString());
                    if(ssLog != null)
                            ssLog.append("CRL verified with certificate: Issuer " + aCAInfo.getIssuerRDN() +
                                   " Serial " + aCAInfo.getIssuerSerial().toString() + "\r\n");
                    bReturn = true;
                    break;
                }
                catch( Exception e)
                {
                    // CertificateException - if encoding errors
                    // NoSuchAlgorithmException - The specified algorithm is not supported
                    // InvalidKeyException - The input key is invalid.
                    // NoSuchProviderException - The specified provider is not available in the environment.
                    // SignatureException - The signature/signing mechanism is invalid.
                    m_Logger.logException("Unable to verify CRL with certificate: Issuer " + aCAInfo.getIssuerRDN() +
                                   " Serial " + aCAInfo.getIssuerSerial().toString(),e);
		    if(ssLog != null)
                       ssLog.append("Unable to verify CRL with certificate: Issuer " + aCAInfo.getIssuerRDN() +
                                   " Serial " + aCAInfo.getIssuerSerial().toString() + " " + e.toString() + "\r\n");
                    bReturn = false;
		    continue;
                }
            }
        }
        catch ( Exception e )
        {
            m_Logger.logException("Unable to verify CRL...",e);
            if(ssLog != null)
                ssLog.append("Unable to verify CRL..." + e.toString() + "\r\n");
            bReturn = false;
        }
        return(bReturn);
    }

    /**
     * Decodes an INTEGER extension value. It first assumes the OCTET STRING wrapper that the JDK's
     * getExtensionValue returns, then retries on the bare bytes. Used for both the CRL number and
     * the delta base number; a failure in the fallback becomes CRLException.
     */
    BigInteger decodeCRLNumber(byte[] bInput) throws CRLException
    {
        BigInteger toReturn = null;
        ByteArrayInputStream bi1 = null;

        try
        {
            // works with or without encapsulating octet string
            SCICMSOctetString anOctet = new SCICMSOctetString();
            bi1 = new ByteArrayInputStream(bInput);
            boolean bDecoded = true;
            try
            {
                // If the outer OCTET STRING decode or the inner INTEGER decode throws, the catch
                // clears bDecoded and the whole input is decoded again as a plain INTEGER.
                anOctet.decode(bi1);
                bi1.close();
                bi1 = null;
                bi1 = new ByteArrayInputStream(anOctet.getData());
                SCICMSInteger anInteger = new SCICMSInteger();
                anInteger.decode(bi1);
                toReturn = anInteger.m_biValue;
                bi1.close();
                bi1 = null;
            }
            catch(Exception e)
            {
                // expected?  no-op just means no octet string, so decode it
                // directly
                bDecoded = false;
                bi1.close();
                bi1 = null;
            }

            if(bDecoded == false)
            {
                // no-op just means no octet string, so decode it directly
                SCICMSInteger anInteger = new SCICMSInteger();
                bi1 = new ByteArrayInputStream(bInput);
                anInteger.decode(bi1);
                toReturn = anInteger.m_biValue;
                bi1.close();
                bi1 = null;
            }

        }
        catch(Exception e)
        {
            // The cause is not attached, so only this generic message reaches the caller.
            throw new CRLException("Unable to decode numeric extension");
        }
        finally
        {
            try
            {
                if(bi1 != null)
                    bi1.close();
            }
            catch(Exception e)
            {
				if(m_Logger.debug)
					m_Logger.logDebug("Nonfatal exception closing stream " + e.toString());
            }
        }
        return(toReturn);
    }
    /*
    * Decode a cert reason code
    */
    public static final int decodeReasonCode(byte[] bInput) throws CRLException
    {
        // Decodes an entry's reason code, first from inside an OCTET STRING wrapper and, failing
        // that, from the bare bytes as ENUMERATED.
        ByteArrayInputStream bi1 = null;
        int iReasonCode = 0;
        try
        {
            // works with or without encapsulating octet string
            SCICMSOctetString anOctet = new SCICMSOctetString();
            bi1 = new ByteArrayInputStream(bInput);
            boolean bDecoded = true;
            try
            {
				anOctet.decode(bi1);
                // The wrapped contents are first read as a raw big-endian number. Bare contents
                // such as the single byte 0x01 give 1, which is kept. A full ENUMERATED encoding
                // starts with its tag byte: 0x0A 0x01 0x01 reads as 655617, which is above 20, so
                // those contents are decoded again with SCICMSEnumerated to give 1.
                BigInteger bii = new BigInteger(anOctet.getData());
		iReasonCode = bii.intValue();
		bi1.close();
                bi1 = null;
		/** values above 20 are decoded again as ENUMERATED values **/
                if(iReasonCode > 20)
                {
                   SCICMSEnumerated reason = new SCICMSEnumerated();
                   bi1 = new ByteArrayInputStream(anOctet.getData());
		   reason.decode(bi1);
		   iReasonCode = reason.m_biValue.intValue();
                   bi1.close();
		   bi1 = null;
                }
            }
            catch(Exception e)
            {
                // expected?  no-op just means no octet string, so decode it
                // directly
                bDecoded = false;
                if(bi1 != null)
                    bi1.close();
                bi1 = null;
            }

            // The fallback decodes the whole input as a bare ENUMERATED; any failure there becomes
            // CRLException.
            if(bDecoded == false)
            {
                // no-op just means no octet string, so decode it directly
                SCICMSEnumerated reason = new SCICMSEnumerated();
                bi1 = new ByteArrayInputStream(bInput);
                reason.decode(bi1);
                iReasonCode = reason.m_biValue.intValue();
                bi1.close();
                bi1 = null;
            }

        }
        catch(Exception e)
        {
            throw new CRLException("Unable to decode numeric extension");
        }
        finally
        {
            try
            {
                if(bi1 != null)
                    bi1.close();
            }
            catch(Exception e)
            {
				if(m_Logger.debug)
					m_Logger.logDebug("Nonfatal exception closing stream " + e.toString());
            }
        }
        return(iReasonCode);
    }
    /*
    * Decode an Issuing Distribution Point Extension
    */
    public static final SCIIssuingDistributionPointExtension decodeIssuingDistributionPoint(byte[] bInput) throws CRLException
    {
        // Requires the OCTET STRING wrapper. Unlike the two number decoders it has no bare
        // fallback, and any decode failure inside returns null instead of throwing.
        ByteArrayInputStream bi1 = null;
        SCIIssuingDistributionPointExtension distrib = null;

        try
        {
            // expects an encapsulating octet string
            SCICMSOctetString anOctet = new SCICMSOctetString();
            bi1 = new ByteArrayInputStream(bInput);
            try
            {
                 anOctet.decode(bi1);
                 bi1.close();
                 bi1 = null;
                 bi1 = new ByteArrayInputStream(anOctet.getData());
                 distrib = new SCIIssuingDistributionPointExtension();
                 distrib.decode(bi1);
            }
            catch(Exception e)
            {
                // not decodable, return null
                distrib = null;
            }
        }
        catch(Exception e)
        {
            throw new CRLException("Unable to decode Issuing Distribution Point extension");
        }
        finally
        {
            try
            {
                if(bi1 != null)
                    bi1.close();
            }
            catch(Exception e)
            {
				if(m_Logger.debug)
					m_Logger.logDebug("Nonfatal exception closing stream " + e.toString());
            }
        }
        return(distrib);
    }

    /*
    * Examine a CRL entry and return its revocation reason code
    */
    public static int processCRLEntry(X509CRLEntry anEntry,
                                       boolean bFailOnUnsupportedCritExtension,
                                       StringBuffer ssLog)
                                    throws CRLException
    {

        // Returns 0 when the entry has no reason code extension. The switch below only picks a log
        // label, so the returned code is the decoded number unchanged: 7 or 25 is logged as
        // unspecified but still returned as 7 or 25.
        int iReasonCode = 0; // unspecified by default
        ByteArrayInputStream bi1 = null;

        // Please note, we don't check for the certificate issuer or have
        // to deal with indirect checks, so as a result, if an entry applies
        // to a cert, who care what issued it

        BigInteger serial = anEntry.getSerialNumber();
		if(m_Logger.debug)
			m_Logger.logDebug("Examining CRLEntry " + serial.toString());

        if(ssLog != null)
            ssLog.append("Examining CRLEntry " + serial.toString() + "\r\n");

        // No critical entry extension is recognized, so each one is reported as unsupported and
        // throws only when bFailOnUnsupportedCritExtension is true.
        if(anEntry.hasExtensions())
        {
            Set critOIDs = anEntry.getCriticalExtensionOIDs();
            if(critOIDs != null)
            {
                Iterator critIterator = critOIDs.iterator();
                while(critIterator.hasNext() == true)
                {
                    String ssOID = (String) critIterator.next();
					if(m_Logger.debug)
						m_Logger.logDebug("Found critical entry extension " + ssOID);
					if(ssLog != null)
                        ssLog.append("Found critical entry extension " + ssOID + "\r\n");
                    if(m_Logger.debug)
						m_Logger.logDebug("Critical CRL extension " + ssOID + " not supported");
					if(ssLog != null)
                        ssLog.append("Critical CRL extension " + ssOID + " not supported\r\n");
                    if(bFailOnUnsupportedCritExtension)
                        throw new CRLException("Critical CRL extension " + ssOID + " not supported");
                }
            }

            Set nonCritOIDs = anEntry.getNonCriticalExtensionOIDs();
            Iterator nonCritIterator = nonCritOIDs.iterator();

            while(nonCritIterator.hasNext())
            {
                String ssOID = (String) nonCritIterator.next();
				if(m_Logger.debug)
					m_Logger.logDebug("Found non-critical entry extension " + ssOID);
                if(ssLog != null)
                    ssLog.append("Found non-critical entry extension " + ssOID + "\r\n");
                // Only the reason code extension is decoded; when present, its value replaces the
                // default 0.
                if(ssOID.compareToIgnoreCase(CERT_REASON_CODE) == 0)
                {
                    if(m_Logger.debug)
						m_Logger.logDebug("Found certificate revocation reason code");
					if(ssLog != null)
                        ssLog.append("Found certificate revocation reason code\r\n");
                    // The value arrives wrapped in an OCTET STRING, which is the form
                    // decodeReasonCode tries first.
                    byte[] bValue = anEntry.getExtensionValue(ssOID);
                    iReasonCode = decodeReasonCode(bValue);

		    // The label is worked out only when it will be logged or appended.
		    if((m_Logger.debug) || (ssLog != null))
		    {
                        String ssReason;

			switch(iReasonCode)
			{
				case(0): /** unspecified **/
				ssReason = "unspecified";
                                break;
				case(1): /** keyCompromise **/
				ssReason = "keyCompromise";
                                break;
				case(2): /** cACompromise **/
				ssReason = "cACompromise";
                                break;
				case(3): /** affiliationChanged **/
				ssReason = "affiliationChanged";
                                break;
				case(4): /** superseded **/
				ssReason = "superseded";
                                break;
				case(5): /** cessationOfOperation **/
				ssReason = "cessationOfOperation";
                                break;
				case(6): /** certificateHold **/
				ssReason = "certificateHold";
                                break;
				/** Skip 7, it's reserved **/
				case(8): /** removeFromCRL **/
				ssReason = "removeFromCRL";
                                break;
				case(9): /** privilegeWithdrawn **/
				ssReason = "privilegeWithdrawn";
                                break;
				case(10): /** aACompromise **/
				ssReason = "aACompromise";
                                break;
				default:
				ssReason = "unspecified";
                                break;
                        }
			if(m_Logger.debug)
				m_Logger.logDebug("Certificate revocation reason = " + ssReason);
			if(ssLog != null)
                            ssLog.append("Certificate revocation reason = " + ssReason + "\r\n");
                    }
                }
            }
        }
        return(iReasonCode);
    }
    /*
    * All certs in the map (serial number to reason code) were found on this
    * CRL.  Update their status to revoked, on hold or ok.
    */
    public void revokePrivateKeys(HashMap certs, StringBuffer ssLog)
    {
        // Finds the PrivateKeyInfo records for this CRL's normalized issuer and the map's serials,
        // then sets each record's status and saves it. The casts require BigInteger keys and
        // Integer reason codes in the map.
        String ssIssuer = this.getNormalizedIssuerRDN();	
			
	    if(m_Logger.debug)
			m_Logger.logDebug("Listing system certificates in CRL...");
	    if(ssLog != null)
            ssLog.append("Listing system certificates in CRL...\r\n");
	    LinkedList systemCerts = null;

        try
        {
			// Copies the keys into an array in iteration order; iCounter ends at certs.size(), so
			// an empty map gives an empty array.
			BigInteger[] serials = new BigInteger[certs.size()];
			Set keySet			= certs.keySet();
			Iterator anIterator	= keySet.iterator();
			int iCounter = 0;
			while(anIterator.hasNext() == true)
			{
				BigInteger bi = (BigInteger)anIterator.next();
				serials[iCounter] = bi;
				iCounter++;
			}
			systemCerts = PrivateKeyInfo.getInstances(ssIssuer,
									null,serials);

        }
        catch(SQLException e)
        {
            // A lookup SQLException is logged and treated like finding no records, so this method
            // does not throw it.
            m_Logger.logException("SQL exception listing system certificates",e);
		    if(ssLog != null)
                ssLog.append("SQL exception listing system certificates\r\n" +
                            e.toString());
			systemCerts = null;
        }

        if(systemCerts == null)
        {
		    if(m_Logger.debug)
				m_Logger.logDebug("No certificates in CRL found in system certificate store");
		    if(ssLog != null)
                ssLog.append("No certificates in CRL found in system certificate store\r\n");
        }
        else
        {
		    if(m_Logger.debug)
				m_Logger.logDebug(systemCerts.size() + " certificates in CRL found in system certificate store");
		    if(ssLog != null)
                ssLog.append(systemCerts.size() + " certificates in CRL found in system certificate store\r\n");
		    if(systemCerts.size() > 0)
		    {
		        Iterator anIterator1 = systemCerts.iterator();
        		while(anIterator1.hasNext() == true)
        		{
            		PrivateKeyInfo anInfo = (PrivateKeyInfo) anIterator1.next();

                    // Status values follow the log text: 0 ok, 1 revoked, 3 on hold. For example,
                    // reason 6 sets 3, and a later reason 8 for the same serial resets 3 to 0.
                    // Reason 8 on a record not on hold leaves its status alone. Any other reason,
                    // or a serial not found in the map, sets 1.
                    Integer iTemp = (Integer) certs.get(anInfo.getCertIssuerSerial());
                    if(iTemp != null)
                    {
                        // 8 = removeFromCRL
                        if(iTemp.intValue() == 8)
        	            {
                            // if the cert is on hold and a remove from CRL code was revoked remove the on hold status
                            if(anInfo.getStatus() == 3)
                                anInfo.setStatus(0);
                            if(m_Logger.debug)
				                m_Logger.logDebug("Setting status to ok for held system cert " + anInfo.getCertIssuerRDN());
                            if(ssLog != null)
                                ssLog.append("Setting status to ok for held system cert " + anInfo.getCertIssuerRDN() + "\r\n");
        	            }
        	            // 6 = certificateHold
        	            else if(iTemp.intValue() == 6)
        	            {
                            anInfo.setStatus(3);
                            if(m_Logger.debug)
				                m_Logger.logDebug("Setting status to on hold for held system cert " + anInfo.getCertIssuerRDN());
                            if(ssLog != null)
                                ssLog.append("Setting status to on hold for held system cert " + anInfo.getCertIssuerRDN() + "\r\n");
        	            }
        	            else
        	            {
        	                anInfo.setStatus(1);
        	                if(m_Logger.debug)
        		                m_Logger.logDebug("Setting status to revoked for system cert " + anInfo.getCertIssuerRDN());
        	                if(ssLog != null)
        		                ssLog.append("Setting status to revoked for system cert " + anInfo.getCertIssuerRDN() + "\r\n");
        	            }
                    }
                    else
                    {
						anInfo.setStatus(1);
                        if(m_Logger.debug)
				            m_Logger.logDebug("Setting status to revoked for system cert " + anInfo.getCertIssuerRDN());
                        if(ssLog != null)
                            ssLog.append("Setting status to revoked for system cert " + anInfo.getCertIssuerRDN() + "\r\n");
                    }

                    // Every returned record is written back, including one whose status did not
                    // change.
                    anInfo.updateLocalUserDBTable();
                }
		    }
        }
    }
    /*
    * Same as revokePrivateKeys, for the trusted certificates.
    */
    public void revokeTrustedCerts(HashMap certs,StringBuffer ssLog)
    {
        // Applies the same status rules as revokePrivateKeys to TrustedCertificateInfo records,
        // looked up by getIssuerSerial. Here any exception from the lookup is caught, and each
        // record's write is wrapped on its own, so one failed save is logged and the rest still
        // run.
        String ssIssuer = this.getNormalizedIssuerRDN();

		if(m_Logger.debug)
			m_Logger.logDebug("Listing revoked trusted certificates...");

        if(ssLog != null)
            ssLog.append("Listing revoked trusted certificates...\r\n");

        LinkedList trustedCerts = null;
        try
        {
            BigInteger[] serials = new BigInteger[certs.size()];
			Set keySet			= certs.keySet();
			Iterator anIterator	= keySet.iterator();
			int iCounter = 0;
			while(anIterator.hasNext() == true)
			{
		    	BigInteger bi = (BigInteger)anIterator.next();
		    	serials[iCounter] = bi;
		    	iCounter++;
			}
			trustedCerts = TrustedCertificateInfo.getCertificateInfos(ssIssuer,
									null,serials);
        }
        catch(Exception e)
        {
            m_Logger.logException("Exception listing trusted certificates",e);
		    if(ssLog != null)
                ssLog.append("Exception listing trusted certificates\r\n" +
                            e.toString());
	    	trustedCerts = null;
       }

        if(trustedCerts == null)
        {
		    if(m_Logger.debug)
				m_Logger.logDebug("No certificates in CRL found in trusted certificate store");
		    if(ssLog != null)
                ssLog.append("No certificates in CRL found in trusted certificate store\r\n");
        }
        else
        {
		    if(m_Logger.debug)
				m_Logger.logDebug(trustedCerts.size() + " certificates in CRL found in trusted certificate store");
		    if(ssLog != null)
                ssLog.append(trustedCerts.size() + " certificates in CRL found in trusted certificate store\r\n");
		    if(trustedCerts.size() > 0)
		    {
		        Iterator anIterator1 = trustedCerts.iterator();
        		while(anIterator1.hasNext() == true)
        		{
            		TrustedCertificateInfo anInfo = (TrustedCertificateInfo) anIterator1.next();

                    // A record whose serial is not a key in the map falls to the else branch below
                    // and is set to revoked.
                    Integer iTemp = (Integer) certs.get(anInfo.getIssuerSerial());
                    if(iTemp != null)
                    {
        	            // 8 = removeFromCRL
        	            if(iTemp.intValue() == 8)
        	            {
                            // if the cert is on hold and a remove from CRL code was revoked remove the on hold status
                            if(anInfo.getStatus() == 3)
                                anInfo.setStatus(0);
                            if(m_Logger.debug)
				                m_Logger.logDebug("Setting status to ok for held trusted cert " + anInfo.getIssuerRDN());
                            if(ssLog != null)
                                ssLog.append("Setting status to ok for held trusted cert " + anInfo.getIssuerRDN() + "\r\n");
        	            }
        	            // 6 = certificateHold
        	            else if(iTemp.intValue() == 6)
        	            {
                            anInfo.setStatus(3);
                            if(m_Logger.debug)
				                m_Logger.logDebug("Setting status to on hold for held trusted cert " + anInfo.getIssuerRDN());
                            if(ssLog != null)
                                ssLog.append("Setting status to on hold for held trusted cert " + anInfo.getIssuerRDN() + "\r\n");
        	            }
        	            else
        	            {
        	                anInfo.setStatus(1);
        	                if(m_Logger.debug)
        		                m_Logger.logDebug("Setting status to revoked for trusted cert " + anInfo.getIssuerRDN());
        	                if(ssLog != null)
        		                ssLog.append("Setting status to revoked for trusted cert " + anInfo.getIssuerRDN() + "\r\n");
        	            }
                    }
                    else
                    {
						anInfo.setStatus(1);
                        if(m_Logger.debug)
				            m_Logger.logDebug("Setting status to revoked for trusted cert " + anInfo.getIssuerRDN());
                        if(ssLog != null)
                            ssLog.append("Setting status to revoked for trusted cert " + anInfo.getIssuerRDN() + "\r\n");
                    }

                    try
                    {
                        anInfo.updateLocalUserDBTable(null);
                    }
                    catch(Exception e)
                    {
		                m_Logger.logException("Exception updating revocation info for " +
                                anInfo.getIssuerRDN() + " " +
								anInfo.getIssuerSerial(),e);
                    }
                }
		    }
        }
    }

    /*
    * Same as revokePrivateKeys, for the CA certificates.
    */
    public void revokeCACerts(HashMap certs,StringBuffer ssLog)
    {
        // The same flow as revokeTrustedCerts, for CACertificateInfo records found with this CRL's
        // normalized issuer and the listed serials.
        String ssIssuer = this.getNormalizedIssuerRDN();
		if(m_Logger.debug)
			m_Logger.logDebug("Listing revoked CA certificates...");
        if(ssLog != null)
            ssLog.append("Listing revoked CA certificates...\r\n");

        LinkedList caCerts = null;

        try
        {
            BigInteger[] serials = new BigInteger[certs.size()];
    			Set keySet			= certs.keySet();
    			Iterator anIterator	= keySet.iterator();
    			int iCounter = 0;
    			while(anIterator.hasNext() == true)
    			{
    				BigInteger bi = (BigInteger)anIterator.next();
    				serials[iCounter] = bi;
    				iCounter++;
    			}
    			caCerts = CACertificateInfo.getCertificateInfos(ssIssuer,
    									null,serials);
        }
        catch(Exception e)
        {
            m_Logger.logException("Exception listing ca certificates",e);
		    if(ssLog != null)
                ssLog.append("Exception listing ca certificates\r\n" +
                            e.toString());
			caCerts = null;
        }

        if(caCerts == null)
        {
		    if(m_Logger.debug)
				m_Logger.logDebug("No certificates in CRL found in ca certificate store");
		    if(ssLog != null)
                ssLog.append("No certificates in CRL found in ca certificate store\r\n");
        }
        else
        {
		    if(m_Logger.debug)
				m_Logger.logDebug(caCerts.size() + " certificates in CRL found in ca certificate store");
		    if(ssLog != null)
                ssLog.append(caCerts.size() + " certificates in CRL found in ca certificate store\r\n");
		    if(caCerts.size() > 0)
		    {
		        Iterator anIterator1 = caCerts.iterator();
        		while(anIterator1.hasNext() == true)
        		{
            		CACertificateInfo anInfo = (CACertificateInfo) anIterator1.next();

                    // Reason 8 clears only an on-hold status, reason 6 sets on hold, and any other
                    // reason or an absent key sets revoked, as in the other two revoke methods.
                    Integer iTemp = (Integer) certs.get(anInfo.getIssuerSerial());
                    if(iTemp != null)
                    {
        	            // 8 = removeFromCRL
        	            if(iTemp.intValue() == 8)
        	            {
                            // if the cert is on hold and a remove from CRL code was revoked remove the on hold status
                            if(anInfo.getStatus() == 3)
                                anInfo.setStatus(0);
                            if(m_Logger.debug)
				                m_Logger.logDebug("Setting status to ok for held ca cert " + anInfo.getIssuerRDN());
                            if(ssLog != null)
                                ssLog.append("Setting status to ok for held ca cert " + anInfo.getIssuerRDN() + "\r\n");
        	            }
        	            // 6 = certificateHold
        	            else if(iTemp.intValue() == 6)
        	            {
                            anInfo.setStatus(3);
                            if(m_Logger.debug)
				                m_Logger.logDebug("Setting status to on hold for held ca cert " + anInfo.getIssuerRDN());
                            if(ssLog != null)
                                ssLog.append("Setting status to on hold for held ca cert " + anInfo.getIssuerRDN() + "\r\n");
        	            }
        	            else
        	            {
        	                anInfo.setStatus(1);
        	                if(m_Logger.debug)
        		                m_Logger.logDebug("Setting status to revoked for ca cert " + anInfo.getIssuerRDN());
        	                if(ssLog != null)
        		                ssLog.append("Setting status to revoked for ca cert " + anInfo.getIssuerRDN() + "\r\n");
        	            }
                    }
                    else
                    {
						anInfo.setStatus(1);
                        if(m_Logger.debug)
				            m_Logger.logDebug("Setting status to revoked for ca cert " + anInfo.getIssuerRDN());
                        if(ssLog != null)
                            ssLog.append("Setting status to revoked for ca cert " + anInfo.getIssuerRDN() + "\r\n");
                    }

                    try
                    {
                        // Each record is saved in its own try, so one failure does not stop the
                        // remaining records.
                        anInfo.updateLocalUserDBTable(null);
                    }
                    catch(Exception e)
                    {
		                m_Logger.logException("Exception updating revocation info for " +
                                anInfo.getIssuerRDN() + " " +
								anInfo.getIssuerSerial(),e);
                    }
                }
		    }
        }
    }
    /*
    * Main method
    */
    public static void main(String[] args)
    {
		// Creating the instance runs the class initializer, which fetches the SecurityLogger
		// logger; nothing else happens.
		new CRLInfo();
    }
}
