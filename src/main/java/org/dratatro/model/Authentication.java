/*
 * Holds the optional NickServ password of a server, fixed once the object is built.
 */
package org.dratatro.model;

/**
 * The NickServ credentials of a server, if any
 */
public class Authentication {
    private final String nickservPassword;

    public Authentication(String nickservPassword) {
        this.nickservPassword = nickservPassword;
    }

    public boolean hasNickservCredentials() {
        // Null and the empty string both count as having no credentials, so callers can skip
        // identifying with NickServ.
        return nickservPassword != null && !nickservPassword.equals("");
    }

    public String getNickservPassword() {
        return nickservPassword;
    }
}
