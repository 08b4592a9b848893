package com.obbenor.security.keystoreprovider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class SCIKeyStoreTest {

    @Test
    void storedKeyAndChainComeBackWithTheStorePasswordOnly() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Principal name = new X500Principal("CN=sciks test");
        Certificate[] chain = { new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))) };

        Security.addProvider(new SCIKSProvider());
        KeyStore store = KeyStore.getInstance("SCIKS", "SCIKS");
        store.load(null, null);
        store.setKeyEntry("Key", kp.getPrivate(), "key pass".toCharArray(), chain);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        store.store(stored, "store pass".toCharArray());

        KeyStore loaded = KeyStore.getInstance("SCIKS", "SCIKS");
        loaded.load(new ByteArrayInputStream(stored.toByteArray()), "store pass".toCharArray());
        assertEquals(kp.getPrivate(), loaded.getKey("Key", "key pass".toCharArray()));
        assertArrayEquals(chain, loaded.getCertificateChain("Key"));

        KeyStore wrong = KeyStore.getInstance("SCIKS", "SCIKS");
        assertThrows(IOException.class,
                () -> wrong.load(new ByteArrayInputStream(stored.toByteArray()), "wrong pass".toCharArray()));
    }
}
