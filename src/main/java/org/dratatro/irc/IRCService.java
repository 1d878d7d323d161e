/*
 * Keeps one IRCConnection per server id, opens connections on worker threads and, while settings
 * and the server allow it, retries every five seconds until the server is no longer disconnected.
 * Status changes and failure messages are written onto the shared Server and Conversation models
 * and announced with broadcasts so screens can refresh. Clients reach the service through the
 * binder, while start intents either just keep it alive or acknowledge a conversation's mentions,
 * clearing them and cancelling its notification. checkServiceStatus stops the service once no
 * server needs it.
 */
package org.dratatro.irc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.dratatro.Dratatro;
import org.dratatro.R;
import org.dratatro.activity.MainActivity;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Conversation;
import org.dratatro.model.Message;
import org.dratatro.model.Server;
import org.dratatro.model.Settings;

/**
 * The service that keeps the IRC connections, one per server
 */
public class IRCService extends Service {
    /**
     * onStartCommand reads the server id and conversation title of an acknowledgement back with
     * these same action and extra keys.
     */
    private static final String ACTION_ACK_NEW_MENTIONS = "org.dratatro.service.ack_new_mentions";
    private static final String EXTRA_ACK_SERVERID = "org.dratatro.service.ack_serverid";
    private static final String EXTRA_ACK_CONVTITLE = "org.dratatro.service.ack_convtitle";

    /**
     * On API 26 and above every notification is posted on this channel id, and the channel is
     * created again before each one.
     */
    private static final String NOTIFICATION_CHANNEL = "mensagens";
    /** Pause before each automatic reconnection attempt */
    private static final long RECONNECT_DELAY = 5000;

