package com.obbenor.security.acl;

import java.util.HashMap;
import java.util.Map;

/**
 * Permission check for the ACL: each (resource, action) pair is one bit of a role's permission
 * mask. The bits are defined here; a role's mask is the OR of the bits it is granted.
 */
public class SCIPermission {
    /** view the key/certificate records ("keycert", "view") */
    public static final long KEYCERT_VIEW = 0x1L;
    /** store a CA certificate ("CA_CERT_INFO", "store") */
    public static final long CA_CERT_STORE = 0x2L;
    /** update a CA certificate ("CA_CERT_INFO", "update") */
    public static final long CA_CERT_UPDATE = 0x4L;
    /** store a trusted certificate ("TRUSTED_CERT_INFO", "store") */
    public static final long TRUSTED_CERT_STORE = 0x8L;
    /** update a trusted certificate ("TRUSTED_CERT_INFO", "update") */
    public static final long TRUSTED_CERT_UPDATE = 0x10L;

    private static final Map<String, Long> BITS = new HashMap<String, Long>();

    static {
        BITS.put("keycert/view", KEYCERT_VIEW);
        BITS.put("CA_CERT_INFO/store", CA_CERT_STORE);
        BITS.put("CA_CERT_INFO/update", CA_CERT_UPDATE);
        BITS.put("TRUSTED_CERT_INFO/store", TRUSTED_CERT_STORE);
        BITS.put("TRUSTED_CERT_INFO/update", TRUSTED_CERT_UPDATE);
    }

    /**
     * Checks whether a permission mask allows an action on a resource.
     *
     * @param permission the role's permission mask; a negative value (SCIUserDB.getPermission
     *                   returns -1 when the role cannot be read) allows nothing.
     * @param resource   the resource, e.g. an info table name or "keycert".
     * @param action     the action, e.g. "store", "update" or "view".
     * @return true if the bit of (resource, action) is set; false for unknown pairs.
     */
    public static boolean checkPermission(long permission, String resource, String action) {
        Long bit = BITS.get(resource + "/" + action);
        return permission >= 0 && bit != null && (permission & bit.longValue()) != 0;
    }
}
