/*
 * Drives MainActivity through its drawer, server overview, settings and radio player under
 * Robolectric, using the harness's real IRCService and local IRC server. Each test prepares
 * preferences through start, launches, then acts on views and checks UI text, preferences, shadows
 * or server status. idle runs the main looper so posted work and broadcasts land before the
 * asserts.
 */
package org.dratatro.activity;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.*;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.*;
import android.widget.*;
import co.mobiwise.library.radio.RadioManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.dratatro.AppHarness;
import org.dratatro.Dratatro;
import org.dratatro.R;
import org.dratatro.model.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class MainActivityTest extends AppHarness {
    /**
     * Same host and default port as the local site, and the data source the radio test registers
     * media info for.
     */
    static final String URL = "http://127.0.0.1:8765/radio.mp3";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The drawer's first server label, whose text reads the nick plus (Online) or (Offline).
     */
    static TextView row(MainActivity a) {
        return (TextView) ((ViewGroup) a.findViewById(R.id.server_container)).getChildAt(0);
    }

    static int panel(MainActivity a) {
        // The radio panel's layout width: the tests read 0 as hidden and -1, MATCH_PARENT, as
        // shown.
        return a.findViewById(R.id.radio).getLayoutParams().width;
    }

    MainActivity start(boolean server, boolean player, String url) throws Exception {
        // Terms are pre-accepted so no terms dialog appears; player and url fill the radio
        // preferences read at launch.
        prefs().edit().putString("termos", "sim").putBoolean("player_radio", player).putString("radio", url).commit();
        if (server) {
            Dratatro.getInstance().saveServer("127.0.0.1", 6667, nick, "", room);
        }
        return launch();
    }

    @Test
    public void termsDialog() throws Exception {
        launch();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Termos de Uso", shadowOf(d).getTitle());
        // Declining exits with status 0; exitStatus keeps the JVM alive so the test can relaunch.
        assertEquals(0, exitStatus(() -> { d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle(); }));
        MainActivity a = launch();
        AlertDialog d2 = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With the terms still unset each launch shows a fresh dialog, and the drawer stays closed
        // behind it.
        assertNotSame(d, d2);
        assertFalse(((DrawerLayout) a.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START));
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d2.isShowing());
        assertEquals("sim", prefs().getString("termos", ""));
        launch();
        // Once accepted, a launch shows no new dialog, so the latest one is still d2.
        assertSame(d2, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addServerFromTheDrawer() throws Exception {
        MainActivity a = start(false, false, "");
        a.findViewById(R.id.add_server).performClick();
        assertEquals(AddServerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.drawer_empty_servers).performClick();
        AddServerActivity f = Robolectric.buildActivity(AddServerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Blank host and empty nick are both refused with a toast; only the third pair saves and
        // finishes the form, so the check before each click proves nothing was saved early.
        for (String[] v : new String[][] {{" ", nick}, {"127.0.0.1", ""}, {"127.0.0.1", nick}}) {
            ((EditText) f.findViewById(R.id.host)).setText(v[0]);
            ((EditText) f.findViewById(R.id.nickname)).setText(v[1]);
            ((EditText) f.findViewById(R.id.room)).setText(room);
            assertFalse(prefs().contains("host") || f.isFinishing());
            f.findViewById(R.id.save).performClick();
        }
        assertEquals("Preencha o servidor e o apelido", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(f.isFinishing());
        // The form stores port 6667 and the room; a relaunch lists the server and hides the
        // empty-list entry.
        assertEquals(6667, prefs().getInt("port", 0));
        assertEquals(room, prefs().getString("sala_selecionada", ""));
        a = launch();
        assertEquals(nick + " (Offline)", row(a).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.drawer_empty_servers).getVisibility());
    }

    @Test
    public void overviewAndDrawer() throws Exception {
        MainActivity a = start(true, false, "");
        View r = ((ViewGroup) a.findViewById(R.id.server_list)).getChildAt(0);
        assertEquals("127.0.0.1 " + nick + " Desconectado", text(r, R.id.title) + " " + text(r, R.id.nickname) + " " + text(r, R.id.status));
        assertEquals(nick + " (Offline)", row(a).getText().toString());
        assertEquals("Conectar", text(a.findViewById(R.id.drawer), R.id.conexao));
        // Tapping the overview row connects; the label turns Online only once the IRC thread
        // reports it, then takes the connected color while the drawer label switches to leave.
        r.performClick();
        idleUntil("online", () -> row(a).getText().toString().equals(nick + " (Online)"));
        // The conversation fragment's tag carries the server id 1.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("fragment_conversation-1"));
        assertEquals(a.getColor(R.color.connected), row(a).getCurrentTextColor());
        assertEquals(a.getString(R.string.sair), text(a.findViewById(R.id.drawer), R.id.conexao));
    }

    @Test
    public void overviewStatusFollowsBroadcasts() throws Exception {
        MainActivity a = start(true, false, "");
        // Labels indexed by status 0 to 3; counting down from 3 changes the status at every step,
        // so each broadcast must refresh the row.
        String[] t = {"Desconectado", "Conectando", "Conectado", "Conectando"};
        for (int i = 3; i >= 0; i--) {
            server().setStatus(i);
            app.sendBroadcast(Broadcast.createServerIntent(Broadcast.SERVER_STATUS, 1));
            idle();
            assertEquals(t[i], text(a.findViewById(R.id.server_list), R.id.status));
        }
    }

    @Test
    public void connectionLabelBackAndLinks() throws Exception {
        MainActivity a = start(true, false, "");
        a.findViewById(R.id.conexao).performClick();
        // The click sets status 3 at once, before the worker thread runs.
        assertEquals(3, server().getStatus());
        synchronized (service) { // the worker thread waits here, so status 1 stays visible
            idleUntil("status 1", () -> server().getStatus() == 1);
        }
        idleUntil("the room", () -> server().isConnected() && server().getConversation(room) != null);
        try (IrcClient o = new IrcClient("o" + nick)) {
            o.send("JOIN " + room);
            // 366 ends the server's name list, so the other user is in the room before the app
            // quits.
            o.expect("366");
            // Leaving while connected exits with status 1 after sending QUIT, which the other user
            // sees.
            assertEquals(1, exitStatus(() -> a.onConexao(null)));
            o.expect(" QUIT ");
        }
        assertEquals(0, server().getStatus());
        MainActivity b = launch();
        DrawerLayout d = b.findViewById(R.id.drawer);
        d.openDrawer(GravityCompat.START, false);
        idle();
        // The first back closes the open drawer instead of leaving; idling a second and
        // computeScroll finish its closing animation.
        b.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.computeScroll();
        idle();
        assertFalse(d.isDrawerOpen(GravityCompat.START) || shadowOf(b).isTaskMovedToBack());
        // With the drawer closed, back moves the task to the background.
        b.onBackPressed();
        assertTrue(shadowOf(b).isTaskMovedToBack());
        // Each info link view is clickable and holds exactly one URL span.
        for (int id : new int[] {R.id.termos, R.id.privacy, R.id.ajuda, R.id.registrar, R.id.site, R.id.cuidado, R.id.perfis, R.id.buscar_nick}) {
            TextView t = b.findViewById(id);
            assertTrue(t.getMovementMethod() instanceof LinkMovementMethod);
            assertEquals(1, ((Spanned) t.getText()).getSpans(0, t.length(), URLSpan.class).length);
        }
    }

    @Test
    public void settingsChangeTheReaders() throws Exception {
        MainActivity a = start(false, false, "");
        a.onSettings(null);
        idle();
        assertEquals("Configurações do Chat", a.getToolbar().getTitle());
        assertEquals(a.getColor(R.color.white), ((ColorDrawable) a.findViewById(R.id.container).getBackground()).getColor());
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("fragment_settings");
        // Each click flips one checkbox preference, so the asserts below give the state after
        // exactly one flip.
        for (String k : "player_radio auto_cap_sentences ime_extract reconnect notificar privado negrito adulto".split(" ")) {
            f.findPreference(k).performClick();
        }
        ((EditTextPreference) f.findPreference("radio")).setText(URL);
        ((ListPreference) f.findPreference("history_size")).setValue("10");
        ((ListPreference) f.findPreference("cor_texto")).setValue("4");
        ((ListPreference) f.findPreference("cor_fundo_texto")).setValue("8");
        // Settings reads the same shared preferences, so the changes show without relaunching.
        Settings s = new Settings(a);
        assertTrue(s.isPlayerRadio() && s.autoCapSentences() && s.isPrivado() && s.isNegrito() && prefs().getBoolean("adulto", false));
        assertFalse(s.imeExtract() || s.isReconnectEnabled() || s.isNotificar());
        assertEquals("10 4 8", s.getHistorySize() + " " + s.getCorTexto() + " " + s.getCorFundoTexto());
        // The panel is sized only at launch: it stays hidden in this activity and shows in the
        // next one.
        assertEquals(0, panel(a));
        // Leaving settings for the overview restores the app title.
        a.onOverview(null);
        idle();
        assertEquals("Chat Namoro", a.getToolbar().getTitle());
        assertEquals(-1, panel(launch()));
    }

    @Test
    public void radioPanelNeedsPlayerAndUrl() throws Exception {
        // Either the player switch or the URL alone leaves the panel hidden.
        assertEquals(0, panel(start(false, true, "")));
        assertEquals(0, panel(start(false, false, URL)));
    }

    @Test
    public void radioPlayStopAndVolume() throws Exception {
        // Registers a 60 s stream for URL so the shadow player can prepare it without network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        MainActivity a = start(false, true, URL);
        View play = a.findViewById(R.id.radio_play);
        play.performClick();
        // A second play click must not create another player.
        play.performClick();
        idle();
        assertEquals(1, players.size());
        assertEquals(State.STARTED, players.get(0).getState());
        a.findViewById(R.id.radio_stop).performClick();
        // Stop releases the player, leaving it in END.
        assertEquals(State.END, players.get(0).getState());
        ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(5);
        // The seek bar sets the music stream volume directly to its progress.
        assertEquals(5, a.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(RadioManager.getService());
        // Destroying the activity stops the radio service and unregisters the activity as a
        // listener, read through the private listeners field.
        getInstrumentation().callActivityOnDestroy(a);
        assertNull(RadioManager.getService());
        Field listeners = RadioManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(RadioManager.with(a))).contains(a));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity a = start(false, false, "");
        a.onSettings(null);
        idle();
        a.onAbout(null);
        idle();
        // Opening About closes the settings fragment first.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_settings"));
        AboutActivity b = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ArrayList<View> v = new ArrayList<>();
        b.getWindow().getDecorView().findViewsWithText(v, "Chat Namoro", View.FIND_VIEWS_WITH_TEXT);
        b.getWindow().getDecorView().findViewsWithText(v, "25.0", View.FIND_VIEWS_WITH_TEXT);
        // One view holds the app name and one the version.
        assertEquals(2, v.size());
    }
}
