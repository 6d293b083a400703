package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * This class is used to create the Resource for Energy-Overload operation
 * on the device.
 */
public class EnergyOverloadResource extends GWResource implements ISwitchBinaryResource
{
    public static final String  TAG                  = "AGWEnergyOverloadResource";

    public EnergyOverloadResource(JSONObject jsonObject, IGWDevice device,
            GatewareManagerInterface gwManager)
    {
        super(jsonObject, null, device, gwManager);
    }


    /**
     * Returns the status of Overload Energy
     * @return energy status
     */
    public int getEnergyOverload()
    {
        // optInt gives 0 when "value" is missing or not numeric, so an absent reading looks the
        // same as a status of 0.
        return mMessage.optInt("value");
    }

}
