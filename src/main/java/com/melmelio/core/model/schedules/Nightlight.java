/*
 * Models a nightlight schedule: start and stop times, weekday flags, a stop-turns-off flag and a
 * target light state. It converts the schedule to and from a JSON description under "start",
 * "stop", "stopOnOff", "weekDays" and "targetState". The constructor leaves endOn at its
 * initializer value of true, so getInstanceFromJSON and deepClone each set endOn after
 * construction, and that step must be kept when either method is changed. Mode, scene and
 * brightness are passed on to Schedule.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class Nightlight extends Schedule implements StartAndEndTime {

    public static String GATEWARE_SCHEDULE_TYPE = "nightlight";

    public Hour startTime;

    public Hour endTime;

    /**
     * Not a constructor argument: it starts as true and is replaced only by parsing, cloning or
     * direct assignment.
     */
    public boolean endOn = true;

    public Nightlight(boolean enabled, Hour startTime, Hour endTime, boolean[] daysOfWeek, int mode, Object scene, int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Default nightlight: enabled from 20:00 to 08:00, no weekday selected, brightness 25. isRGB
     * picks mode 1 with the HSV of packed color -1; otherwise mode 0 with the given brightness as
     * scene, where -1 means 50.
     */
    public static Nightlight getDefaultNightlight(boolean isRGB, int defaultBrightness) {
        float[] defaultHSV = new float[3];
        Color.colorToHSV(-1, defaultHSV);
        return new Nightlight(
                true,
                new Hour(20, 0),
                new Hour(8, 0),
                new boolean[]{false, false, false, false, false, false, false},
                isRGB ? 1 : 0,
                isRGB ?
                        defaultHSV :
                        defaultBrightness == -1 ? 50 : defaultBrightness,
                25
        );
    }

    /**
     * Reads "enabled" from the entry and the rest from its "d" object, which must be present or a
     * NullPointerException follows.
     */
    public static Nightlight getInstanceFromJSON(JSONObject jsonSchedule) {

        boolean isEnabled = jsonSchedule.optBoolean("enabled");
        JSONObject d = jsonSchedule.optJSONObject("d");
        String weekDays = d.optString("weekDays");
        // An empty or missing weekDays becomes seven zeros, so no day is selected.
        if(weekDays.equals("")){
            weekDays = "0000000";
        }
        boolean[] daysOfWeekBooleans = getBooleansFromString(weekDays);
        String startAt = d.optString("start");
        int startHOfD = 0;
        int startMinute = 0;
        // Expects "HH:MM", so "20:30" gives hour 20 and minute 30. Short strings throw
        // StringIndexOutOfBoundsException, non-digits throw NumberFormatException, and a missing
        // key gives 00:00.
        if(!startAt.equals("")){
            String h = startAt.substring(0, 2);
            String m =  startAt.substring(3, 5);
            startHOfD = Integer.valueOf(h);
            startMinute = Integer.valueOf(m);
        }
        Hour startTime = new Hour(startHOfD, startMinute);
        String endAt = d.optString("stop");
        int endHOfD = 0;
        int endMinute = 0;
        if(!endAt.equals("")){
            String h = endAt.substring(0, 2);
            String m =  endAt.substring(3, 5);
            endHOfD = Integer.valueOf(h);
            endMinute = Integer.valueOf(m);
        }
        Hour endTime = new Hour(endHOfD, endMinute);

        // A missing stopOnOff defaults to true here, matching the field initializer, whereas the
        // dawn parser defaults it to false.
        boolean endOn = d.optBoolean("stopOnOff", true);

        JSONObject targetState = d.optJSONObject("targetState");

        // Without targetState the schedule uses mode 0 with scene and brightness 100; otherwise
        // getSceneFromJSON supplies brightness at index 0 and scene at index 1.
        int brightness = 100;
        Object scene = 100;
        int idMode = 0;
        if(targetState!=null){
            String mode = targetState.optString("mode");
            idMode = Schedule.getModeIdFromName(mode);
            Object[] sceneAndBrightness = Schedule.getSceneFromJSON(targetState);
            brightness = (int) sceneAndBrightness[0];
            scene = sceneAndBrightness[1];
        }

        Nightlight nightlight = new Nightlight(
                isEnabled,
                startTime,
                endTime,
                daysOfWeekBooleans,
                idMode,
                scene,
                brightness
        );
        // Assigned after construction because the constructor takes no endOn argument.
        nightlight.endOn = endOn;
        return nightlight;
    }

    /**
     * Copies the times, the seven weekday flags and, for mode 1, the HSV array, so edits to the
     * clone leave this schedule unchanged. Mode 0 reuses the scene object, and an unknown mode
     * yields a null scene.
     */
    public Nightlight deepClone(){
        Hour cloneStartTime = new Hour(startTime.hourOfDay, startTime.minute);
        Hour cloneEndTime = new Hour(endTime.hourOfDay, endTime.minute);
        boolean[] cloneDaysOfWeek = new boolean[7];
        cloneDaysOfWeek[0] = daysOfWeek[0];
        cloneDaysOfWeek[1] = daysOfWeek[1];
        cloneDaysOfWeek[2] = daysOfWeek[2];
        cloneDaysOfWeek[3] = daysOfWeek[3];
        cloneDaysOfWeek[4] = daysOfWeek[4];
        cloneDaysOfWeek[5] = daysOfWeek[5];
        cloneDaysOfWeek[6] = daysOfWeek[6];
        Object cloneScene = null;
        switch (mode){
            case 0: // white: scene is the brightness value
                cloneScene = scene;
                break;
            case 1: // color: scene is an HSV array
                float[] originalHSV = (float[]) scene;
                float[] cloneHSV = new float[3];
                cloneHSV[0]=originalHSV[0];
                cloneHSV[1]=originalHSV[1];
                cloneHSV[2]=originalHSV[2];
                cloneScene = cloneHSV;
                break;
            case 2: // sequence
                Sequence originalSequence = (Sequence) scene;
                // The new Sequence is built from the original's colors and preset; fade and color
                // durations are set separately because the constructor does not take them.
                Sequence sequence = new Sequence(originalSequence.colors, originalSequence.preset);
                sequence.fadeDuration = originalSequence.fadeDuration;
                sequence.colorDuration = originalSequence.colorDuration;
                cloneScene = sequence;
                break;
        }
        Nightlight clone = new Nightlight(
                enabled,
                cloneStartTime,
                cloneEndTime,
                cloneDaysOfWeek,
                mode,
                cloneScene,
                brightness
        );
        clone.endOn = endOn;
        return clone;
    }

    /**
     * Zero-pads hours and minutes, so 8:00 becomes "08:00", the fixed layout getInstanceFromJSON
     * slices. On JSONException the stack trace is printed and the partly filled object is
     * returned.
     */
    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject jsonDescription = new JSONObject();
        try {
            jsonDescription.put("start", String.format("%02d", startTime.hourOfDay) + ":" + String.format("%02d", startTime.minute));
            jsonDescription.put("stop", String.format("%02d", endTime.hourOfDay) + ":" + String.format("%02d",endTime.minute));
            // "stopOnOff" is written from the end-on flag, which is true unless a parsed value
            // said otherwise.
            jsonDescription.put("stopOnOff", endOn);
            jsonDescription.put("weekDays", getStringFromBooleans(daysOfWeek));
            jsonDescription.put("targetState", getTargetState());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonDescription;
    }

    /**
     * The accessors hand out and store the Hour references directly rather than copies.
     */
    @Override
    public Hour getEndTime() {
        return endTime;
    }

    @Override
    public Hour getStartTime() {
        return startTime;
    }

    @Override
    public void setEndTime(Hour endTime) {
        this.endTime = endTime;
    }

    @Override
    public void setStartTime(Hour startTime) {
        this.startTime = startTime;
    }
}
