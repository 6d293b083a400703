/*
 * Resolves a push-URI endpoint from the message's links, registers this object with the manager as
 * the PUSH_URI provider, and sends path values to that endpoint. The constructor scans each link
 * for the push-URI rt and builds an absolute URL from the base URL, the message href and the link
 * href. pushURI then puts {"path": action} there, reporting through the listener.
 */
package com.melmelio.gateware.resource.global.providers;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUriProviderResource extends GWResource implements IGWResource{
    public static final String TAG = "AGWPushUriResource";
    public static final String URI_PATH = "path";
    /**
     * Null when no link carries the push-URI rt; with several matches the last one is kept.
     */
    public String mPushUriRef;

    public PushUriProviderResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);

        String deviceId = message.optString("href");
        JSONArray links = message.optJSONArray("links");
        if (links != null) {
            for(int i =0; i<links.length(); ++i) {
                JSONObject link = links.optJSONObject(i);
                String rt = link.optString("rt");
                if (rt.equals("gw.r.pushuri")) {
                    String href = link.optString("href");
                    // Example: base URL B, message href "d" and link href "push" give "B/d/push".
                    mPushUriRef = gatewareManager.getBaseURL() + "/" + deviceId + "/" + href;
                }
            }
        }
         //add this resource to the providers map in gateware manager
        gatewareManager.addProviderResource(GatewareManager.ProviderType.PUSH_URI_PROVIDER, this);
    }

    // Public interface

    public void pushURI(String action, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put(URI_PATH, action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPutToUrl(mPushUriRef, object.toString(), listener);
    }
}
