package com.obbenor.security.nist;

/**
 * Thrown when an algorithm, key or certificate is refused under NIST SP800-131a. The reason code
 * is one of the results of SCICrypto's rules (SCICrypto.ALGORITHM_NOT_ALLOWED, KEY_TOO_SHORT).
 */
public class InvalidAlgorithmException
  extends NISTException
{
  public InvalidAlgorithmException(String name, int reasonCode)
  {
    super(name, reasonCode);
  }
}
