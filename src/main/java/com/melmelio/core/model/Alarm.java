/*
 * Public fields hold one alarm: slot, on/off state, action, time of day, fade length, type and a
 * flag per weekday.
 */
package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class Alarm {

    public int index;
    public boolean enabled;
    public int action;
    public Hour hour;
    public int fadeDuration;
    public int type;
    public boolean[] daysOfWeek;

    public Alarm(int index, boolean enabled, int action, Hour hour, int fadeDuration, int type, boolean[] daysOfWeek) {
        this.index = index;
        this.enabled = enabled;
        this.action = action;
        this.hour = hour;
        this.fadeDuration = fadeDuration;
        this.type = type;
        // The weekday array is stored by reference, so later edits by the caller show through this
        // alarm.
        this.daysOfWeek = daysOfWeek;
    }
}
