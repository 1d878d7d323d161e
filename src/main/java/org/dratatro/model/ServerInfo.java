/*
 * The server's own conversation, reporting type server, created by Server for every server.
 */
package org.dratatro.model;

/**
 * The server's own messages, the conversation named ""
 */
public class ServerInfo extends Conversation {
    public ServerInfo() {
        super("");
    }

    @Override
    public int getType() {
        return TYPE_SERVER;
    }
}
