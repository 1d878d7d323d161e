/*
 * Gives the IRC tests a view of the chat fragment. Conversation tabs are read as text through the
 * pager's adapter, and idleUntil polls them until an expected line appears. Lines are sent by
 * filling the input and clicking send. Menu items come from the fragment's own create and prepare
 * calls. connect also waits for the joined room's tab, so every test starts inside the room.
 */
package org.dratatro.irc;

import android.support.v4.view.ViewPager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dratatro.AppHarness;
import org.dratatro.R;
import org.dratatro.activity.MainActivity;
import org.dratatro.adapter.ConversationPagerAdapter;
import org.dratatro.adapter.MessageListAdapter;
import org.robolectric.fakes.RoboMenu;

abstract class IrcHarness extends AppHarness {
    @Override
    protected MainActivity connect() throws java.io.IOException {
        MainActivity activity = super.connect();
        shown(room, room);
        return activity;
    }

    ViewPager pager() {
        return fragment().getView().findViewById(R.id.pager);
    }

    /** The lines in the conversation's tab, null without a tab */
    String page(String name) {
        MessageListAdapter list = ((ConversationPagerAdapter) pager().getAdapter()).getItemAdapter(name);
        StringBuilder text = new StringBuilder();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            text.append(list.getItem(i).getText()).append('\n');
        }
        // A tab with no lines gives an empty string, but a name with no adapter gives null, which
        // tests assert after a kick or a refused query.
        return list == null ? null : text.toString();
    }

    void shown(String name, String text) {
        // String.valueOf turns a missing tab into the text "null" instead of throwing, so the wait
        // simply continues; fragment() is checked first because it may not exist yet.
        idleUntil(text, () -> fragment() != null && String.valueOf(page(name)).contains(text));
    }

    void type(String text) {
        ((TextView) fragment().getView().findViewById(R.id.input)).setText(text);
        fragment().getView().findViewById(R.id.send).performClick();
    }

    static CharSequence drawer(MainActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.server_container)).getChildAt(0)).getText();
    }

    MenuItem menu(int id) {
        RoboMenu menu = new RoboMenu(app);
        fragment().onCreateOptionsMenu(menu, new MenuInflater(app));
        // Preparing after creating makes item visibility match the current conversation, as the
        // real toolbar would.
        fragment().onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }
}
