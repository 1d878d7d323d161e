package org.dratatro.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dratatro.R;
import org.dratatro.model.Conversation;
import org.dratatro.model.Server;
import org.dratatro.utils.AudioMensagem;
import org.dratatro.utils.FotoMensagem;

/**
 * The pages of the conversation screen: one list of messages per conversation
 */
public class ConversationPagerAdapter extends PagerAdapter {
    private static final Pattern LINK = Pattern.compile("https?://[^\\s\\u0002\\u0003\\u000f]+", Pattern.CASE_INSENSITIVE);

    private final Context context;
    private final Server server;
    private final List<Page> pages = new ArrayList<Page>();

    /**
     * A conversation with its list adapter and, once shown, its list view
     */
    private static class Page {
        Conversation conversation;
        MessageListAdapter adapter;
        ListView view;
    }

    public ConversationPagerAdapter(Context context, Server server) {
        this.context = context;
        this.server = server;
    }

    /**
     * Adds a page for the conversation, filled with its history
     */
    public void addConversation(Conversation conversation) {
        Page page = new Page();
        page.conversation = conversation;
        page.adapter = new MessageListAdapter(conversation, context);
        pages.add(page);
        notifyDataSetChanged();
    }

    public void removeConversation(int position) {
        pages.remove(position);
        notifyDataSetChanged();
    }

    public void clearConversations() {
        pages.clear();
        notifyDataSetChanged();
    }

    public Conversation getItem(int position) {
        if (position < 0 || position >= pages.size()) {
            return null;
        }
        return pages.get(position).conversation;
    }

    /**
     * The list adapter of the named conversation, null if it has no page
     */
    public MessageListAdapter getItemAdapter(String name) {
        int position = getPositionByName(name);
        if (position == -1) {
            return null;
        }
        return pages.get(position).adapter;
    }

    /**
     * The position of the named conversation, -1 if it has no page
     */
    public int getPositionByName(String name) {
        if (name == null) {
            return -1;
        }
        String lowerName = name.toLowerCase();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).conversation.getName().equals(lowerName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).conversation.getName();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((Page) object).view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = pages.get(position);
        if (page.view == null) {
            page.view = createListView(page.adapter);
        }
        if (page.view.getParent() != null) {
            ((ViewGroup) page.view.getParent()).removeView(page.view);
        }
        container.addView(page.view);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((Page) object).view);
    }

    /**
     * Every page is built anew after a change, so removed conversations disappear
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private ListView createListView(final MessageListAdapter adapter) {
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setStackFromBottom(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLink(adapter.getItem(position).getText());
            }
        });
        return list;
    }

    /**
     * Opens the first photo, audio or video link of the text
     */
    private void openLink(String text) {
        if (text == null) {
            return;
        }
        Matcher matcher = LINK.matcher(text);
        if (!matcher.find()) {
            return;
        }
        String url = matcher.group();
        String path = url.toLowerCase();
        int query = path.indexOf('?');
        if (query != -1) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")) {
            new FotoMensagem(url);
        } else if (path.endsWith(".m4a") || path.endsWith(".mp3") || path.endsWith(".3gp") || path.endsWith(".ogg")) {
            Intent intent = new Intent(context, AudioMensagem.class);
            intent.putExtra("URL_AUDIO", url);
            context.startActivity(intent);
        } else if (path.endsWith(".mp4") || path.endsWith(".webm")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.sem_app_video), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
