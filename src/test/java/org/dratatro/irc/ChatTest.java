package org.dratatro.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.dratatro.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends IrcHarness {
    @Test
    public void roomShowsOthersMessagesMarksMentionsAndSendsOwn() throws Exception {
        connect();
        pager().setCurrentItem(0);
        try (IrcClient other = new IrcClient("o" + nick)) {
            other.send("JOIN " + room);
            other.send("PRIVMSG " + room + " :oi " + nick);
            other.send("PRIVMSG " + room + " :\u0001ACTION acena\u0001");
            shown(room, "* o" + nick + " acena");
            assertTrue(page(room).contains("oi " + nick));
            assertTrue(server().getConversation(room).getNewMentions() > 0);
            assertEquals(4, server().getConversation(room).getStatus());
            pager().setCurrentItem(1);
            type("tudo bem");
            assertTrue(other.expect("PRIVMSG " + room).endsWith(" :\u00031,00tudo bem"));
            assertTrue(page(room).contains("tudo bem"));
        }
    }

    @Test
    public void privateChatOpensATabAndWhoisFillsMaskAndIdleTime() throws Exception {
        connect();
        try (IrcClient other = new IrcClient("P" + nick); IrcClient quiet = new IrcClient("Q" + nick)) {
            other.send("PRIVMSG " + nick + " :ola");
            shown("p" + nick, "ola");
            assertEquals("p" + nick + " falou contigo no privado", ShadowToast.getTextOfLatestToast());
            fragment().onActivityResult(3, -1, new Intent().putExtra("action", 2).putExtra("user", "+Q" + nick));
            shown("q" + nick, "Q" + nick + " está inativo há ");
            assertTrue(page("q" + nick).endsWith(" segundos\n"));
            assertEquals("127.0.0.1", service.getConnection(1).mascara.get("q" + nick));
            assertEquals("~Q" + nick, service.getConnection(1).ident.get("q" + nick));
        }
        prefs().edit().putBoolean("privado", true).commit();
        try (IrcClient refused = new IrcClient("R" + nick)) {
            refused.send("PRIVMSG " + nick + " :psiu");
            idleUntil("the toast", () -> ("r" + nick + " falou contigo no privado").equals(ShadowToast.getTextOfLatestToast()));
            assertNull(page("r" + nick));
            assertNull(server().getConversation("r" + nick));
        }
    }

    @Test
    public void blockedMaskIsDroppedUntilUnblocked() throws Exception {
        connect();
        String query = "b" + nick;
        try (IrcClient other = new IrcClient("B" + nick)) {
            other.send("PRIVMSG " + nick + " :oi");
            shown(query, "oi");
            pager().setCurrentItem(2);
            fragment().onOptionsItemSelected(menu(R.id.bloqueio));
            other.send("PRIVMSG " + nick + " :b1");
            other.send("JOIN " + room);
            shown(room, "B" + nick + " entrou na sala");
            fragment().onOptionsItemSelected(menu(R.id.bloqueio));
            other.send("PRIVMSG " + nick + " :b2");
            shown(query, "b2");
            assertFalse(page(query).contains("b1"));
        }
    }
}
