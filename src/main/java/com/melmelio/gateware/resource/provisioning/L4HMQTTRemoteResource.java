/*
 * Tracks L4H provisioning and connection status from the message links and sends provision and
 * unprovision requests to the provisioning URL. The constructor parses the links and then
 * registers this object with the manager as the MQTT remote. update parses again, so the URL and
 * both statuses follow the latest message.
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

public class L4HMQTTRemoteResource extends GWResource implements IConnectionResource {
    public static final String TAG = "AGWMQTTRemoteResource";
    /**
     * Starts as the message's href. It becomes an absolute URL only when a provisioning link is
     * found; otherwise it stays the bare href, and both requests are sent to it.
     */
    public String REFERENCE;
    public String L4H_PROVISION_STATUS;
    public String L4H_CONNECTION_STATUS;
    public String accountType = "";

    public L4HMQTTRemoteResource(JSONObject jsonMessage, IGWDevice device, GatewareManagerInterface gatewareManager) {
        super(jsonMessage, null, device, gatewareManager);
        updateReferenceAndStatus(jsonMessage);
        gatewareManager.setL4HMQTTRemoteResource(this);
    }

    private void updateReferenceAndStatus(JSONObject jsonMessage) {
        // Reset to the raw href on each parse, so repeated updates rebuild the URL instead of
        // appending to the previous one.
        REFERENCE = jsonMessage.optString("href");
        JSONArray links = jsonMessage.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                String rt = link.optString("rt");
                if (rt.equals("gw.r.l4hprovision")) {
                    String href = link.optString("href");
                    // Example: base URL B, message href "r" and link href "p" give "B/r/p".
                    REFERENCE=mGatewareManager.getBaseURL()+"/"+REFERENCE+"/"+href;
                    // Provision status and account come from the provisioning link; only status is
                    // read from the connection link.
                    L4H_PROVISION_STATUS=link.optString("status");
                    accountType = link.optString("account");
                } else if (rt.equals("gw.r.l4hconnection")) {
                    L4H_CONNECTION_STATUS=link.optString("status");
                }
            }
        }
    }

    /**
     * Null-safe; false until a connection link reports exactly "connected".
     */
    public boolean isL4HConnected() {
        return "connected".equals(L4H_CONNECTION_STATUS);
    }

    /**
     * Null-safe; false until the provisioning link reports exactly "provisioned".
     */
    public boolean isL4HProvisioned() {
        return "provisioned".equals(L4H_PROVISION_STATUS);
    }

    public void l4hProvision(String token, String accountId, GWListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("token", token);
            object.put("account", accountId);
            object.put("staySignedIn", 1);
        } catch (JSONException e) {
            Log.e(TAG, "l4hProvision() " + e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(REFERENCE, object.toString(), listener);
    }

    public void l4hUnprovision(GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("unprovision", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends {"unprovision":1} to the same URL used for provisioning.
        this.sendPutToUrl(REFERENCE, object.toString(), listener);
    }

    @Override
    public void update(JSONObject jsonMessage, JSONObject jsonResults) {
        // The base update runs before the links are parsed again.
        super.update(jsonMessage, jsonResults);
        updateReferenceAndStatus(jsonMessage);
    }
}
