/*
 * A lazily created singleton that reads size and wait limits plus an implementation class name
 * from the "security" properties, then builds the implementation through reflection by calling its
 * static getInstance(long, int). Each status check first rejects null input and a missing
 * implementation, then runs SCICrypto.AlgorithmRestrictionCheck on every certificate, and only
 * hands the certificates to the implementation when all of them pass. A failed restriction check
 * is logged with the certificate's subject DN and rethrown wrapped in SCIOCSPException. A small
 * command-line entry point runs the restriction check alone on a stored trusted or system
 * certificate.
 */
package com.obbenor.security.ocsp;

import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.security.kcapi.TrustedCertificateInfo;
import com.obbenor.security.nist.InvalidAlgorithmException;
import com.obbenor.security.nist.SCICrypto;
import com.obbenor.woodstock.util.frame.Manager;

import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * SCIOCSPRequestBroker :
 * Singleton that loads the OCSP implementation class named in the "security"
 * properties and passes certificate status checks on to it after checking the
 * certificates against the NIST algorithm restrictions.
 */

public class SCIOCSPRequestBroker  extends SCIOCSPBase
{
    public static final transient String  CLASS_NAME = "SCIOCSPRequestBroker ";
    
    public static final transient String  IMPL_CLASS = "OCSPImplementationClass";
    public static final transient String  MAX_RESPONSE_SIZE = "MaxOCSPResponseSize";
    public static final transient String  MAX_WAIT_TIME = "MaxOCSPWaitTime";
    
    /**
     * Set once by getInstance; the synchronized method keeps two threads from each building a
     * broker and loading the implementation twice.
     */
    private static SCIOCSPRequestBroker  m_Instance = null;
    
    /**
     * Stays null when the property is absent or empty, or when any reflection step fails; both
     * check methods then throw SCIOCSPException instead of returning a status.
     */
    private ISCIOCSPRequestBroker  m_Impl = null;

/**
 * Initialize the singleton instance of this class
 */
public static synchronized SCIOCSPRequestBroker  getInstance( )
{
    if( m_Instance == null )
    {
        m_Instance = new SCIOCSPRequestBroker( );
    }
    return( m_Instance );
}

private SCIOCSPRequestBroker( )
{
    // Defaults used when a property is missing or empty: 1000000 and 3600 are passed unchanged to
    // the implementation's getInstance.
    long  m_lMaxResponseSize = 1000000;
    int  m_iMaxWaitTime = 3600;
    
    Properties  props1 = Manager.getProperties( "security" );
    
    if( props1 != null )
    {
        String  ssTemp = props1.getProperty( MAX_RESPONSE_SIZE );
        // A non-numeric value makes parseLong or parseInt throw NumberFormatException outside the
        // try below, so it leaves the constructor and getInstance, and m_Instance stays null.
        if( ssTemp != null && ssTemp.length( ) > 0 )
        {
            m_lMaxResponseSize = Long.parseLong( ssTemp );
        }
        ssTemp = props1.getProperty( MAX_WAIT_TIME );
        if( ssTemp != null && ssTemp.length( ) > 0 )
        {
            m_iMaxWaitTime = Integer.parseInt( ssTemp );
        }
        ssTemp = props1.getProperty( IMPL_CLASS );
        if( ssTemp != null && ssTemp.length( ) > 0 )
        {
            try
            {
            Class  theImplClass = Class.forName( ssTemp );
            if( theImplClass == null )
            {
                logDebug( "SCIOCSPRequestBroker constructor impl class is null " + ssTemp );
            }
            else
            {
                logDebug( "SCIOCSPRequestBroker constructor impl class not null " + ssTemp );
                theImplClass.getMethods( );
                // The lookup needs an exact signature of primitive long then int. A missing method
                // throws NoSuchMethodException, which the catch below turns into a null m_Impl.
                Method  theMethod = theImplClass.getMethod( "getInstance", new Class[] { Long.TYPE, Integer.TYPE } );
                
                if( theMethod != null )
                {
                    logDebug( "SCIOCSPRequestBroker constructor method not null " + ssTemp );
                    // The null receiver works only because getInstance is static. A result that is
                    // not an ISCIOCSPRequestBroker fails the cast with ClassCastException, which
                    // is also caught below.
                    m_Impl = (ISCIOCSPRequestBroker)theMethod.invoke( null, new Object[] { new Long(m_lMaxResponseSize ), new Integer(m_iMaxWaitTime) });
                    logDebug( "SCIOCSPRequestBroker invoked constructor method and got " + m_Impl );
                }
                }
            }
            catch( Exception  e )
            {
                m_Impl = null;
                logException( "SCIOCSPRequestBroker constructor unable to instantiate implementation object " + e.getMessage(), e );
            }
        }
    }
}


/**
 * Check the revocation status of an array of certs
 * @param theInputChain - the chain to check
 * @return true if all certificates in the chain are OK to use; false if any one of them is not
 */
public boolean areCertificatesOK( Certificate[]  theInputChain ) throws IllegalArgumentException, SCIOCSPException
{
    final String  METHOD_NAME = "SCIOCSPRequestBroker .areCertificatesOK ";
    boolean  bReturn = false;

    logDebug( METHOD_NAME + "starting..." );
    if( theInputChain == null )
    {
        throw new IllegalArgumentException( "SCIOCSPRequestBroker areCertificatesOK input chain is null" );
    }
    if( m_Impl == null )
    {
        throw new SCIOCSPException( "SCIOCSPRequestBroker areCertificatesOK implementation not available" );
    }
    
    // Declared outside the try so the catch can still tell which certificate failed.
    int  i = 0;
    try
    {
	// For a three-certificate chain where the second fails the check, the loop stops with i equal
	// to 1. The catch then reports theInputChain[1]'s subject, and the implementation is never
	// called.
	for( ; i<theInputChain.length; i++ )
	{
            SCICrypto.AlgorithmRestrictionCheck( theInputChain[i] );
	}
    }
    catch( InvalidAlgorithmException  e )
    {
	// Casts to X509Certificate, so a different Certificate subtype here would throw
	// ClassCastException instead of SCIOCSPException.
	String diagStr = ((X509Certificate)theInputChain[i]).getSubjectDN().toString(); 
	
	logException( "SCIOCSPRequestBroker:areCertificatesOK, cert " + diagStr + " is not NIST SP800-131a compliant. " + e.getMessage(), e );
	throw new SCIOCSPException( e );
    }
    
    // Reached only when every certificate passed the restriction check; the true or false result
    // comes solely from the implementation.
    bReturn = m_Impl.areCertificatesOK( theInputChain );
    
    return( bReturn );
}

/**
 * return the revocation status of one cert
 * @param theInputCert - the cert to check
 * @return true if the cert is OK to use; false if it isn't
 */
    public boolean isCertificateOK( Certificate  theInputCert ) throws IllegalArgumentException, SCIOCSPException
{
    final String  METHOD_NAME = "SCIOCSPRequestBroker .isCertificateOK ";
    boolean  bReturn = false;
    
    logDebug( METHOD_NAME + "starting..." );
    if( theInputCert == null )
    {
        throw new IllegalArgumentException( METHOD_NAME + "isCertificateOK input cert is null" );
    }
    if( m_Impl == null )
    {
        throw new SCIOCSPException( "SCIOCSPRequestBroker isCertificatesOK implementation not available" );
    }
    
    // The cast runs before any check, so a non-X509 certificate throws ClassCastException even
    // when it would pass the algorithm restriction.
    String diagStr = ((X509Certificate)theInputCert).getSubjectDN().toString();
    logDebug( "SCIOCSPRequestBroker:isCertificateOK, checking cert " + diagStr );
    try
    {
        SCICrypto.AlgorithmRestrictionCheck( theInputCert );
    }
    catch( InvalidAlgorithmException  e )
    {
	logException( "SCIOCSPRequestBroker:isCertificateOK, cert " + diagStr + " is not NIST SP800-131a compliant. " + e.getMessage(), e );
	throw new SCIOCSPException( e );
    }
    // Reached only after the restriction check passes.
    bReturn = m_Impl.isCertificateOK( theInputCert );

    return( bReturn );
}

