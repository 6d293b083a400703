/*
 * Maps the device's "lightMode" string to a ColorMode value; it only reads the cached message and
 * sends no request.
 */
package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * @ingroup GWColour
 * @brief Provide access to current color mode.
 *
 */
public class ColorModeResource extends GWResource implements IColorModeResource {

    public final static String TAG = "AGWColorModeResource";
    private final static String KEY = "lightMode";

    /**
     * These are the values that "lightMode" can carry, and they are compared exactly and
     * case-sensitively.
     */
    public final static String COLOR_MODE_COLOR = "color";
    public final static String COLOR_MODE_WHITE = "white";

    /* Constructors ------------------------------------------------------------------------------*/
    public ColorModeResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gmi)
    {
        super(message, null, parentDevice, gmi);
    }

    /* Public ------------------------------------------------------------------------------------*/
    @Override
    public ColorMode getColorMode() {
        // Unknown covers both a missing key and any string other than the two constants, for
        // example "Color" with a capital C.
        ColorMode colorMode = ColorMode.Unknown;
        if(mMessage.has(KEY)){
            String currentColor = mMessage.optString(KEY);
            // contentEquals compares the characters exactly, so "color" maps to Color but a padded
            // " color" does not.
            if (COLOR_MODE_COLOR.contentEquals(currentColor)) {
                colorMode = ColorMode.Color;
            }
            else if(COLOR_MODE_WHITE.contentEquals(currentColor)){
                colorMode = ColorMode.White;
            }
        }
        return colorMode;
    }
}
