/*
 * Checks AlgMapping lookups by OID for printable and short names, the key length of a named
 * constant, and that an unknown OID throws NullPointerException rather than returning null.
 */
package com.obbenor.security.nist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AlgMappingTest {

    @Test
    void namesAreFoundByOidAndSharedOidsResolveToTheLaterEntry() {
        assertEquals("SHA256withRSA", AlgMapping.getPrintableNameByOID(AlgMapping.SHA256withRSA.getOID()));
        assertEquals("AES", AlgMapping.getShortNameByOID("2.16.840.1.101.3.4.1.42"));
        assertEquals("DES/CBC/PKCS5Padding", AlgMapping.getPrintableNameByOID("1.3.14.3.2.7"));
        // valueOf takes the enum constant's name, not the printable algorithm name.
        assertEquals(128, AlgMapping.valueOf("RC2_128_CBC_PKCS5PADDING").getKeyLength());
        assertThrows(NullPointerException.class, () -> AlgMapping.getShortNameByOID("1.2.3.4"));
    }
}
