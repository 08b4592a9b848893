/*
 * Uses one SCIKeyTransport for RSA/ECB/PKCS1Padding to encrypt with the public key and decrypt
 * with the private key. It then wraps an AES key with the public key and unwraps it with the
 * private key.
 */
package com.obbenor.security.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class SCIKeyTransportTest {

    @Test
    void rsaEncryptsAndWrapsAnAesKey() throws Exception {
        KeyPair rsa = TestSupport.keyPair("RSA", 2048);
        SCIKeyReference publicRef = new SCIKeyReference("t", rsa.getPublic());
        SCIKeyReference privateRef = new SCIKeyReference("t", rsa.getPrivate());
        byte[] data = "key transport".getBytes(StandardCharsets.UTF_8);

        SCIKeyTransport transport = SCIKeyTransport.getInstance("RSA", "ECB", "PKCS1Padding");
        transport.initEncryption(publicRef);
        byte[] encrypted = transport.doFinal(data);
        // Each init call re-initialises the same instance for a new mode, here from encryption to
        // decryption.
        transport.initDecryption(privateRef);
        assertArrayEquals(data, transport.doFinal(encrypted));

        SecretKey aes = SCIKeyGenerator.getInstance("AES").generateKey();
        transport.initKeyWrap(publicRef);
        byte[] wrapped = transport.wrap(aes);
        transport.initKeyUnwrap(privateRef);
        // Unwrap needs the key algorithm and key type to rebuild the key.
        Key unwrapped = transport.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertArrayEquals(aes.getEncoded(), unwrapped.getEncoded());
    }
}
