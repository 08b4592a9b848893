/*
 * Stand-in for com.ibm.security.pkcsutil.PKCSAttributes, which no registry serves.
 * An empty set of PKCS#9 attributes; nothing in this project adds any.
 */
package com.ibm.security.pkcsutil;

/**
 * A set of PKCS attributes; this one is always empty.
 */
public class PKCSAttributes {
}
