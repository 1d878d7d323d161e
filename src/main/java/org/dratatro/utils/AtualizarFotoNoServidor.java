/*
 * Starts a background thread that sends the old and new values, each URL-encoded as UTF-8, to a
 * server endpoint. When the first response line is exactly "1", it stores the new value under
 * "mascara" in the service's private "myPrefs" preferences. The constructor returns at once, and
 * nothing reports the outcome to the caller.
 */
package org.dratatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.dratatro.irc.IRCService;

public class AtualizarFotoNoServidor {

    public AtualizarFotoNoServidor(IRCService service, String antigo, String novo) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("https://chat-site.example/mv9.php?antigo="+URLEncoder.encode(antigo, "UTF-8")+"&novo="+URLEncoder.encode(novo, "UTF-8"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                    String input = in.readLine();
                    in.close();
                    // An empty response (null line) or any other text leaves the stored value as
                    // it was.
                    if (input != null && input.equals("1")) {
                        SharedPreferences myPrefs = service.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = myPrefs.edit();
                        prefsEditor.putString("mascara", novo);
                        // commit blocks until written, which happens here on the worker thread
                        // rather than the UI thread.
                        prefsEditor.commit();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
