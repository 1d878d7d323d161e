// Stand-in for the searchable spinner library (com.toptoche.searchablespinnerlibrary), written
// for this project from its callers: picking an open tab ("nick (3 mensagens)" gives "nick") returns extra "user".
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

public class SearchableSpinner3 extends SearchableSpinnerBase {
    public SearchableSpinner3(Context context) {
        super(context);
    }

    public SearchableSpinner3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    Intent result(String entry) {
        return new Intent().putExtra("user", firstWord(entry));
    }
}
