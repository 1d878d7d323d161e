/*
 * Base for Robolectric tests that run the real app against a local IRC server. launch wires the
 * real IRCService binder into bindService and starts MainActivity, connect stores a server and
 * waits for its room tab, and quitIrc disconnects after each test. idleUntil bridges the IRC
 * worker threads and the main looper by idling and polling, and exitStatus captures System.exit
 * calls. IrcClient acts as a second user over a raw socket, so tests can check what the app
 * actually sends.
 */
package org.dratatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.dratatro.activity.MainActivity;
import org.dratatro.fragment.ConversationFragment;
import org.dratatro.irc.IRCService;
import org.dratatro.model.Server;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as Android would under Robolectric: the real IRCService's binder is handed to
 * bindService, the IRC server is ngircd on 127.0.0.1:6667 and the site is the stand-in of stubs/site.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * A remainder below 2e9 written in base 36 has at most six digits, since 36^6 exceeds 2e9, so
     * the nick stays short; e.g. a remainder of 35 gives "tz".
     */
    protected final String nick = "t" + Long.toString(System.nanoTime() % 2000000000L, 36);
    protected final String room = "#s" + nick;
    protected IRCService service;

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("myPrefs", 0);
    }

    protected Server server() {
        return Dratatro.getInstance().getServerById(1);
    }

    protected ConversationFragment fragment() {
        return server().fragment;
    }

    /** Idles the main looper (which delivers the broadcasts of the IRC threads) until the condition holds */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // The condition is checked before the deadline, so one already true returns at once; the
        // 50 ms sleep gives the IRC threads time to work between idles.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected MainActivity launch() throws IOException {
        SiteRouting.install();
        // The service is created and its binder registered before the activity is built, so the
        // bindService made during setup connects to this same instance.
        service = Robolectric.buildService(IRCService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IRCService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Agrees to the terms, adds server 1 (ngircd) with its room and connects through the drawer's label */
    protected MainActivity connect() throws IOException {
        // Accepting the terms first keeps the terms dialog from blocking the start.
        prefs().edit().putString("termos", "sim").commit();
        Dratatro.getInstance().saveServer("127.0.0.1", 6667, nick, "", room);
        MainActivity activity = launch();
        activity.onConexao(null);
        // Connecting is asynchronous: the tab exists only after the server reports connected, the
        // fragment is attached and the room's conversation is created.
        idleUntil("the room's tab", () -> server().isConnected() && fragment() != null
                && server().getConversation(room) != null);
        return activity;
    }

    @After
    public void quitIrc() {
        if (service != null && server() != null) {
            // Reconnecting is turned off before the disconnect, so the disconnect is not followed
            // by a new connection attempt.
            server().setMayReconnect(false);
            service.getConnection(1).disconnect();
        }
    }

    /** Runs the action and returns the status it passed to System.exit, which is kept from ending the tests */
    @SuppressWarnings("removal")
    protected static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Stays -1 when the action never calls System.exit.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets the finally block put the previous manager
            // back.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the exit was stopped
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /** Another user: a plain IRC client on ngircd */
    protected static class IrcClient implements Closeable {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;

        public IrcClient(String nick) throws IOException {
            socket = new Socket("127.0.0.1", 6667);
            // The 15 s read timeout makes expect fail with a timeout instead of hanging when a
            // line never arrives.
            socket.setSoTimeout(15000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            out = socket.getOutputStream();
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick);
            // Blocks until the server's 001 welcome reply, so the client is registered before a
            // test uses it.
            expect(" 001 ");
        }

        public void send(String line) throws IOException {
            // IRC lines end in CRLF; flushing sends each line at once.
            out.write((line + "\r\n").getBytes(UTF_8));
            out.flush();
        }

        /** Reads lines until one holds the text */
        public String expect(String text) throws IOException {
            // Non-matching lines are read and dropped, so a later expect sees only lines after
            // this match; end of stream raises EOFException naming the text.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.contains(text)) {
                    return line;
                }
            }
            throw new EOFException(text);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
