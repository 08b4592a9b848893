/*
 * Stand-in for com.ibm.security.x509.GeneralName, which no registry serves.
 * It is JDK 17 sun.security.x509.GeneralName, plus a constructor that takes the stand-in DerValue.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;

import sun.security.x509.GeneralNameInterface;

/**
 * One name of the GeneralName CHOICE (DNS name, IP address, directory name and so on).
 */
public class GeneralName extends sun.security.x509.GeneralName {

    public GeneralName(GeneralNameInterface name) {
        super(name);
    }

    public GeneralName(DerValue der) throws IOException {
        super(der.toJdk());
    }
}
