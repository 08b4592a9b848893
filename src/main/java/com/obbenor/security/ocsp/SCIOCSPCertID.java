package com.obbenor.security.ocsp;

import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
  * SCIOCSPCertID.java
  *
  * Holds the hash algorithm, issuer name hash, issuer key hash and serial number
  * that identify a certificate in an OCSP request or response.
  */

public class SCIOCSPCertID  extends SCIOCSPBase
{
	/**
	 * Included in the CLASS_NAME text, so it is a prefix for log messages.
	 */
	private static final transient String CLASS_NAME="SCIOCSPCertID ";

	private byte[]        m_bIssuerNameHash = null;
    private byte[]        m_bIssuerKeyHash = null;
    private BigInteger    m_CertSerial = null;

/** 
 * Default constructor.
 */
public SCIOCSPCertID( )
{
}
    
/*
 * Constructor for cert serial # only
 */
    public SCIOCSPCertID( Certificate  aCert )
    {
    	try
    	{
    		if( aCert  != null )
    		{
    			// A certificate that is not an X509Certificate throws ClassCastException here, and
    			// the catch turns that into a null serial.
    			X509Certificate  x509Cert = (X509Certificate)aCert;
            
    			m_CertSerial = x509Cert.getSerialNumber( );
    		}
    	}
    	catch( Exception  e )
    	{
    		// Any failure leaves the serial null. matches() and create() later reject that with
    		// IllegalStateException.
    		m_CertSerial = null;
    	}
    }

/*
 * Constructor for cert serial # and hashes
 */
public SCIOCSPCertID( Certificate  aCert, byte[]  bIssuerNameHash, byte[]  bIssuerKeyHash )
{
    this( aCert );
    
    // The arrays are stored as given, not copied, so later changes to the caller's arrays show
    // through this object.
    m_bIssuerNameHash = bIssuerNameHash;
    m_bIssuerKeyHash = bIssuerKeyHash;
}

/*
 * Constructor for cert serial # and issuer cert.  This one takes more time than the others...
 */
public SCIOCSPCertID( Certificate  aCert, Certificate  issuerCert )
{
    this( aCert );
    
    try
    {
        // The hashes use the algorithm set when this runs. A later setHashAlg does not recompute
        // them, so the stored hashes and the algorithm can then disagree.
        m_bIssuerNameHash = SCIOCSPTableBase.getCertificateNameHash( m_ssHashAlg, (X509Certificate)issuerCert );
        m_bIssuerKeyHash = SCIOCSPTableBase.getCertificateKeyHash( m_ssHashAlg, (X509Certificate)issuerCert );
    }
    catch( Exception  e )
    {
    	logException( "SCIOCSPCertID contructor failed to set hashes.", e );
    	
        // Both hashes are cleared together on failure, so the object never holds only one of them.
        // matches() and create() then throw IllegalStateException.
        m_bIssuerNameHash = null;
        m_bIssuerKeyHash = null;
    }
}


/**
 * Getter functions
 */
public String getHashAlg( )
{
    return( m_ssHashAlg );
}
/**
 * Setter functions
 */
public void setHashAlg( String  ssNewAlg )
{
    m_ssHashAlg = ssNewAlg;
}
/**
 * Getter functions
 */
public String getHashAlgOID( )
{
    return( m_ssHashAlgOID );
}
/**
 * Setter functions
 */
public void setHashAlgOID( String  ssNewAlg )
{
    m_ssHashAlgOID = ssNewAlg;
}
/**
 * Getter functions
 */
public byte[] getIssuerNameHash( )
{
    return( m_bIssuerNameHash );
}
/**
 * Setter functions
 */
public void setIssuerNameHash( byte[]  bHash )
{
    m_bIssuerNameHash = bHash;
}
/**
 * Getter functions
 */
public byte[] getIssuerKeyHash( )
{
    return( m_bIssuerKeyHash );
}
/**
 * Setter functions
 */
public void setIssuerKeyHash( byte[]  bHash )
{
    m_bIssuerKeyHash = bHash;
}
/**
 * Getter functions
 */
public BigInteger getIssuerSerial( )
{
    // Returns the serial of the identified certificate, the same value that setSerial stores.
    return( m_CertSerial );
}
/**
 * Setter functions
 */
public void setSerial( BigInteger  serial )
{
    m_CertSerial = serial;
}

/**
 * Compares the cert ID to the input values and returns true if the input values
 * represent the same cert ID as represented here
 * @param bIssuerNameHash - the name hash of the issuing CA
 * @param bIssuerKeyHash - the key hash of the issuing CA
 * @param serial - the serial number of the cert issued by the CA
 *
 * @return true if the input values match this cert ID; false if they don't
 */
public boolean matches( byte[]  bIssuerNameHash, byte[]  bIssuerKeyHash, BigInteger  serial ) throws
        IllegalArgumentException, IllegalStateException
{
    logDebug( "SCIOCSPCertID matches starting..." );
    // State checks run before argument checks, so an unset object throws IllegalStateException
    // even when the arguments are also null.
    if( m_bIssuerNameHash == null )
    {
        throw new IllegalStateException( "Object not initialized.  Internal issuer name hash is null" );
    }
    if( m_bIssuerKeyHash == null )
    {
        throw new IllegalStateException( "Object not initialized.  Internal issuer key hash is null" );
    }
    if( m_CertSerial == null )
    {
        throw new IllegalStateException( "Object not initialized.  Internal cert serial number is null" );
    }
    
    if( bIssuerNameHash == null )
    {
        throw new IllegalArgumentException( "Invalid parameter.  Issuer name hash is null" );
    }
    if( bIssuerKeyHash == null )
    {
        throw new IllegalArgumentException( "Invalid parameter.  Issuer key hash is null" );
    }
    if( serial == null )
    {
        throw new IllegalArgumentException( "Invalid parameter.  Issuer serial is null" );
    }
    
    // Checking lengths first keeps the byte loops below within the bounds of the stored arrays.
    if( bIssuerNameHash.length != m_bIssuerNameHash.length )
    {
        logDebug( "SCIOCSPCertID Issuer name hash lengths don't match" );
        return( false );
    }
    if( bIssuerKeyHash.length != m_bIssuerKeyHash.length )
    {
        logDebug( "Issuer key hash lengths don't match" );
        return( false );
    }
    for(int  i=0; i<bIssuerNameHash.length; i++ )
    {
        if( bIssuerNameHash[i] != m_bIssuerNameHash[i] )
        {
            logDebug( "SCIOCSPCertID Issuer name hash mismatch at index " + i );
            return( false );
        }
    }
    for(int  i=0; i<bIssuerKeyHash.length; i++ )
    {
        if( bIssuerKeyHash[i] != m_bIssuerKeyHash[i] )
        {
            logDebug( "SCIOCSPCertID Issuer key hash mismatch at index " + i );
            return( false );
        }
    }
    // The hash algorithm is not compared here, unlike in equals. Only the two hashes and the
    // serial decide a match.
    if( m_CertSerial.compareTo( serial ) != 0 )
    {
        logDebug( "Serial numbers don't match" );
        return( false );
    }
    logDebug( "SCIOCSPCertID objects match..." );
    return( true );
}

/**
 * Tests for equality
 * @param val - the object to compare against this object
 * @return true if the input object values match the values of this object; false if they don't
 */
public boolean equals( Object  val )
{
    if( val == null )
    {
        return( false );
    }
    if( ! (val instanceof SCIOCSPCertID) )
    {
        return( false );
    }
    
    SCIOCSPCertID  compareVal = (SCIOCSPCertID)val;
    
    // In these three-step checks, two nulls count as equal and null against non-null does not.
    if( (m_ssHashAlg == null) && (compareVal.getHashAlg( ) != null) )
    {
        return( false );
    }
    if( (m_ssHashAlg != null) && (compareVal.getHashAlg( ) == null) )
    {
        return( false );
    }
    if( m_ssHashAlg != null && ! m_ssHashAlg.equals( compareVal.getHashAlg( ) ) )
    {
        return( false );
    }
    if( (m_ssHashAlgOID == null) && (compareVal.getHashAlgOID( ) != null) )
    {
        return( false );
    }
    if( (m_ssHashAlgOID != null) && (compareVal.getHashAlgOID( ) == null) )
    {
        return( false );
    }
    if( m_ssHashAlgOID != null && ! m_ssHashAlgOID.equals( compareVal.getHashAlgOID( ) ) )
    {
        return( false );
    }
    if( (m_CertSerial == null) && (compareVal.getIssuerSerial( ) != null) )
    {
        return( false );
    }
    if( (m_CertSerial != null) && (compareVal.getIssuerSerial( ) == null) )
    {
        return( false );
    }
    if( m_CertSerial != null && ! m_CertSerial.equals( compareVal.getIssuerSerial( ) ) )
    {
        return( false );
    }
    // Arrays.equals compares contents and treats two null arrays as equal.
    if( ! Arrays.equals( m_bIssuerNameHash, compareVal.getIssuerNameHash( ) ) )
    {
        return( false );
    }
    if( ! Arrays.equals( m_bIssuerKeyHash, compareVal.getIssuerKeyHash( ) ) )
    {
        return( false );
    }
    return( true );
}

/**
 * 
 * util function to add integer values and check for overflow
 * 
 * @param code - the hash so far
 * @param fieldCode - the new field hash
 * @return the combined hash
 * 
 */

private int addToHashcode(int code, int fieldCode) {
	// Adds when the sum stays at or below Integer.MAX_VALUE and subtracts otherwise, so a positive
	// sum never wraps. For example, code 2,000,000,000 and fieldCode 500,000,000 give
	// 1,500,000,000.
	if (code <= Integer.MAX_VALUE - fieldCode)
		code += fieldCode;
	else
		code -= fieldCode;
	return code;
}

/**
 * returns a non-unique hash code for this object
 * @return a hashcode for the object
 */
public int hashCode( )
{
	// Uses the same five fields that equals compares, with deterministic combining, so equal
	// objects get equal codes.
	int code = 0;
	int fieldCode = 0;
    if( m_ssHashAlg != null )
    {
    	// This is the first field and code starts at zero, so plain addition cannot overflow here.
    	code += m_ssHashAlg.hashCode( ); 
    }
    if( m_ssHashAlgOID != null )
    {
    	fieldCode = m_ssHashAlgOID.hashCode( );
    	code = addToHashcode(code, fieldCode);
	}
    if( m_CertSerial != null )
    {
    	fieldCode = m_CertSerial.hashCode( );
    	code = addToHashcode(code, fieldCode);
    }
    if( m_bIssuerNameHash != null )
    {
    	fieldCode = Arrays.hashCode( m_bIssuerNameHash );
    	code = addToHashcode(code, fieldCode);
    }
    if( m_bIssuerKeyHash != null )
    {
    	fieldCode = Arrays.hashCode( m_bIssuerKeyHash );
    	code = addToHashcode(code, fieldCode);
    }
    return( code );
}

/**
 * parses the input OCSP CertID structure and stores the parsed values in this object
 * @param theCertID - the CertID structure to parse
 */
public void parse( CertID  theCertID )
{
    logDebug( "SCIOCSPCertID parsing OCSP CertID " );
    
    //Hash algorithm
    m_ssHashAlg = theCertID.getHashAlgorithm( );
    // Every field is overwritten, including with nulls from the CertID. A null theCertID throws
    // NullPointerException at the first read.
    m_ssHashAlgOID = theCertID.getHashAlgOID( );
    logDebug( "SCIOCSPCertID Hash alg is " + m_ssHashAlg + " " + m_ssHashAlgOID );
    //IssuerNameHash
    m_bIssuerNameHash = theCertID.getIssuerNameHash( );
    logDebug( "SCIOCSPCertID Issuer name hash is " + hexDump( m_bIssuerNameHash ) );
    //IssuerKeyHash
    m_bIssuerKeyHash = theCertID.getIssuerKeyHash( );
    logDebug( "SCIOCSPCertID Issuer key hash is " + hexDump( m_bIssuerKeyHash ) );
    //IssuerSerial
    m_CertSerial = theCertID.getTargetCertSerialNumber();
    logDebug( "SCIOCSPCertID Issuer serial is " + m_CertSerial );
    
    logDebug( "SCIOCSPCertID done parsing OCSP CertID " );
}
    
/**
 * Converts the internal SCIOCSPCertID to String
 * @return SCIOCSPCertID as a String
 */
public String toString( )
{
    StringBuffer  sb = new StringBuffer();
    
    sb.append( "SCIOCSPCertID " );
    
    if( m_ssHashAlg == null )
    {
        sb.append( "\r\nHash alg: null" );
    }
    else
    {
        sb.append( "\r\nHash alg: " + m_ssHashAlg );
    }
    if( m_ssHashAlgOID == null )
    {
        sb.append( "\r\nHash alg oid: null" );
    }
    else
    {
        sb.append( "\r\nHash alg oid: " + m_ssHashAlgOID );
    }
    
    if( m_bIssuerNameHash == null )
    {
        sb.append( "\r\nIssuer name hash: null" );
    }
    else
    {
        sb.append( "\r\nIssuer name hash " + hexDump( m_bIssuerNameHash ) );
    }
    
    if( m_bIssuerKeyHash == null )
    {
        sb.append( "\r\nIssuer key hash: null" );
    }
    else
    {
        sb.append( "\r\nIssuer key hash " + hexDump( m_bIssuerKeyHash ) );
    }
    
    if( m_CertSerial == null )
    {
        sb.append( "\r\nSerial: null" );
    }
    else
    {
        sb.append( "\r\nSerial " + m_CertSerial );
    }
    return( sb.toString() );
}

/**
 * creates a CertID from the internal SCIOCSPCertID object
 * @return a new CertID with the values of this object
 */
public CertID create( ) throws IllegalStateException, NoSuchAlgorithmException
{
    CertID  theCertID = null;
    
    logDebug( "SCIOCSPCertID creating OCSP CertID..." );

    if( m_bIssuerNameHash == null )
    {
        throw new IllegalStateException( "Object not initialized.  Internal issuer name hash is null" );
    }
    if( m_bIssuerKeyHash == null )
    {
        throw new IllegalStateException( "Object not initialized.  Internal issuer key hash is null" );
    }
    if( m_CertSerial == null )
    {
        logError( "SCIOCSPCertID Cert serial must be set" );
        throw new IllegalStateException( "SCIOCSPCertID  Cert serial must be set" );
    }
    // Only the algorithm name is required. The OID is never used to build the CertID.
    if( m_ssHashAlg == null )
    {
        logError( "SCIOCSPCertID Cert hash algorithm must be set" );
        throw new IllegalStateException( "SCIOCSPCertID  Cert hash algorithm must be set" );
    }

	// AlgorithmId.get throws NoSuchAlgorithmException for a name it does not recognise, and that
	// passes to the caller.
	theCertID = new CertID( 	m_bIssuerNameHash, 
								m_bIssuerKeyHash, 
								m_CertSerial, 
								AlgorithmId.get( m_ssHashAlg ) );

    
    logDebug( "SCIOCSPCertID done creating OCSP CertID..." + theCertID.toString( ) );
    
    return( theCertID );
}

/**
 * creates an OCSP structure from the internal SCIOCSPCertID object and returns its encoded bytes
 * @return an encoded byte array of an OCSP structure representing this object
 */
public byte[] createEncoded() throws IOException, NoSuchAlgorithmException
{
    byte[]  toReturn = null;
    
    // Throws IllegalStateException before any encoding if a required field is unset.
    CertID  toEncode = create();
    toReturn = toEncode.encode();
    
    return( toReturn );
}
}
