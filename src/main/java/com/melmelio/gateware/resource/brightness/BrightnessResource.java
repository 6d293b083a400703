package com.melmelio.gateware.resource.brightness;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup GWColour
 * @brief Provide access to Brightness parameters and settings.
 *
 * All operations are asynchronous.
 * Each request is sent to the targeted device and its result is reported through the given `GWListener`.
 */
public class BrightnessResource extends GWResource implements IBrightnessResource
{
    public final static String TAG = "AGWBrightnessResource";
    /**
     * Holds the device-scale value, not a percentage.
     */
    private final static String KEY = "dimmingSetting";

    /* Constructors ------------------------------------------------------------------------------*/
    public BrightnessResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gmi)
    {
        super(message, null, parentDevice, gmi);
    }

    /* Public ------------------------------------------------------------------------------------*/
    @Override
    public int getBrightness() {
        // A missing "dimmingSetting" gives 0 before conversion.
        int rawBrightness = mMessage.optInt(KEY);
        // The raw value goes through convertRangeToPercent, so callers get the same unit they pass
        // to setBrightness.
        int brightness = convertRangeToPercent(rawBrightness);
        return brightness;
    }

    @Override
    public void setBrightness(int brightness, final GWListener listener)
    {
        JSONObject jsonMessage = new JSONObject();
        // The percentage is turned back into the device scale before sending, which matches the
        // conversion in getBrightness.
        int data = convertPercentToRange(brightness);

        try {
            jsonMessage.put(KEY, data);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), listener);
    }
}
