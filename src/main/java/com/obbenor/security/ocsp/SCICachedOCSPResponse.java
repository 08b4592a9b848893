package com.obbenor.security.ocsp;

import java.util.Date;

/**
 * Simple class which has logic for caching and checking the
 * expiration of OCSP responses.
 */

public class SCICachedOCSPResponse extends SCIOCSPBase
{
    public static final transient String CLASS_NAME = "SCICachedOCSPResponse ";

    private Date m_Expires = null;
    private SCIOCSPSingleResponseObject m_Response = null;
    private boolean m_PassedVerification = false;
    private boolean m_Cacheable = false;
    
    // Default constructor is private and not used.
    private SCICachedOCSPResponse()
    {
    }

    /**
     * A null response is never cacheable and leaves m_Expires null, so isExpired() reports true.
     * Otherwise the response is cacheable unless cacheTTL turns caching off.
     */
    public SCICachedOCSPResponse(
        SCIOCSPSingleResponseObject theResponseObject, String cacheTTL)
    {
        final String METHOD_NAME = "SCICachedOCSPResponse (theResponseObject, cacheTTL) ";
        m_Response = theResponseObject;
        
        if (m_Response == null)
        {
            logDebug(METHOD_NAME + "No data returned in response to request about certificate, response will not be cached.");
        }
        else
        {
            m_Cacheable = true;
            // Both calls read m_Response, so they must run before the field is cleared below.
            setPassedVerification();
            setExpiration(cacheTTL);
        }
        
        // The response data is no longer needed once verification
        // and expiration have been determined.
        m_Response = null;
    }
    
    /**
     * Expiry is now plus cacheTTL seconds, moved earlier to the response's nextUpdate when that
     * comes sooner. For example, with now at 1_000_000 ms and "300", expiry is 1_300_000 ms. A
     * nextUpdate of 1_200_000 ms would replace it.
     */
    private void setExpiration(String cacheTTL)
    {
        final String METHOD_NAME = "SCICachedOCSPResponse .setExpiration ";
        long iSecondsToLive = 0;
        Date theNow = new Date();
        
        // cacheTTL contains the number of seconds to live, if the value
        //   of cacheTTL is not in expected format this will cause a NumberFormatException.
        try
        {
            // Long.parseLong also throws NumberFormatException for null, so a missing TTL disables
            // caching the same way a malformed one does.
            iSecondsToLive = Long.parseLong(cacheTTL);
        }
        catch(NumberFormatException e)
        {
            logException(
                METHOD_NAME + "The responder was configured with an " +
                "invalid cacheTTL value.", e);
            iSecondsToLive = 0;
        }
        
        // If the number of seconds to live is not positive, then we aren't
        // going to cache this response.
        if (iSecondsToLive <= 0)
        {
            logDebug(METHOD_NAME + "Cache TTL not set, or invalid.  Will not cache response.");
            // m_Expires stays null here, so a response that is not cached always counts as
            // expired.
            m_Cacheable = false;
        }
        else
        {
            m_Expires = new Date(
                theNow.getTime() + (iSecondsToLive * 1000));
        
            if (m_Response != null)
            {
                Date nextUpdate = m_Response.getNextUpdate();
            
                // Did the response have a nextUpdate?
                if (nextUpdate != null)
                {
                    // Yes, did nextUpdate override cacheTTL?
                    if (nextUpdate.before(m_Expires))
                    {
                        // Yes, nextUpdate override cacheTTL
                        m_Expires = nextUpdate;
                        logDebug(METHOD_NAME + "nextUpdate overrode cache TTL, cached response will expire:" +
                           m_Expires);
                    }
                    else
                    {
                        // No, nextUpdate did not override cacheTTL
                        logDebug(METHOD_NAME + "nextUpdate did not override cache TTL, cached response will expire:" +
                            m_Expires);
                    }
                }
                else
                {
                    // We had a cacheTTL and response did not have nextUpdate, we
                    //  use cacheTTL.
                    logDebug(METHOD_NAME + "nextUpdate not in response using cache TTL, cached response will expire:" +
                        m_Expires);
                }
            }
        }
    }

    /*
     * True if the cached response is expired.
     */ 
    public boolean isExpired()
    {
        // If the expire time is after now, we aren't expired
        return m_Expires == null || !(m_Expires.after(new Date()));
    }

    public Date whenExpires()
    {
        return m_Expires;
    }

    // This method should only be called from the constructor
    private void setPassedVerification()
    {
        final String METHOD_NAME = "SCICachedOCSPResponse .setPassedVerification ";
        
        logDebug(METHOD_NAME + " examining cert status in response ");
        
        // Status 0 means the certificate is good.
        m_PassedVerification = 
            (m_Response.getCertStatus() == 0);

        logDebug(METHOD_NAME + " cert status in response is " + m_Response.getCertStatus());
    }

    public boolean passedVerificatoin()
    {
        return m_PassedVerification;
    }
    
    public boolean shouldCache()
    {
        return m_Cacheable;
    }
}
