/*
 * Lists a channel's bans from the launching intent and lifts the one the user taps. onCreate
 * copies the "banidos" extra into an array, adds a header showing the count and binds the rows.
 * onItemClick reads the tapped row, takes its second line as the ban mask, queues "MODE channel -b
 * mask" on connection 1 of server 1 and closes.
 */
package org.dratatro.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.model.Server;

public class BanimentosActivity extends ListActivity implements
		OnItemClickListener {

	/**
	 * Set from the "canal" extra in onCreate and used as the target of the MODE line.
	 */
	String canal = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.users);
		getListView().setOnItemClickListener(this);
		Bundle extras = getIntent().getExtras();
		canal = extras.getString("canal");
		ArrayList<String> a_banidos = extras
				.getStringArrayList("banidos");
		String[] banidos = new String[a_banidos.size()];
		for (int i = 0; i < a_banidos.size(); i++) {
			banidos[i] = a_banidos.get(i);
		}
		TextView head = new TextView(this);
		head.setText(banidos.length + " banidos");
		head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		head.setGravity(Gravity.CENTER_HORIZONTAL);
		head.setPadding(5, 5, 5, 0);
		getListView().addHeaderView(head);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.banitem, banidos);
		getListView().setAdapter(adapter);
	}

	/**
	 * callback for clicks
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Position 0 is the count header added in onCreate, so taps on it are ignored; ban rows
		// start at 1.
		if (position == 0)
			return;

		// With a header present, the list's adapter wraps the ArrayAdapter and counts the header,
		// so position maps straight to the tapped ban.
		String antes = (String) getListView().getAdapter().getItem(position);
		String[] depois = antes.split("\n");
		// Each entry must contain a newline; the text after the first one is the mask, so
		// "x\n*!*@host" gives "*!*@host".
		String ban = depois[1];

		Server server = Dratatro.getInstance().getServerById(1);
		server.binder.getService().getConnection(1)
				.sendRawLineViaQueue("MODE " + canal + " -b " + ban);
		finish();
	}
}
