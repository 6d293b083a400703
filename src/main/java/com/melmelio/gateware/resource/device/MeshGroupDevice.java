package com.melmelio.gateware.resource.device;

import app.feature.CommonHelper;

import android.graphics.Color;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends brightness, colour, power and temperature commands to a mesh group. Each setter looks up
 * the first resource of the matching class and sends nothing if there is none, reporting error
 * 10004 instead. Otherwise it PUTs a JSON body to this device's URL plus that resource's
 * reference. The groupid parameter is the low 16 bits of geographyId in lowercase hex with no
 * leading zeros. For example 0xE0001234 gives "groupid=0x1234", 65535 gives "0xffff" and 5 gives
 * "0x5".
 */
public class MeshGroupDevice extends GWDevice {
    /**
     * TAG used for log
     */
    public static final String TAG = "MeshGroupDevice";

    public MeshGroupDevice(JSONObject jsonResource, IGWDevice hubReference, GatewareManagerInterface gateware) {
        super(jsonResource, null, hubReference, gateware);
    }

    /**
     * The percentage is converted by convertPercentToRange and sent as "dimmingSetting".
     * gwListener must not be null, because it gets the not-found error directly and is also passed
     * to sendPutToUrl.
     */
    public void setBrightness(int brightnessPercent, int geographyId, GWListener gwListener) {
        // Find the brightness resource, only the first brightness is taken into account
        BrightnessResource brightnessResource = null;
        boolean isFound = false;
        // For all resources
        Iterator<IGWResource> resourceIterator = CommonHelper.getResourceIterator(this);
        while(resourceIterator.hasNext()) {
            IGWResource resource = resourceIterator.next();
            // If this is a brightness
            if(resource instanceof BrightnessResource) {
                // Store and break
                brightnessResource = (BrightnessResource)resource;
                isFound = true;
                break;
            }
        }
        // If no brightness resource could be found
        if(isFound == false) {
            // Returning here keeps the URL from being built with brightnessResource still null.
            gwListener.onError(10004, "setBrightness, resource " + BrightnessResource.class.getSimpleName() + " not found");
            return;
        }

        // Build the request content
        JSONObject message = new JSONObject();
        int dimmingSettings = convertPercentToRange(brightnessPercent);
        try {
            message.put("dimmingSetting", dimmingSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Convert the geography id from integer to HexString (ex:  65535 -> "ffff")
        // Do not support the 32 group, only 16 is handled
        String groupId = Integer.toHexString(0xffff & geographyId);// Mask the 0xE.... of the group id
        // Build the request URL
        String url = getUrl() + "/" + brightnessResource.getReference() + "?groupid=0x" + groupId;
        // Send the request
        sendPutToUrl(url, message.toString(), gwListener);
    }

    /**
     * Sends the colour as "rgbValue" to the first ColourRGBResource. gwListener must not be null.
     */
    public void setColor(int color, int geographyId, GWListener gwListener) {

        // Find the colour resource, only the first colour is taken into account
        ColourRGBResource colourRGBResource = null;
        boolean isFound = false;
        // For all resources
        Iterator<IGWResource> resourceIterator = CommonHelper.getResourceIterator(this);
        while(resourceIterator.hasNext()) {
            IGWResource resource = resourceIterator.next();
            // If this is a colour
            if(resource instanceof ColourRGBResource) {
                // Store and break
                colourRGBResource = (ColourRGBResource)resource;
                isFound = true;
                break;
            }
        }
        // If no colour resource could be found
        if(isFound == false) {
            // Returning here keeps colourRGBResource from being dereferenced while null.
            gwListener.onError(10004, "setColor, resource " + ColourRGBResource.class.getSimpleName() + " not found");
            return;
        }

        // Build the request content
        JSONArray rgbValueJsonArray = new JSONArray();
        // Only the red, green and blue bytes are sent, each 0 to 255, and the alpha byte is
        // dropped. For example 0xFF336699 gives [51, 102, 153].
        rgbValueJsonArray.put(Color.red(color));
        rgbValueJsonArray.put(Color.green(color));
        rgbValueJsonArray.put(Color.blue(color));
        JSONObject message = new JSONObject();
        try {
            message.put("rgbValue", rgbValueJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Convert the geography id from integer to HexString (ex:  65535 -> "ffff")
        // Do not support the 32 group, only 16 is handled
        String groupId = Integer.toHexString(0xffff & geographyId);// Mask the 0xE... of the group id
        // Build the request URL
        String url = getUrl() + "/" + colourRGBResource.getReference() + "?groupid=0x" + groupId;
        // Send the request
        sendPutToUrl(url, message.toString(), gwListener);
    }

    /**
     * Sends "value" to the first SwitchBinaryResource. gwListener must not be null.
     */
    public void setPowerState(boolean isOn, int geographyId, GWListener gwListener) {
        // Find the switch resource, only the first switch is taken into account
        SwitchBinaryResource switchBinaryResource = null;
        boolean isFound = false;
        // For all resources
        Iterator<IGWResource> resourceIterator = CommonHelper.getResourceIterator(this);
        while (resourceIterator.hasNext()) {
            IGWResource resource = resourceIterator.next();
            // If this is a SwitchBinaryResource
            if (resource instanceof SwitchBinaryResource) {
                // Store and break
                switchBinaryResource = (SwitchBinaryResource) resource;
                isFound = true;
                break;
            }
        }

        // If no switch resource could be found
        if (isFound == false) {
            // Returning here keeps switchBinaryResource from being dereferenced while null.
            gwListener.onError(10004, "powerOn, resource " + SwitchBinaryResource.class.getSimpleName() + " not found");
            return;
        }

        // Build the request content
        JSONObject message = new JSONObject();
        try {
            // Set state to on(1) or off(0)
            if (isOn) {
                message.put("value", 1);
            } else {
                message.put("value", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Convert the geography id from integer to HexString (ex:  65535 -> "ffff")
        // Do not support the 32 group, only 16 is handled
        String groupId = Integer.toHexString(0xffff & geographyId);// Mask the 0xE... of the group id
        // Build the request URL
        String url = getUrl() + "/" + switchBinaryResource.getReference() + "?groupid=0x" + groupId;
        // Send the request
        sendPutToUrl(url, message.toString(), gwListener);
    }

    /**
     * Uses the same percent conversion as setBrightness and sends the result as
     * "temperatureSetting". gwListener must not be null.
     */
    public void setTemperature(int temperaturePercent, int geographyId, GWListener gwListener) {
        // Find the temperature resource, only the first temperature is taken into account
        TemperatureResource temperatureResource = null;
        boolean isFound = false;
        // For all resources
        Iterator<IGWResource> resourceIterator = CommonHelper.getResourceIterator(this);
        while(resourceIterator.hasNext()) {
            IGWResource resource = resourceIterator.next();
            // If this is a temperature
            if(resource instanceof TemperatureResource) {
                // Store and break
                temperatureResource = (TemperatureResource) resource;
                isFound = true;
                break;
            }
        }
        // If no temperature resource could be found
        if(isFound == false) {
            // Returning here keeps temperatureResource from being dereferenced while null.
            gwListener.onError(10004, "setTemperature, resource " + TemperatureResource.class.getSimpleName() + " not found");
            return;
        }

        // Build the request content
        JSONObject message = new JSONObject();
        int temperatureSettings = convertPercentToRange(temperaturePercent);
        try {
            message.put("temperatureSetting", temperatureSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Convert the geography id from integer to HexString (ex:  65535 -> "ffff")
        // Do not support the 32 group, only 16 is handled
        String groupId = Integer.toHexString(0xffff & geographyId);// Mask the 0xE.... of the group id
        // Build the request URL
        String url = getUrl() + "/" + temperatureResource.getReference() + "?groupid=0x" + groupId;
        // Send the request
        sendPutToUrl(url, message.toString(), gwListener);
    }
}
