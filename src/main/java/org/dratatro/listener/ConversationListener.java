/*
 * Callbacks a screen implements to hear of conversation messages, of new, selected or removed
 * conversations and of topic changes, each by conversation name.
 */
package org.dratatro.listener;

/**
 * Listener for conversation events
 */
public interface ConversationListener {
    void onConversationMessage(String conversationName);

    void onNewIncomingConversation(String conversationName);

    void onNewConversationSelected(String conversationName);

    void onRemoveConversation(String conversationName);

    void onTopicChanged(String conversationName);
}
