/*
 * Public fields describe a named on/off schedule over selected weekdays with an active flag; the
 * empty constructor leaves every field null or false.
 */
package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class AutoActivationRule {

    public String name;
    public Hour hourOn;
    public Hour hourOff;
    public boolean[] daysOfWeek;
    public boolean active;

    public AutoActivationRule() {
    }

    public AutoActivationRule(String name, Hour hourOn, Hour hourOff, boolean[] daysOfWeek, boolean active) {
        this.name = name;
        this.hourOn = hourOn;
        this.hourOff = hourOff;
        // The array is kept by reference, not copied.
        this.daysOfWeek = daysOfWeek;
        this.active = active;
    }
}
