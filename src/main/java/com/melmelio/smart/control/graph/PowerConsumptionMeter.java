/*
 * A gauge view whose text shows a separately stored consumption value instead of the gauge's own
 * speed.
 */
package com.melmelio.smart.control.graph;

import android.content.Context;
import android.util.AttributeSet;

import com.github.anastr.speedviewlib.DeluxeSpeedView;

public class PowerConsumptionMeter extends DeluxeSpeedView {

    /**
     * The number that getSpeedText prints, kept apart from the gauge's speed.
     */
    public float actualConsumption;

    public PowerConsumptionMeter(Context context) {
        super(context, null, 0);
    }

    public PowerConsumptionMeter(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PowerConsumptionMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getActualConsumption() {
        return actualConsumption;
    }

    public void setActualConsumption(float actualConsumption) {
        this.actualConsumption = actualConsumption;
    }

    @Override
    public String getSpeedText() {

        // A speedTextFormat of 1 gives one rounded decimal in the view's locale, and any other
        // value gives a truncated integer; for 12.76 that is "12.8" against "12".
        if (speedTextFormat == 1)
            return String.format(locale, "%.1f", actualConsumption);
        else
            return String.format(locale, "%d", (int) actualConsumption);
    }
}
