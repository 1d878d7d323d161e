package org.dratatro.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.dratatro.AppHarness;
import org.dratatro.R;
import org.dratatro.activity.MainActivity;
import org.dratatro.activity.UsersActivity;
import org.dratatro.adapter.ConversationPagerAdapter;
import org.dratatro.adapter.MessageListAdapter;
import org.dratatro.model.Message;
import org.dratatro.model.Scrollback;
import org.dratatro.view.ConversationTabLayout;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConversationTest extends AppHarness {
    private MainActivity a;

    private ViewPager pager() {
        return a.findViewById(R.id.pager);
    }

    private ConversationPagerAdapter pages() {
        return (ConversationPagerAdapter) pager().getAdapter();
    }

    private EditText input() {
        return a.findViewById(R.id.input);
    }

    private void key(int code) {
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private void type(String text) {
        input().setText(text);
        key(KeyEvent.KEYCODE_ENTER);
    }

    private CharSequence row(String name, String text) {
        MessageListAdapter list = pages().getItemAdapter(name);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            CharSequence line = ((TextView) list.getView(i, null, pager())).getText();
            if (line.toString().contains(text)) {
                return line;
            }
        }
        return null;
    }

    private CharSequence await(String name, String text) {
        idleUntil(text, () -> row(name, text) != null);
        return row(name, text);
    }

    private void menu(int id) {
        fragment().onOptionsItemSelected(new RoboMenuItem(id));
    }

    private Menu prepared() {
        a.invalidateOptionsMenu();
        idleUntil("menu", () -> true);
        return a.getToolbar().getMenu();
    }

    private ViewGroup strip() {
        for (int i = 0; ; i++) {
            if (a.getToolbar().getChildAt(i) instanceof ConversationTabLayout) {
                return (ViewGroup) ((ViewGroup) a.getToolbar().getChildAt(i)).getChildAt(0);
            }
        }
    }

    private void show(String name) {
        pager().setCurrentItem(pages().getPositionByName(name));
    }

    @Test
    public void tabs() throws Exception {
        a = connect();
        String r2 = room + "b";
        try (IrcClient o = new IrcClient("o" + nick)) {
            o.send("PRIVMSG " + nick + " :oi");
            idleUntil("private tab", () -> pages().getPositionByName("o" + nick) > 0);
            o.send("PRIVMSG " + nick + " :de novo");
            await("o" + nick, "de novo");
            TextView tab = (TextView) strip().getChildAt(2);
            assertEquals("Servidor" + room + "o" + nick, "" + ((TextView) strip().getChildAt(0)).getText() + ((TextView) strip().getChildAt(1)).getText() + tab.getText());
            assertEquals(0xffb3e5fc, tab.getCurrentTextColor());
            assertEquals(2, server().getConversation("o" + nick).getNewMentions());
            tab.performClick();
            assertEquals(2, pager().getCurrentItem());
            assertEquals(0, server().getConversation("o" + nick).getNewMentions());
            assertEquals(0xffffffff, tab.getCurrentTextColor());
            menu(R.id.close);
            assertEquals(-1, pages().getPositionByName("o" + nick));
            assertEquals(2, strip().getChildCount());
        }
        show(room);
        assertFalse(prepared().findItem(R.id.close).isVisible());
        service.getConnection(1).joinChannel(r2);
        idleUntil("room 2", () -> pages().getPositionByName(r2) > 0);
        show(r2);
        assertTrue(prepared().findItem(R.id.close).isVisible());
        menu(R.id.close);
        idleUntil("parted", () -> pages().getPositionByName(r2) == -1);
        service.getConnection(1).joinChannel(r2);
        idleUntil("room 2 again", () -> pages().getPositionByName(r2) > 0);
        show(room);
        service.getConnection(1).partChannel(r2);
        idleUntil("parted again", () -> pages().getPositionByName(r2) == -1);
        assertEquals(room, pages().getPageTitle(pager().getCurrentItem()));
        show("");
        menu(R.id.close);
        assertEquals(a.getString(R.string.close_server_window), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sending() throws Exception {
        prefs().edit().putString("cor_texto", "4").putString("cor_fundo_texto", "8").putBoolean("negrito", true).commit();
        a = connect();
        try (IrcClient o = new IrcClient("o" + nick)) {
            o.send("JOIN " + room);
            await(room, "o" + nick);
            type("oi :)");
            o.expect("PRIVMSG " + room + " :\u00034,08\u0002oi :)");
            Spanned line = (Spanned) await(room, "oi \uD83D\uDE03");
            int at = line.toString().indexOf("oi");
            assertEquals(0xffff0000, line.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor());
            assertTrue(line.getSpans(at, at + 1, StyleSpan.class).length > 0);
            input().setText("tchau");
            a.findViewById(R.id.send).performClick();
            o.expect(":\u00034,08\u0002tchau");
        }
        show("");
        type("nada");
        await("", a.getString(R.string.chat_only_form_channel));
        show(room);
        server().setMayReconnect(false);
        service.getConnection(1).disconnect();
        idleUntil("disconnected", () -> !server().isConnected());
        menu(R.id.favoritar);
        await(room, a.getString(R.string.message_not_connected));
    }

    @Test
    public void commands() throws Exception {
        a = connect();
        String o = "o" + nick;
        try (IrcClient c = new IrcClient(o)) {
            c.send("JOIN " + room);
            await(room, o);
            type("/raw PRIVMSG " + o + " :cru");
            c.expect(":cru");
            type("/quote NOTICE " + o + " :aviso");
            c.expect("NOTICE " + o + " :aviso");
            type("/me acena");
            c.expect("\u0001ACTION acena\u0001");
            type("/msg " + o + " oi");
            c.expect("PRIVMSG " + o + " :oi");
            for (String e : new String[] {"/nick", "/raw", "/msg " + o}) {
                type(e);
                await(room, a.getString(R.string.irc_falta_argumento, e.split(" ")[0]));
            }
            type("/nick n" + nick);
            c.expect("NICK :n" + nick);
            menu(R.id.favoritar);
            await("", "FAVORITAR");
            type("/quit");
            c.expect("QUIT");
        }
        idleUntil("disconnected", () -> server().isDisconnected());
    }

    @Test
    public void scrollbackAndNicks() throws Exception {
        a = connect();
        try (IrcClient x = new IrcClient("a" + nick); IrcClient y = new IrcClient("b" + nick); IrcClient z = new IrcClient("bb" + nick)) {
            for (IrcClient c : new IrcClient[] {x, y, z}) c.send("JOIN " + room);
            idleUntil("users", () -> service.getConnection(1).getUsersAsStringArray(room).length == 4);
            type("um");
            type("dois");
            key(KeyEvent.KEYCODE_DPAD_UP);
            key(KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(input().getText().toString().endsWith("um"));
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(input().getText().toString().endsWith("dois"));
            input().setText("a");
            a.findViewById(R.id.usuarios).performClick();
            assertEquals("a" + nick + ": ", input().getText().toString());
            input().setText("b");
            a.findViewById(R.id.send).performLongClick();
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(UsersActivity.class.getName(), pick.getComponent().getClassName());
            assertEquals(2, pick.getStringArrayExtra("users").length);
            fragment().onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("user", "bb" + nick));
            assertEquals("bb" + nick + ": ", input().getText().toString());
            input().setText("bb");
            key(KeyEvent.KEYCODE_SEARCH);
            assertEquals("bb" + nick + ": ", input().getText().toString());
        }
    }

    @Test
    public void emoji() throws Exception {
        a = connect();
        a.findViewById(R.id.smiley).performClick();
        GridView grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        grid.performItemClick(null, 0, 0);
        assertEquals("\uD83D\uDE00", input().getText().toString());
    }

    @Test
    public void menu() throws Exception {
        a = connect();
        String o = "o" + nick;
        menu(R.id.notify);
        try (IrcClient c = new IrcClient(o)) {
            c.send("JOIN " + room);
            c.send("PRIVMSG " + room + " :ola");
            idleUntil("notification", () -> shadowOf((android.app.NotificationManager) a.getSystemService("notification")).size() > 0);
            c.send("PRIVMSG " + nick + " :oi");
            idleUntil("private tab", () -> pages().getPositionByName(o) > 0);
            show(o);
            menu(R.id.whois);
            await(o, "inativo");
            await("", o + " ~");
        }
    }

    @Test
    public void renderingAndScrollbackRules() {
        Spanned l = (Spanned) new Message("\u0002b\u0002n\u00034,12c\u000fr\u00033,x\u0003y\u0003123").render(app);
        String t = l.toString(), got = "";
        for (int i = t.indexOf("bncr"); i < t.length(); i++) {
            got += t.charAt(i) + ":";
            for (Object o : l.getSpans(i, i + 1, Object.class)) {
                got += o instanceof StyleSpan ? "B" : o instanceof ForegroundColorSpan ? Integer.toHexString(((ForegroundColorSpan) o).getForegroundColor())
                        : o instanceof BackgroundColorSpan ? "/" + Integer.toHexString(((BackgroundColorSpan) o).getBackgroundColor()) : "";
            }
            got += " ";
        }
        assertEquals("b:B n: c:ffff0000/ff0000fc r: ,:ff009300 x:ff009300 y: 3:ff0000fc ", got);
        Scrollback s = new Scrollback();
        assertNull(s.goBack());
        assertNull(s.goForward());
        s.addMessage("a");
        s.addMessage("b");
        assertEquals("b", s.goBack());
        assertEquals("a", s.goBack());
        assertNull(s.goBack());
        assertEquals("b", s.goForward());
        assertNull(s.goForward());
        assertEquals("b", s.goBack());
    }
}
