/*
 * Extends the scanner resource with a diagnostic endpoint. The constructor first lets ScanResource
 * resolve the scanner link. It then walks the same "links" array for the diagnostic rt and builds
 * an absolute URL from it. Finally it registers this object with the manager as the AWOX_ZONE
 * provider. diagnostic puts an {"info": action} body to that URL.
 */
package com.melmelio.gateware.resource.global.providers;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwoxZoneProviderResource extends ScanResource {
    public static final String TAG = "AGWAwoxZoneProviderResource";
    public static final String INFO = "info";
    /**
     * Stays null when no link has the diagnostic rt; if several links match, the last one wins.
     */
    public String mDiagnosticRef;

    public AwoxZoneProviderResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager) {
        super(message, device, gatewareManager);

        String deviceId = message.optString("href");
        JSONArray links = message.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); ++i) {
                JSONObject link = links.optJSONObject(i);
                String rt = link.optString("rt");
                if (rt.equals("gw.r.awoxzone.diagnostic")) {
                    String href = link.optString("href");
                    // The URL joins base URL, the message's own href and the link href, e.g. base
                    // B, href "d" and link href "diag" give "B/d/diag".
                    mDiagnosticRef = gatewareManager.getBaseURL() + "/" + deviceId + "/" + href;
                }
            }
        }

        //add this resource to the providers map in gateware manager
        gatewareManager.addProviderResource(GatewareManager.ProviderType.AWOX_ZONE_PROVIDER, this);
    }

    // Public interface

    public void diagnostic(String action, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            // The action string goes under the "info" key unchanged, e.g. action a yields
            // {"info":a}.
            object.put(INFO, action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPutToUrl(mDiagnosticRef, object.toString(), listener);
    }
}
