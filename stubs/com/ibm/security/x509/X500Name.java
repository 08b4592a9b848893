/*
 * Stand-in for com.ibm.security.x509.X500Name, which no registry serves.
 * It is JDK 17 sun.security.x509.X500Name, plus the constructors this project calls that the JDK lacks.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;

/**
 * An X.500 distinguished name.
 */
public class X500Name extends sun.security.x509.X500Name {

    public X500Name(String dname) throws IOException {
        super(dname);
    }

    public X500Name(DerInputStream in) throws IOException {
        super(in.toJdk());
    }

    public X500Name(String commonName, String organizationUnit, String organizationName,
                    String localityName, String stateName, String country) throws IOException {
        super(commonName, organizationUnit, organizationName, localityName, stateName, country);
    }

    /**
     * Common name, unit, organization, country and email address.
     */
    public X500Name(String commonName, String organizationUnit, String organizationName,
                    String country, String email) throws IOException {
        super("CN=" + commonName + ", OU=" + organizationUnit + ", O=" + organizationName
              + ", C=" + country + ", EMAILADDRESS=" + email);
    }
}
