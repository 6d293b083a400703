/*
 * Exposes a device temperature setpoint as a percentage, kept in the message under
 * "temperatureSetting". Reads pass the cached value through convertRangeToPercent, and writes pass
 * through convertPercentToRange before a PUT; both helpers are inherited from GWResource.
 */
package com.melmelio.gateware.resource.temperature;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The Temperature Resource class
 *
 */

public class TemperatureResource extends GWResource implements ITemperatureResource
{
	public static final String TAG = "AGWTemperatureResource";

	public TemperatureResource(JSONObject in_resource, IGWDevice in_device, GatewareManagerInterface in_gatewareManager)
	{
		super(in_resource, null, in_device, in_gatewareManager);
	}

    @Override
    public int getTemperature()
    {
        // optInt gives 0 when the key is missing, so a message without a setting still converts
        // the value 0.
        return convertRangeToPercent(mMessage.optInt("temperatureSetting"));
    }

    @Override
    public void setTemperature(int in_temperature, GWListener in_listener)
    {
		JSONObject m = new JSONObject();
        int temp = convertPercentToRange(in_temperature);

        try
		{
            m.put("temperatureSetting", temp);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		sendPut(m.toString(), in_listener);
    }
}
