package com.obbenor.security.nist;

/**
 * Defines cryptographic primitives.
 *
 *
 * @see AlgorithmConstraints
 */
public enum CryptoPrimitive {

    /**
     * Message digest
     */
    MESSAGE_DIGEST,
    /**
     * Secure Random for seeding
     */
    SECURE_RANDOM,
    /**
     * Block cipher such as AES
     */
    BLOCK_CIPHER,
    /**
     * Stream cipher such as RC4 or SEAL
     */
    STREAM_CIPHER,
    /**
     * Message authentication code
     */
    MAC,
    /**
     * Symmetric key wrap
     */
    KEY_WRAP,
    /**
     * Asymmetric key wrap
     */
    PUBLIC_KEY_ENCRYPTION,
    /**
     * Digital signature
     */
    SIGNATURE,
    /**
     * Key encapsulation
     */
    KEY_ENCAPSULATION,
    /**
     * Key agreement
     */
    KEY_AGREEMENT
}
