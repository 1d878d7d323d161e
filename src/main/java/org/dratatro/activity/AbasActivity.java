/*
 * Shows the open conversation names passed in the intent's "users" extra in a searchable spinner
 * dialog, labelling each with its unread mention count or a blocked marker. onCreate looks up
 * server 1 and its service, relabels the names, sorts them and binds them to the spinner. It then
 * posts a runnable that rebinds the adapter on the UI thread and sends a synthetic touch so the
 * list opens by itself. onPause dismisses any progress dialog and finishes, so the activity never
 * stays open behind another screen.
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

import com.toptoche.searchablespinnerlibrary.SearchableSpinner3;

import java.util.Arrays;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.irc.IRCConnection;
import org.dratatro.model.Conversation;
import org.dratatro.model.Server;

/**
 * Lista as abas abertas, marcando as que têm mensagens novas ou usuários bloqueados
 */
public class AbasActivity extends Activity {
	private Server server;
	private View view;
	private Context context;
	private ProgressDialog progressDialog;
	private Handler mHandler = new Handler();
	private String[] abas;
	private Runnable runnable;
	private SearchableSpinner3 lista_abas;
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {}
		// Finishing on pause means each launch rebuilds the list from its intent instead of
		// showing stale labels.
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.lista_abas);
		server = Dratatro.getInstance().getServerById(1);
		// Sem conexão pronta não há abas para listar
		if(server == null || server.binder == null || server.binder.getService() == null){
			return;
		}
		context = server.context;
		view = server.view;
		Bundle extras = getIntent().getExtras();
		abas = extras.getStringArray("users");
		for(int i=0;i<abas.length;i++){			
			String aba = abas[i];
			Conversation conversa = null;
            // Any lookup that throws leaves that entry as its plain name and moves on to the next.
            try {
                conversa = Dratatro.getInstance().getServerById(1).getConversation(aba);
                if(conversa != null && conversa.getNewMentions() > 0){
	            	abas[i] = aba+" ("+conversa.getNewMentions()+" mensagens)";
	           	}
                IRCConnection conexao = Dratatro.getInstance().getServerById(1).binder.getService().getConnection(1);
                // A name without a leading # is a private chat; it is flagged when its mask from
                // conexao.mascara is a key of mascara_bloqueada. The label is built from the raw
                // name, so it replaces a mention label set just above: "ana (3 mensagens)" becomes
                // "ana (bloqueado)".
                if(!aba.startsWith("#") && (conexao.mascara_bloqueada.containsKey(conexao.mascara.get(aba)))){
	            	abas[i] = aba+" (bloqueado)";
	           	}
			}catch(Exception e){}
		}
		// Sorting runs after labelling, so it orders the displayed text by String's natural order;
		// '#' sorts before letters, so channels come first.
		Arrays.sort(abas);
		lista_abas = (SearchableSpinner3) findViewById(R.id.lista_abas);
		// The count in the title is the number of entries passed in, whatever their labels.
		lista_abas.setTitle(abas.length+" Abas Abertas");
		lista_abas.setPositiveButton(getString(R.string.fechar));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),  
	                android.R.layout.simple_spinner_item, abas);
		adapter.setDropDownViewResource (android.R.layout.select_dialog_singlechoice);
		lista_abas.setAdapter(adapter);
		
		// The outer thread only hands work back to the UI thread, where the adapter and the
		// spinner must be touched.
		runnable = new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	runOnUiThread(new Runnable() {
            					@Override
            					public void run() {
                           				 ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),  
                       				                android.R.layout.simple_spinner_item, abas);
                       					adapter.setDropDownViewResource (android.R.layout.select_dialog_singlechoice);
                       					lista_abas.setAdapter(adapter);
                       					// Toque simulado para abrir a lista automaticamente
                       					lista_abas.onTouch(view, MotionEvent.obtain(1, 1, MotionEvent.ACTION_UP, 1, 1, 1));
            					}
            				});
                        } catch (Exception e) {
                        	if (progressDialog != null && progressDialog.isShowing()) {
                    			progressDialog.dismiss();
                    		}
                        	finish();
                        	onDestroy();
                        }
                    }
                    
                }).start();
            }
        };
        // The field handler belongs to the main thread, so posting delays the auto-open until
        // onCreate has returned and the layout is attached.
        mHandler.post(runnable);
	}	
}
