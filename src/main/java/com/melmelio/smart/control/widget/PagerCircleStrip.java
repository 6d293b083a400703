/*
 * Draws a centered horizontal row of dots, one per page of the attached pager: white for the
 * current page, translucent white for the rest. onMeasure and onDraw both read the page count from
 * the pager's adapter. In the layout editor they use three pages with the second selected, and
 * with no pager they draw nothing. setupWithViewPager only stores the pager and redraws; nothing
 * here follows page changes or relayouts.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PagerCircleStrip extends View {

    public static final int CIRCLE_RADIUS = 4;
    public static final int CIRCLE_PADDING = 4;
    public static final int CIRCLE_COLOR_DEFAULT = 0x4dffffff; // 0 => Transparent, 255 => Max. Opacity
    public static final int CIRCLE_COLOR_ACTIVATED = Color.WHITE;

    public CustomViewPager mViewPager;
    public Paint mCirclePaint;
    public float mCirclePadding;
    public float mCircleRadius;

    public PagerCircleStrip(Context context) {
        super(context);
        init(context);
    }

    public PagerCircleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagerCircleStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Padding takes the same pixel value as the radius: at density 2.0 both are 8 px, so each
        // dot slot is 16 + 16 = 32 px wide.
        mCirclePadding = mCircleRadius = density * CIRCLE_RADIUS;

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int itemCount;
        int currentPosition;
        if (isInEditMode()) {
            itemCount = 3;
            currentPosition = 1;
        }
        else if (mViewPager == null) {
            itemCount = 0;
            currentPosition = 0;
        }
        else {
            // Assumes the attached pager already has an adapter.
            itemCount = mViewPager.getAdapter().getCount();
            currentPosition = mViewPager.getCurrentItem();
        }

        final float circleSize = mCircleRadius * 2;
        final float circleSizeWithPadding = circleSize + mCirclePadding * 2;
        // With 32 px slots and 3 pages the row is 96 px wide.
        final float totalSize = circleSizeWithPadding * itemCount;

        canvas.save();
        // Moves the origin to the view center so dot positions can be symmetric around 0. save and
        // restore undo the shift.
        canvas.translate(getWidth() / 2, getHeight() / 2);
        for (int i = 0; i < itemCount; i++) {
            mCirclePaint.setColor((i == currentPosition) ? CIRCLE_COLOR_ACTIVATED : CIRCLE_COLOR_DEFAULT);
            // With 3 pages and 32 px slots, slot starts are -48, -16 and 16, so dot centers land
            // at -32, 0 and 32.
            final float position = i * circleSizeWithPadding - totalSize / 2;
            canvas.drawCircle(position + circleSizeWithPadding / 2, 0, mCircleRadius, mCirclePaint);
        }
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemCount;
        if (isInEditMode()) {
            itemCount = 3;
        }
        else if (mViewPager == null) {
            itemCount = 0;
        }
        else {
            itemCount = mViewPager.getAdapter().getCount();
        }

        // The cast truncates: at density 1.5 the radius is 6 px and a slot is 24 px.
        final int circleSizeWithPadding = (int) (mCircleRadius * 2 + mCirclePadding * 2);

        int width = getPaddingLeft() + itemCount * circleSizeWithPadding + getPaddingRight();
        int height = getPaddingTop() + circleSizeWithPadding + getPaddingBottom();

        // resolveSize uses an exact parent size as given and caps the desired size at an at-most
        // limit.
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public void setupWithViewPager(CustomViewPager viewPager) {
        mViewPager = viewPager;
        // Only redraws, so the measured width stays based on the old page count until a new layout
        // happens.
        invalidate();
    }

}
