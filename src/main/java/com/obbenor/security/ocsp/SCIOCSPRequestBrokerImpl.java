package com.obbenor.security.ocsp;

import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.CertificateInfoBase;
import com.obbenor.security.provider.SCIRandom;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * The OCSP client that SCIOCSPRequestBroker hands status checks to (named by the security property
 * OCSPImplementationClass). For a certificate it finds the issuing CA in the CA store, that CA's
 * CERT_AUTHORITY row (OCSP policy) and OCSP_RESPONDER row, asks the responder and checks its signed
 * answer, keeping answers for the responder's CACHE_TTL.
 *
 * The request is sent as a plain HTTP POST to the OCSP address of the certificate's Authority
 * Information Access extension. This stands in for the product's business process and transport
 * profile (COMM_BP, TRANS_PROF_OID), which are not part of this tree.
 */
public class SCIOCSPRequestBrokerImpl extends SCIOCSPBase implements ISCIOCSPRequestBroker
{
    public static final transient String CLASS_NAME = "SCIOCSPRequestBrokerImpl ";

    private long m_lMaxResponseSize = 0;
    private int m_iMaxWaitTime = 0;

    // Answers of good or revoked, by the request key (issuer name hash and serial).
    private Hashtable<String, SCICachedOCSPResponse> m_Cache = new Hashtable<String, SCICachedOCSPResponse>();

    /**
     * @param maxResponseSize the largest response read, in bytes
     * @param maxWaitTime how long to wait for the responder to connect and to answer, in seconds
     */
    public static SCIOCSPRequestBrokerImpl getInstance( long maxResponseSize, int maxWaitTime )
    {
        return( new SCIOCSPRequestBrokerImpl( maxResponseSize, maxWaitTime ) );
    }

    private SCIOCSPRequestBrokerImpl( long maxResponseSize, int maxWaitTime )
    {
        m_lMaxResponseSize = maxResponseSize;
        m_iMaxWaitTime = maxWaitTime;
    }

    /**
     * @return true if the responder says good; false if no OCSP check applies (the issuing CA is
     * not in the CA store, has no CERT_AUTHORITY row, or its policy leaves this certificate out) or
     * the responder does not know the certificate
     * @throws SCIOCSPException if the certificate is revoked or no valid answer is got
     */
    public boolean isCertificateOK( Certificate theInputCert ) throws SCIOCSPException
    {
        final String METHOD_NAME = CLASS_NAME + ".isCertificateOK ";
        X509Certificate aCert = (X509Certificate)theInputCert;

        try
        {
            X509Certificate caCert = findIssuer( aCert );
            if( caCert == null )
            {
                logDebug( METHOD_NAME + "issuing CA not in the CA store, no OCSP check for " + aCert.getSubjectX500Principal() );
                return( false );
            }
            // getByCert throws "not found" when the CA has no CERT_AUTHORITY row; the object stays empty
            SCICertAuthority anAuthority = new SCICertAuthority();
            try
            {
                anAuthority.getByCert( caCert );
            }
            catch( SQLException e )
            {
                if( !String.valueOf( e.getMessage() ).endsWith( "not found in database" ) )
                {
                    throw e;
                }
            }
            if( anAuthority.getObjectID() == null || !isCheckedByPolicy( anAuthority, aCert ) )
            {
                logDebug( METHOD_NAME + "OCSP policy of " + caCert.getSubjectX500Principal() + " asks no check for " + aCert.getSubjectX500Principal() );
                return( false );
            }
            SCIOCSPResponder aResponder = new SCIOCSPResponder();
            aResponder.getByCert( caCert );
            if( aResponder.getObjectID() == null )
            {
                throw new SCIOCSPException( METHOD_NAME + "no OCSP responder configured for " + caCert.getSubjectX500Principal() );
            }

            SCIOCSPRequestObject aRequest = new SCIOCSPRequestObject();
            aRequest.addCertToCheck( aCert, caCert );
            String ssKey = aRequest.getCertsToCheck().keys().nextElement();
            SCICachedOCSPResponse aCached = m_Cache.get( ssKey );
            if( aCached == null || aCached.isExpired() )
            {
                SCIOCSPSingleResponseObject anAnswer = ask( aCert, aRequest, aRequest.getCertsToCheck().get( ssKey ), aResponder );
                if( anAnswer.getCertStatus() != 0 && anAnswer.getCertStatus() != 1 )
                {
                    logDebug( METHOD_NAME + "responder does not know " + aCert.getSubjectX500Principal() );
                    return( false );
                }
                aCached = new SCICachedOCSPResponse( anAnswer, aResponder.getCacheTTL() );
                if( aCached.shouldCache() )
                {
                    m_Cache.put( ssKey, aCached );
                }
            }
            if( !aCached.passedVerificatoin() )
            {
                throw new SCIOCSPException( METHOD_NAME + "certificate revoked: " + aCert.getIssuerX500Principal() + " " + aCert.getSerialNumber() );
            }
            return( true );
        }
        catch( SCIOCSPException e )
        {
            logException( e.getMessage(), e );
            throw e;
        }
        catch( Exception e )
        {
            logException( METHOD_NAME + "no valid OCSP answer for " + aCert.getSubjectX500Principal(), e );
            throw new SCIOCSPException( e );
        }
    }

