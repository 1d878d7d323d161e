/*
 * Records the system window insets each time they are dispatched and, after the children have
 * drawn, paints the scrim color over the border bands those insets mark. onApplyWindowInsets fills
 * the shared insets Rect and invalidates. draw then reads that Rect and hands each band to
 * drawScrim, which skips empty bands.
 */
package org.dratatro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a translucent scrim over the system window insets it receives
 * (the drawer panel under the status and navigation bars)
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private static final int SCRIM_COLOR = 0x44000000;

    private final Rect insets = new Rect();

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        // ViewGroups skip draw by default, so clearing that flag lets the overridden draw paint
        // the bands; each constructor makes the same call.
        setWillNotDraw(false);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        insets.set(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        // Forces a repaint so the bands follow the new insets rather than the old ones.
        invalidate();
        return super.onApplyWindowInsets(windowInsets);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Top, bottom, left and right bands
        drawScrim(canvas, 0, 0, width, insets.top);
        drawScrim(canvas, 0, height - insets.bottom, width, height);
        // Side bands run only between the top and bottom bands, so no corner is painted twice;
        // e.g. height 1920, top 63 and bottom 126 give sides from y 63 to 1794.
        drawScrim(canvas, 0, insets.top, insets.left, height - insets.bottom);
        drawScrim(canvas, width - insets.right, insets.top, width, height - insets.bottom);
    }

    private void drawScrim(Canvas canvas, int left, int top, int right, int bottom) {
        // A zero inset gives an empty band (e.g. right equal to left for a missing side inset),
        // which is skipped instead of clipping to nothing.
        if (left >= right || top >= bottom) {
            return;
        }
        int saved = canvas.save();
        // Offsetting by the scroll keeps the bands over the visible edges instead of moving with
        // scrolled content; save and restoreToCount keep this translate and clip from reaching
        // later drawing.
        canvas.translate(getScrollX(), getScrollY());
        canvas.clipRect(left, top, right, bottom);
        canvas.drawColor(SCRIM_COLOR);
        canvas.restoreToCount(saved);
    }
}
