/*
 * Base of every conversation, holding a lower-cased name, a status that drives the tab colours, a
 * count of new mentions and two message lists under one lock. addMessage feeds both a buffer of
 * lines not yet shown, which pollBufferedMessage or clearBuffer drain, and a capped history. The
 * getters hand out copies, so callers can iterate over them while other threads add lines.
 */
package org.dratatro.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A conversation: a channel, a private chat or the server's own messages.
 * Names are kept in lower case, as IRC names are case-insensitive.
 */
public abstract class Conversation {
    public static final int TYPE_CHANNEL = 1;
    public static final int TYPE_QUERY   = 2;
    public static final int TYPE_SERVER  = 3;

    public static final int STATUS_DEFAULT   = 1;
    public static final int STATUS_SELECTED  = 2;
    public static final int STATUS_MESSAGE   = 3;
    public static final int STATUS_HIGHLIGHT = 4;
    public static final int STATUS_MISC      = 5;

    private final LinkedList<Message> buffer = new LinkedList<Message>();
    private final LinkedList<Message> history = new LinkedList<Message>();
    private final String name;
    private int status = STATUS_DEFAULT;
    private int historySize = 30;
    private int newMentions = 0;
    private boolean alwaysNotify = false;

    public Conversation(String name) {
        this.name = name.toLowerCase();
    }

    public abstract int getType();

    public String getName() {
        return name;
    }

    /**
     * Selected changes only to default, highlight only to selected, other activity only from default
     */
    public void setStatus(int status) {
        // Example: a SELECTED conversation that is given STATUS_MESSAGE stays SELECTED; a
        // HIGHLIGHT one ignores MESSAGE and MISC until it is selected; MISC is taken only from
        // DEFAULT, so it never hides a pending message or highlight.
        if ((this.status == STATUS_SELECTED && status != STATUS_DEFAULT)
                || (this.status == STATUS_HIGHLIGHT && status != STATUS_SELECTED)
                || (status == STATUS_MISC && this.status != STATUS_DEFAULT)) {
            return;
        }
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Adds a message to the history and to the buffer of messages not yet shown
     */
    public synchronized void addMessage(Message message) {
        buffer.add(message);
        history.add(message);
        // Trims from the oldest end, so with historySize 30 adding a 31st line drops the first.
        // The buffer has no cap and grows until it is drained.
        while (history.size() > historySize) {
            history.removeFirst();
        }
    }

    public synchronized List<Message> getHistory() {
        return new LinkedList<Message>(history);
    }

    public synchronized List<Message> getBuffer() {
        return new LinkedList<Message>(buffer);
    }

    public synchronized Message pollBufferedMessage() {
        return buffer.poll();
    }

    public synchronized boolean hasBufferedMessages() {
        return !buffer.isEmpty();
    }

    public synchronized void clearBuffer() {
        buffer.clear();
    }

    /**
     * A smaller size takes effect at the next addMessage, which trims the history down to it.
     */
    public void setHistorySize(int size) {
        this.historySize = size;
    }

    public int getNewMentions() {
        return newMentions;
    }

    public void addNewMention() {
        newMentions++;
    }

    public void clearNewMentions() {
        newMentions = 0;
    }

    public boolean shouldAlwaysNotify() {
        return alwaysNotify;
    }

    public void setAlwaysNotify(boolean alwaysNotify) {
        this.alwaysNotify = alwaysNotify;
    }
}
