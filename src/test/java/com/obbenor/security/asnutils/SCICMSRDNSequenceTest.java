/*
 * Checks the normalized subset that SCICMSRDNSequence gives after decoding the DER encoding of an
 * X.500 name.
 */
package com.obbenor.security.asnutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class SCICMSRDNSequenceTest {

    @Test
    void x500NameGivesTheNormalizedSubsetInFixedOrder() throws Exception {
        byte[] der = new X500Principal("C=US, ST=State, L=Town, O=Example Corp, OU=Dev, CN=Test User, EMAILADDRESS=t@mail.example")
                .getEncoded();

        SCICMSRDNSequence rdn = new SCICMSRDNSequence();
        rdn.decode(new ByteArrayInputStream(der));

        // Upper-cased values are joined without separators in the order CN, O, OU, L, S, C; ST
        // becomes S and the email attribute is dropped.
        assertEquals("CN=TEST USERO=EXAMPLE CORPOU=DEVL=TOWNS=STATEC=US", rdn.getNormalizedValueSubset());
    }
}
