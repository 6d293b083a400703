/*
 * Holds three string values read once from the message at construction: its href, the "m" value
 * and the "b" value, the last exposed as blob. The getters return them unchanged, and no requests
 * are sent.
 */
package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.connection.IConnectionResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

public class L4HLANResource extends GWResource implements IConnectionResource {
    public static final String TAG = "AGWL4HLANResource";
    public String HREF;
    public String m;
    public String blob;

    public L4HLANResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);
        HREF = message.optString("href");
        m = message.optString("m");
        // optString yields "" for a missing key, so each field is empty rather than null when its
        // key is absent.
        blob = message.optString("b");
    }

    //Getters

    public String getBlob() {
        return blob;
    }

    public String getM() {
        return m;
    }
}
