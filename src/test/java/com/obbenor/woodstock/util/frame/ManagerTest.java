/*
 * Checks that Manager reads named property sets from the settings folder through getProperties,
 * getProperty and getStringProperty, and how each of these calls behaves when the named set does
 * not exist.
 */
package com.obbenor.woodstock.util.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ManagerTest {

    @Test
    void propertiesComeFromTheSettingsFolder() {
        assertEquals("SCIKS", Manager.getProperties("security").getProperty("KeyStoreType"));
        assertEquals("SunJSSE", Manager.getProperty("security", "JSSEProvider"));
        assertEquals("AES", Manager.getStringProperty("security", "ser_crypt.algorithm", "AES"));
    }

    @Test
    void aMissingFileGivesAnEmptySetOrNullFromDisk() {
        // For a missing set, getProperties gives an empty Properties, while getPropertiesFromDisk
        // and getProperty give null.
        assertTrue(Manager.getProperties("no-such-set").isEmpty());
        assertNull(Manager.getPropertiesFromDisk("no-such-set"));
        assertNull(Manager.getProperty("no-such-set", "KeyStoreType"));
    }
}