    /* TEST CODE */
    public static void main(String[] args) {
          try
    	  {
              // Expects exactly two arguments: "-t" or "-s" and an object id. Anything else prints
              // usage and exits with status 0.
              if( args.length !=2 )
              {
                   System.out.print("Usage: SCIRequestBroker [-t/-s] object_id");
                   System.exit(0);
              }
              if( args[0].compareTo( "-t") == 0  )
              {
                  System.out.println( "Loading trusted certificate " + args[1] );
                  // "-t" loads a trusted certificate by id and checks its raw certificate; "-s"
                  // below loads a system certificate through PrivateKeyInfo.
                  TrustedCertificateInfo  anInfo = new TrustedCertificateInfo( args[1] );
                  System.out.println( "Calling getRawCertificate for trusted certificate " + args[1] );
                  anInfo.getRawCertificate();
                  SCICrypto.AlgorithmRestrictionCheck( anInfo.getRawCertificate() );
                  System.out.println( "Done calling getRawCertificate for trusted certificate " + args[1] );
              }
              else if( args[0].compareTo( "-s") == 0 )
              {
                  System.out.println( "Loading system certificate " + args[1] );
                  PrivateKeyInfo  anInfo = PrivateKeyInfo.getInstance( args[1] );
                  System.out.println( "Calling getCertificate for system certificate " + args[1] );
                  Certificate  aCert = anInfo.getCertificate();
                  SCICrypto.AlgorithmRestrictionCheck( aCert );
                  System.out.println( "Done calling getCertificate for system certificate " + args[1] );
              }
              else
              {
                   System.out.print("Usage: SCIRequestBroker [-t/-s] object_id");
                   System.exit(0);
              }
    	  }
    	  catch( Exception  e )
    	  {
    		  // Any failure, including InvalidAlgorithmException from a certificate that fails the
    		  // restriction check, is only printed here.
    		  e.printStackTrace( );
    	  }
    }

}
