/*
 * Stand-in for com.ibm.security.x509.X509CertInfo, which no registry serves.
 * It is JDK 17 sun.security.x509.X509CertInfo under this name (the same attribute names).
 */
package com.ibm.security.x509;

/**
 * The to-be-signed part of an X.509 certificate, filled through set(name, value).
 */
public class X509CertInfo extends sun.security.x509.X509CertInfo {
}
