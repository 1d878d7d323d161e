/*
 * Lets fragments reach the hosting activity's IRC binder and toolbar, and report which server the
 * user picked.
 */
package org.dratatro.activity;

import android.support.v7.widget.Toolbar;

import org.dratatro.irc.IRCBinder;
import org.dratatro.model.Server;

/**
 * The activity that hosts the fragments
 */
public interface DratatroActivity {
    IRCBinder getBinder();

    Toolbar getToolbar();

    void setToolbarTitle(String title);

    void onServerSelected(Server server);
}
