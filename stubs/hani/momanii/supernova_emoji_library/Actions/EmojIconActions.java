// Stand-in for the emoji keyboard library (hani.momanii.supernova_emoji_library), written for
// this project from its callers: a dialog with a fixed grid of emoji; a pick is inserted into
// the input at the cursor.
package hani.momanii.supernova_emoji_library.Actions;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618,
            0x1F61C, 0x1F60E, 0x1F60F, 0x1F610, 0x1F614, 0x1F622, 0x1F62D, 0x1F620, 0x1F631, 0x1F44D};
    private final Context context;
    private final EmojiconEditText input;

    /**
     * rootView and emojiButton are ignored here; the library uses them to place its emoji popup.
     */
    public EmojIconActions(Context context, View rootView, EmojiconEditText input, ImageView emojiButton) {
        this.context = context;
        this.input = input;
    }

    /**
     * Opens a dialog at once, whereas in the library this call wires emojiButton to toggle the
     * emoji keyboard.
     */
    public void ShowEmojIcon() {
        final String[] emoji = new String[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) emoji[i] = new String(Character.toChars(EMOJI[i]));
        GridView grid = new GridView(context);
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoji));
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(grid).create();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int start = Math.max(Math.min(input.getSelectionStart(), input.getSelectionEnd()), 0);
                int end = Math.max(Math.max(input.getSelectionStart(), input.getSelectionEnd()), 0);
                input.getText().replace(start, end, emoji[position]);
                input.setSelection(start + emoji[position].length());
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
