package com.obbenor.security.ocsp;

import java.security.cert.Certificate;

/**
 * Contract of the OCSP client that SCIOCSPRequestBroker hands status checks to. The implementing
 * class is named by the security property OCSPImplementationClass and must offer
 * public static getInstance(long maxResponseSize, int maxWaitTime).
 */
public interface ISCIOCSPRequestBroker
{
    /**
     * @return true if the certificate is OK to use; false if it is not
     */
    boolean isCertificateOK( Certificate theInputCert ) throws SCIOCSPException;

    /**
     * @return true if every certificate of the chain is OK to use; false if any one is not
     */
    boolean areCertificatesOK( Certificate[] theInputChain ) throws SCIOCSPException;
}
