/*
 * Reads and changes an on/off switch. getState interprets the integer "value" of the inherited
 * mMessage. powerOn and powerOff each send a PUT body, {"value":1} or {"value":0}, through sendPut
 * with the caller's listener.
 */
package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is used to read and set the status of Switch for the Resource.
 */
public class SwitchBinaryResource extends GWResource implements ISwitchBinaryResource
{
    public static final String  TAG                     = "AGWSwitchBinaryResource";

    public SwitchBinaryResource(JSONObject jsonObject, IGWDevice device,
            GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }
    
    public SwitchBinaryState getState()
    {
        SwitchBinaryState state = SwitchBinaryState.Off;
        // Only exactly 1 counts as On. A value of 0, a missing key (optInt then gives 0) or any
        // other number such as 2 yields Off.
        if (1 == mMessage.optInt("value"))
            state = SwitchBinaryState.On;
        return state;
    }
    
    public void powerOff(GWListener listener)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // The key and numbers here match what getState reads back, so a later message with
            // value 0 reports Off.
            jsonObject.put("value",0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendPut(jsonObject.toString(),listener);
    }
    
    public void powerOn(GWListener listener)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Writing 1 is the only value getState treats as On.
            jsonObject.put("value",1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendPut(jsonObject.toString(),listener);
    }
}
