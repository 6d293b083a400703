/*
 * Draws a 24-sector ring, one sector per hour, and lets the user paint sectors on or off by
 * dragging around it. onDraw recomputes the ring geometry from the view size on every pass, and
 * the touch handlers reuse that geometry to map a touch to a sector. A press toggles the sector
 * under the finger. Sectors crossed afterwards take that same value, and backtracking reverts
 * them. When the gesture ends, the boolean array is passed to the fragment registered with
 * setFragmentForCallback, which must implement OnSchedulerChangeListener.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.melmelio.smart.control.R;

public class PresenceSimulatorScheduler extends View {

    /**
     * Geometry fields are recomputed at the start of every onDraw, and contains and selectedHour
     * read them, so touches before the first draw see zeros.
     */
    public int mCenterX;
    public int mCenterY;
    /**
     * mRadius1 is the inner ring, where the schedule arcs go; mRadius2 is the outer ring, where
     * hour labels sit; mStroke is the thickness of both.
     */
    public int mRadius1;
    public int mRadius2;
    public int mStroke;

    public Paint mCircles = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint mLines = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectF mRect;

    /**
     * One entry per hour sector, indexed clockwise from the top; true marks the sector as active.
     */
    public boolean[] mSchedule;

    public Fragment mFragment;

    /**
     * mTracking is true only between a DOWN inside the ring and the following UP or CANCEL; MOVE
     * events are ignored otherwise.
     */
    public boolean mTracking;
    /**
     * mActivate is the value being painted during the current drag, mCurrentIndex is the last
     * sector written, and mClockwise is 0 until the first sector change, then 1 or -1.
     */
    public boolean mActivate;
    public int mCurrentIndex;
    public int mClockwise;

    public PresenceSimulatorScheduler(Context context) {
        super(context);
        init();
    }

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Compares squared distances, so no square root is needed; with width 720 (stroke 60, radii
     * 265 and 330), a touch counts if its distance from the centre lies between 235 and 360.
     */
    private boolean contains(float x, float y) {
        return Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2) >= Math.pow(mRadius1 - (mStroke / 2), 2)
                && Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2) <= Math.pow(mRadius2 + (mStroke / 2), 2);
    }

    /** Convert boolean array to range (e.g. "start point / length") */
    private SparseIntArray getRangesFromSchedule(boolean[] schedule) {
        // Keys are the start sectors and values the lengths; each false-to-true edge starts a
        // range, and the inner loop walks forward to the last true sector, wrapping past 23.
        SparseIntArray ranges = new SparseIntArray();

        // Example: true at 3, 4 and 5: i = 2 is an edge, and j = 3 finds index 5 followed by
        // false, giving put(3, 3); true at 22, 23 and 0 gives put(22, 3).
        for (int i = 0; i < schedule.length; i++) {
            if (!schedule[i] && schedule[(i + 1) % schedule.length]) {
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length]) {
                        ranges.put((i + 1) % schedule.length, j);
                        break;
                    }
                }
            }
        }

        // If only one range of 24 hours
        if (ranges.size() == 0 && schedule[0]) {
            // An all-true array has no false-to-true edge, so it becomes one range of full length
            // starting at 0; an all-false array returns an empty map.
            ranges.put(0, schedule.length);
        }

        return ranges;
    }

    private void init() {
        mRect = new RectF();
        // The array is fixed at 24 entries because drawing and hit-testing use 15 degrees per
        // entry.
        mSchedule = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    }

    /**
     * atan2 in screen coordinates grows clockwise from three o'clock; adding 90 moves zero to the
     * top, so a touch straight right of centre gives (0 + 90) / 15 = sector 6.
     */
    private int selectedHour(float x, float y) {
        // Angle of the touch point, between 0 and 360 degrees
        double angle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
        if (angle < 0) {
            angle += 360;
        }

        // Sector between 0 and 23, counted clockwise from the top
        return (int) ((angle + 90) % 360 / 15);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();

        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;

        // Example: width 720 gives stroke 60; width 500 gives stroke 50.
        mStroke = width > 600 ? width / 12 : width / 10;

        // The inner ring sits one stroke plus a 5-pixel gap inside the outer ring, and the outer
        // ring is half a stroke in from the edge, so the stroke is not clipped.
        mRadius1 = width / 2 - mStroke - 5 - (mStroke / 2);
        mRadius2 = width / 2 - (mStroke / 2);

        // The arc bounds use mRadius1, so schedule arcs overlay the inner circle.
        mRect.set(mCenterX - mRadius1, mCenterY - mRadius1, mCenterX + mRadius1, mCenterY + mRadius1);

        mCircles.setColor(Color.BLACK);
        mCircles.setStrokeWidth(mStroke);
        mCircles.setStyle(Style.STROKE);

        mArc.setColor(ContextCompat.getColor(getContext(), R.color.accent));
        mArc.setStrokeWidth(mStroke);
        mArc.setStyle(Style.STROKE);

        mLines.setColor(Color.GRAY);
        mLines.setStrokeWidth(3);
        mLines.setStyle(Style.STROKE);

        mText.setColor(Color.WHITE);
        mText.setTextSize(24);
        mText.setTextAlign(Align.CENTER);

        // Background circles
        canvas.drawCircle(mCenterX, mCenterY, mRadius1, mCircles);
        canvas.drawCircle(mCenterX, mCenterY, mRadius2, mCircles);

        // Schedule
        SparseIntArray ranges = getRangesFromSchedule(mSchedule);

        // Canvas angles start at three o'clock and grow clockwise, so -90 is the top; range (3, 3)
        // starts at 270 + 45 = 315 and sweeps 45. The first branch covers the same sectors, traced
        // backwards from the range's end.
        for (int i = 0; i < ranges.size(); i++) {
            if (mClockwise == -1 && mActivate || mClockwise == 1 && !mActivate) {
                canvas.drawArc(mRect, -90 + 360 + (ranges.keyAt(i) + ranges.valueAt(i)) * 15, -ranges.valueAt(i) * 15, false, mArc);
            } else {
                canvas.drawArc(mRect, -90 + 360 + ranges.keyAt(i) * 15, ranges.valueAt(i) * 15, false, mArc);
            }
        }

        // Circle separators
        for (int i = 0; i < 24; i++) {
            // Boundary marks every 15 degrees, drawn across the inner ring stroke and inset 5
            // pixels at each end.
            canvas.drawLine(mCenterX + (mRadius1 + 5 - (mStroke / 2)) * (float) Math.cos(i * Math.PI / 12),
                    mCenterY + (mRadius1 + 5 - (mStroke / 2)) * (float) Math.sin(i * Math.PI / 12),
                    mCenterX + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.cos(i * Math.PI / 12),
                    mCenterY + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.sin(i * Math.PI / 12),
                    mLines);

            // Shorter ticks at the middle of each sector, running from just outside the inner
            // ring's centre line to near its outer edge.
            canvas.drawLine(mCenterX + (mRadius1 + 5) * (float) Math.cos((i * 2 + 1) * Math.PI / 24),
                    mCenterY + (mRadius1 + 5) * (float) Math.sin((i * 2 + 1) * Math.PI / 24),
                    mCenterX + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.cos((i * 2 + 1) * Math.PI / 24),
                    mCenterY + (mRadius1 - 5 + (mStroke / 2)) * (float) Math.sin((i * 2 + 1) * Math.PI / 24),
                    mLines);

            // Label i + 1 sits at 15 × (i + 1) degrees clockwise from the top, so "24" is at the
            // top; the 12-pixel drop roughly centres text of size 24 vertically.
            canvas.drawText(String.valueOf(i + 1),
                    mCenterX + mRadius2 * (float) Math.cos((i - 5) * Math.PI / 12),
                    mCenterY + 12 + mRadius2 * (float) Math.sin((i - 5) * Math.PI / 12),
                    mText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float touchX = motionEvent.getX();
        float touchY = motionEvent.getY();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (contains(touchX, touchY)) {
                    setPressed(true);
                    mTracking = true;

                    mCurrentIndex = selectedHour(touchX, touchY);

                    // The new value is the opposite of the pressed sector's, and the whole drag
                    // paints with it.
                    mActivate = !mSchedule[mCurrentIndex];
                    mClockwise = 0;
                    mSchedule[mCurrentIndex] = mActivate;

                    invalidate();

                    // Keeps a scrolling parent from taking over the drag; it is released again on
                    // UP or CANCEL.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    int selected = selectedHour(touchX, touchY);

                    // Nothing is written while the finger stays inside the same sector.
                    if (selected != mCurrentIndex) {
                        if (mClockwise == 1) {  // Clockwise
                            // Moving from 0 back to 23 while going clockwise steps back across the
                            // top, so sector 0 is reverted.
                            if (selected == 23 && mCurrentIndex == 0) {
                                // Change of direction : counter clockwise
                                mCurrentIndex = selected;
                                mSchedule[0] = !mActivate;
                                invalidate();
                            } else if (selected > mCurrentIndex || selected == 0 && mCurrentIndex == 23) {
                                mCurrentIndex = selected;
                                mSchedule[mCurrentIndex] = mActivate;
                                invalidate();
                            } else {
                                mCurrentIndex = selected;
                                // Any other backward step reverts the sector just left, which is
                                // one past the new index.
                                mSchedule[mCurrentIndex + 1] = !mActivate;
                                invalidate();
                            }
                        } else if (mClockwise == -1) { // Counter clockwise
                            if (selected == 0 && mCurrentIndex == 23) {
                                // Change of direction : clockwise
                                mCurrentIndex = selected;
                                // The counter-clockwise mirror: stepping from 23 forward to 0
                                // reverts sector 23.
                                mSchedule[23] = !mActivate;
                                invalidate();
                            } else if (selected < mCurrentIndex || selected == 23 && mCurrentIndex == 0) {
                                mCurrentIndex = selected;
                                mSchedule[mCurrentIndex] = mActivate;
                                invalidate();
                            } else {
                                mCurrentIndex = selected;
                                mSchedule[mCurrentIndex - 1] = !mActivate;
                                invalidate();
                            }
                        } else {
                            // The first sector change fixes the direction: 5 to 6 gives 1, 23 to 0
                            // gives 1, and 0 to 23 gives -1, with the top crossing handled as a
                            // single step.
                            mClockwise = (selected == 0 && mCurrentIndex == 23
                                    || (selected != 23 || mCurrentIndex != 0) && selected > mCurrentIndex) ? 1 : -1;

                            mCurrentIndex = selected;
                            mSchedule[mCurrentIndex] = mActivate;
                            invalidate();
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    // mFragment must be set and must implement OnSchedulerChangeListener, because
                    // the cast happens on every tracked release.
                    setPressed(false);
                    mTracking = false;

                    ((OnSchedulerChangeListener) mFragment).onSchedulerChange(mSchedule);

                    invalidate();

                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }

                break;
        }

        // Returning true for every event, even a DOWN outside the ring, keeps the following MOVE
        // and UP events coming to this view.
        return true;
    }

    public void setFragmentForCallback(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Only an array of the current length (24) is accepted; the array itself is stored, so later
     * drags write into the caller's array.
     */
    public boolean setSchedule(boolean[] schedule) {
        if (schedule.length == mSchedule.length) {
            mSchedule = schedule;
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Implemented by the fragment passed to setFragmentForCallback.
     */
    interface OnSchedulerChangeListener {
        void onSchedulerChange(boolean[] schedule);
    }
}
