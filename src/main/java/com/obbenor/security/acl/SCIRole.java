package com.obbenor.security.acl;

/**
 * A role of the ACL database (a KEY_CERT_ROLE row): its name and its permission mask, whose bits
 * are defined in SCIPermission.
 */
public class SCIRole {
    private String name = null;
    private long permission = 0;

    /**
     * @param name       role name.
     * @param permission permission mask, a combination of the SCIPermission bits.
     */
    public SCIRole(String name, long permission) {
        this.name = name;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public long getPermission() {
        return permission;
    }
}
