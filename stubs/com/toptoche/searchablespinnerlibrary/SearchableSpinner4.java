// Stand-in for the searchable spinner library (com.toptoche.searchablespinnerlibrary), written
// for this project from its callers: picking a user ("@ana (3 mensagens)" gives "@ana") returns
// extras "user" and "meunick" (the value the caller put in _searchableListDialog.meunick).
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

public class SearchableSpinner4 extends SearchableSpinnerBase {
    public static class SearchableListDialog {
        public String meunick;
    }

    public SearchableListDialog _searchableListDialog = new SearchableListDialog();

    public SearchableSpinner4(Context context) {
        super(context);
    }

    public SearchableSpinner4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    Intent result(String entry) {
        return new Intent().putExtra("user", firstWord(entry)).putExtra("meunick", _searchableListDialog.meunick);
    }
}
