/*
 * Checks that the seeded and unseeded generators from SCIRandom both use the algorithm named in
 * the test settings, and that 32 bytes drawn from each differ.
 */
package com.obbenor.security.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SCIRandomTest {

    @Test
    void generatorsUseTheConfiguredAlgorithm() {
        SecureRandom seeded = SCIRandom.getRandom();
        SecureRandom unseeded = SCIRandom.getRandomWithoutSeed();
        // RandomNumberAlgorithm=DRBG in the test settings
        assertEquals("DRBG", seeded.getAlgorithm());
        assertEquals("DRBG", unseeded.getAlgorithm());
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        seeded.nextBytes(a);
        unseeded.nextBytes(b);
        assertFalse(Arrays.equals(a, b));
    }
}
