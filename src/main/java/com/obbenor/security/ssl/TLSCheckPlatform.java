package com.obbenor.security.ssl;

import com.obbenor.security.provider.SCICertVerifier;

import java.security.cert.X509Certificate;

/**
 * Certificate checks for the TLS trust callbacks.
 */
public class TLSCheckPlatform {

    /**
     * Self-signed by the rule of SCICertVerifier (issuer and subject DN match, ignoring case).
     */
    public static boolean isSelfSigned(X509Certificate cert) throws Exception {
        return SCICertVerifier.verify(cert, cert, null).bIsSelfSigned;
    }
}
