/*
 * Static helpers do RSA encryption, decryption, signing and verification through the control
 * package's key reference types. Each call builds a fresh transport or signature object,
 * initializes it from the given key reference, feeds the data and finishes, so no state is kept
 * between calls. Whole-array overloads pass offset 0 and the array length to the offset forms.
 * Stream overloads feed the signature through readStreamedInput, which reads the stream to its end
 * and closes it.
 */
package com.obbenor.security.provider;

import com.obbenor.security.control.SCIKeyReference;
import com.obbenor.security.control.SCIKeyTransport;
import com.obbenor.security.control.SCISignature;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;

public class SCIRSA {
  public static final String ENCALG = "RSA";
  /**
   * Verify overloads that take no algorithm argument use this value, SHA256withRSA.
   */
  public static final String SIGALG = "SHA256withRSA";
  public static final String SIGSHA1ALG = "SHA1withRSA";
  public static final String SIGMD5ALG = "MD5withRSA";
  
  
  
  public static byte[] encrypt(byte[] input, SCIKeyReference keyRef) throws Exception {
	  return encrypt(input, 0, input.length, keyRef);
	}
  
  /**
   * The provider comes from the key reference, and the transform is fixed to ECB with PKCS#1 v1.5
   * padding. Under that padding one block holds at most the key's byte length minus 11, for
   * example 256 - 11 = 245 input bytes with a 2048-bit key.
   */
  public static byte[] encrypt(byte[] input, int off, int length, SCIKeyReference keyRef) throws Exception {
    SCIKeyTransport keyTrans = SCIKeyTransport.getInstance(ENCALG, "ECB", "PKCS1Padding", keyRef.getEncryptionProvider());
    keyTrans.initEncryption(keyRef);
    return keyTrans.doFinal(input, off, length);
  }
  
  public static byte[] decrypt(byte[] input, SCIKeyReference keyRef) throws Exception {
	  return decrypt(input, 0, input.length, keyRef);
	}
  
  /**
   * Uses the same algorithm, mode, padding and provider source as encrypt, so output of encrypt
   * decrypts here with the matching key reference.
   */
  public static byte[] decrypt(byte[] input, int off, int length, SCIKeyReference keyRef) throws Exception {
    SCIKeyTransport keyTrans = SCIKeyTransport.getInstance(ENCALG, "ECB", "PKCS1Padding", keyRef.getEncryptionProvider());
    keyTrans.initDecryption(keyRef);
    return keyTrans.doFinal(input, off, length);
  }
  
  public static byte[] sign(byte[] input, SCIKeyReference keyRef) throws Exception {
	  return sign(input, 0, input.length, keyRef);
	}
  
  /**
   * Unlike the default verify, this picks the signature through the SCISignature overload that
   * takes a String array, here holding only SHA256.
   */
  public static byte[] sign(byte[] input, int off, int len, SCIKeyReference keyRef) throws Exception {
    SCISignature s = SCISignature.getInstance(keyRef, new String[] {
          "SHA256"
        });
    s.initSign();
    s.update(input, off, len);
    return s.sign();
  }
  
  public static byte[] sign(byte[] input, SCIKeyReference keyRef, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(keyRef, algorithm);
    s.initSign();
    s.update(input, 0, input.length);
    return s.sign();
  }
  
  /**
   * The stream is consumed and closed by readStreamedInput, so the caller cannot read it again
   * afterwards.
   */
  public static byte[] sign(InputStream input, SCIKeyReference keyRef, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(keyRef, algorithm);
    s.initSign();
    readStreamedInput(input, s);
    return s.sign();
  }
  
  public static boolean verify(byte[] input, byte[] signature, SCIKeyReference keyRef) throws Exception {
	  return verify(input, 0, input.length, signature, keyRef);
	}
  
  /**
   * With no algorithm given, verification uses SIGALG, so it checks SHA256withRSA signatures.
   */
  public static boolean verify(byte[] input, int off, int len, byte[] signature, SCIKeyReference keyRef) throws Exception {
    SCISignature s = SCISignature.getInstance(keyRef, SIGALG);
    s.initVerify();
    s.update(input, off, len);
    return s.verify(signature);
  }
  
  public static boolean verify(byte[] input, byte[] signature, SCIKeyReference keyRef, String algorithm) throws Exception {
	  return verify(input, 0, input.length, signature, keyRef, algorithm);
	}
  
  public static boolean verify(byte[] input, int off, int len, byte[] signature, SCIKeyReference keyRef, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(keyRef, algorithm);
    s.initVerify();
    s.update(input, off, len);
    return s.verify(signature);
  }
  
  public static boolean verify(InputStream input, byte[] signature, SCIKeyReference keyRef, String algorithm) throws Exception {
    SCISignature s = SCISignature.getInstance(keyRef, algorithm);
    s.initVerify();
    readStreamedInput(input, s);
    return s.verify(signature);
  }

  public static void main(String[] args) {
  }

  /**
   * Feeds the stream in 1024-byte chunks, passing each update only the count actually read, and
   * then closes the stream. For a 2500-byte stream whose reads fill the buffer, the updates are
   * 1024, 1024 and 452 bytes.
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
