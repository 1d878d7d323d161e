/*
 * Backs the message list of one conversation. Messages and their rendered text are kept in two
 * parallel lists at the same indexes, so each message is rendered once when it is added and
 * getView only sets the stored text. Messages are only appended, and each append tells the list to
 * redraw.
 */
package org.dratatro.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dratatro.model.Conversation;
import org.dratatro.model.Message;

/**
 * The lines of one conversation, each shown as its rendered message
 */
public class MessageListAdapter extends BaseAdapter {
    private final List<Message> messages = new ArrayList<Message>();
    private final List<CharSequence> lines = new ArrayList<CharSequence>();
    private final Context context;

    /**
     * Starts with the conversation's history; its buffered messages are added as they are shown
     */
    public MessageListAdapter(Conversation conversation, Context context) {
        this.context = context;
        List<Message> buffer = conversation.getBuffer();
        for (Message message : conversation.getHistory()) {
            // Skipping buffered messages keeps them from showing twice: history a, b, c with c
            // still buffered starts the list with a and b, and c arrives through the add methods.
            if (!buffer.contains(message)) {
                messages.add(message);
                lines.add(message.render(context));
            }
        }
    }

    /**
     * Adds a message at the end of the list
     */
    public void addMessage(Message message) {
        messages.add(message);
        lines.add(message.render(context));
        notifyDataSetChanged();
    }

    /**
     * Adds several messages at once
     */
    public void addBulkMessages(Collection<Message> messages) {
        // All messages are rendered first and the list is notified once, so it redraws one time
        // for the whole batch.
        for (Message message : messages) {
            this.messages.add(message);
            lines.add(message.render(context));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids because messages are only appended here, never removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Rows are plain TextViews, so any recycled view can be reused as it is.
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            view = new TextView(parent.getContext());
            // 3 dp turned into pixels for this screen; each row gets 6 dp left and right and 3 dp
            // above and below.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, parent.getResources().getDisplayMetrics());
            view.setPadding(2 * padding, padding, 2 * padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            view.setTextColor(0xff212121);
        }
        view.setText(lines.get(position));
        return view;
    }
}
