/*
 * On/off countdown settings: whether it is enabled, whether it turns power on or off, the set time
 * and the time left.
 */
package com.melmelio.core.model;

public class Timer implements Cloneable {
    public boolean enabled;
    public boolean powerOn;
    public int time;
    public int remainingTime;

    public Timer(boolean enabled, boolean powerOn, int time, int remainingTime) {
        this.enabled = enabled;
        this.powerOn = powerOn;
        this.time = time;
        this.remainingTime = remainingTime;
    }

    public static Timer getDefaultTimer() {
        // The default is disabled and powering on, with both the set time and the time left at 60.
        return new Timer(false, true, 60, 60);
    }

    @Override
    public Timer clone() {
        try {
            // Every field is a primitive, so the shallow copy from Object.clone is a full
            // independent copy.
            return (Timer) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
