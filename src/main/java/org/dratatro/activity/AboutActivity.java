/*
 * Shows the about layout and writes the build's version name, taken from BuildConfig when the app
 * is built, into its version text view after a fixed Portuguese label.
 */
package org.dratatro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.dratatro.R;
import org.dratatro.BuildConfig;

/**
 * About: the app's name, version and a short text
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.version)).setText("Versão " + BuildConfig.VERSION_NAME);
    }
}
