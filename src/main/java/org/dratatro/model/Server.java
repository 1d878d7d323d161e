/*
 * Describes one server's connection settings and holds its conversations in insertion order, keyed
 * by lower-case name, along with a connection status and the selected conversation's name. The
 * conversation map is guarded by the object lock and holds the ServerInfo entry right after
 * construction and after clearConversations. getConversations and getCurrentChannelNames return
 * fresh lists. Public fields carry a binder, context, view, fragment and a cached room list with
 * its expiry, which are set and read from outside.
 */
package org.dratatro.model;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.dratatro.fragment.ConversationFragment;
import org.dratatro.irc.IRCBinder;

/**
 * A server and its conversations
 */
public class Server {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING   = 1;
    public static final int STATUS_CONNECTED    = 2;
    /**
     * PRE_CONNECTING has the highest value, so the numbers do not follow connection progress.
     */
    public static final int STATUS_PRE_CONNECTING = 3;

    public IRCBinder binder;
    public Context context;
    public View view;
    public ConversationFragment fragment;
    /** Expiry of the cached room list, in epoch seconds */
    public long tempo;
    public JSONArray cache_lista_salas;

    private final int id;
    private final String host;
    private final int port;
    private final String password;
    private final Identity identity;
    private final Authentication authentication;
    private final String autoJoinChannel;
    /**
     * Keys are Conversation names, already lower-cased by Conversation, so the lookups below
     * lower-case their argument to match; adding a second conversation with the same name replaces
     * the first.
     */
    private final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private int status = STATUS_DISCONNECTED;
    private boolean mayReconnect = false;
    private boolean isForeground = false;
    private String selected = "";

    public Server(int id, String host, int port, String password, Identity identity,
                  Authentication authentication, String autoJoinChannel) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.password = password;
        this.identity = identity;
        this.authentication = authentication;
        this.autoJoinChannel = autoJoinChannel;
        // Seeds the map with the ServerInfo conversation before any connection, so server messages
        // have a conversation from the start.
        clearConversations();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return host;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public Identity getIdentity() {
        return identity;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    /**
     * The room joined on connect
     */
    public String getAutoJoinChannel() {
        return autoJoinChannel;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * CONNECTING and PRE_CONNECTING count as neither connected nor disconnected.
     */
    public boolean isConnected() {
        return status == STATUS_CONNECTED;
    }

    public boolean isDisconnected() {
        return status == STATUS_DISCONNECTED;
    }

    public boolean mayReconnect() {
        return mayReconnect;
    }

    public void setMayReconnect(boolean mayReconnect) {
        this.mayReconnect = mayReconnect;
    }

    public synchronized Conversation getConversation(String name) {
        // Asking for "#Sala" finds the conversation stored as "#sala"; a null name throws
        // NullPointerException.
        return conversations.get(name.toLowerCase());
    }

    public synchronized void addConversation(Conversation conversation) {
        conversations.put(conversation.getName(), conversation);
    }

    public synchronized void removeConversation(String name) {
        conversations.remove(name.toLowerCase());
    }

    /**
     * Removes all conversations; the server conversation is created anew
     */
    public synchronized void clearConversations() {
        conversations.clear();
        addConversation(new ServerInfo());
    }

    public synchronized Collection<Conversation> getConversations() {
        return new ArrayList<Conversation>(conversations.values());
    }

    /**
     * The names of the open channels, to rejoin them
     */
    public synchronized List<String> getCurrentChannelNames() {
        // Collects the names of channel entries in map order, leaving out queries and the server
        // entry.
        List<String> channels = new ArrayList<String>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.getType() == Conversation.TYPE_CHANNEL) {
                channels.add(conversation.getName());
            }
        }
        return channels;
    }

    public void setIsForeground(boolean isForeground) {
        this.isForeground = isForeground;
    }

    public boolean getIsForeground() {
        return isForeground;
    }

    /**
     * Neither synchronized nor checked against the map, so the name may belong to a removed
     * conversation.
     */
    public void setSelectedConversation(String selected) {
        this.selected = selected;
    }

    public String getSelectedConversation() {
        return selected;
    }
}
