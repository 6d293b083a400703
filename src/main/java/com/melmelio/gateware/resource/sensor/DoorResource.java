/*
 * Exposes a door sensor's "openState" text from the inherited mMessage. getOpenState returns an
 * empty string when the key is absent, as org.json's optString does.
 */
package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

public class DoorResource extends GWResource
{
    public static final String  TAG                     = "AGWDoorOpenResource";

    public DoorResource(JSONObject jsonObject, IGWDevice device,
            GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }
    
    public String getOpenState()
    {
        return mMessage.optString("openState");
    }

}
