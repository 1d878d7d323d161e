/*
 * Keeps the application-wide list of IRC servers, built lazily from the "myPrefs" preferences and
 * rebuilt after the server form is saved. getServers reads the stored fields into at most one
 * Server with id 1. saveServer writes the fields and drops the cached list, so the next getServers
 * call reads them again. The static instance, set in onCreate, gives activities and services
 * access without a Context.
 */
package org.dratatro;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.dratatro.model.Authentication;
import org.dratatro.model.Identity;
import org.dratatro.model.Server;

/**
 * The application: holds the servers. The only server (id 1) is kept in the "myPrefs"
 * preferences and loaded from there at first use.
 */
public class Dratatro extends Application {
    private static Dratatro instance;
    private List<Server> servers;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Dratatro getInstance() {
        return instance;
    }

    public synchronized List<Server> getServers() {
        // The cached list is kept until saveServer clears it; an empty stored host yields an empty
        // list, not null.
        if (servers == null) {
            servers = new ArrayList<Server>();
            SharedPreferences myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
            String host = myPrefs.getString("host", "");
            if (!host.equals("")) {
                String nickname = myPrefs.getString("nickname", "");
                // The nickname fills nick, ident and real name alike; a missing port falls back to
                // 6667.
                servers.add(new Server(1, host, myPrefs.getInt("port", 6667), null,
                        new Identity(nickname, nickname, nickname),
                        new Authentication(myPrefs.getString("password", "")),
                        myPrefs.getString("sala_selecionada", "")));
            }
        }
        return servers;
    }

    public Server getServerById(int id) {
        for (Server server : getServers()) {
            if (server.getId() == id) {
                return server;
            }
        }
        // Null when no server has the id, for example any id other than 1, or any id at all when
        // the list is empty.
        return null;
    }

    /**
     * Stores the server form in myPrefs and makes it server 1.
     */
    public synchronized void saveServer(String host, int port, String nickname, String password, String room) {
        getSharedPreferences("myPrefs", MODE_PRIVATE).edit()
                .putString("host", host)
                .putInt("port", port)
                .putString("nickname", nickname)
                .putString("password", password)
                .putString("sala_selecionada", room)
                .commit();
        // commit writes synchronously before the cache is dropped, so the next getServers sees the
        // new values; Server objects already taken from the old list keep the old ones.
        servers = null;
    }
}
