/*
 * One callback a screen implements to hear that a server's status changed.
 */
package org.dratatro.listener;

/**
 * Listener for server status changes
 */
public interface ServerListener {
    void onStatusUpdate();
}
