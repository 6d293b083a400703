/*
 * Models a plug on/off schedule: a switch-on and a switch-off time, each with its own enabled
 * flag, plus weekday flags and an index taken from the entry's "id". It has no light state, so it
 * passes mode -1, a null scene and brightness -1 to Schedule. getInstanceFromJSON reads
 * "switchOn", "switchOff", "onEnabled", "offEnabled" and "weekDays" from "d", and
 * encodeDescriptionAsJSON writes the same keys. The index is read but is not written into the
 * description.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugSchedule extends Schedule {

    public Hour startTime;

    public Hour stopTime;

    public boolean startOn;

    public boolean stopOn;

    /**
     * Taken from the top-level "id"; optInt turns a missing id into 0.
     */
    public int index;

    public PlugSchedule(boolean enabled, Hour startHour, Hour stopHour, boolean[] daysOfWeek, int scheduleIndex, boolean startOn, boolean stopOn) {
        super(enabled, daysOfWeek,  -1, null,  -1);
        startTime = startHour;
        stopTime = stopHour;
        index = scheduleIndex;
        this.startOn = startOn;
        this.stopOn = stopOn;
    }

    /**
     * Requires a "d" object; without it the optString call throws a NullPointerException.
     */
    public static PlugSchedule getInstanceFromJSON(JSONObject jsonSchedule) {

        boolean isEnabled = jsonSchedule.optBoolean("enabled");
        int id = jsonSchedule.optInt("id");
        JSONObject d = jsonSchedule.optJSONObject("d");
        String weekDays = d.optString("weekDays");
        if(weekDays.equals("")){
            weekDays = "0000000";
        }
        boolean[] daysOfWeekBooleans = getBooleansFromString(weekDays);
        String startAt = d.optString("switchOn");
        int startHOfD = 0;
        int startMinute = 0;
        // Times must be "HH:MM", so "06:30" gives 6 and 30. A missing key still produces an Hour
        // of 00:00, so a parsed schedule never holds null times.
        if(!startAt.equals("")){
            String h = startAt.substring(0, 2);
            String m =  startAt.substring(3, 5);
            startHOfD = Integer.valueOf(h);
            startMinute = Integer.valueOf(m);
        }
        Hour startTime = new Hour(startHOfD, startMinute);
        String endAt = d.optString("switchOff");
        int endHOfD = 0;
        int endMinute = 0;
        if(!endAt.equals("")){
            String h = endAt.substring(0, 2);
            String m =  endAt.substring(3, 5);
            endHOfD = Integer.valueOf(h);
            endMinute = Integer.valueOf(m);
        }
        Hour endTime = new Hour(endHOfD, endMinute);

        // "onEnabled" and "offEnabled" default to false when absent.
        boolean startOn = d.optBoolean("onEnabled");
        boolean stopOn = d.optBoolean("offEnabled");
        return new PlugSchedule(
                isEnabled,
                startTime,
                endTime,
                daysOfWeekBooleans,
                id,
                startOn,
                stopOn
        );
    }


    /**
     * Unlike the light schedules, this accepts null times and keeps them null in the clone;
     * daysOfWeek still needs seven entries.
     */
    public PlugSchedule deepClone(){
        Hour cloneStartTime = startTime != null ? new Hour(startTime.hourOfDay, startTime.minute) : null;
        Hour cloneEndTime = stopTime != null ? new Hour(stopTime.hourOfDay, stopTime.minute) : null;
        boolean[] cloneDaysOfWeek = new boolean[7];
        cloneDaysOfWeek[0] = daysOfWeek[0];
        cloneDaysOfWeek[1] = daysOfWeek[1];
        cloneDaysOfWeek[2] = daysOfWeek[2];
        cloneDaysOfWeek[3] = daysOfWeek[3];
        cloneDaysOfWeek[4] = daysOfWeek[4];
        cloneDaysOfWeek[5] = daysOfWeek[5];
        cloneDaysOfWeek[6] = daysOfWeek[6];
        return new PlugSchedule(
            enabled,
            cloneStartTime,
            cloneEndTime,
            cloneDaysOfWeek,
            index,
            startOn,
            stopOn
        );
    }

    /**
     * A null time leaves its key out entirely rather than writing a placeholder. A JSONException
     * is printed and the partial object is returned.
     */
    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject jsonDescription = new JSONObject();
        try {
            if(startTime!=null) {
                jsonDescription.put("switchOn", String.format("%02d", startTime.hourOfDay) + ":" + String.format("%02d", startTime.minute));
            }
            if(stopTime!=null) {
                jsonDescription.put("switchOff", String.format("%02d", stopTime.hourOfDay) + ":" + String.format("%02d", stopTime.minute));
            }
            jsonDescription.put("onEnabled", startOn);
            jsonDescription.put("offEnabled", stopOn);
            jsonDescription.put("weekDays", getStringFromBooleans(daysOfWeek));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonDescription;
    }
}
