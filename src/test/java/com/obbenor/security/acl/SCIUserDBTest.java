/*
 * Tests run through SCIUserDB and PrivateKeyInfo on the test database, with every name taken from
 * TestSupport.unique so repeated runs and other tests never collide. The first test takes a user
 * and two roles through add, verify, update and delete. The second shows that the role's bits
 * decide whether a key can be read and whether a CA certificate can be stored.
 */
package com.obbenor.security.acl;

import static com.obbenor.security.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.CACertificateInfo;
import com.obbenor.security.kcapi.PrivateKeyInfo;

/** Key/certificate users and roles, and the permission checks that use them. */
class SCIUserDBTest {

    @Test
    void usersAndRolesAreAddedUpdatedAndDeleted() throws Exception {
        // Each role gets a different single bit, so a change of role shows up in the permission
        // that is read back.
        SCIRole viewer = new SCIRole(TestSupport.unique("viewer"), SCIPermission.KEYCERT_VIEW);
        SCIRole other = new SCIRole(TestSupport.unique("other"), SCIPermission.CA_CERT_UPDATE);
        SCIUserDB.addRole(viewer);
        SCIUserDB.addRole(other);
        String name = TestSupport.unique("user");
        SCIUserDB.addUser(user(name, "first", viewer));
        // a user name that is taken is refused, not dropped in silence
        assertThrows(SQLException.class, () -> SCIUserDB.addUser(user(name, "other", viewer)));

        // The login context has no role; after verifyUser accepts it, the role is read from the
        // context, so verification must set it from the database.
        SCIUserContext login = user(name, "first", null);
        assertTrue(SCIUserDB.verifyUser(login));
        assertEquals(SCIPermission.KEYCERT_VIEW, login.getRole().getPermission());
        assertFalse(SCIUserDB.verifyUser(user(name, "wrong", null)));

        // an update changes credential and role; afterwards only the new credential is accepted
        SCIUserDB.updateUser(user(name, "second", other));
        assertTrue(SCIUserDB.verifyUser(user(name, "second", null)));
        assertFalse(SCIUserDB.verifyUser(user(name, "first", null)));
        assertEquals(other.getName(), SCIUserDB.getUserRole(name).getName());

        // A new SCIRole with the existing name and another mask replaces the stored bits, here
        // from CA update to CA store.
        SCIUserDB.updateRole(new SCIRole(other.getName(), SCIPermission.CA_CERT_STORE));
        assertEquals(SCIPermission.CA_CERT_STORE, SCIUserDB.getRole(other.getName()).getPermission());

        // Deletion needs only the name; credential and role are left null.
        SCIUserDB.deleteUser(user(name, null, null));
        assertFalse(SCIUserDB.verifyUser(user(name, "second", null)));
        SCIUserDB.deleteRole(other);
        // Once the role is deleted it cannot be read, so its permission comes back as -1.
        assertEquals(-1, SCIUserDB.getPermission(other.getName()));
    }

    @Test
    void aRoleWithoutThePermissionIsRefused() throws Exception {
        SCIRole viewer = new SCIRole(TestSupport.unique("viewer"), SCIPermission.KEYCERT_VIEW);
        SCIRole updater = new SCIRole(TestSupport.unique("updater"), SCIPermission.CA_CERT_UPDATE);
        SCIUserDB.addRole(viewer);
        SCIUserDB.addRole(updater);
        SCIUserContext mayView = user(TestSupport.unique("v"), "pw", viewer);
        SCIUserContext mayUpdate = user(TestSupport.unique("u"), "pw", updater);
        SCIUserDB.addUser(mayView);
        SCIUserDB.addUser(mayUpdate);
        // The key is stored with a null user context, the same way TestSupport.ensureSystemKey
        // stores system keys.
        KeyPair kp = TestSupport.keyPair("RSA", 2048);
        String name = TestSupport.unique("acl");
        String id = PrivateKeyInfo.add(null, name, "admin", TestSupport.selfSigned("CN=" + name, kp), kp.getPrivate(), "sp", "kp");

        // The view bit yields the key; a role without it gets null instead of an exception.
        assertNotNull(PrivateKeyInfo.getInstance(mayView, id));
        assertNull(PrivateKeyInfo.getInstance(mayUpdate, id));
        CACertificateInfo ca = new CACertificateInfo();
        ca.getCertificateInfoFromRawCert(TestSupport.selfSigned("CN=" + TestSupport.unique("aclca"), kp));
        // Storing a CA certificate with a role that lacks the store bit throws, and the test pins
        // the exact message.
        assertEquals("No Permission on this operation.", assertThrows(Exception.class, () -> ca.addToLocalUserDBTable(mayUpdate)).getMessage());
    }
}
