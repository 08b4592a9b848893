package com.obbenor.security.acl;

import com.sun.security.auth.UserPrincipal;

import java.security.Principal;

/**
 * The identity of a caller (user name, credential and, once verified by SCIUserDB, the role)
 * that key and certificate operations check permissions against.
 */
public class SCIUserContext {
    private Principal principal = null;
    private SCICredential credential = null;
    private SCIRole role = null;

    /**
     * @param name the user name.
     */
    public void setPrincipal(String name) {
        principal = new UserPrincipal(name);
    }

    public Principal getPrincipal() {
        return principal;
    }

    /**
     * @param credential the password the user presents.
     */
    public void setCredential(String credential) {
        this.credential = new SCICredential(credential);
    }

    public SCICredential getCredential() {
        return credential;
    }

    /**
     * @param role the role of the user, set by SCIUserDB.verifyUser.
     */
    public void setRole(SCIRole role) {
        this.role = role;
    }

    public SCIRole getRole() {
        return role;
    }
}
