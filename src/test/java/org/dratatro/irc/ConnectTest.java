package org.dratatro.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dratatro.AppHarness;
import org.junit.Test;

public class ConnectTest extends AppHarness {
    @Test
    public void connectsJoinsTheRoomAndChats() throws Exception {
        connect();
        try (IrcClient other = new IrcClient("o" + nick)) {
            other.send("JOIN " + room);
            other.expect("366");
            other.send("PRIVMSG " + room + " :oi " + nick);
            idleUntil("the message", () -> fragment() != null
                    && server().getConversation(room).getHistory().toString().length() > 0
                    && server().getConversation(room).getHistory().stream().anyMatch(m -> m.getText().equals("oi " + nick)));
        }
        assertTrue(server().isConnected());
        assertEquals(2, server().getStatus());
    }
}
