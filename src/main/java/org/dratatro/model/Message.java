package org.dratatro.model;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dratatro.utils.Emojis;

/**
 * A line of a conversation
 */
public class Message {
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_MISC    = 1;

    /** The 16 mIRC colours */
    private static final int[] COLORS = {
        0xffffffff, 0xff000000, 0xff00007f, 0xff009300, 0xffff0000, 0xff7f0000, 0xff9c009c, 0xfffc7f00,
        0xffffff00, 0xff00fc00, 0xff009393, 0xff00ffff, 0xff0000fc, 0xffff00ff, 0xff7f7f7f, 0xffd2d2d2
    };

    private final String text;
    private final String sender;
    private final int type;
    private final long timestamp;
    private int color = -1;
    private int icon = -1;

    /**
     * An info line
     */
    public Message(String text) {
        this(text, null, TYPE_MESSAGE);
    }

    public Message(String text, String sender) {
        this(text, sender, TYPE_MESSAGE);
    }

    public Message(String text, String sender, int type) {
        this.text = text;
        this.sender = sender;
        this.type = type;
        this.timestamp = new Date().getTime();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getSender() {
        return sender;
    }

    /**
     * The line as shown: time, icon, sender and the text with its mIRC codes turned into style
     */
    public CharSequence render(Context context) {
        SpannableStringBuilder line = new SpannableStringBuilder();
        line.append(new SimpleDateFormat("[HH:mm] ").format(new Date(timestamp)));
        if (icon != -1) {
            Drawable drawable = context.getResources().getDrawable(icon);
            int size = (int) (16 * context.getResources().getDisplayMetrics().density);
            drawable.setBounds(0, 0, size, size);
            line.append(" ");
            line.setSpan(new ImageSpan(drawable), line.length() - 1, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.append(" ");
        }
        if (sender != null) {
            int start = line.length();
            line.append("<").append(sender).append("> ");
            line.setSpan(new StyleSpan(Typeface.BOLD), start, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int textStart = line.length();
        appendFormatted(line, Emojis.convert(text));
        if (color != -1) {
            line.setSpan(new ForegroundColorSpan(color), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return line;
    }

    /**
     * Appends text, turning \u0002 (bold), \u0003fg[,bg] (colours) and \u000f (reset) into spans
     */
    static void appendFormatted(SpannableStringBuilder line, String text) {
        boolean bold = false;
        int foreground = -1;
        int background = -1;
        int start = line.length();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i++);
            if (c != '\u0002' && c != '\u0003' && c != '\u000f') {
                line.append(c);
                continue;
            }
            style(line, start, bold, foreground, background);
            start = line.length();
            if (c == '\u0002') {
                bold = !bold;
            } else if (c == '\u000f') {
                bold = false;
                foreground = -1;
                background = -1;
            } else {
                int digits = countDigits(text, i);
                if (digits == 0) {
                    foreground = -1;
                    background = -1;
                    continue;
                }
                foreground = Integer.parseInt(text.substring(i, i + digits));
                i += digits;
                if (i < text.length() - 1 && text.charAt(i) == ',' && countDigits(text, i + 1) > 0) {
                    digits = countDigits(text, i + 1);
                    background = Integer.parseInt(text.substring(i + 1, i + 1 + digits));
                    i += 1 + digits;
                }
            }
        }
        style(line, start, bold, foreground, background);
    }

    private static int countDigits(String text, int from) {
        int digits = 0;
        while (digits < 2 && from + digits < text.length() && Character.isDigit(text.charAt(from + digits))) {
            digits++;
        }
        return digits;
    }

    private static void style(SpannableStringBuilder line, int start, boolean bold, int foreground, int background) {
        int end = line.length();
        if (start == end) {
            return;
        }
        if (bold) {
            line.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (foreground >= 0) {
            line.setSpan(new ForegroundColorSpan(COLORS[foreground % 16]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (background >= 0) {
            line.setSpan(new BackgroundColorSpan(COLORS[background % 16]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