    /**
     * @return true if every certificate of the chain is OK; false if any one is not. Every
     * certificate is checked, so a revoked one anywhere in the chain throws.
     */
    public boolean areCertificatesOK( Certificate[] theInputChain ) throws SCIOCSPException
    {
        boolean bReturn = true;
        for( int i = 0; i < theInputChain.length; i++ )
        {
            if( !isCertificateOK( theInputChain[i] ) )
            {
                bReturn = false;
            }
        }
        return( bReturn );
    }

    /**
     * The CA store certificate whose subject is the certificate's issuer and whose key verifies
     * the certificate's signature; null when there is none.
     */
    private X509Certificate findIssuer( X509Certificate aCert ) throws Exception
    {
        String ssIssuer = CertificateInfoBase.getNormalizedDNInfo( aCert.getEncoded(), 0 );
        LinkedList theCAs = CACertificateInfo.getCertificateInfos( null, ssIssuer, null );
        if( theCAs != null )
        {
            Iterator anIterator = theCAs.iterator();
            while( anIterator.hasNext() )
            {
                X509Certificate caCert = (X509Certificate)((CACertificateInfo)anIterator.next()).getRawCertificate();
                try
                {
                    aCert.verify( caCert.getPublicKey() );
                    return( caCert );
                }
                catch( GeneralSecurityException e )
                {
                    logDebug( CLASS_NAME + "CA certificate " + caCert.getSubjectX500Principal() + " did not sign " + aCert.getSubjectX500Principal() );
                }
            }
        }
        return( null );
    }

    /**
     * OCSP_POLICY is "when,what": "never" asks nothing; "what" names the certificates asked about,
     * none, end-user (certificates that are not CAs) or both.
     */
    private boolean isCheckedByPolicy( SCICertAuthority anAuthority, X509Certificate aCert )
    {
        if( anAuthority.getOCSPWhenPolicy().equalsIgnoreCase( SCICertAuthority.OCSP_WHEN[0] ) )
        {
            return( false );
        }
        if( anAuthority.getOCSPWhatPolicy().equalsIgnoreCase( SCICertAuthority.OCSP_WHAT[2] ) )
        {
            return( true );
        }
        return( anAuthority.getOCSPWhatPolicy().equalsIgnoreCase( SCICertAuthority.OCSP_WHAT[1] ) && aCert.getBasicConstraints() < 0 );
    }

