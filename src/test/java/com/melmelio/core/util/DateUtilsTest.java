/*
 * Checks minute arithmetic on times of day: delay between two Hours wraps past midnight, and
 * delayToHour adds minutes.
 */
package com.melmelio.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilsTest
{
    @Test
    public void delaysBetweenTimesOfDayWrapPastMidnight()
    {
        assertEquals(90, DateUtils.delay(new Hour(6, 30), new Hour(8, 0)));
        // 22:00 to 06:00 wraps: 120 minutes to midnight plus 360 gives 480.
        assertEquals(480, DateUtils.delay(new Hour(22, 0), new Hour(6, 0)));
        // the same time means a whole day, not none
        assertEquals(24 * 60, DateUtils.delay(new Hour(7, 15), new Hour(7, 15)));

        // 23:30 plus 45 minutes crosses midnight and lands on 00:15.
        Hour end = DateUtils.delayToHour(new Hour(23, 30), 45);
        assertEquals(0, end.hourOfDay);
        assertEquals(15, end.minute);
    }
}
