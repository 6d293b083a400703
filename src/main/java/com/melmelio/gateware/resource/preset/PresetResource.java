/*
 * Stores and restores presets by numeric id. Both methods send a put whose body holds the id and
 * an action: "set" for store, "restore" for restore. The listener gets the result of the request.
 */
package com.melmelio.gateware.resource.preset;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetResource extends GWResource implements IPresetResource {
    public static final String TAG = "AGWFavoritesResource";

    public PresetResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);
    }

    /**
     * Example: restorePreset(3, l) sends {"id":3,"action":"restore"} through sendPut.
     */
    public void restorePreset(int gridID, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("id", gridID);
            object.put("action", "restore");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPut(object.toString(), listener);
    }

    /**
     * Same body shape as restorePreset, with action "set", e.g. storePreset(3, l) sends
     * {"id":3,"action":"set"}.
     */
    public void storePreset(int gridID, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("id", gridID);
            object.put("action", "set");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPut(object.toString(), listener);
    }
}
