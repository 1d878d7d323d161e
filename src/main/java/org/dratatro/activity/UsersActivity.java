/*
 * Shows a channel's users in a searchable spinner, ordered by rank. onCreate does its work only
 * when server 1 has a binder with a service. It reads the "users" array and "meunick" from the
 * intent, sorts the names, groups them by their first character and flattens the groups into one
 * array. Each entry is marked with its count of new mentions and with whether its mascara is
 * blocked. A posted runnable then rebuilds the adapter and opens the search dialog; the activity
 * finishes whenever it is paused.
 */
package org.dratatro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.irc.IRCConnection;
import org.dratatro.model.Conversation;
import org.dratatro.model.Server;

public class UsersActivity extends Activity {
    private String[]              users;
    private String                meunick;
    private Server                server;
    private ProgressDialog        progressDialog;
    private Context               context;
    private View                  view;
    private SearchableSpinner4    lista_usuarios;
    private Handler               mHandler           = new Handler();
    private Runnable              runnable;

    @Override
    public void onPause() {
        super.onPause();
        try{
            if (progressDialog != null && progressDialog.isShowing() ){
                progressDialog.dismiss();
            }
        }catch (Exception erro){

        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lista_users);
        server          = Dratatro.getInstance().getServerById(1);
        if (server!=null && server.binder!=null){
            if (server.binder.getService()!=null){
                context         = server.context;
                view            = server.view;
                Bundle bundle   = getIntent().getExtras();
                users           = bundle.getStringArray("users");
                // Sorting before grouping keeps each rank group in case-insensitive alphabetical
                // order, since the groups are filled in array order.
                Arrays.sort(users,String.CASE_INSENSITIVE_ORDER);
                ArrayList<String>  bots            = new ArrayList<String>();
                ArrayList<String>  donos           = new ArrayList<String>();
                ArrayList<String>  administradores = new ArrayList<String>();
                ArrayList<String>  operadores      = new ArrayList<String>();
                ArrayList<String>  suboperadores   = new ArrayList<String>();
                ArrayList<String>  voices          = new ArrayList<String>();
                ArrayList<String>  usuarios        = new ArrayList<String>();
                meunick  =  getIntent().getStringExtra("meunick");
                // Only the first character picks the group, and each branch then strips the
                // prefixes of lower ranks. For example, "~@Ana" goes to donos as "~Ana" and "@%Bo"
                // to operadores as "@Bo", while names with no known prefix go to usuarios
                // unchanged.
                for(int i=0;i<users.length;i++){
                    if (users[i].startsWith("!")){
                        bots.add(users[i].replaceAll("(~|&|@|%|\\+)",""));
                    }else if (users[i].startsWith("~")){
                        donos.add(users[i].replaceAll("(&|@|%|\\+)",""));
                    }else if (users[i].startsWith("&")){
                        administradores.add(users[i].replaceAll("(@|%|\\+)",""));
                    }else if (users[i].startsWith("@")){
                        operadores.add(users[i].replaceAll("(%|\\+)",""));
                    }else if (users[i].startsWith("%")){
                        suboperadores.add(users[i].replaceAll("(\\+)",""));
                    }else if (users[i].startsWith("+")){
                        voices.add(users[i]);
                    }else{
                        usuarios.add(users[i]);
                    }
                    // The raw entry is compared, so meunick becomes "0" only when the user's own
                    // nick appears bare or with a single "+"; any higher prefix leaves meunick
                    // unchanged.
                    if (users[i].equals(meunick) || users[i].equals("+"+meunick)){
                        meunick = "0";
                    }
                }
                List<String> lista = new ArrayList<String>();
                // The order of these addAll calls is the display order, from bots down to plain
                // users.
                lista.addAll(bots);
                lista.addAll(donos);
                lista.addAll(administradores);
                lista.addAll(operadores);
                lista.addAll(suboperadores);
                lista.addAll(voices);
                lista.addAll(usuarios);
                users = lista.toArray(new String[lista.size()]);
                for (int i=0;i<users.length;i++) {
                    // Lookups use the nick with every prefix removed and then lowercased, so
                    // "@Ana" is looked up as "ana".
                    String apelido = users[i].replaceAll("(!|~|&|@|%|\\+)","");apelido = apelido.toLowerCase();
                    try{
                        // Both lookups share one try block, so if the conversation lookup throws,
                        // the blocked check for that entry is skipped as well.
                        Conversation conversation  = Dratatro.getInstance().getServerById(1).getConversation(apelido);
                        if(conversation != null && conversation.getNewMentions() > 0){
                            // With 3 new mentions "Ana" is shown as "Ana (3 mensagens)", and a
                            // blocked user then also gets " (bloqueado)".
                            users[i] += " (" + conversation.getNewMentions()+" mensagens)";
                        }
                        IRCConnection conexao =  Dratatro.getInstance().getServerById(1).binder.getService().getConnection(1);
                        if (conexao.mascara_bloqueada.containsKey(conexao.mascara.get(apelido))){
                            users[i] += " (bloqueado)";
                        }

                    }catch (Exception e){

                    }
                }

                lista_usuarios = (SearchableSpinner4)findViewById(R.id.lista_users);
                lista_usuarios._searchableListDialog.meunick=meunick;
                lista_usuarios.setTitle(users.length+" Usuários");
                lista_usuarios.setPositiveButton(getString(R.string.fechar));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, users);
                adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                lista_usuarios.setAdapter(adapter);



                // The adapter is rebuilt on the UI thread, and a synthetic ACTION_UP touch
                // is sent to open the searchable dialog.
                runnable = new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                try{
                                    // The worker thread only posts back to the UI thread, where
                                    // the adapter and spinner are changed; the catch below sees
                                    // only failures of the posting itself, not of the posted work.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, users);
                                            adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                            lista_usuarios.setAdapter(adapter);
                                            // The event has down time and event time 1, position
                                            // (1,1) and meta state 1, and is passed to the spinner
                                            // together with the view taken from the server.
                                            lista_usuarios.onTouch(view,MotionEvent.obtain(1,1,MotionEvent.ACTION_UP,1,1,1));
                                        }
                                    });
                                }catch (Exception ex){
                                    if (progressDialog != null && progressDialog.isShowing() ){progressDialog.dismiss();}
                                    finish();
                                    onDestroy();
                                }
                            }
                        }).start();
                    }
                };
                // mHandler was created along with the activity on the main thread, so the runnable
                // runs there after onCreate returns.
                mHandler.post(runnable);
            }
        }
    }

}
