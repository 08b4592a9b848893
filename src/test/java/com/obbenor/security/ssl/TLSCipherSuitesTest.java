package com.obbenor.security.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class TLSCipherSuitesTest {

    @Test
    void suitesAndProtocolsComeFromTheSecuritySettings() {
        // AllCipherSuite of the test settings: two suites, one in lower case (the strong suite and protocol: SciSocketTest)
        SciSSLUtil su = new SciSSLUtil();
        su.setAllCipherSuite();
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
                su.getCipherSuites());
        assertArrayEquals(new String[] {"TLSv1.1", "TLSv1.2"}, new TLSVersions("TLS1.1-TLS1.2").getNewProtocols());
    }
}
