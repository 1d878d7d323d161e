/*
 * Lists the actions offered for a channel user as text rows. The constructor copies the wanted
 * action ids and appends 9 or 10, chosen by the blocked flag. getItem and getItemId return that id
 * and label maps it to its string, so callers must act on the id rather than on the row position.
 */
package org.dratatro.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.dratatro.R;

/**
 * The actions offered for a user of a channel; the item id of a row is the action id
 * run by ConversationFragment: 1 mention, 2 private chat, 3 op, 4 deop, 5 voice,
 * 6 devoice, 7 kick, 8 ban, 9 block, 10 unblock
 */
public class UserActionListAdapter extends BaseAdapter {
    /**
     * Ids 1 to 8, the ones LABELS covers.
     */
    private static final int[] ACTIONS = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Ordered by id: the label of action n is at index n - 1.
     */
    private static final int[] LABELS = {
        R.string.acao_mencionar,
        R.string.acao_conversar_privado,
        R.string.acao_dar_operador,
        R.string.acao_tirar_operador,
        R.string.acao_dar_voz,
        R.string.acao_tirar_voz,
        R.string.acao_expulsar,
        R.string.acao_banir
    };

    private final int[] actions;

    /**
     * All actions, for a user who is an operator of the channel
     */
    public UserActionListAdapter(boolean bloqueado) {
        this(ACTIONS, bloqueado);
    }

    /**
     * The given actions followed by block or unblock, depending on bloqueado
     */
    protected UserActionListAdapter(int[] firstActions, boolean bloqueado) {
        // One more slot than given, for the block toggle; for example, ACTIONS gives 9 rows and
        // the non-operator set gives 3.
        actions = new int[firstActions.length + 1];
        System.arraycopy(firstActions, 0, actions, 0, firstActions.length);
        actions[firstActions.length] = bloqueado ? 10 : 9;
    }

    @Override
    public int getCount() {
        return actions.length;
    }

    @Override
    public Integer getItem(int position) {
        return actions[position];
    }

    @Override
    public long getItemId(int position) {
        return actions[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            view = new TextView(parent.getContext());
            // 14 dp on all sides, turned into pixels for the screen's density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, parent.getResources().getDisplayMetrics());
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
        view.setText(label(actions[position]));
        return view;
    }

    private static int label(int action) {
        if (action == 9) {
            return R.string.bloquear_usuario;
        }
        if (action == 10) {
            return R.string.desbloquear_usuario;
        }
        // Ids 9 and 10 are handled above; any other id must be 1 to 8 to index LABELS.
        return LABELS[action - 1];
    }
}
