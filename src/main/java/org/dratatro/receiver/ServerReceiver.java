/*
 * Passes any received broadcast to the ServerListener's onStatusUpdate and ignores the intent's
 * action and extras, so the filter it is registered with decides what triggers it.
 */
package org.dratatro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dratatro.listener.ServerListener;

/**
 * Broadcast receiver for server status changes
 */
public class ServerReceiver extends BroadcastReceiver {
    private final ServerListener listener;

    public ServerReceiver(ServerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onStatusUpdate();
    }
}
