/*
 * Models a presence simulation: twenty-four hourly on/off flags, a random flag, weekday flags and,
 * optionally, a target light state. The seven-argument constructor takes mode, scene and
 * brightness. The four-argument one leaves those to Schedule's two-argument constructor and is
 * used for the plug default and for parsing without a scene. getInstanceFromJSON chooses between
 * the two through withScene. encodeDescriptionAsJSON writes "hours", "random" and "weekDays", and
 * adds "targetState" only when a scene is set.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceSimulator extends Schedule {

    public static String GATEWARE_SCHEDULE_TYPE = "presence";

    // One flag per hour of the day
    public boolean[] schedule;

    /**
     * Read from and written as "random"; optBoolean turns a missing key into false.
     */
    public boolean randomSchedule;

    public PresenceSimulator(boolean enabled, boolean[] schedule, boolean randomSchedule, boolean[] daysOfWeek, int mode, Object scene, int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.schedule = schedule;
        this.randomSchedule = randomSchedule;
    }

    public PresenceSimulator(boolean enabled, boolean[] schedule, boolean randomSchedule, boolean[] daysOfWeek) {
        super(enabled, daysOfWeek);
        this.schedule = schedule;
        this.randomSchedule = randomSchedule;
    }

    /**
     * Default for lights: enabled, hour flags on for indices 6-10 and 18-22, random off, no
     * weekday selected, brightness 25. isARGB picks mode 1 with the HSV of packed color -1;
     * otherwise mode 0 with the given brightness as scene, where -1 means 50.
     */
    public static PresenceSimulator getDefaultPresenceSimulator(boolean isARGB, int defaultBrightness) {
        float[] defaultHSV = new float[3];
        Color.colorToHSV(-1, defaultHSV);
        return new PresenceSimulator(
                true,
                new boolean[]{false,false,false,false,false,false,true,true,true,true,true,false,false,false,false,false,false,false,true,true,true,true,true,false},
                false,
                new boolean[]{false, false, false, false, false, false, false},
                isARGB ? 1 : 0,
                isARGB ?
                        defaultHSV :
                        defaultBrightness == -1 ? 50 : defaultBrightness,
                25
        );
    }

    /**
     * Plug default: the same hour pattern, but disabled and built without mode, scene or
     * brightness.
     */
    public static PresenceSimulator getDefaultPresenceSimulatorForPlug() {
        return new PresenceSimulator(
                false,
                new boolean[]{false,false,false,false,false,false,true,true,true,true,true,false,false,false,false,false,false,false,true,true,true,true,true,false},
                false,
                new boolean[]{false, false, false, false, false, false, false}
        );
    }

    /**
     * The single-argument form always parses the targetState.
     */
    public static PresenceSimulator getInstanceFromJSON(JSONObject jsonSchedule) {

        return getInstanceFromJSON(jsonSchedule, true);
    }

    /**
     * With withScene false any targetState is ignored and the four-argument constructor is used.
     * Either way a missing "d" object causes a NullPointerException.
     */
    public static PresenceSimulator getInstanceFromJSON(JSONObject jsonSchedule, boolean withScene) {

        boolean isEnabled = jsonSchedule.optBoolean("enabled");
        JSONObject d = jsonSchedule.optJSONObject("d");

        String hours = d.optString("hours");
        boolean[] hourBooleans = new boolean[24];
        // An empty or missing hours value leaves all 24 flags false. Otherwise the array comes
        // from getBooleansFromString, and deepClone and encoding then work on whatever array it
        // returns.
        if(!hours.equals("")){
            hourBooleans = getBooleansFromString(hours);
        }

        boolean random = d.optBoolean("random");

        String weekDays = d.optString("weekDays");
        // A missing weekDays becomes seven zeros, so no day is selected.
        if(weekDays.equals("")){
            weekDays = "0000000";
        }
        boolean[] daysOfWeekBooleans = getBooleansFromString(weekDays);

        PresenceSimulator presenceSimulator;
        int brightness = 100;
        Object scene = 100;
        int idMode = 0;
        // With a scene requested but no targetState present, mode 0 with scene and brightness 100
        // is used.
        if(withScene){
            JSONObject targetState = d.optJSONObject("targetState");
            if(targetState!=null){
                String mode = targetState.optString("mode");
                idMode = Schedule.getModeIdFromName(mode);
                Object[] sceneAndBrightness = Schedule.getSceneFromJSON(targetState);
                brightness = (int) sceneAndBrightness[0];
                scene = sceneAndBrightness[1];
            }
            presenceSimulator = new PresenceSimulator(
                    isEnabled,
                    hourBooleans,
                    random,
                    daysOfWeekBooleans,
                    idMode,
                    scene,
                    brightness
            );
        }else{
            presenceSimulator = new PresenceSimulator(
                    isEnabled,
                    hourBooleans,
                    random,
                    daysOfWeekBooleans
            );
        }
        return presenceSimulator;
    }

    /**
     * Copies the hour flags and weekday flags element by element, so schedule needs at least 24
     * entries and daysOfWeek at least 7, or an ArrayIndexOutOfBoundsException is thrown. The clone
     * is always built with the seven-argument constructor.
     */
    public PresenceSimulator deepClone(){
        boolean[] cloneSchedule = new boolean[24];
        cloneSchedule[0] = schedule[0];
        cloneSchedule[1] = schedule[1];
        cloneSchedule[2] = schedule[2];
        cloneSchedule[3] = schedule[3];
        cloneSchedule[4] = schedule[4];
        cloneSchedule[5] = schedule[5];
        cloneSchedule[6] = schedule[6];
        cloneSchedule[7] = schedule[7];
        cloneSchedule[8] = schedule[8];
        cloneSchedule[9] = schedule[9];
        cloneSchedule[10] = schedule[10];
        cloneSchedule[11] = schedule[11];
        cloneSchedule[12] = schedule[12];
        cloneSchedule[13] = schedule[13];
        cloneSchedule[14] = schedule[14];
        cloneSchedule[15] = schedule[15];
        cloneSchedule[16] = schedule[16];
        cloneSchedule[17] = schedule[17];
        cloneSchedule[18] = schedule[18];
        cloneSchedule[19] = schedule[19];
        cloneSchedule[20] = schedule[20];
        cloneSchedule[21] = schedule[21];
        cloneSchedule[22] = schedule[22];
        cloneSchedule[23] = schedule[23];
        boolean[] cloneDaysOfWeek = new boolean[7];
        cloneDaysOfWeek[0] = daysOfWeek[0];
        cloneDaysOfWeek[1] = daysOfWeek[1];
        cloneDaysOfWeek[2] = daysOfWeek[2];
        cloneDaysOfWeek[3] = daysOfWeek[3];
        cloneDaysOfWeek[4] = daysOfWeek[4];
        cloneDaysOfWeek[5] = daysOfWeek[5];
        cloneDaysOfWeek[6] = daysOfWeek[6];
        // Mode 0 reuses the scene object, mode 1 copies the HSV triple, mode 2 builds a new
        // Sequence, and any other mode leaves the clone's scene null.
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
                // The new Sequence takes the original's colors and preset through its constructor,
                // then both durations are copied over.
                Sequence sequence = new Sequence(originalSequence.colors, originalSequence.preset);
                sequence.fadeDuration = originalSequence.fadeDuration;
                sequence.colorDuration = originalSequence.colorDuration;
                cloneScene = sequence;
                break;
        }
        return new PresenceSimulator(
                enabled,
                cloneSchedule,
                randomSchedule,
                cloneDaysOfWeek,
                mode,
                cloneScene,
                brightness
        );
    }

    /**
     * targetState is added only when scene is non-null, so a simulator without a scene writes just
     * hours, random and weekDays. A JSONException is printed and the partial object is returned.
     */
    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject jsonDescription = new JSONObject();
        try {
            jsonDescription.put("hours", getStringFromBooleans(schedule));
            jsonDescription.put("random", randomSchedule);
            jsonDescription.put("weekDays", getStringFromBooleans(daysOfWeek));
            if(scene!=null){
                jsonDescription.put("targetState", getTargetState());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonDescription;
    }

}
