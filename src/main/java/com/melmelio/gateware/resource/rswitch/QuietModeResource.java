package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is used to handle the Quiet Mode usage
 * for the plug device.
 */

public class QuietModeResource extends GWResource implements ISwitchBinaryResource
{
    public static final String  TAG                     = "AGWQuietModeResource";
    
    public QuietModeResource(JSONObject jsonObject,
            IGWDevice device, GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }
    
    /**
     * Get the status of Quiet Mode
     * @return status of quiet mode
     */
    public int getQuietMode()
    {
        // A missing or non-numeric "value" reads as 0, the same as mode 0.
        return mMessage.optInt("value");
    }
    
    /**
     * Sets the mode of Quiet Mode
     * @param mode
     */
    public void setQuietMode(int mode, GWListener listener)
    {
        JSONObject modeObject = new JSONObject();
        try
        {
            // The "value" key is the one getQuietMode reads, so the mode goes out as the same int.
            modeObject.put("value", mode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
       // The PUT is sent even when the put above failed.
       sendPut(modeObject.toString(), listener);
    }
    
}
