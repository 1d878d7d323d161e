package org.dratatro.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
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
    private static final int COLOR_DEFAULT   = 0xffffffff;
    private static final int COLOR_MESSAGE   = 0xffb3e5fc;
    private static final int COLOR_HIGHLIGHT = 0xffffd180;
    private static final int COLOR_MISC      = 0xffd0d0d0;

    private final TabStrip strip;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private IRCBinder binder;
    private Conversation selected;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }

        @Override
        public void onInvalidated() {
            populateTabs();
        }
    };

    public ConversationTabLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows one tab per page of the pager and follows its page changes
     */
    public void setViewPager(ViewPager viewPager) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        this.viewPager = viewPager;
        adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int state;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position >= strip.getChildCount()) {
                    return;
                }
                strip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    strip.onPageScrolled(position, 0);
                    scrollToTab(position, 0);
                }
                update();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                this.state = state;
            }
        });
        populateTabs();
    }

    public void setSelectedIndicatorColors(int... colors) {
        strip.indicatorColors = colors;
        strip.invalidate();
    }

    public void setDividerColors(int... colors) {
        strip.dividerColors = colors;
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
                ConversationPagerAdapter conversations = (ConversationPagerAdapter) pager.getAdapter();
                Conversation conversation = conversations.getItem(position);
                if (conversation == null) {
                    return;
                }
                for (int i = 0; i < conversations.getCount(); i++) {
                    Conversation other = conversations.getItem(i);
                    if (other != conversation && (other == selected || other.getStatus() == Conversation.STATUS_SELECTED)) {
                        other.setStatus(Conversation.STATUS_DEFAULT);
                        other.clearNewMentions();
                    }
                }
                selected = conversation;
                conversation.setStatus(Conversation.STATUS_SELECTED);
                conversation.clearNewMentions();
                Server server = Dratatro.getInstance().getServerById(1);
                if (server != null) {
                    server.setSelectedConversation(conversation.getName());
                }
                update();

                image.setVisibility(View.GONE);
                if (conversation.getType() == Conversation.TYPE_QUERY) {
                    String name = conversation.getName();
                    String ident = null;
                    String mascara = null;
                    if (binder != null && binder.getService() != null) {
                        IRCConnection connection = binder.getService().getConnection(1);
                        if (connection != null) {
                            ident = connection.ident.get(name);
                            mascara = connection.mascara.get(name);
                        }
                    }
                    new FotoPVT().mostrarFotoPVT(pager, image, name, ident, mascara, getContext());
                }
            }
        });
    }

    /**
     * Sets every tab's title and colour from its conversation's status
     */
    public void update() {
        if (adapter == null) {
            return;
        }
        if (strip.getChildCount() != adapter.getCount()) {
            populateTabs();
            return;
        }
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setText(title(i));
            style(tab, i, status(i));
        }
    }

    /**
     * Marks the tab of a conversation that has new mentions with their number
     */
    public void teste(int position) {
        if (adapter == null || position < 0 || position >= strip.getChildCount()) {
            return;
        }
        if (viewPager != null && position == viewPager.getCurrentItem()) {
            return;
        }
        Conversation conversation = conversation(position);
        if (conversation == null || conversation.getNewMentions() <= 0) {
            return;
        }
        TextView tab = (TextView) strip.getChildAt(position);
        tab.setText(title(position) + " (" + conversation.getNewMentions() + ")");
        int status = conversation.getStatus();
        style(tab, position, status == Conversation.STATUS_HIGHLIGHT ? status : Conversation.STATUS_MESSAGE);
    }

    private void populateTabs() {
        strip.removeAllViews();
        if (adapter == null) {
            return;
        }
        int padding = dp(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setSingleLine(true);
            tab.setPadding(padding, 0, padding, 0);
            tab.setText(title(i));
            style(tab, i, status(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        int current = viewPager == null ? 0 : viewPager.getCurrentItem();
        strip.onPageScrolled(current, 0);
        final int tabToShow = current;
        post(new Runnable() {
            @Override
            public void run() {
                scrollToTab(tabToShow, 0);
            }
        });
    }

    private String title(int position) {
        CharSequence title = adapter.getPageTitle(position);
        if (title == null || title.length() == 0) {
            return getContext().getString(R.string.aba_servidor);
        }
        return title.toString();
    }

    private Conversation conversation(int position) {
        if (adapter instanceof ConversationPagerAdapter) {
            return ((ConversationPagerAdapter) adapter).getItem(position);
        }
        return null;
    }

    private int status(int position) {
        Conversation conversation = conversation(position);
        return conversation == null ? Conversation.STATUS_DEFAULT : conversation.getStatus();
    }

    private void style(TextView tab, int position, int status) {
        boolean current = viewPager != null && viewPager.getCurrentItem() == position;
        if (current || status == Conversation.STATUS_SELECTED) {
            tab.setTextColor(COLOR_DEFAULT);
            tab.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            return;
        }
        tab.setTypeface(null, Typeface.NORMAL);
        switch (status) {
            case Conversation.STATUS_MESSAGE:
                tab.setTextColor(COLOR_MESSAGE);
                break;
            case Conversation.STATUS_HIGHLIGHT:
                tab.setTextColor(COLOR_HIGHLIGHT);
                break;
            case Conversation.STATUS_MISC:
                tab.setTextColor(COLOR_MISC);
                break;
            default:
                tab.setTextColor(COLOR_DEFAULT);
                break;
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = strip.getChildAt(position);
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        x -= (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, x), 0);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The row of tabs; draws the indicator under the current tab and the dividers between tabs
     */
    private class TabStrip extends LinearLayout {
        int[] indicatorColors = {COLOR_DEFAULT};
        int[] dividerColors = {0x33000000};
        private final Paint paint = new Paint();
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            if (count == 0) {
                return;
            }
            int height = getHeight();

            paint.setStrokeWidth(dp(1));
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                paint.setColor(dividerColors[i % dividerColors.length]);
                canvas.drawLine(tab.getRight(), height / 4, tab.getRight(), height * 3 / 4, paint);
            }

            if (position < 0 || position >= count) {
                return;
            }
            View tab = getChildAt(position);
            int left = tab.getLeft();
            int right = tab.getRight();
            if (offset > 0f && position < count - 1) {
                View next = getChildAt(position + 1);
                left = (int) (offset * next.getLeft() + (1f - offset) * left);
                right = (int) (offset * next.getRight() + (1f - offset) * right);
            }
            paint.setColor(indicatorColors[position % indicatorColors.length]);
            canvas.drawRect(left, height - dp(3), right, height, paint);
        }
    }
}
