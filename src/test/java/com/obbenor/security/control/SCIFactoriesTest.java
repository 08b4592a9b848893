/*
 * Checks that objects from the SCI factory classes work, and that under FIPS settings they come
 * from the FIPS provider. The first test chains them together. Two EC key pairs agree on one ECDH
 * secret, which then keys an HMAC and salts PBKDF2. An AES key encrypts and decrypts, with the IV
 * handed over through SCIAlgorithmParameters. The second test runs this class's main with FIPS
 * mode on and "BC" as the FIPS provider. It then asserts on the lines main prints: the provider of
 * each factory object, and whether a request naming another provider is refused.
 */
package com.obbenor.security.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;

class SCIFactoriesTest {

    @Test
    void factoriesGiveWorkingObjects() throws Exception {
        KeyPairGenerator kpg = SCIKeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        // B's public key is rebuilt from its X.509 encoding by SCIKeyFactory, so side A agrees
        // with a factory-made key.
        PublicKey bPublic = SCIKeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(b.getPublic().getEncoded()));
        KeyAgreement ka = SCIKeyAgreement.getInstance("ECDH");
        ka.init(a.getPrivate());
        // true marks the last phase; two-party ECDH needs only one.
        ka.doPhase(bPublic, true);
        KeyAgreement kb = SCIKeyAgreement.getInstance("ECDH");
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        byte[] secret = ka.generateSecret();
        assertArrayEquals(secret, kb.generateSecret());

        Mac mac = SCIMac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        assertEquals(32, mac.doFinal(secret).length);
        // The salt is the shared secret, with 1000 iterations and a 128-bit key length, so the
        // encoded key has 16 bytes.
        SecretKey derived = SCISecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pw".toCharArray(), secret, 1000, 128));
        assertEquals(16, derived.getEncoded().length);

        byte[] data = "factory data".getBytes(StandardCharsets.UTF_8);
        SecretKey aes = SCIKeyGenerator.getInstance("AES").generateKey();
        Cipher enc = SCICipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is given, so the cipher makes one; it is read back from getParameters below.
        enc.init(Cipher.ENCRYPT_MODE, aes);
        byte[] encrypted = enc.doFinal(data);
        AlgorithmParameters params = SCIAlgorithmParameters.getInstance("AES");
        // The encoded parameters carry the IV; CBC decryption needs the same IV to recover the
        // data.
        params.init(enc.getParameters().getEncoded());
        Cipher dec = SCICipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        dec.init(Cipher.DECRYPT_MODE, aes, params);
        assertArrayEquals(data, dec.doFinal(encrypted));
    }

    @Test
    void fipsModeKeepsToTheFipsProvider() throws Exception {
        TestSupport.Run run = TestSupport.runWith(TestSupport.settingsCopy(Map.of("security",
                Map.of("FIPSMode", "true", "FIPSProvider", "BC"))), null, SCIFactoriesTest.class.getName());
        // The expected list has BC eight times, even for the key factory and key pair generator
        // that were asked for SunRsaSign.
        assertTrue(run.output.contains("providers [BC, BC, BC, BC, BC, BC, BC, BC]"), run.output);
        assertTrue(run.output.contains("other parameters provider refused"), run.output);
        assertTrue(run.output.contains("signature BC true"), run.output);
        assertTrue(run.output.contains("other signature provider refused"), run.output);
        assertTrue(run.output.contains("key transport BC true"), run.output);
        assertTrue(run.output.contains("other key transport provider refused"), run.output);
    }

    /** Run by fipsModeKeepsToTheFipsProvider with FIPS mode on and "BC" as the FIPS provider. */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Object[] made = { SCICipher.getInstance("AES/CBC/PKCS5Padding"), SCIKeyFactory.getInstance("RSA", "SunRsaSign"),
                SCIKeyGenerator.getInstance("AES"), SCIKeyPairGenerator.getInstance("RSA", "SunRsaSign"),
                SCIKeyAgreement.getInstance("ECDH"), SCIMac.getInstance("HmacSHA256"),
                SCISecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"), SCIAlgorithmParameters.getInstance("AES") };
        List<String> providers = new ArrayList<>();
        for (Object o : made)
            providers.add(((Provider) o.getClass().getMethod("getProvider").invoke(o)).getName());
        System.out.println("providers " + providers);
        try {
            // Each try here expects NoSuchProviderException; if none is thrown, the refusal line
            // is missing from the output and the test fails.
            SCIAlgorithmParameters.getInstance("AES", "SunJCE");
        } catch (NoSuchProviderException e) {
            System.out.println("other parameters provider refused");
        }

        KeyPair rsa = ((KeyPairGenerator) made[3]).generateKeyPair();
        byte[] data = "fips data".getBytes(StandardCharsets.UTF_8);
        SCISignature signer = SCISignature.getInstance(new SCIKeyReference("t", rsa.getPrivate()), "SHA256withRSA");
        signer.initSign();
        signer.update(data);
        byte[] sig = signer.sign();
        SCISignature verifier = SCISignature.getInstance(new SCIKeyReference("t", rsa.getPublic()), "SHA256withRSA");
        verifier.initVerify();
        verifier.update(data);
        System.out.println("signature " + verifier.getProvider() + " " + verifier.verify(sig));
        try {
            // The same private key, now with SunRsaSign in the fourth argument, is expected to be
            // refused.
            SCISignature.getInstance(new SCIKeyReference("t", rsa.getPrivate(), null, "SunRsaSign", null), "SHA256withRSA");
        } catch (NoSuchProviderException e) {
            System.out.println("other signature provider refused");
        }

        SecretKey aes = ((KeyGenerator) made[2]).generateKey();
        // This request names BC, the FIPS provider, so it is accepted, unlike the SunJCE request
        // below.
        SCIKeyTransport transport = SCIKeyTransport.getInstance("RSA", "ECB", "PKCS1Padding", "BC");
        transport.initKeyWrap(new SCIKeyReference("t", rsa.getPublic()));
        byte[] wrapped = transport.wrap(aes);
        transport.initKeyUnwrap(new SCIKeyReference("t", rsa.getPrivate()));
        System.out.println("key transport " + transport.getProvider().getName() + " "
                + Arrays.equals(aes.getEncoded(), transport.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded()));
        try {
            SCIKeyTransport.getInstance("RSA", "ECB", "PKCS1Padding", "SunJCE");
        } catch (NoSuchProviderException e) {
            System.out.println("other key transport provider refused");
        }
    }
}
