/*
 * Reads a sensor's battery level from the integer "charge" field of the inherited mMessage. A
 * missing or non-numeric value comes back as 0, the same as a reading of zero. The class sends
 * nothing, though it implements the switch resource interface.
 */
package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.ISwitchBinaryResource;

import org.json.JSONObject;

/**
 * This Class is used to find the Battery Level of the
 * Sensor for the Resource.
 */
public class EnergyBatteryResource extends GWResource implements ISwitchBinaryResource
{
    public static final String  TAG                     = "AGWEnergyBatteryResource";

    public EnergyBatteryResource(JSONObject jsonObject,
                                 IGWDevice device, GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }

    public int getBatteryLevel()
    {
        return mMessage.optInt("charge");
    }
}
