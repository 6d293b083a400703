/*
 * Sends an {"unprovision":1} put to a URL the caller supplies. The resource is built from the
 * manager alone, with no message or device, so its target is never taken from links.
 */
package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.connection.IConnectionResource;

import org.json.JSONException;
import org.json.JSONObject;

public class UnprovisioningResource extends GWResource implements IConnectionResource {
    public static final String TAG = "UnprovisioningResource";

    public UnprovisioningResource(GatewareManagerInterface gatewareManager){
        super(null, null, null, gatewareManager);
    }

    /**
     * The caller's href goes straight to sendPutToUrl, so it must already be the full target. The
     * other resources build theirs from the manager's base URL.
     */
    public void unprovision(String href, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("unprovision", 1);
        } catch (JSONException e) {
            Log.e(TAG,"unprovision() "+ e.getMessage());
            e.printStackTrace();
        }
        this.sendPutToUrl(href, object.toString(), listener);
    }
}
