/*
 * Draws the speed gauge by hand: a 270 degree arc starting at 135 degrees, tickNumber labels
 * spaced evenly along it, a needle at the current speed and the speed text below the centre. Every
 * setter stores its value and calls invalidate so that onDraw repaints.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.anastr.speedviewlib.util.OnPrintTickLabel;

import java.util.Locale;

/**
 * Stand-in for speedviewlib's DeluxeSpeedView (com.github.anastr:speedviewlib 1.1.x, not served):
 * a gauge drawn as a 270 degree arc from minSpeed to maxSpeed, with tickNumber labelled ticks, a
 * needle at the current speed and the speed text under it. The layout may set sv_minSpeed,
 * sv_maxSpeed and sv_tickNumber (defaults 0, 100, 0).
 */
public class DeluxeSpeedView extends View {

    /**
     * 1: one decimal; any other value: a whole number.
     */
    protected byte speedTextFormat = 1;
    protected Locale locale = Locale.getDefault();

    private float minSpeed = 0;
    private float maxSpeed = 100;
    private int tickNumber = 0;
    private float speed = 0;
    private boolean tickRotation = true;
    private int tickPadding;
    private float speedometerWidth;
    private OnPrintTickLabel onPrintTickLabel;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DeluxeSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Attributes are matched by their plain name and read as literal values, so a
                // style, theme or resource reference leaves the default in place, unlike the
                // library, which resolves them through obtainStyledAttributes.
                if ("sv_minSpeed".equals(attrs.getAttributeName(i)))
                    minSpeed = attrs.getAttributeFloatValue(i, minSpeed);
                else if ("sv_maxSpeed".equals(attrs.getAttributeName(i)))
                    maxSpeed = attrs.getAttributeFloatValue(i, maxSpeed);
                else if ("sv_tickNumber".equals(attrs.getAttributeName(i)))
                    tickNumber = attrs.getAttributeIntValue(i, tickNumber);
            }
        }
        speedometerWidth = dpTOpx(30f);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.rgb(0x3f, 0x9f, 0xd8));
        needlePaint.setColor(Color.rgb(0xe0, 0x40, 0x30));
        needlePaint.setStrokeWidth(dpTOpx(3f));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dpTOpx(14f));
    }

    public float dpTOpx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setTickRotation(boolean tickRotation) {
        this.tickRotation = tickRotation;
        invalidate();
    }

    public void setTickPadding(int tickPadding) {
        this.tickPadding = tickPadding;
        invalidate();
    }

    public void setSpeedometerWidth(float speedometerWidth) {
        this.speedometerWidth = speedometerWidth;
        invalidate();
    }

    public void setOnPrintTickLabel(OnPrintTickLabel onPrintTickLabel) {
        this.onPrintTickLabel = onPrintTickLabel;
        invalidate();
    }

    /**
     * Moves the needle to speed, kept within minSpeed..maxSpeed.
     */
    public void setSpeedAt(float speed) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    public void setSpeedTextFormat(byte speedTextFormat) {
        this.speedTextFormat = speedTextFormat;
        invalidate();
    }

    public String getSpeedText() {
        return speedTextFormat == 1 ? String.format(locale, "%.1f", speed) : String.format(locale, "%d", (int) speed);
    }

    /**
     * The label of the tick at tickPosition (0..tickNumber-1), from the callback if one is set.
     */
    private String getTickLabel(int tickPosition) {
        int tick = (int) (minSpeed + (maxSpeed - minSpeed) * tickPosition / Math.max(1, tickNumber - 1));
        return onPrintTickLabel != null ? onPrintTickLabel.getTickLabel(tickPosition, tick) : String.valueOf(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = size / 2f - speedometerWidth / 2f;
        arcPaint.setStrokeWidth(speedometerWidth);
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), 135, 270, false, arcPaint);
        float labelRadius = size / 2f - tickPadding;
        for (int i = 0; i < tickNumber; i++) {
            double angle = Math.toRadians(135 + 270f * i / Math.max(1, tickNumber - 1));
            float x = cx + (float) (labelRadius * Math.cos(angle)), y = cy + (float) (labelRadius * Math.sin(angle));
            canvas.save();
            if (tickRotation)
                canvas.rotate((float) Math.toDegrees(angle) + 90, x, y);
            canvas.drawText(getTickLabel(i), x, y, textPaint);
            canvas.restore();
        }
        double needle = Math.toRadians(135 + 270 * (speed - minSpeed) / (maxSpeed - minSpeed));
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(needle)), cy + (float) (radius * Math.sin(needle)), needlePaint);
        canvas.drawText(getSpeedText(), cx, cy + size / 3f, textPaint);
    }
}
