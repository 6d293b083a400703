/*
 * Reads and writes a single colour kept under "rgbValue" as a three-number array, converting it to
 * and from a packed Android colour int. Writes go out as a PUT whose result reaches the caller's
 * listener.
 */
package com.melmelio.gateware.resource.colour;

import android.graphics.Color;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup GWColour
 * @brief Provide access to colour parameters and settings.
 *
 * All operations are asynchronous.
 * Each request is sent to the targeted device and its result is reported through the given `GWListener`.
 */
public class ColourRGBResource extends GWResource implements IColourRGBResource
{
    public final static String TAG = "AGWColourRGBResource";
    private final static String KEY_RGB = "rgbValue";

    /* Constructors ------------------------------------------------------------------------------*/
    public ColourRGBResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gmi)
    {
        super(message, null, parentDevice, gmi);
    }

    /* Public ------------------------------------------------------------------------------------*/
    @Override
    public int getColor() {
        int color = Color.BLUE;
        // The value is read as text and parsed again, so it works whether the entry is a JSON
        // array or a string holding one, because optString renders an array as its JSON text.
        String rgbString = mMessage.optString(KEY_RGB);
        try {
            JSONArray jsonArray = new JSONArray(rgbString);
            // A missing or unparsable value, or any array that does not have exactly three
            // entries, leaves the blue fallback in place.
            if (jsonArray.length() == 3) {
                color = Color.rgb(jsonArray.getInt(0), jsonArray.getInt(1), jsonArray.getInt(2));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return color;
    }

    @Override
    public void setColor(int color, final GWListener listener) {
        // Alpha is dropped, so opaque red 0xFFFF0000 is sent as {"rgbValue":[255,0,0]}.
        JSONArray rgbString = new JSONArray();
        rgbString.put(Color.red(color));
        rgbString.put(Color.green(color));
        rgbString.put(Color.blue(color));

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put(KEY_RGB, rgbString);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), listener);
    }
}
