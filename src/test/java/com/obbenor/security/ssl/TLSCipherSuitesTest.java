package com.obbenor.security.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import com.obbenor.security.control.Controller;

class TLSCipherSuitesTest {

    @Test
    void suitesAndProtocolsComeFromTheSecuritySettings() {
        // test settings: AllCipherSuite (two suites, one in lower case), StrongCipherSuite (one), TLSProtocol=tls1.2
        SciSSLUtil su = new SciSSLUtil();
        su.setAllCipherSuite();
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
                su.getCipherSuites());
        su.setStrongCipherSuite();
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, su.getCipherSuites());

        assertArrayEquals(new String[] {"TLSv1.2"}, new TLSVersions(Controller.getTLSProto()).getNewProtocols());
        assertArrayEquals(new String[] {"TLSv1.1", "TLSv1.2"}, new TLSVersions("TLS1.1-TLS1.2").getNewProtocols());
    }
}
