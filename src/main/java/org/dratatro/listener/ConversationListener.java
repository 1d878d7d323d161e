package org.dratatro.listener;

/**
 * Listener for conversation events
 */
public interface ConversationListener {
    void onConversationMessage(String conversationName);

    void onNewConversation2(String conversationName);

    void onNewConversation3(String conversationName);

    void onRemoveConversation(String conversationName);

    void onTopicChanged(String conversationName);
}
