// Stand-in for the searchable spinner library (com.toptoche.searchablespinnerlibrary), written
// for this project from its callers: picking a room ("#sala (12)" gives "#sala") returns extra "channel".
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

public class SearchableSpinner2 extends SearchableSpinnerBase {
    public SearchableSpinner2(Context context) {
        super(context);
    }

    public SearchableSpinner2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    Intent result(String entry) {
        return new Intent().putExtra("channel", firstWord(entry));
    }
}
