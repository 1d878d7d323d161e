/*
 * Keeps the last 30 sent lines and a pointer into them that goBack and goForward move.
 */
package org.dratatro.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sent lines, walked with the up and down keys
 */
public class Scrollback {
    private static final int MAX_HISTORY = 30;
    private final List<String> messages = new ArrayList<String>();
    private int pointer;

    public void addMessage(String message) {
        messages.add(message);
        if (messages.size() > MAX_HISTORY) {
            messages.remove(0);
        }
        // Each new line puts the pointer past the newest, so the next goBack returns that line.
        pointer = messages.size();
    }

    /**
     * The line before the current one, null at the oldest
     */
    public String goBack() {
        if (pointer <= 0) {
            return null;
        }
        return messages.get(--pointer);
    }

    /**
     * The line after the current one, null at the newest
     */
    public String goForward() {
        // With lines a, b, c and the pointer at 1, goForward returns c; the next call parks the
        // pointer at 3 and returns null, so goBack then gives c again.
        if (pointer >= messages.size() - 1) {
            pointer = messages.size();
            return null;
        }
        return messages.get(++pointer);
    }
}
