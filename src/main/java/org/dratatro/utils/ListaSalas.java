/*
 * Activity that shows a searchable spinner of chat rooms loaded from a JSON list and opens it
 * automatically once loaded. onCreate needs server 1 with its binder and service, and borrows that
 * server's context and view. It sets an empty adapter and posts a runnable that shows a modal
 * progress dialog and starts a worker thread. The worker refreshes the list cached on the server
 * once that cache has expired, hides adult rooms unless the "adulto" preference is set, labels
 * each room as "channel (users)" and swaps in the new adapter on the UI thread. Leaving the screen
 * closes the dialog and finishes the activity.
 */
package org.dratatro.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.model.Server;

public class ListaSalas extends Activity {

    private ProgressDialog progressDialog;
    private Context context;
    private Handler mHandler = new Handler();
    private Runnable runnable;
    private SearchableSpinner2 lista_salas;
    private Server server;
    private View view;
    private ArrayList<String> salas = new ArrayList<>();

    @Override
    public void onPause(){
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing()){
                // Errors from dismissing, for example when the dialog's window is already gone,
                // are ignored so finish still runs.
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lista_salas);
        // The cached list and its expiry live on this shared server object, so they outlast this
        // activity.
        server = Dratatro.getInstance().getServerById(1);
        if(server!=null && server.binder!=null && server.binder.getService()!=null) {
            context = server.context;
            view = server.view;
        } else {
            // Without a usable server the layout shows but no list is ever loaded.
            return;
        }

        lista_salas = (SearchableSpinner2) findViewById(R.id.lista_salas2);
        lista_salas.setTitle(getString(R.string.escolha_uma_sala));
        lista_salas.setPositiveButton(getString(R.string.fechar));

        // Starts with an empty adapter; the list filled on the worker thread is set on the UI thread
        // once loading ends.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, salas);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        lista_salas.setAdapter(adapter);

        runnable = new Runnable() {

            @Override
            public void run() {
                // Not cancelable, so the user cannot close it while the list loads.
                progressDialog = ProgressDialog.show(context, "Lista de salas", "Por favor, "+context.getString(R.string.aguarde), false, false);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            URL url;
                            // a lista de salas fica em cache por 60 segundos
                            if(server.tempo < (System.currentTimeMillis() / 1000)) {
                                url = new URL("https://www.chat-rooms.example/rooms.json");
                                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                                // Only the first line of the response is read, so the whole JSON
                                // array must be on one line.
                                String inputLine = in.readLine();
                                in.close();
                                // Malformed JSON throws and lands in the catch below, which also
                                // resets the expiry.
                                server.cache_lista_salas = new JSONArray(inputLine);
                                // Example: at 1700000000 s the expiry becomes 1700000060, and
                                // opens before then reuse cache_lista_salas.
                                server.tempo = (System.currentTimeMillis() / 1000)+60;
                            }
                            JSONArray u = server.cache_lista_salas;
                            SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
                            // Defaults to false, so adult rooms stay hidden unless the preference
                            // was set.
                            Boolean adulto = myPrefs.getBoolean("adulto", false);
                            final ArrayList<String> lista = new ArrayList<>();
                            for (int i = 0; i < u.length(); i++) {
                                String canal = u.getJSONObject(i).getString("channel");
                                // Each entry needs "channel", "adult" and "users"; a missing key
                                // throws and drops the whole list.
                                Boolean adult = u.getJSONObject(i).getBoolean("adult");
                                // An adult room is listed only when the preference is on; others
                                // are always listed.
                                if(adulto || !adult) {
                                    // Example: {"channel":"#sala","users":12} becomes "#sala
                                    // (12)".
                                    lista.add(canal + " (" + u.getJSONObject(i).getString("users") + ")");
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                    // A new adapter replaces the empty one set in onCreate.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, lista);
                                    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                    lista_salas.setAdapter(adapter);
                                    // Feeds the spinner a synthetic ACTION_UP event
                                    // at coordinates 1,1 through onTouch, in place of
                                    // a user tap.
                                    lista_salas.onTouch(view, MotionEvent.obtain(1,1,MotionEvent.ACTION_UP,1,1,1));
                                }
                            });
                        } catch (Exception e) {
                            // Resetting the expiry to 0 makes the next open download the list
                            // again instead of reusing a bad cache.
                            server.tempo=0;
                            if (progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            finish();
                            onDestroy();
                        }
                    }
                }).start();
            }
        };
        // The dialog and download start after onCreate returns, on the UI thread.
        mHandler.post(runnable);
    }
}
