/*
 * Picks the list of cipher suite names one instance holds and hands it out, filtered for FIPS
 * mode. The class-load step reads a CipherSuiteDefault property, and each setter then chooses its
 * list in three steps: its own key in the "security" properties, then that default, then a
 * built-in list. Properties are read from disk again on every lookup. getCipherSuites() without
 * arguments returns whatever a setter last stored, so a setter must run first or it yields null
 * outside FIPS mode.
 */
package com.obbenor.security.ssl;

import com.obbenor.security.control.Controller;
import com.obbenor.woodstock.util.frame.Manager;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

public class TLSCipherSuites {

    public static final String CLASS_NAME = "TLSCipherSuites";

    private String suites[];

    private static String[] CipherSuiteDefault = null;
    public static String[] DefaultStrongCipherSuites;
    public static String[] DefaultWeakCipherSuites;

    static {
        CipherSuiteDefault = getCipherSuites("CipherSuiteDefault");
        // Only null matters to the setters, so an empty result is turned into null here to keep
        // their fallback test simple.
        if (CipherSuiteDefault != null && CipherSuiteDefault.length > 0) {
        }
        else {
            CipherSuiteDefault = null;
            LogService.out.logWarn("Null or empty CipherSuiteDefault.");
        }

        DefaultStrongCipherSuites = new String[]{
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_3DES_EDE_CBC_SHA"};
        DefaultWeakCipherSuites = new String[]{
                "SSL_RSA_WITH_AES_128_CBC_SHA",
                "SSL_RSA_WITH_AES_256_CBC_SHA",
                "SSL_RSA_WITH_3DES_EDE_CBC_SHA"};
    }

    public void setCipherSuites(String suites[]) {
        this.suites = suites;
    }

    /**
     * Outside FIPS mode the input array itself is returned. In FIPS mode a new array is built, and
     * a null input yields an empty array rather than null.
     */
    private String[] filterCipherSuites(String suitesIn[]) {

        if (Controller.getFIPSMode()) {

            LinkedList list = new LinkedList();

            for (int i = 0; ((suitesIn != null) && (i < suitesIn.length)); i++) {
                // A suite is kept only if it has both "_3DES_" or "_AES_" and "_SHA". For example,
                // TLS_RSA_WITH_AES_128_CBC_SHA stays and TLS_RSA_WITH_RC4_128_MD5 is dropped.
                if ((suitesIn[i].indexOf("_3DES_") >= 0 || suitesIn[i].indexOf("_AES_") >= 0) &&
                        (suitesIn[i].indexOf("_SHA") >= 0))
                    list.add(suites[i]);
            }

            String newSuite[] = new String[list.size()];
            for (int i = 0; i < list.size(); i++)
                newSuite[i] = (String) list.get(i);

            return newSuite;
        }
        else {
            return suitesIn;
        }

    }

    public String[] getCipherSuites() {

        String METHOD_NAME = ".getCipherSuites()";

        // Logging only; the filtered result below may be shorter than what is logged.
        if (suites != null) {
            for (int i = 0; i < suites.length; i++) {
                if (LogService.out.debug)
                    LogService.out.logDebug(CLASS_NAME + METHOD_NAME +
                            " returns cipher suite:" + suites[i]);
            }
        }

        return filterCipherSuites(suites);
    }

    public void setAllCipherSuites() {

        String temp[] = getAllCipherSuites();
        if (temp != null) {
            suites = temp;
        }
        else if (CipherSuiteDefault != null) {
            suites = CipherSuiteDefault;
        }
        else {
            // With no property set at all, the full list is the built-in strong suites joined with
            // the built-in weak ones.
            suites = SciSSLUtil.concatenateCiphers(DefaultStrongCipherSuites,
                    DefaultWeakCipherSuites);
        }

    }

    public void setStrongCipherSuites() {

        String temp[] = getStrongCipherSuites();
        if (temp != null) {
            suites = temp;
        }
        else if (CipherSuiteDefault != null) {
            suites = CipherSuiteDefault;
        }
        else {
            suites = DefaultStrongCipherSuites;
        }

    }

    public void setWeakCipherSuites() {

        String temp[] = getWeakCipherSuites();

        if (temp != null) {
            suites = temp;
        }
        else if (CipherSuiteDefault != null) {
            suites = CipherSuiteDefault;
        }
        else {
            suites = DefaultWeakCipherSuites;
        }

    }

    public String[] getWeakCipherSuites() {

        final String key = "WeakCipherSuite";
        return getCipherSuites(key);

    }

    public String[] getStrongCipherSuites() {

        final String key = "StrongCipherSuite";
        return getCipherSuites(key);

    }

    public String[] getAllCipherSuites() {

        final String key = "AllCipherSuite";
        return getCipherSuites(key);

    }

    public String[] getJDKCipherSuites() {

        final String key = "JDKCipherSuite";
        return getCipherSuites(key);

    }

    /**
     * Returns null when the "security" properties cannot be loaded, the key is missing or blank,
     * or it holds only commas. For example, " tls_rsa_with_aes_128_cbc_sha ,
     * TLS_RSA_WITH_3DES_EDE_CBC_SHA" gives two names, each trimmed and upper-cased.
     */
    public static String[] getCipherSuites(String key) {

        Properties props = Manager.getPropertiesFromDisk("security");

        if (props != null) {

            String ssTemp = props.getProperty(key);

            if ((ssTemp != null) && (ssTemp.trim().length() > 0)) {

                StringTokenizer tok = new StringTokenizer(ssTemp, ",");
                LinkedList cipherSuites = new LinkedList();

                while (tok.hasMoreTokens()) {

                    String t = tok.nextToken();
                    t = t.trim();
                    t = t.toUpperCase();

                    cipherSuites.add(t);

                }

                // A value such as ",," passes the blank check but produces no tokens, so it falls
                // through to null instead of an empty array.
                if (cipherSuites.size() > 0) {

                    String[] temp = new String[cipherSuites.size()];
                    for (int i = 0; i < cipherSuites.size(); i++) {
                        temp[i] = (String) cipherSuites.get(i);
                    }
                    return temp;

                }
            }
        }
        return null;
    }

}