    /**
     * Sends the request (with a nonce when the responder row says SEND_NONCE) and returns the
     * answer for the certificate from the response, after checking the response signature against
     * the responder certificate and, when the row says REQ_NONCE, the nonce.
     */
    private SCIOCSPSingleResponseObject ask( X509Certificate aCert, SCIOCSPRequestObject aRequest,
        SCIOCSPSingleRequestObject anAsked, SCIOCSPResponder aResponder ) throws Exception
    {
        final String METHOD_NAME = CLASS_NAME + ".ask ";
        byte[] bNonce = null;
        if( aResponder.getSendNonce() )
        {
            bNonce = new byte[16];
            SCIRandom.getRandomWithoutSeed().nextBytes( bNonce );
            aRequest.setNonce( bNonce );
        }
        byte[] bAnswer = send( getOCSPAddress( aCert ), aRequest.createEncoded() );

        SCIOCSPResponseObject aResponse = new SCIOCSPResponseObject();
        aResponse.setVerificationCert( aResponder.getResponderCertificate() );
        aResponse.parse( bAnswer );
        if( aResponse.getResponseStatus().getStatus() != 0 )
        {
            throw new SCIOCSPException( METHOD_NAME + "responder answered " + aResponse.getResponseStatus().getStatusAsString() );
        }
        if( aResponder.getRequireNonce() && ( bNonce == null || !Arrays.equals( bNonce, aResponse.getNonce() ) ) )
        {
            throw new SCIOCSPException( METHOD_NAME + "response does not carry the nonce of the request" );
        }
        LinkedList<SCIOCSPSingleResponseObject> theAnswers = aResponse.getSingleResponses();
        for( int i = 0; theAnswers != null && i < theAnswers.size(); i++ )
        {
            if( theAnswers.get( i ).getCertID().matches( anAsked.getIssuerNameHash(), anAsked.getIssuerKeyHash(), anAsked.getIssuerSerial() ) )
            {
                return( theAnswers.get( i ) );
            }
        }
        throw new SCIOCSPException( METHOD_NAME + "response has no answer for serial " + aCert.getSerialNumber() );
    }

    /**
     * The OCSP address (a URI) of the certificate's Authority Information Access extension.
     */
    private String getOCSPAddress( X509Certificate aCert ) throws SCIOCSPException
    {
        byte[] bExtension = aCert.getExtensionValue( Extension.authorityInfoAccess.getId() );
        if( bExtension != null )
        {
            AccessDescription[] theDescriptions =
                AuthorityInformationAccess.getInstance( ASN1OctetString.getInstance( bExtension ).getOctets() ).getAccessDescriptions();
            for( int i = 0; i < theDescriptions.length; i++ )
            {
                GeneralName aLocation = theDescriptions[i].getAccessLocation();
                if( theDescriptions[i].getAccessMethod().equals( AccessDescription.id_ad_ocsp )
                    && aLocation.getTagNo() == GeneralName.uniformResourceIdentifier )
                {
                    return( DERIA5String.getInstance( aLocation.getName() ).getString() );
                }
            }
        }
        throw new SCIOCSPException( CLASS_NAME + "no OCSP address in the certificate " + aCert.getSubjectX500Principal() );
    }

    /**
     * POSTs the DER request and returns the response body, within the wait and size limits.
     */
    private byte[] send( String ssAddress, byte[] bRequest ) throws Exception
    {
        final String METHOD_NAME = CLASS_NAME + ".send ";
        logDebug( METHOD_NAME + "sending OCSP request to " + ssAddress );
        HttpURLConnection aConnection = (HttpURLConnection)new URL( ssAddress ).openConnection();
        try
        {
            aConnection.setConnectTimeout( m_iMaxWaitTime * 1000 );
            aConnection.setReadTimeout( m_iMaxWaitTime * 1000 );
            aConnection.setRequestMethod( "POST" );
            aConnection.setDoOutput( true );
            aConnection.setRequestProperty( "Content-Type", "application/ocsp-request" );
            try( OutputStream anOut = aConnection.getOutputStream() )
            {
                anOut.write( bRequest );
            }
            if( aConnection.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                throw new SCIOCSPException( METHOD_NAME + ssAddress + " answered HTTP " + aConnection.getResponseCode() );
            }
            try( InputStream anIn = aConnection.getInputStream() )
            {
                byte[] bResponse = anIn.readNBytes( (int)Math.min( m_lMaxResponseSize + 1, Integer.MAX_VALUE - 8 ) );
                if( bResponse.length > m_lMaxResponseSize )
                {
                    throw new SCIOCSPException( METHOD_NAME + "response from " + ssAddress + " is larger than " + m_lMaxResponseSize + " bytes" );
                }
                return( bResponse );
            }
        }
        finally
        {
            aConnection.disconnect();
        }
    }
}