    private final IRCBinder binder = new IRCBinder(this);
    /**
     * Keyed by server id and only touched inside the synchronized getConnection, so connect and
     * reconnect threads share one connection per server.
     */
    private final Map<Integer, IRCConnection> connections = new HashMap<Integer, IRCConnection>();
    /** Notification id of each conversation ("serverId name") */
    private final Map<String, Integer> notificationIds = new HashMap<String, Integer>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Foreground and background only keep the service running; ack clears a conversation's mentions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky service can receive when the system restarts it, and any
        // other action fall straight through to START_STICKY.
        if (intent != null && ACTION_ACK_NEW_MENTIONS.equals(intent.getAction())) {
            int serverId = intent.getIntExtra(EXTRA_ACK_SERVERID, -1);
            String title = intent.getStringExtra(EXTRA_ACK_CONVTITLE);
            Server server = Dratatro.getInstance().getServerById(serverId);
            // Without a title nothing is cleared or cancelled.
            if (server != null && title != null) {
                Conversation conversation = server.getConversation(title);
                if (conversation != null) {
                    conversation.clearNewMentions();
                }
                // The id is looked up under the lower-cased title, so if no id was allocated under
                // that key yet, a new one is allocated and the cancel has nothing to remove.
                getNotificationManager().cancel(getNotificationId(serverId, title.toLowerCase()));
            }
        }
        return START_STICKY;
    }

    /**
     * The connection of a server, created on first use
     */
    public synchronized IRCConnection getConnection(int serverId) {
        // Connections are never removed from the map here, so later connects reuse the same
        // instance for that server.
        IRCConnection connection = connections.get(serverId);
        if (connection == null) {
            connection = new IRCConnection(this, Dratatro.getInstance().getServerById(serverId));
            connections.put(serverId, connection);
        }
        return connection;
    }

    /**
     * Connects to the server on a worker thread
     */
    public void connect(final Server server) {
        // Returns at once; each call starts its own thread for the blocking attempt.
        new Thread("Conexão " + server.getTitle()) {
            @Override
            public void run() {
                tryConnect(server);
            }
        }.start();
    }

    /**
     * Reconnects on a worker thread, retrying while the settings and the server allow it
     */
    void reconnect(final Server server) {
        new Thread("Reconexão " + server.getTitle()) {
            @Override
            public void run() {
                // The condition is checked again after the pause because the settings, the
                // server's permission or another thread's successful connect may change during the
                // wait, and an interrupt ends the loop.
                while (mayReconnect(server) && server.isDisconnected()) {
                    try {
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!mayReconnect(server) || !server.isDisconnected()) {
                        return;
                    }
                    server.setStatus(Server.STATUS_CONNECTING);
                    sendBroadcast(Broadcast.createServerIntent(Broadcast.SERVER_STATUS, server.getId()));
                    // A failed attempt sets the server disconnected again, so the loop goes round
                    // for another try.
                    tryConnect(server);
                }
            }
        }.start();
    }

    private boolean mayReconnect(Server server) {
        return getSettings().isReconnectEnabled() && server.mayReconnect();
    }

    /**
     * One blocking connection attempt; on failure the status goes back to 0 with a message
     */
    private void tryConnect(Server server) {
        IRCConnection connection = getConnection(server.getId());
        try {
            // An already open connection is only reported as connected, so it is never opened a
            // second time.
            if (connection.isConnected()) {
                server.setStatus(Server.STATUS_CONNECTED);
                sendBroadcast(Broadcast.createServerIntent(Broadcast.SERVER_STATUS, server.getId()));
                return;
            }
            // Rebinds the cached connection to the Server object passed in before connecting.
            connection.setServer(server);
            connection.connect(server.getHost(), server.getPort(), server.getPassword());
        } catch (Exception e) {
            server.setStatus(Server.STATUS_DISCONNECTED);
            // Some exceptions carry no message, so their toString is used as the reason instead.
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            Message message = new Message(getString(R.string.irc_falha_conexao, server.getTitle(), reason));
            message.setColor(0xfff44336);
            message.setIcon(R.drawable.error);
            // The error goes to the conversation with the empty name, and both a message broadcast
            // and a status broadcast follow so screens refresh both.
            server.getConversation("").addMessage(message);
            sendBroadcast(Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, server.getId(), ""));
            sendBroadcast(Broadcast.createServerIntent(Broadcast.SERVER_STATUS, server.getId()));
        }
    }

    /**
     * Stops the service when no server is connected (or reconnecting) and no screen is in front
     */
    public void checkServiceStatus() {
        for (Server server : Dratatro.getInstance().getServers()) {
            // A server that is not disconnected, is shown in front or may still reconnect keeps
            // the service alive; with no servers at all the service stops.
            if (!server.isDisconnected() || server.getIsForeground() || mayReconnect(server)) {
                return;
            }
        }
        stopSelf();
    }

    public Settings getSettings() {
        // A new Settings object is built on every call rather than kept.
        return new Settings(this);
    }

    /**
     * Notifies a message while no conversation screen is in front, or always when the
     * conversation asks for it
     */
    void notifyMessage(Server server, Conversation conversation, String title, String text) {
        if (server.getIsForeground() && !conversation.shouldAlwaysNotify()) {
            return;
        }
        NotificationManager manager = getNotificationManager();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.irc_notificacoes), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Using the notification id as the request code keeps each conversation's pending intent
        // apart, and FLAG_UPDATE_CURRENT reuses the one already held for it.
        int id = getNotificationId(server.getId(), conversation.getName());
        Intent intent = new Intent(this, MainActivity.class);
        // A service needs NEW_TASK to start an activity, and SINGLE_TOP reuses MainActivity when
        // it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    /**
     * Ids are handed out from 1 in order of first request, e.g. "3 #a" gets 1 and the next new key
     * gets 2, and the same key always returns its id; since entries are never removed, size plus
     * one stays unique, and synchronization keeps concurrent callers from taking the same id.
     */
    private synchronized int getNotificationId(int serverId, String conversationName) {
        String key = serverId + " " + conversationName;
        Integer id = notificationIds.get(key);
        if (id == null) {
            id = notificationIds.size() + 1;
            notificationIds.put(key, id);
        }
        return id;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
