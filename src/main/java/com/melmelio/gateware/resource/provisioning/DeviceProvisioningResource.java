/*
 * Drives device provisioning over two endpoints, BLE and ESP Wi-Fi, whose URLs come from the
 * message's links. The constructor resolves both URLs and then registers this object with the
 * manager as the device provider resource. bleProvision takes a step from ACTION_TYPE and sends
 * its wire code with a parameters object. espProvision sends a caller-given action string as is.
 * Both methods put to their own URL and report through the listener.
 */
package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.connection.IConnectionResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceProvisioningResource extends GWResource implements IConnectionResource {
    public static final String TAG = "DeviceProvisioningResource";

    /**
     * Absolute URL of the BLE provisioning link; null when no link carries that rt.
     */
    public String BLE_PROVISONING_HREF;
    /**
     * Absolute URL of the ESP Wi-Fi provisioning link; null when no link carries that rt.
     */
    public String ESP_WIFI_PROVISONING_HREF;

    /**
     * Maps each provisioning step to the code put under "action", e.g. WRITE_RESULT sends
     * "write_result".
     */
    public enum ACTION_TYPE {
        START("start"),
        WAIT("wait"),
        WRITE("write"),
        WRITE_RESULT("write_result"),
        READ_RESULT("read_result"),
        WIFI_LIST("wifi_list"),
        WIFI_SET("wifi_set"),
        SLEEP("sleep"),
        SLEEP_RESULT("sleep_result"),
        DONE("done");

        public String actionCode;
        ACTION_TYPE(String action) {
            this.actionCode = action;
        }
        public String getActionCode() {
            return actionCode;
        }
    }

    public DeviceProvisioningResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);

        String href = message.optString("href");
        JSONArray links = message.optJSONArray("links");
        // Holds the href of the last matched link; stays null only if neither provisioning rt
        // appears.
        String referencehref = null;
        if(links != null){
            for(int i = 0; i < links.length(); ++i) {
                JSONObject link = links.optJSONObject(i);
                String rt = link.optString("rt");
                if("gw.r.l4hbleprovision".equals(rt)){
                    referencehref = link.optString("href");
                    // Example: base URL B, message href "d" and link href "ble" give "B/d/ble".
                    BLE_PROVISONING_HREF = gatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                }else if("gw.r.l4hespprovision".equals(rt)){
                    referencehref = link.optString("href");
                    ESP_WIFI_PROVISONING_HREF = gatewareManager.getBaseURL() + "/" + href + "/" + referencehref;
                }
            }

            // Logs only when links exist but none matched; a message without links logs nothing.
            if (referencehref == null) {
                Log.e(TAG,"DeviceProvisioningResource() deviceReference not found : ");
            }
        }
        // Registration happens even when neither URL was found.
        gatewareManager.setDeviceProviderResource(this);
    }

    // Public interface

    public void bleProvision(ACTION_TYPE type, JSONObject commands, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("action", type.getActionCode());
            // Under org.json, putting a null value removes the key, so a null commands object
            // leaves "parameters" out of the body.
            object.put("parameters", commands);
        } catch (JSONException e) {
            Log.e(TAG,"bleProvision() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(BLE_PROVISONING_HREF, object.toString(), listener);
    }

    /**
     * Unlike bleProvision, the action is a plain string, so any value is sent as is under
     * "action".
     */
    public void espProvision(String action, JSONObject commands, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("action", action);
            object.put("parameters", commands);
        } catch (JSONException e) {
            Log.e(TAG,"espProvision() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(ESP_WIFI_PROVISONING_HREF, object.toString(), listener);
    }
}
