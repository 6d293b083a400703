/*
 * Records the system-window insets this layout receives, forwards them to an optional callback,
 * and paints a foreground drawable only over the inset bands along the four edges. setForeground
 * and getForeground keep the drawable in this class's own field and do not pass it to FrameLayout.
 * draw paints the bands only after fitSystemWindows has stored insets and a foreground has been
 * set.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NavigationDrawer extends FrameLayout {

    public static interface Callback {
        public void fitSystemWindows(Rect insets);
    }

    public Rect mInsets;
    public Callback mCallback;
    public Drawable mForeground;

    public NavigationDrawer(Context context) {
        super(context);
        init();
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Layouts skip their own drawing by default. Clearing the flag makes sure draw runs, so
        // the inset bands get painted.
        setWillNotDraw(false);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setForeground(Drawable d) {
        mForeground = d;
    }

    @Override
    public Drawable getForeground() {
        return mForeground;
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        // Stores a copy, so later changes to the caller's Rect do not move the bands.
        mInsets = new Rect(insets);
        if (mCallback != null) {
            mCallback.fitSystemWindows(insets);
        }
        // Returning true reports the insets as consumed. The base implementation is never called,
        // so no padding is applied from them.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        if (mForeground == null || mInsets == null) {
            return;
        }

        // Top and bottom bands span the full width, and the side bands fill only the gap between
        // them, so corners are painted once. With w=100, h=200, top=24, bottom=48 and
        // left=right=10, the left band is x 0..10, y 24..152.
        final int w = getWidth();
        final int h = getHeight();

        // draw top
        mForeground.setBounds(0, 0, w, mInsets.top);
        mForeground.draw(canvas);

        // draw bottom
        mForeground.setBounds(0, h - mInsets.bottom, w, h);
        mForeground.draw(canvas);

        // draw left
        mForeground.setBounds(0, mInsets.top, mInsets.left, h - mInsets.bottom);
        mForeground.draw(canvas);

        // draw right
        mForeground.setBounds(w - mInsets.right, mInsets.top, w, h - mInsets.bottom);
        mForeground.draw(canvas);
    }

}
