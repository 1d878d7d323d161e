/*
 * A conversation of type query, a private chat named after the other user.
 */
package org.dratatro.model;

/**
 * A private chat with one user
 */
public class Query extends Conversation {
    public Query(String name) {
        super(name);
    }

    @Override
    public int getType() {
        return TYPE_QUERY;
    }
}
