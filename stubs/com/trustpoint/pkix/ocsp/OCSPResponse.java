/*
 * Stand-in for com.trustpoint.pkix.ocsp.OCSPResponse, which no registry serves.
 * The project only names it as a parameter type of TrustManager.certificateStatusCallback.
 */
package com.trustpoint.pkix.ocsp;

/**
 * An OCSP response handed to a status callback.
 */
public class OCSPResponse {
}
