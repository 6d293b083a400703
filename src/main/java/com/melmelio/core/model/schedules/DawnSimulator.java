/*
 * Models a dawn schedule: start and stop times, a duration, a stop-turns-off flag, weekday flags
 * and a target light state. It converts the schedule to and from a JSON description.
 * getInstanceFromJSON reads the entry's "d" object, and encodeDescriptionAsJSON writes back the
 * same keys "start", "stop", "stopOnOff", "duration", "weekDays" and "targetState", so a parsed
 * schedule can be written back in the same layout. deepClone builds a copy whose times, weekday
 * array and color or sequence scene are new objects. Mode, scene and brightness are held by
 * Schedule through its constructor.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class DawnSimulator extends Schedule implements StartAndEndTime {

    public static String GATEWARE_SCHEDULE_TYPE = "dawn";

    public Hour startTime;

    public Hour endTime;

    /**
     * Read from and written as "stopOnOff"; optBoolean turns a missing key into false.
     */
    public boolean endOn;

    /**
     * Read from and written as "duration"; optInt turns a missing key into 0.
     */
    public int dawnDuration;

    public DawnSimulator(boolean enabled, Hour startTime, Hour endTime, boolean endOn, int dawnDuration, boolean[] daysOfWeek, int mode, Object scene, int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
        this.endOn = endOn;
        this.dawnDuration = dawnDuration;
    }

    /**
     * Default dawn: enabled, start and stop both 08:00, duration 30, no weekday selected,
     * brightness 25. Color devices get mode 1 with the HSV of packed color -1; others get mode 0
     * with the given brightness as scene, where -1 falls back to 50, so (false, -1) gives scene 50
     * and (false, 80) gives 80.
     */
    public static DawnSimulator getDefaultDawnSimulator(boolean isARGB, int defaultBrightness) {
        float[] defaultHSV = new float[3];
        // colorToHSV fills the three-element array in place with hue, saturation and value.
        Color.colorToHSV(-1, defaultHSV);
        return new DawnSimulator(
                true,
                new Hour(8, 0),
                new Hour(8, 0),
                true,
                30,
                new boolean[]{false, false, false, false, false, false, false},
                isARGB ? 1 : 0,
                isARGB ?
                        defaultHSV :
                        defaultBrightness == -1 ? 50 : defaultBrightness
                ,
                25
        );
    }

    /**
     * Reads "enabled" from the entry itself and everything else from its "d" object, which must be
     * present or the first optString call throws a NullPointerException.
     */
    public static DawnSimulator getInstanceFromJSON(JSONObject jsonSchedule) {

        boolean isEnabled = jsonSchedule.optBoolean("enabled");
        JSONObject d = jsonSchedule.optJSONObject("d");
        String weekDays = d.optString("weekDays");
        // optString returns an empty string for a missing key, which is replaced by seven zeros so
        // no weekday is selected.
        if(weekDays.equals("")){
            weekDays = "0000000";
        }
        boolean[] daysOfWeekBooleans = getBooleansFromString(weekDays);
        String startAt = d.optString("start");
        int startHOfD = 0;
        int startMinute = 0;
        // Times are expected as "HH:MM": characters 0-1 are the hour and 3-4 the minute, so
        // "07:45" gives 7 and 45. A shorter string throws StringIndexOutOfBoundsException,
        // non-digits throw NumberFormatException, and a missing key leaves 00:00.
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
        boolean endOn = d.optBoolean("stopOnOff");
        int dawnDuration = d.optInt("duration");
        JSONObject targetState = d.optJSONObject("targetState");

        // Without a targetState the schedule falls back to mode 0 with scene and brightness both
        // 100.
        int brightness = 100;
        Object scene = 100;
        int idMode = 0;
        if(targetState!=null){
            String mode = targetState.optString("mode");
            idMode = Schedule.getModeIdFromName(mode);
            // getSceneFromJSON returns brightness at index 0 and the scene object at index 1; the
            // int cast fails if index 0 is not an Integer.
            Object[] sceneAndBrightness = Schedule.getSceneFromJSON(targetState);
            brightness = (int) sceneAndBrightness[0];
            scene = sceneAndBrightness[1];
        }

        DawnSimulator dawnSimulator = new DawnSimulator(
                isEnabled,
                startTime,
                endTime,
                endOn,
                dawnDuration,
                daysOfWeekBooleans,
                idMode,
                scene,
                brightness
        );
        return dawnSimulator;
    }

    /**
     * Builds new Hour objects, a new weekday array and, per mode, a new scene, so edits to the
     * clone's times, days or colors do not reach this instance; daysOfWeek needs at least seven
     * entries.
     */
    public DawnSimulator deepClone(){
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
        // A mode other than 0, 1 or 2 leaves the clone's scene null, and mode 0 reuses the same
        // scene object.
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
                // The new Sequence receives the original's colors and preset through its
                // constructor; both durations are then copied by hand.
                Sequence sequence = new Sequence(originalSequence.colors, originalSequence.preset);
                sequence.fadeDuration = originalSequence.fadeDuration;
                sequence.colorDuration = originalSequence.colorDuration;
                cloneScene = sequence;
                break;
        }
        return new DawnSimulator(
                enabled,
                cloneStartTime,
                cloneEndTime,
                endOn,
                dawnDuration,
                cloneDaysOfWeek,
                mode,
                cloneScene,
                brightness
        );
    }

    /**
     * Zero-pads hours and minutes, so 7:05 becomes "07:05", the fixed layout getInstanceFromJSON
     * slices. A JSONException is only printed, and the object is returned holding whatever keys
     * were put before it.
     */
    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject jsonDescription = new JSONObject();
        try {
            jsonDescription.put("start", String.format("%02d", startTime.hourOfDay) + ":" + String.format("%02d", startTime.minute));
            jsonDescription.put("stop", String.format("%02d", endTime.hourOfDay) + ":" + String.format("%02d",endTime.minute));
            jsonDescription.put("stopOnOff", endOn);
            jsonDescription.put("duration", dawnDuration);
            jsonDescription.put("weekDays", getStringFromBooleans(daysOfWeek));
            jsonDescription.put("targetState", getTargetState());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonDescription;
    }

    /**
     * These StartAndEndTime accessors return and store the Hour references themselves, so changing
     * a returned Hour changes this schedule.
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
