/*
 * Holds a mutable hour-of-day and minute; toString prints them without padding, so 9:05 becomes
 * "9:5".
 */
package com.melmelio.core.util;

/**
 * Class handling hour
 */
public class Hour
{
    public int hourOfDay;
    public int minute;

    public Hour()
    {

    }

    @Override
    public String toString()
    {
        return this.hourOfDay + ":" + this.minute;
    }

    public Hour(int hourOfDay, int minute)
    {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }
}
