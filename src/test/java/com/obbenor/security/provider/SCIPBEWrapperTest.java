/*
 * Encrypts a store password under a system passphrase with SCIPBEWrapper and a fixed salt. It then
 * checks that a wrapper built from the blob decrypts it with that passphrase and throws a
 * GeneralSecurityException for a wrong one.
 */
package com.obbenor.security.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class SCIPBEWrapperTest {

    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};

    @Test
    void blobDecryptsWithItsPasswordOnly() throws Exception {
        byte[] blob = new SCIPBEWrapper().encrypt(101, "system passphrase".getBytes(), SALT, "store password".getBytes());

        assertArrayEquals("store password".getBytes(), new SCIPBEWrapper(blob).decrypt("system passphrase".getBytes()));
        assertThrows(GeneralSecurityException.class, () -> new SCIPBEWrapper(blob).decrypt("wrong passphrase".getBytes()));
    }
}
