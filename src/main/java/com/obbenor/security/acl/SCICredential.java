package com.obbenor.security.acl;

/**
 * The credential (password) a user presents, carried by SCIUserContext.
 */
public class SCICredential {
    private String credential = null;

    public SCICredential(String credential) {
        this.credential = credential;
    }

    /**
     * @return the credential as given by the user.
     */
    public String getCredential() {
        return credential;
    }
}
