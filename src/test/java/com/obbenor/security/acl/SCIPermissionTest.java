/*
 * Checks that SCIPermission.checkPermission allows an operation on a table only when the role's
 * mask carries its bit, and that the mask -1 allows none.
 */
package com.obbenor.security.acl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SCIPermissionTest {

    @Test
    void onlyTheBitsOfTheRoleAreAllowed() {
        long mask = new SCIRole("caadmin", SCIPermission.CA_CERT_STORE | SCIPermission.KEYCERT_VIEW).getPermission();

        assertTrue(SCIPermission.checkPermission(mask, "CA_CERT_INFO", "store"));
        // The mask holds only the CA store and key/cert view bits, so storing a trusted
        // certificate is refused.
        assertFalse(SCIPermission.checkPermission(mask, "TRUSTED_CERT_INFO", "store"));
        // -1 is what SCIUserDB.getPermission returns for a role it cannot read
        assertFalse(SCIPermission.checkPermission(-1, "CA_CERT_INFO", "store"));
    }
}
