package com.obbenor.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class SCICertVerifierTest {

    @Test
    void mainVerifiesAFreshSelfSignedCertificate() throws Exception {
        TestSupport.Run run = TestSupport.runWithOptions(TestSupport.settings(), List.of("-Dsecurity.debug=true"), null,
                SCICertVerifier.class.getName());
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("IsSelfsigned true"), run.output);
        assertTrue(run.output.contains("IsVerfied true"), run.output);
        assertTrue(run.output.contains("IsRevoked false"), run.output);
    }
}
