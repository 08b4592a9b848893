/*
 * Stand-in for com.trustpoint.security.SecurityUtils, which no registry serves.
 * The PKCS#12 stand-ins work with the JDK's installed providers, so there is no preference list
 * of their own to set.
 */
package com.trustpoint.security;

/**
 * Settings of the PKCS#12 classes.
 */
public class SecurityUtils {

    /**
     * Has no effect here: the stand-ins use the JDK's providers in their installed order.
     */
    public static void setPreferredProviders(String[] providers) {
    }
}
