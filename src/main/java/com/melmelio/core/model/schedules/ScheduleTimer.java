/*
 * A countdown timer that switches the light on or off after timeout seconds, with remainingTime
 * holding how many seconds are left. Timeout is kept in seconds but exchanged as minutes: reading
 * multiplies "timeout" by 60 and encoding divides by 60. getInstanceFromJSON derives remainingTime
 * by comparing the "end" timestamp with the current clock. Both constructors use the two-argument
 * Schedule constructor, so mode, scene and brightness keep their defaults and scheduleMode stays
 * null.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTimer extends Schedule{

    public static String GATEWARE_SCHEDULE_TYPE = "timer";

    public int timeout;
    public boolean turnOn;
    /**
     * Seconds left; parsing clamps it to zero or more.
     */
    public int remainingTime;

    public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn)
    {
        super(enabled, daysOfWeek);
        this.timeout = timeout;
        this.turnOn = turnOn;
    }

    public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn, int remainingTime)
    {
        super(enabled, daysOfWeek);
        this.timeout = timeout;
        this.turnOn = turnOn;
        this.remainingTime = remainingTime;
    }

    /**
     * Enabled, 120 seconds (encoded as 2 minutes), turning on, with no day selected.
     */
    public static ScheduleTimer getDefaultProgram()
    {
        return new ScheduleTimer(true, 2 * 60, new boolean[]{false, false, false, false, false, false, false}, true);
    }

    public static ScheduleTimer getInstanceFromJSON(JSONObject jsonObject)
    {
        boolean enable = jsonObject.optBoolean("enabled");

        JSONObject internalJson = jsonObject.optJSONObject("d");

        // Minutes to seconds: 5 becomes 300.
        int timeout = internalJson.optInt("timeout") * 60;
        boolean onOff = internalJson.optBoolean("onOff");

        // "end" is read from the outer object, not from "d".
        String remainingTimeStr = jsonObject.optString("end");
        int remainingTime = 0;
        if(!remainingTimeStr.equals("")) {

                try {
                    // The millisecond difference is divided by 1000 and truncated, so an end 90.5
                    // s ahead gives 90. A past end gives a negative value, which is clamped to 0
                    // below. An unparseable string leaves 0.
                    Date endDate = DateUtils.dayTimeTimeZoneFormat.parse(remainingTimeStr);
                    long nowdate = System.currentTimeMillis();
                    long unixTime = endDate.getTime() - nowdate;
                    remainingTime = (int) (unixTime / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
        }

        // Days are not read from JSON; the timer gets seven false flags.
        boolean[] daysOfWeekDefault = new boolean[7];
        ScheduleTimer scheduleTimer = new ScheduleTimer(enable, timeout, daysOfWeekDefault, onOff);
        if(remainingTime >= 0)
        {
            scheduleTimer.remainingTime = remainingTime;
        }
        else
        {
            scheduleTimer.remainingTime = 0;
        }

        return scheduleTimer;
    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Integer division drops leftover seconds: 150 seconds is written as 2.
            jsonObject.put("timeout", timeout/60);
            jsonObject.put("onOff", turnOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public ScheduleTimer deepClone() {

        boolean[] daysClone = new boolean[7];
        daysClone[0] = daysOfWeek[0];
        daysClone[1] = daysOfWeek[1];
        daysClone[2] = daysOfWeek[2];
        daysClone[3] = daysOfWeek[3];
        daysClone[4] = daysOfWeek[4];
        daysClone[5] = daysOfWeek[5];
        daysClone[6] = daysOfWeek[6];

        ScheduleTimer scheduleTimer = new ScheduleTimer(enabled, timeout, daysClone, turnOn);
        // Set after construction because the four-argument constructor leaves remainingTime at 0.
        scheduleTimer.remainingTime = remainingTime;
        return scheduleTimer;
    }

}
