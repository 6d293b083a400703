/*
 * Reads and writes a device's colour sequence, held as a JSON array of [r, g, b] triples under
 * "rgbValues". Reading converts each triple to a packed Android colour int. Writing first sends
 * the two timing values as separate PUTs that only log failures, then trims the colours to the
 * device limit and sends them in a third PUT whose result goes to the caller's listener. The three
 * requests are issued back to back, with no waiting between them.
 */
package com.melmelio.gateware.resource.colour;

import app.feature.CommonHelper;

import android.graphics.Color;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup GWColour
 * @brief Provides color animation
 * <p>
 * All operations are asynchronous.
 * Each request is sent to the targeted device and its result is reported through the given `GWListener`.
 */

public class ColorAnimationResource extends GWResource implements IColorAnimationResource {

    public final static String TAG = "AGWColorAnimationResour";
    /**
     * Limit used when the device message carries no "maxRgbValues" entry.
     */
    public final static int MAX_VALUES_DEFAULT = 8;

    /* Constructors ------------------------------------------------------------------------------*/
    public ColorAnimationResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gmi)
    {
        super(message, null, parentDevice, gmi);
    }

    /* Public ------------------------------------------------------------------------------------*/
    @Override
    public int[] getColorAnimation() {
        JSONArray tabColorString = mMessage.optJSONArray("rgbValues");
        // A missing or non-array "rgbValues" gives an empty array rather than null.
        if (tabColorString == null) {
            return new int[0];
        }
        int[] tabColor = new int[tabColorString.length()];

        for (int colorIndex = 0; colorIndex < tabColorString.length(); colorIndex++) {
            // Each entry is read as a three-number array; an entry whose numbers cannot be read
            // becomes 0.
            tabColor[colorIndex] = createColorFromArray(tabColorString.optJSONArray(colorIndex));
        }
        return tabColor;
    }

    @Override
    public int getMaxValues() {
        // Checks has() instead of relying on optInt's default, because optInt returns 0 for a
        // missing key and that would cap every animation at zero colours.
        if(mMessage.has("maxRgbValues")){
            return mMessage.optInt("maxRgbValues");
        }
        else {
            return MAX_VALUES_DEFAULT;
        }
    }

    @Override
    public void setColorAnimation(int[] array, int transitionDuration, int duration, final GWListener listener) {
        // transitionDuration goes to setColorDuration, which writes it under "transitionDuration",
        // and duration goes to setTransitionDuration, which writes it under "colorDuration".
        setColorDuration(transitionDuration);
        setTransitionDuration(duration);

        int numColors = array.length;
        int maxValues = getMaxValues();

        // Extra colours are dropped without notice: with ten colours and a limit of 8, only the
        // first eight are sent.
        if(numColors > maxValues){
            numColors = maxValues;
        }

        JSONArray jsonArray = new JSONArray();

        for(int i=0; i<numColors; i++){
            // Alpha is discarded, so only the red, green and blue bytes are sent.
            JSONArray colorJson = createColorToArray(array[i]);
            jsonArray.put(colorJson);
        }

        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("rgbValues", jsonArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), listener);
    }

    @Override
    public void setColorAnimationWifiLight(int animID, int transitionDuration, int duration, final GWListener listener) {
        JSONObject jsonMessage = new JSONObject();
        try {
            // Unlike setColorAnimation, this sends one PUT that holds the animation id and both
            // timings, with transitionDuration under "colorDuration" and duration under
            // "transitionDuration".
            jsonMessage.put("id", animID);
            jsonMessage.put("colorDuration", transitionDuration);
            jsonMessage.put("transitionDuration", duration);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), listener);
    }

    /* Internal ----------------------------------------------------------------------------------*/
    private int createColorFromArray(JSONArray colorJson){
        int color = 0;
        try {
            // Color.rgb sets alpha to 255; a read failure leaves color at 0.
            color = Color.rgb(colorJson.getInt(0) ,colorJson.getInt(1), colorJson.getInt(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return color;
    }

    private JSONArray createColorToArray(int color){
        JSONArray colorJson = new JSONArray();

        colorJson.put(Color.red(color));
        colorJson.put(Color.green(color));
        colorJson.put(Color.blue(color));

        return colorJson;
    }

    private void setColorDuration(int duration){
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("transitionDuration", duration);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Success is ignored and errors are only logged, so the caller's listener never learns
        // whether this timing update was applied.
        sendPut(jsonMessage.toString(), new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(int error, String description) {
                Log.e(TAG, CommonHelper.concatStrings("setColorDuration error: ", description));
            }
        });
    }

    private void setTransitionDuration(int duration){
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("colorDuration", duration);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(int error, String description) {
                Log.e(TAG, CommonHelper.concatStrings("setTransitionDuration error: ", description));
            }
        });
    }
}
