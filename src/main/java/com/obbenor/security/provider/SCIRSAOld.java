/*
 * Static RSA helpers work directly on java.security public and private keys rather than on key
 * references. Encryption and decryption use a javax.crypto Cipher from SCICipher for the bare name
 * RSA. Signing and verification wrap the key in a new SCIKeyReference with null as its first
 * argument and run SCISignature. Every call creates and initializes its own object, and
 * whole-array overloads pass offset 0 and the array length to the offset forms.
 */
package com.obbenor.security.provider;

import com.obbenor.security.control.SCICipher;
import com.obbenor.security.control.SCIKeyReference;
import com.obbenor.security.control.SCISignature;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.crypto.Cipher;

public class SCIRSAOld {
  public static final String ENCALG = "RSA";
  /**
   * The default here is SHA1withRSA, while SCIRSA verifies with SHA256withRSA by default. A
   * signature from this class's default sign therefore does not verify with SCIRSA's default
   * verify; the explicit algorithm overloads are needed to mix them.
   */
  public static final String SIGALG = "SHA1withRSA";
  public static final String SIGSHA1ALG = "SHA1withRSA";
  public static final String SIGMD5ALG = "MD5withRSA";
  
  public static byte[] encrypt(byte[] input, PublicKey key) throws Exception {
    return encrypt(input, 0, input.length, key);
  }
  
  /**
   * Only RSA is named, so the cipher mode and padding are the defaults of the provider behind
   * SCICipher.
   */
  public static byte[] encrypt(byte[] input, int off, int length, PublicKey key) throws Exception {
    Cipher c = SCICipher.getInstance(ENCALG);
    c.init(Cipher.ENCRYPT_MODE, key);
    return c.doFinal(input, off, length);
  }
  
  public static byte[] decrypt(byte[] input, PrivateKey key) throws Exception {
    return decrypt(input, 0, input.length, key);
  }
  
  /**
   * Needs the private key that pairs with the public key used in encrypt, and the same provider
   * defaults on both sides, or the padding check fails.
   */
  public static byte[] decrypt(byte[] input, int off, int length, PrivateKey key) throws Exception {
    Cipher c = SCICipher.getInstance(ENCALG);
    c.init(Cipher.DECRYPT_MODE, key);
    return c.doFinal(input, off, length);
  }
  
  public static byte[] sign(byte[] input, PrivateKey key) throws Exception {
    return sign(input, 0, input.length, key);
  }
  
  public static byte[] sign(byte[] input, int off, int len, PrivateKey key) throws Exception {
    // initSign takes no key, so the signing key comes from this reference, which is rebuilt on
    // every call around the given private key.
    SCISignature s = SCISignature.getInstance(new SCIKeyReference(null, key), SIGALG);
    s.initSign();
    s.update(input, off, len);
    return s.sign();
  }
  
  public static byte[] sign(byte[] input, PrivateKey key, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(new SCIKeyReference(null, key), algorithm);
    s.initSign();
    s.update(input, 0, input.length);
    return s.sign();
  }
  
  /**
   * readStreamedInput consumes and closes the stream, so it cannot be reused after signing.
   */
  public static byte[] sign(InputStream input, PrivateKey key, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(new SCIKeyReference(null, key), algorithm);
    s.initSign();
    readStreamedInput(input, s);
    return s.sign();
  }
  
  public static boolean verify(byte[] input, byte[] signature, PublicKey key) throws Exception {
    return verify(input, 0, input.length, signature, key);
  }
  
  public static boolean verify(byte[] input, int off, int len, byte[] signature, PublicKey key) throws Exception {
    // With no algorithm given, verification uses SHA1withRSA, matching the default sign overloads
    // of this class.
    SCISignature s = SCISignature.getInstance(new SCIKeyReference(null, key), SIGALG);
    s.initVerify();
    s.update(input, off, len);
    return s.verify(signature);
  }
  
  public static boolean verify(byte[] input, byte[] signature, PublicKey key, String algorithm) throws Exception {
    return verify(input, 0, input.length, signature, key, algorithm);
  }
  
  public static boolean verify(byte[] input, int off, int len, byte[] signature, PublicKey key, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(new SCIKeyReference(null, key), algorithm);
    s.initVerify();
    s.update(input, off, len);
    return s.verify(signature);
  }
  
  public static boolean verify(InputStream input, byte[] signature, PublicKey key, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(new SCIKeyReference(null, key), algorithm);
    s.initVerify();
    readStreamedInput(input, s);
    return s.verify(signature);
  }

  public static void main(String[] args) {
  }

  /**
   * Same chunked loop as in SCIRSA: 1024-byte reads, each passed to update with its actual count,
   * stopping once read returns a count that is not above zero, then closing the stream. A 100-byte
   * stream gives one 100-byte update.
   */
  private static void readStreamedInput(InputStream input, SCISignature sig) throws SignatureException, IOException {
    byte[] inputChunk = new byte[1024];
    int bytesRead = input.read(inputChunk);
    while (bytesRead > 0) {
      sig.update(inputChunk, 0, bytesRead);
      bytesRead = input.read(inputChunk);
    }
    input.close();
  }
}
