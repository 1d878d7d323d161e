/*
 * Shows one chat user's nickname above a list of actions for that user, and returns the chosen
 * action to the caller. onCreate reads the "user", "mascara" and "meunick" extras. It then checks
 * whether the user's mascara is blocked on connection 1, and picks the action adapter from that
 * result and from "meunick". A background thread downloads the user's picture and hands it to the
 * UI thread to show above the nickname. A click on a row ends the activity with that row's id and
 * the nickname as the result.
 */
package org.dratatro.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.adapter.UserActionListAdapter;
import org.dratatro.adapter.NonOperatorUserActionListAdapter;
import org.dratatro.irc.IRCConnection;

/**
 * Activity allowing the user to choose what action should be performed
 * on specified nickname.
 */
public class UserActivity extends ListActivity {
	private String              nickname;
	private String              mascara;
	private String              apelido;
	private String              nome;
	private String              facebook;
	private String              url_brazink;
	private Bitmap              bmp;
	/**
	 * Counts 30-second buckets: at 90,000 ms since the epoch this is 3, so the query string of
	 * url_brazink stays the same within each 30-second span and changes from one span to the next.
	 */
	private long                unix_timestamp = System.currentTimeMillis() / 30000L;
	private Drawable            d;
    private boolean             checado = false;
 
	@Override
	public void onDestroy() {
	    super.onDestroy();

	    // Frees the downloaded bitmap's pixel memory when the activity goes away; the null and
	    // isRecycled checks keep a missing or already recycled bitmap from being touched.
	    if (this.bmp!=null && !this.bmp.isRecycled()) {
	    	this.bmp.recycle();
	    	this.bmp = null;
	    }
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		nickname    = getIntent().getStringExtra("user");
		mascara     = getIntent().getStringExtra("mascara");
		// Removes every "!", "~", "&", "@", "%" and "+" anywhere in the nickname, not only a
		// leading one, so "@Ana" becomes "Ana".
		apelido     = nickname.replaceAll("(!|~|&|@|%|\\+)","");
		url_brazink = "https://chat.example/chat/u/"+apelido.toLowerCase()+".jpg?i="+unix_timestamp;
		boolean bloqueado;
		String meunick  =  getIntent().getStringExtra("meunick");
		bloqueado       =  false;
		try {
			IRCConnection conexao =  Dratatro.getInstance().getServerById(1).binder.getService().getConnection(1);
			// Looks up the user's mascara by apelido and marks the user blocked if that mascara is
			// a key of mascara_bloqueada; any exception on the way, such as a missing server or
			// connection, is swallowed and leaves bloqueado false.
			if (conexao.mascara_bloqueada.containsKey(conexao.mascara.get(apelido))){
				bloqueado = true;
			}

		}catch (Exception e){

		}
		setContentView(R.layout.user);
		// The "meunick" extra must be present; the value "0" selects NonOperatorUserActionListAdapter
		// instead of the standard action list.
		if (meunick.equals("0")){
			setListAdapter(new NonOperatorUserActionListAdapter(bloqueado));
		}else{
			setListAdapter(new UserActionListAdapter(bloqueado));
		}

        ((TextView) findViewById(R.id.nickname)).setText(nickname);

        // Thread to load & show user image
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (!checado){
                        URL urlConnection;
                        try {
                            urlConnection = new URL(url_brazink);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            InputStream stream = urlConnection.openConnection().getInputStream();
                            bmp = BitmapFactory.decodeStream( stream,null,options );
                            stream.close();
                            d = new BitmapDrawable(getResources(), bmp);
                            // Sizes the drawable at a third of the bitmap's pixel size, taken as
                            // dp: a 300x240 image gives 100x80 dp, which is 200x160 px on a 2.0
                            // density screen; the float result is truncated.
                            int nh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmp.getWidth()/3, getResources().getDisplayMetrics());
                            int nv = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmp.getHeight()/3, getResources().getDisplayMetrics());
                            d.setBounds(0, 0, nh, nv);
                            // checado is set only after a bitmap with a positive height has been
                            // decoded, and only then is the image posted to the UI.
                            if (bmp.getHeight() > 0) {
                                checado = true;
                            }
                        } catch (IOException e) {
                            ;
                        }
                        if (checado){
                            // Views may be changed only on the UI thread, so the drawable is
                            // applied there, placed on top of the nickname text.
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.nickname)).setGravity(Gravity.CENTER_HORIZONTAL);
                                    ((TextView) findViewById(R.id.nickname)).setCompoundDrawables(null,d,null,null);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
        Intent result = new Intent();
        // The caller gets the clicked row's id as "action" and the nickname back as "user".
        result.putExtra("action", (int) id);
        result.putExtra("user", nickname);
	    
        setResult(RESULT_OK, result);

        finish();
	}
}
