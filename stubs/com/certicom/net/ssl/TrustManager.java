/*
 * Stand-in for com.certicom.net.ssl.TrustManager, which no registry serves.
 * A plain interface with the two callbacks the project implements.
 */
package com.certicom.net.ssl;

import com.trustpoint.pkix.ocsp.OCSPResponse;

import java.security.cert.X509Certificate;

/**
 * Decides whether a peer's certificate chain is accepted.
 */
public interface TrustManager {

    /**
     * @param validateErr bits of the validation errors found: 1 chain invalid, 2 expired,
     *                    4 incomplete, 8 signature invalid, 0x10 untrusted
     * @return true to accept the chain
     */
    boolean certificateCallback(X509Certificate[] chain, int validateErr, Object ref);

    /**
     * @param validateErr the status errors found in the OCSP responses, such as a revoked
     *                    certificate; 0 when every response reports the chain good
     * @return true to accept the chain with these OCSP responses
     */
    boolean certificateStatusCallback(X509Certificate[] chain, OCSPResponse[] responses, int validateErr);
}
