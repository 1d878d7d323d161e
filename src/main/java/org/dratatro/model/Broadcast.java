/*
 * Action names and intent builders for broadcasts from the IRC service to the screens; every
 * intent carries the server id and, for conversation events, the conversation name.
 */
package org.dratatro.model;

import android.content.Intent;

/**
 * The broadcasts sent from the IRC service to the screens
 */
public abstract class Broadcast {
    public static final String CONVERSATION_MESSAGE = "org.dratatro.conversation.message";
    public static final String CONVERSATION_NEW     = "org.dratatro.conversation.new";
    public static final String CONVERSATION_REMOVE  = "org.dratatro.conversation.remove";
    public static final String CONVERSATION_TOPIC   = "org.dratatro.conversation.topic";
    public static final String SERVER_STATUS        = "org.dratatro.server.status";

    /**
     * The extras are keyed "server" (int) and "conversation" (String), and receivers must read
     * them with these same keys and types.
     */
    public static Intent createConversationIntent(String broadcastType, int serverId, String conversationName) {
        Intent intent = new Intent(broadcastType);
        intent.putExtra("server", serverId);
        intent.putExtra("conversation", conversationName);
        return intent;
    }

    public static Intent createServerIntent(String broadcastType, int serverId) {
        Intent intent = new Intent(broadcastType);
        intent.putExtra("server", serverId);
        return intent;
    }
}
