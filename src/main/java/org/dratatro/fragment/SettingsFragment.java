/*
 * Shows the preference screen from R.xml.preferences and sets the toolbar title on each resume.
 */
package org.dratatro.fragment;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.dratatro.R;
import org.dratatro.activity.DratatroActivity;

/**
 * The settings screen, stored in "myPrefs" where org.dratatro.model.Settings reads them
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before addPreferencesFromResource, so the preferences read and write "myPrefs"
        // instead of the default file.
        getPreferenceManager().setSharedPreferencesName("myPrefs");
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity switches the background on this exact title
        ((DratatroActivity) getActivity()).setToolbarTitle("Configurações do Chat");
    }
}
