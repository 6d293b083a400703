/*
 * Holds a device's schedule list and writes single schedule entries back. The constructor and
 * update both read "maxSchedules" and "schedules" from the inherited mMessage into public fields,
 * so the fields follow the latest message. getSchedule maps a type name to a position in that
 * array. setSchedule and setPlugSchedule each send a body holding a one-element "schedules" array.
 */
package com.melmelio.gateware.resource.schedule;

import app.feature.CommonHelper;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class define the Scheduler for the resource.
 */
public class SchedulesResource extends GWResource
{
    public static final String  TAG            = "AGWSchedulesResource";

    /**
     * This is null when the message has no "schedules" array, because optJSONArray returns null
     * then.
     */
    public JSONArray            scheduleArray;

    /**
     * The 5 is overwritten at once in the constructor. If the message lacks maxSchedules, optInt
     * gives 0.
     */
    public int                  maxSchedule    = 5;

    public SchedulesResource(JSONObject jsonObject, IGWDevice device, GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);

        maxSchedule = mMessage.optInt("maxSchedules");

        scheduleArray = mMessage.optJSONArray("schedules");
    }

    /**
     * Gets the Schedule ID from the Type.
     * @param type
     */
    private int getScheduleIdFromType(String type)
    {
        // An unknown or null type falls through to 0, the same id as "timer". "switchpresence"
        // maps to 7, so reading it needs at least eight entries.
        int scheduleId = 0;

        if ("timer".equals(type))
            scheduleId = 0;
        else if ("nightlight".equals(type))
            scheduleId = 1;
        else if ("dawn".equals(type))
            scheduleId = 2;
        else if ("presence".equals(type))
            scheduleId = 3;
        else if ("program".equals(type))
            scheduleId = 4;
        else if ("switchpresence".equals(type))
            scheduleId = 7;

        return scheduleId;
    }

    /**
     * Returns the Maximum Schedule for the System.
     */
    public int getMaxSchedule()
    {
        return maxSchedule;
    }

    public JSONObject getSchedule(String scheduleType)
    {
        int scheduleId = getScheduleIdFromType(scheduleType);

        // The id is used as an array position. For "program" (4), the array needs a length of 5 or
        // more; otherwise the not-found error is logged and null is returned.
        if (scheduleArray != null && scheduleArray.length() > scheduleId)
        {
            try
            {
                // getJSONObject throws if the entry at that position is not an object. That case
                // is logged and falls through to return null.
                JSONObject schedule = scheduleArray.getJSONObject(scheduleId);
                return schedule;
            }
            catch (JSONException e)
            {
                Log.e(SchedulesResource.class.getName(),
                        CommonHelper.concatStrings(" Error occured while accessing Schedule JSON array for type :",
                                scheduleType));
                e.printStackTrace();
            }
        }
        else
        {
            Log.e(SchedulesResource.class.getName(),
                    CommonHelper.concatStrings(" Schedule not found for type :",scheduleType));
        }
        return null;
    }

    public JSONArray getSchedulesArray()
    {
        return scheduleArray;
    }

    /**
     * Unlike setSchedule, the caller's id string is sent as is, and the type is fixed to
     * "switchonoff".
     */
    public void setPlugSchedule(String scheduleId, boolean isEnable, JSONObject parameters,
            GWListener listener)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONObject schedule = new JSONObject();
            schedule.put("id", scheduleId);
            schedule.put("type", "switchonoff");
            schedule.put("enabled", isEnable);
            schedule.put("d", parameters);

            // This local array shadows the field, so sending never changes the cached list. Only
            // update changes it.
            JSONArray scheduleArray = new JSONArray();
            scheduleArray.put(schedule);
            jsonObject.put("schedules", scheduleArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

       sendPut(jsonObject.toString(),listener);
    }

    public void setSchedule(String scheduleType, boolean isEnable, JSONObject parameters,
            GWListener listener)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONObject schedule = new JSONObject();
            // The id comes from the type, so an unrecognised type is sent with id 0 but keeps its
            // own type string.
            schedule.put("id", getScheduleIdFromType(scheduleType));
            schedule.put("type", scheduleType);
            schedule.put("enabled", isEnable);
            schedule.put("d", parameters);

            JSONArray scheduleArray = new JSONArray();
            scheduleArray.put(schedule);
            jsonObject.put("schedules", scheduleArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        sendPut(jsonObject.toString(),listener);
    }

    @Override
    public void update(JSONObject oldJsonObject, JSONObject newJsonObject)
    {
        // The two fields below are re-read from mMessage after the parent update has run.
        super.update(oldJsonObject, newJsonObject);

        maxSchedule = mMessage.optInt("maxSchedules");

        scheduleArray = mMessage.optJSONArray("schedules");
    }
}
