package com.obbenor.security.nist;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.Set;

/**
 * An AlgorithmConstraints maintains constraints of usages of cryptographic
 * primitives (algorithms and operations) that may be used to validate if an
 * algorithm is restricted (e.g. disabled) or is allowed.
 * <p>An implementation of this interface must be immutable.
 *
 *
 * @see CryptoPrimitive
 *
 */
public interface AlgorithmConstraints {

    /**
     * Determines whether an algorithm is granted permission for the specified
     * cryptographic primitives.
     *
     * @param primitives
     *            a set of cryptographic primitives
     * @param algorithm
     *            the standard name of the algorithm
     * @param parameters
     *            the associated parameters or null if the algorithm has no
     *            parameters
     * @return the permission result for the algorithm and the specified
     *         cryptographic primitives.
     */
    public int permits(Set<CryptoPrimitive> primitives,
            String algorithm,
            AlgorithmParameters parameters);

    /**
     * Determines whether a key is granted permission for the specified
     * cryptographic primitives.
     *
     * @param primitives
     *            a set of cryptographic primitives
     * @param key
     *            the key
     * @return the permission result for the key and the specified
     *         cryptographic primitives.
     */
    public int permits(Set<CryptoPrimitive> primitives,
            Key key);

    /**
     * Determines whether an algorithm and the corresponding key is granted
     * permission for the specified cryptographic primitives.
     *
     * @param primitives
     *            a set of cryptographic primitives
     * @param algorithm
     *            the standard name of the algorithm
     * @param key
     *            the key or null if the primitives contain a
     *            KEY_AGREEMENT primitive.
     * @param parameters
     *            the associated algorithm parameters. The value is
     *            maybe {@code null} if no algorithm parameter is specified.
     * @return the permission result for the algorithm, the corresponding key
     *         and the specified cryptographic primitives
     */
    public int permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters);
}
