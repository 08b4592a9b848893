/*
 * Writes a key and a one-certificate chain into an in-memory SCIKS store from the SCIKSProvider
 * and serialises it with a store password. The bytes are loaded into a second store, which must
 * give back an equal key under the key password and the same chain. Loading with the wrong store
 * password must throw IOException.
 */
package com.obbenor.security.keystoreprovider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class SCIKeyStoreTest {

    @Test
    void storedKeyAndChainComeBackWithTheStorePasswordOnly() throws Exception {
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        Certificate[] chain = { TestSupport.selfSigned("CN=sciks test", kp) };

        // The provider must be registered before KeyStore.getInstance can find "SCIKS" by provider
        // name.
        Security.addProvider(new SCIKSProvider());
        KeyStore store = KeyStore.getInstance("SCIKS", "SCIKS");
        // Loading from null sets up an empty store, which KeyStore requires before entries can be
        // set.
        store.load(null, null);
        store.setKeyEntry("Key", kp.getPrivate(), "key pass".toCharArray(), chain);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        store.store(stored, "store pass".toCharArray());

        KeyStore loaded = KeyStore.getInstance("SCIKS", "SCIKS");
        loaded.load(new ByteArrayInputStream(stored.toByteArray()), "store pass".toCharArray());
        assertEquals(kp.getPrivate(), loaded.getKey("Key", "key pass".toCharArray()));
        assertArrayEquals(chain, loaded.getCertificateChain("Key"));
        assertThrows(IOException.class, () -> KeyStore.getInstance("SCIKS", "SCIKS")
                .load(new ByteArrayInputStream(stored.toByteArray()), "wrong pass".toCharArray()));
    }
}
