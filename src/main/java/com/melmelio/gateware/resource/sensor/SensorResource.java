/*
 * Reports a binary sensor's state by reading the boolean "value" of the inherited mMessage and
 * mapping it to the switch state enum.
 */
package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONObject;

/**
 * This Class is used to read the state of a sensor.
 */
public class SensorResource extends GWResource
{
    public static final String  TAG                     = "AGWSensorResource";

    public SensorResource(JSONObject jsonObject, IGWDevice device,
            GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }

    public SwitchBinaryState getState()
    {
        SwitchBinaryState state = SwitchBinaryState.Off;
        // Only true, or the string "true" in any case, gives On. False, a missing key, or a number
        // such as 1 gives Off, unlike the integer check in SwitchBinaryResource.
        if (mMessage.optBoolean("value"))
            state = SwitchBinaryState.On;
        return state;
    }
}
