package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is used to read the energy usage
 * of the resource.
 */
public class EnergyUsageResource extends GWResource implements ISwitchBinaryResource
{
    public static final String  TAG                     = "AGWEnergyUsageResource";

    public EnergyUsageResource(JSONObject jsonObject,
            IGWDevice device, GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }

    /**
     * Get the Active Duration of the plug
     * @return active duration for the plug
     */
    public int getActiveDuration()
    {
        // Gives 0 when "active" is missing or not numeric.
        return mMessage.optInt("active");
    }

    /**
     * Returns the total Energy used 
     * @return the energy used
     */
    public int getEnergyUsage()
    {
        // Reads the "power" key, which also falls back to 0 when absent.
        return mMessage.optInt("power");
    }

    /**
     * Sets the Active Duration for the Energy Usage
     * @param activeDuration
     */
    public void setActiveDuration(int activeDuration, GWListener listener)
    {
        JSONObject activeObject = new JSONObject();
        try
        {
            // Uses the same "active" key that getActiveDuration reads, so a value set here reads
            // back unchanged there.
            activeObject.put("active",activeDuration);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Only "active" is sent, and the PUT still goes out after a caught JSONException.
        sendPut(activeObject.toString(),listener);
    }
}
