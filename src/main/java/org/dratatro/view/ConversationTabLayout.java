/*
 * Builds one TextView tab per page of a ConversationPagerAdapter inside a scrollable LinearLayout
 * and keeps the tabs in step with the pager. setViewPager must be called first, because it stores
 * the pager and adapter that every other method reads; it also rebuilds the tabs on data changes
 * and recentres the strip on page change. setFotoPVT adds a second page listener that moves the
 * selected status, clears mentions and shows a private chat's photo. update and markNewMentions
 * restyle tabs from Conversation status, and drawStrip paints dividers and the current-page
 * underline.
 */
package org.dratatro.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dratatro.Dratatro;
import org.dratatro.R;
import org.dratatro.adapter.ConversationPagerAdapter;
import org.dratatro.irc.IRCBinder;
import org.dratatro.irc.IRCConnection;
import org.dratatro.model.Conversation;
import org.dratatro.model.Server;
import org.dratatro.utils.FotoPVT;

/**
 * The strip of conversation tabs shown in the toolbar over the pager. The tab of the
 * current page is underlined; the colour of the others tells their conversation's status.
 */
public class ConversationTabLayout extends HorizontalScrollView {
    /** Text colour by conversation status: default, selected, new message, highlight, other activity */
    private static final int[] COLORS = {0, 0xffffffff, 0xffffffff, 0xffb3e5fc, 0xffffd180, 0xffd0d0d0};

    private final LinearLayout strip;
    private final Paint paint = new Paint();
    /**
     * Indicator and divider colours cycle by tab index, so a single colour applies to every tab.
     */
    private int[] indicatorColors = {0xffffffff};
    private int[] dividerColors = {0x33000000};
    private ViewPager viewPager;
    private ConversationPagerAdapter adapter;
    private IRCBinder binder;
    /**
     * The conversation last made selected by setFotoPVT's listener, used to reset it on the next
     * page change.
     */
    private Conversation selected;

