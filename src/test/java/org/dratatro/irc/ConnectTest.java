/*
 * Checks connecting in three cases. When the nick is taken, the app connects under another nick. A
 * second client finds that nick by WHOIS, with the original nick as ident and real name, while the
 * drawer shows Online and the input is enabled. A refused port leaves server status 0 and an error
 * line in the server tab. After connecting, the mask preference becomes 127.0.0.1.
 */
package org.dratatro.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.dratatro.Dratatro;
import org.dratatro.R;
import org.dratatro.activity.MainActivity;
import org.junit.Test;

public class ConnectTest extends IrcHarness {
    @Test
    public void connectsUnderAnotherNickWhenItsNickIsTaken() throws Exception {
        try (IrcClient other = new IrcClient(nick)) {
            MainActivity activity = connect();
            String own = service.getConnection(1).getNick();
            assertNotEquals(nick, own);
            other.send("WHOIS " + own);
            // The 311 reply pairs the new nick with "~" plus the original nick, so only the nick
            // itself was changed.
            assertTrue(other.expect(" 311 ").endsWith(" " + own + " ~" + nick + " 127.0.0.1 * :" + nick));
            idleUntil("online", () -> drawer(activity).equals(nick + " (Online)"));
            assertTrue(fragment().getView().findViewById(R.id.input).isEnabled());
        }
    }

    @Test
    public void refusedConnectionGoesBackOffline() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        prefs().edit().putString("termos", "sim").commit();
        Dratatro.getInstance().saveServer("127.0.0.1", closed.getLocalPort(), nick, "", room);
        launch().onConexao(null);
        shown("", "Não foi possível conectar a 127.0.0.1");
        assertEquals(0, server().getStatus());
    }

    @Test
    public void ownMaskIsStoredOnceTheSiteMovedThePhoto() throws Exception {
        connect();
        idleUntil("the new mask", () -> "127.0.0.1".equals(prefs().getString("mascara", "")));
    }
}
