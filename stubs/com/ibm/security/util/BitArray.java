/*
 * Stand-in for com.ibm.security.util.BitArray, which no registry serves.
 * It is JDK 17 sun.security.util.BitArray under this name.
 */
package com.ibm.security.util;

/**
 * An array of bits, as held in a BIT STRING.
 */
public class BitArray extends sun.security.util.BitArray {

    public BitArray(int length, byte[] bits) {
        super(length, bits);
    }
}
