/*
 * Maps cryptographic algorithms to their OID strings, display names, provider short names and key
 * lengths. Each constant carries up to four values set by one of three constructors. A static
 * index built at class load lets callers turn an OID into a name. When several constants share an
 * OID, the one declared last wins the index entry. An OID with no entry makes the lookup methods
 * throw a NullPointerException.
 */
package com.obbenor.security.nist;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AlgMapping {

    MD2("1.2.840.113549.2.2","MD2"),
    MD5("1.2.840.113549.2.5","MD5"),
    SHA1("1.3.14.3.2.26","SHA1"),
    SHA224("2.16.840.1.101.3.4.2.4","SHA224"),
    SHA256("2.16.840.1.101.3.4.2.1","SHA256"),
    SHA384("2.16.840.1.101.3.4.2.2","SHA384"),
    SHA512("2.16.840.1.101.3.4.2.3","SHA512"),

    MD2withRSA("1.2.840.113549.1.1.2","MD2withRSA"),
    MD5withRSA("1.2.840.113549.1.1.4","MD5withRSA"),
    SHA1withDSA("1.2.840.10040.4.3","SHA1withDSA"),
    SHA1withRSA("1.2.840.113549.1.1.5","SHA1withRSA"),
    SHA224withRSA("1.2.840.113549.1.1.14","SHA224withRSA"),
    SHA256withRSA("1.2.840.113549.1.1.11","SHA256withRSA"),
    SHA384withRSA("1.2.840.113549.1.1.12","SHA384withRSA"),
    SHA512withRSA("1.2.840.113549.1.1.13","SHA512withRSA"),
    SHA224withDSA("2.16.840.1.101.3.4.3.1","SHA224withDSA"),
    SHA256withDSA("2.16.840.1.101.3.4.3.2","SHA256withDSA"),

    /**
     * Content types use the two-argument constructor, so shortName equals printableName and
     * keyLength is 0; the cipher entries that follow name a transformation string as printableName
     * and the bare algorithm as shortName.
     */
    DATA("1.2.840.113549.1.7.1","Data"),
    SignedData("1.2.840.113549.1.7.2","SignedData"),
    EnvelopedData("1.2.840.113549.1.7.3","EnvelopedData"),
    AES128_CBC_PKCS5PADDING("2.16.840.1.101.3.4.1.2","AES/CBC/PKCS5Padding","AES",128),
    AES192_CBC_PKCS5PADDING("2.16.840.1.101.3.4.1.22","AES/CBC/PKCS5Padding","AES", 192),
    AES256_CBC_PKCS5PADDING("2.16.840.1.101.3.4.1.42", "AES/CBC/PKCS5Padding","AES", 256),
    DES("1.3.14.3.2.7","DES","DES",56),
    /**
     * Shares its OID with DES above, so lookupByOID returns this later constant for
     * "1.3.14.3.2.7"; the two RC2 pairs behave the same way and resolve to their 128-bit entries.
     */
    DES56_CBC_PKCS5PADDING("1.3.14.3.2.7","DES/CBC/PKCS5Padding","DES", 56),
    RC2_40_CBC_PKCS5PADDING("1.2.840.113549.3.2","RC2/CBC/PKCS5Padding","RC2", 40),
    RC2_128_CBC_PKCS5PADDING("1.2.840.113549.3.2","RC2/CBC/PKCS5Padding","RC2", 128),
    DESEDE_CBC_PKCS5PADDING("1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding","DESede",168),
    /**
     * A null OID is put into the HashMap as a null key; RSA_CBC_PKCS1PADDING, declared later with
     * null too, overwrites it, so getPrintableNameByOID(null) yields "RSA".
     */
    DESEDE_CBC_ISO10126PADDING(null, "Desede/CBC/ISO10126Padding","DESede",168),
    RC2_40_CBC_NOPADDING("1.2.840.113549.1.9.16.3.7","RC2/CBC/NoPadding","RC2", 40),
    RC2_128_CBC_NOPADDING("1.2.840.113549.1.9.16.3.7","RC2/CBC/NoPadding","RC2", 128),
    /**
     * Uses the three-argument constructor, which leaves keyLength at the int default of 0.
     */
    RSA_CBC_PKCS1PADDING(null, "RSA","RSA");

    /**
     * The OID string corresponding to a given algorithm
     */
    private String oID;

    /**
     * The user-friendly name of the algorithm
     */
    private String printableName;

    /**
     * The short-hand version of the name
     */
    private String shortName;

    /**
     * Key length for the algorithm
     */
    private int keyLength;

    /**
     * Filled once in declaration order by the static block and read by the two ByOID methods.
     */
    private static final Map<String, AlgMapping> lookupByOID = new HashMap<String, AlgMapping>();

    static {
        for(AlgMapping t : EnumSet.allOf(AlgMapping.class))
            lookupByOID.put(t.getOID(), t);

    }

    /**
     * Digest and signature entries come through here, getting keyLength 0 and a shortName copied
     * from printableName.
     */
    private AlgMapping(String oID, String printableName) {

        this(oID,printableName,printableName, 0);
    }

    private AlgMapping(String oID, String printableName, String shortName,
                       int keyLength) {
        this.oID = oID;
        this.printableName = printableName;
        this.shortName = shortName;
        this.keyLength = keyLength;
    }

    private AlgMapping(String oID, String printableName, String shortName) {
        this.oID = oID;
        this.printableName = printableName;
        this.shortName = shortName;
    }

    public String getOID() {
        return oID;
    }

    public String getPrintableName() {
        return printableName;
    }

    public String getShortName() {
        return shortName;
    }

    public int getKeyLength() {
        return keyLength;
    }

    /**
     * HashMap.get returns null for an unknown OID, so the chained call throws rather than
     * returning null.
     */
    public static String getPrintableNameByOID(String oID) {
        return AlgMapping.lookupByOID.get(oID).getPrintableName();
    }

    public static String getShortNameByOID(String oID) {
        return AlgMapping.lookupByOID.get(oID).getShortName();
    }

}
