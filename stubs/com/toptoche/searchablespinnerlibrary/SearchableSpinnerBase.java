// Stand-in for the searchable spinner library (com.toptoche.searchablespinnerlibrary), written
// for this project from its callers: the dialog work shared by SearchableSpinner2, 3 and 4.
package com.toptoche.searchablespinnerlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

abstract class SearchableSpinnerBase extends Spinner implements View.OnTouchListener {
    private String title;
    private String positiveButton;

    SearchableSpinnerBase(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    SearchableSpinnerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String text) {
        this.positiveButton = text;
    }

    /** The result Intent for the picked entry. */
    abstract Intent result(String entry);

    static String firstWord(String entry) {
        int space = entry.indexOf(' ');
        return space < 0 ? entry : entry.substring(0, space);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showDialog();
        }
        return true;
    }

    /**
     * Unlike the library's SearchableSpinner, which sets the spinner's selection when an entry is
     * picked, this stub finishes the host activity, with result(entry) as its result on a pick;
     * the positive button and cancel also finish it.
     */
    private void showDialog() {
        final Activity host = host();
        final List<String> all = new ArrayList<String>();
        SpinnerAdapter adapter = getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            all.add(String.valueOf(adapter.getItem(i)));
        }
        final ArrayAdapter<String> shown = new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, new ArrayList<String>(all));
        EditText filter = new EditText(host);
        filter.setHint("Pesquisar");
        ListView list = new ListView(host);
        list.setAdapter(shown);
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(filter);
        layout.addView(list);

        final AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        host.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        host.finish();
                    }
                })
                .create();
        filter.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String typed = s.toString().toLowerCase();
                shown.clear();
                for (String entry : all) {
                    if (entry.toLowerCase().contains(typed)) shown.add(entry);
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                host.setResult(Activity.RESULT_OK, result(shown.getItem(position)));
                dialog.dismiss();
                host.finish();
            }
        });
        dialog.show();
    }

    private Activity host() {
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }
}
