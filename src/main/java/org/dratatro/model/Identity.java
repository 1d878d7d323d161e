/*
 * Holds the nickname, ident and real name that a server connection presents, kept exactly as
 * given, nulls included.
 */
package org.dratatro.model;

/**
 * The user's identity on a server
 */
public class Identity {
    private final String nickname;
    private final String ident;
    private final String realName;

    public Identity(String nickname, String ident, String realName) {
        this.nickname = nickname;
        this.ident = ident;
        this.realName = realName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getIdent() {
        return ident;
    }

    public String getRealName() {
        return realName;
    }
}