    public ConversationTabLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawStrip(this, canvas);
            }
        };
        // Without this, LinearLayout skips onDraw and the dividers and indicator would never be
        // painted.
        strip.setWillNotDraw(false);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows one tab per page of the pager and follows its page changes
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        adapter = (ConversationPagerAdapter) viewPager.getAdapter();
        // Rebuilds all tabs whenever the adapter reports a change, so the tab count and order
        // follow the adapter.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                populateTabs();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
                strip.invalidate();
                View tab = strip.getChildAt(position);
                if (tab != null) {
                    // Centres the new tab: with a 1000 px view and a 200 px tab at left 1200, it
                    // scrolls to 1200 - 400 = 800.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }
        });
        populateTabs();
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        strip.invalidate();
    }

    public void setDividerColors(int... colors) {
        dividerColors = colors;
        strip.invalidate();
    }

    public void setBinder(IRCBinder binder) {
        this.binder = binder;
    }

    /**
     * On each page change the shown conversation becomes the selected one of the server;
     * a private chat shows its partner's photo in the image, any other page hides it
     */
    public void setFotoPVT(final ViewPager pager, final ImageView image) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Conversation conversation = adapter.getItem(position);
                if (conversation == null) {
                    return;
                }
                // Every other conversation that was selected goes back to default with its
                // mentions cleared; setStatus accepts this, because SELECTED may change only to
                // DEFAULT.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Conversation other = adapter.getItem(i);
                    if (other != conversation && (other == selected || other.getStatus() == Conversation.STATUS_SELECTED)) {
                        other.setStatus(Conversation.STATUS_DEFAULT);
                        other.clearNewMentions();
                    }
                }
                selected = conversation;
                // This succeeds from DEFAULT, MESSAGE, HIGHLIGHT or MISC, and a conversation
                // already SELECTED keeps that status.
                conversation.setStatus(Conversation.STATUS_SELECTED);
                conversation.clearNewMentions();
                // Only server 1 records the selection; with no such server the tabs are still
                // updated.
                Server server = Dratatro.getInstance().getServerById(1);
                if (server != null) {
                    server.setSelectedConversation(conversation.getName());
                }
                update();

                // Hidden first, so a page that is not a private chat never shows the previous
                // partner's photo.
                image.setVisibility(View.GONE);
                if (conversation.getType() == Conversation.TYPE_QUERY) {
                    String name = conversation.getName();
                    // Without a bound service or connection, FotoPVT still runs, with a null ident
                    // and mascara.
                    IRCConnection connection = binder == null || binder.getService() == null ? null : binder.getService().getConnection(1);
                    new FotoPVT().mostrarFotoPVT(pager, image, name, connection == null ? null : connection.ident.get(name),
                            connection == null ? null : connection.mascara.get(name), getContext());
                }
            }
        });
    }

    /**
     * Sets every tab's title and colour from its conversation's status
     */
    public void update() {
        // A tab count out of step with the adapter triggers a full rebuild, which styles every tab
        // itself.
        if (strip.getChildCount() != adapter.getCount()) {
            populateTabs();
            return;
        }
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setText(title(i));
            style(tab, i, adapter.getItem(i).getStatus());
        }
    }

    /**
     * Marks the tab of a conversation that has new mentions with their number
     */
    public void markNewMentions(int position) {
        // Out-of-range positions and the page on screen are skipped, so the current tab never
        // shows a count.
        if (position < 0 || position >= strip.getChildCount() || position == viewPager.getCurrentItem()) {
            return;
        }
        Conversation conversation = adapter.getItem(position);
        if (conversation.getNewMentions() <= 0) {
            return;
        }
        TextView tab = (TextView) strip.getChildAt(position);
        // Example: three mentions in a tab titled #sala show as "#sala (3)"; the next update or
        // populateTabs restores the plain title.
        tab.setText(title(position) + " (" + conversation.getNewMentions() + ")");
        int status = conversation.getStatus();
        // A highlighted conversation keeps its highlight colour, and any other status is drawn as
        // a new message.
        style(tab, position, status == Conversation.STATUS_HIGHLIGHT ? status : Conversation.STATUS_MESSAGE);
    }

    private void populateTabs() {
        strip.removeAllViews();
        // 12 dp of side padding, which is 24 px at a density of 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            tab.setSingleLine(true);
            tab.setPadding(padding, 0, padding, 0);
            tab.setText(title(i));
            style(tab, i, adapter.getItem(i).getStatus());
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the page fires the pager listeners, which restyle the tabs and
                    // scroll to this one.
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        strip.invalidate();
    }

    private String title(int position) {
        CharSequence title = adapter.getPageTitle(position);
        // An empty page title is shown as the aba_servidor string instead.
        return title.length() == 0 ? getContext().getString(R.string.aba_servidor) : title.toString();
    }

    private void style(TextView tab, int position, int status) {
        boolean current = viewPager.getCurrentItem() == position;
        // The current page is always white and bold, whatever its status; other tabs index COLORS
        // directly by their status.
        tab.setTextColor(current ? COLORS[Conversation.STATUS_SELECTED] : COLORS[status]);
        tab.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Draws the dividers between the tabs and the indicator under the current one
     */
    private void drawStrip(LinearLayout strip, Canvas canvas) {
        int count = strip.getChildCount();
        int height = strip.getHeight();
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        // Draws one divider after every tab but the last, from a quarter to three quarters of the
        // height and 1 dp wide.
        for (int i = 0; i < count - 1; i++) {
            int right = strip.getChildAt(i).getRight();
            paint.setColor(dividerColors[i % dividerColors.length]);
            canvas.drawLine(right, height / 4, right, height * 3 / 4, paint);
        }
        int position = viewPager.getCurrentItem();
        // Guards the moment before the tabs exist, when the pager's page has no tab yet.
        if (position < count) {
            View tab = strip.getChildAt(position);
            paint.setColor(indicatorColors[position % indicatorColors.length]);
            // The underline is 3 dp tall and sits on the bottom edge, spanning the current tab's
            // width.
            canvas.drawRect(tab.getLeft(), height - 3 * getResources().getDisplayMetrics().density, tab.getRight(), height, paint);
        }
    }
}
