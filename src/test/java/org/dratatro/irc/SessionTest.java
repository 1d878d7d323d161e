/*
 * Drives whole sessions against the server, with extra clients playing the other users. Room
 * events such as join, op, topic, nick change, part, quit, kick and the invite-only refusal each
 * appear as a line in the expected tab. A dropped link comes back by the snackbar or by itself,
 * depending on the "reconnect" preference. While the activity is paused, mentions and private
 * messages raise notifications, and the service stops once nothing is connected.
 */
package org.dratatro.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.dratatro.R;
import org.dratatro.activity.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends IrcHarness {
    @Test
    public void eventsShowInTheirTabs() throws Exception {
        connect();
        try (IrcClient op = new IrcClient("e" + nick); IrcClient other = new IrcClient("f" + nick)) {
            op.send("JOIN " + room);
            shown(room, "e" + nick + " entrou na sala");
            // Action 3 on a user makes our nick give that user +o, as the mode line waited for
            // next shows.
            fragment().onActivityResult(3, -1, new Intent().putExtra("action", 3).putExtra("user", "e" + nick));
            shown(room, nick + " definiu o modo +o e" + nick);
            op.send("TOPIC " + room + " :novo");
            shown(room, "e" + nick + " mudou o tópico para: novo");
            op.send("NICK g" + nick);
            shown(room, "e" + nick + " agora é g" + nick);
            other.send("JOIN " + room);
            other.send("PART " + room);
            other.send("JOIN " + room);
            other.send("QUIT :tchau");
            shown(room, "f" + nick + " saiu da sala");
            shown(room, "f" + nick + " desconectou (");
            op.send("KICK " + room + " " + nick + " :fora");
            String kicked = "Tu foste expulso de " + room + " por g" + nick + " (fora)";
            // The kick notice goes to the server tab, whose name is empty, and the room's tab is
            // removed.
            shown("", kicked);
            assertEquals(kicked, ShadowToast.getTextOfLatestToast());
            assertNull(page(room));
            op.send("MODE " + room + " +i");
            // Waiting for the echoed +i ensures the mode is set before the rejoin, so the join
            // meets the invite-only error.
            op.expect(" +i");
            type("/raw JOIN " + room);
            shown("", "Cannot join channel (Invite only)");
            assertEquals("Sala restrita a convidados.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void droppedConnectionReconnectsAndMenuQuits() throws Exception {
        prefs().edit().putBoolean("reconnect", false).commit();
        MainActivity activity = connect();
        try (IrcClient other = new IrcClient("d" + nick)) {
            other.send("JOIN " + room);
            other.expect(" 366 ");
            service.getConnection(1).disconnect();
            // With reconnect off, the drop leaves the server Offline and shows a snackbar whose
            // action reconnects and rejoins the room.
            idleUntil("offline", () -> drawer(activity).equals(nick + " (Offline)") && activity.findViewById(R.id.snackbar_action) != null);
            activity.findViewById(R.id.snackbar_action).performClick();
            other.expect(" JOIN ");
            prefs().edit().putBoolean("reconnect", true).commit();
            // With reconnect on, the same drop reconnects by itself: the peer sees the old session
            // quit and then a new join.
            service.getConnection(1).disconnect();
            other.expect(" QUIT ");
            other.expect(" JOIN ");
            idleUntil("online", () -> drawer(activity).equals(nick + " (Online)"));
            // The disconnect item quits the server and ends the process, whose status exitStatus
            // captures as 1.
            assertEquals(1, exitStatus(() -> fragment().onOptionsItemSelected(menu(R.id.disconnect))));
            other.expect(" QUIT ");
        }
    }

    @Test
    public void notifiesWhileAwayAndStopsWhenNothingIsConnected() throws Exception {
        MainActivity activity = connect();
        var home = ShadowInstrumentation.getInstrumentation();
        home.callActivityOnPause(activity);
        var notifications = shadowOf(service.getSystemService(NotificationManager.class));
        try (IrcClient other = new IrcClient("n" + nick)) {
            other.send("JOIN " + room);
            other.send("PRIVMSG " + room + " :" + nick + "?");
            other.send("PRIVMSG " + nick + " :psiu");
            idleUntil("two notifications", () -> notifications.size() == 2);
        }
        home.callActivityOnResume(activity);
        idleUntil("the conversations", () -> server().getIsForeground());
        // Robolectric only records started services, so each recorded intent is handed to
        // onStartCommand by hand. Only then are the room's mentions cleared, leaving just the
        // private message's notification, titled with the sender.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            service.onStartCommand(started, 0, 1);
        }
        assertEquals(0, server().getConversation(room).getNewMentions());
        assertEquals(1, notifications.size());
        assertEquals("n" + nick, notifications.getAllNotifications().get(0).extras.getString("android.title"));
        home.callActivityOnPause(activity);
        prefs().edit().putBoolean("reconnect", false).commit();
        // With the activity paused and reconnect off, dropping the only connection leaves nothing
        // connected, so the service stops itself.
        service.getConnection(1).disconnect();
        idleUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }
}
