/*
 * Holds a daily program: a start time, whether the light is switched on or off then, and the
 * target scene inherited from Schedule. getInstanceFromJSON reads the enabled flag from the outer
 * object and everything else from its "d" child. encodeDescriptionAsJSON writes only the contents
 * of that "d" part and hands the scene to Schedule.getTargetState. Both directions use a
 * zero-padded "HH:mm" start string. For the StartAndEndTime interface, getEndTime returns null and
 * setEndTime ignores its argument, so a program has only a start. deepClone rebuilds the hour, the
 * day flags and the scene according to the mode before creating a new Program.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Program class is containing data for a Program Schedule
 *
 * It has an hour to know when the Action has to start and an additional boolean
 * indicating if this action is a turn on the bulb or a turn off
 */

public class Program extends Schedule implements StartAndEndTime {


    /**
     * Type tag with the value "program"; ScheduleTimer carries "timer" in the same way.
     */
    public static String GATEWARE_SCHEDULE_TYPE = "program";

    /**
     * Hour and minute at which the action runs; encoded as "HH:mm".
     */
    public Hour startTime;
    /**
     * True switches the light on at startTime and false switches it off; serialized as
     * "startOnOff".
     */
    public boolean turnOn;

    public Program(boolean enabled,
                   Hour startTime,
                   boolean[] daysOfWeek,
                   boolean turnOn,
                   int mode,
                   Object scene,
                   int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.turnOn = turnOn;
    }

    /**
     * Builds an enabled program at 12:00 with no day selected that turns on at brightness 25. In
     * color mode the scene is white converted to HSV, which is [0, 0, 1]. In white mode the scene
     * is cwTempVal, or 50 when cwTempVal is -1 (for example -1 gives 50 and 70 gives 70).
     */
    public static Program getDefaultProgram(boolean isColor, int cwTempVal) {
        int defaultWhiteVal = 50;
        float[] hsv = new float[3];
        Color.colorToHSV(Color.WHITE, hsv);

        return new Program(true, new Hour(12, 0),
                           new boolean[]{false, false, false, false, false, false, false},
                           true,
                           isColor ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE,
                           isColor
                                   ? hsv
                                   : cwTempVal == -1
                                     ? defaultWhiteVal
                                     : cwTempVal,
                           25);
    }

    /**
     * "start" must be "HH:mm": characters 0–1 give the hour and 3–4 the minute, so "07:45" gives 7
     * and 45, and an empty or absent value gives 00:00. A shorter non-empty string makes substring
     * throw, and non-digits make Integer.valueOf throw NumberFormatException.
     */
    public static Program getInstanceFromJSON(JSONObject jsonObject) {
        boolean enabled = jsonObject.optBoolean("enabled");
        // optJSONObject returns null when "d" is absent, and the next line then throws
        // NullPointerException.
        JSONObject internalJson = jsonObject.optJSONObject("d");
        String timeString = internalJson.optString("start");
        int hours = 0, minutes = 0;
        if (!timeString.equals(""))
        {
            hours = Integer.valueOf(timeString.substring(0, 2));
            minutes = Integer.valueOf(timeString.substring(3, 5));
        }
        Hour startTime = new Hour(hours, minutes);
        boolean onOff = internalJson.optBoolean("startOnOff");
        String stringDaysOfWeek = internalJson.optString("weekDays");
        // An absent "weekDays" becomes "0000000", which gives seven unselected days.
        stringDaysOfWeek = stringDaysOfWeek.equals("") ? "0000000" : stringDaysOfWeek;
        boolean[] daysOfWeek = Schedule.getBooleansFromString(stringDaysOfWeek);
        // These defaults remain when "targetState" is absent: white mode (0), scene 100,
        // brightness 100.
        Object scene = 100;
        int mode = 0;
        int brightness = 100;
        JSONObject jsonTargetState = internalJson.optJSONObject("targetState");
        if (jsonTargetState != null) {
            String modeString = jsonTargetState.optString("mode");
            mode = getModeIdFromName(modeString);
            // getSceneFromJSON returns brightness at index 0 and the scene at index 1; it reads
            // "mode" again itself, so scene type and mode agree.
            Object[] result = Schedule.getSceneFromJSON(jsonTargetState);
            brightness = (int) result[0];
            scene = result[1];
        }
        return new Program(enabled, startTime, daysOfWeek, onOff, mode, scene, brightness);
    }


    @Override
    public Hour getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Hour startTime) {
        this.startTime = startTime;
    }

    @Override
    public Hour getEndTime() {
        // A program has no end time.
        return null;
    }

    @Override
    public void setEndTime(Hour startTime) {
    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            String hours = String.format("%02d", startTime.hourOfDay);
            String minutes = String.format("%02d", startTime.minute);
            String startTimeString = hours + ":" + minutes;
            jsonObject.put("start", startTimeString);
            jsonObject.put("startOnOff", turnOn);
            jsonObject.put("weekDays", Schedule.getStringFromBooleans(daysOfWeek));
            jsonObject.put("targetState", getTargetState());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * daysOfWeek needs at least seven entries; only the first seven are copied.
     */
    public Program deepClone() {
        Hour startClone = new Hour(startTime.hourOfDay, startTime.minute);
        boolean[] daysClone = new boolean[7];
        daysClone[0] = daysOfWeek[0];
        daysClone[1] = daysOfWeek[1];
        daysClone[2] = daysOfWeek[2];
        daysClone[3] = daysOfWeek[3];
        daysClone[4] = daysOfWeek[4];
        daysClone[5] = daysOfWeek[5];
        daysClone[6] = daysOfWeek[6];

        Object sceneClone = null;
        // A white scene is an Integer and is reused as is. A color scene gets a new three-element
        // float array. A sequence gets a new Sequence from the same colors and preset with both
        // durations copied. Any other mode leaves the scene null.
        switch (mode) {
            case SCHEDULE_MODE_WHITE:
                sceneClone = scene;
                break;
            case SCHEDULE_MODE_COLOR:
                sceneClone = new float[]{((float[]) scene)[0], ((float[]) scene)[1],
                                         ((float[]) scene)[2]};
                break;
            case SCHEDULE_MODE_SEQUENCE:
                sceneClone = new Sequence(((Sequence) scene).colors, ((Sequence) scene).preset);
                ((Sequence) sceneClone).fadeDuration = ((Sequence) scene).fadeDuration;
                ((Sequence) sceneClone).colorDuration = ((Sequence) scene).colorDuration;
        }
        return new Program(enabled, startClone, daysClone, turnOn, mode, sceneClone, brightness);
    }
}
