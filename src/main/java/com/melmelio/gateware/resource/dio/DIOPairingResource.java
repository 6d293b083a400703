/*
 * Sends pairing commands for a gateway resource. pairing wraps the caller's action string under
 * the "type" key and hands the body to the inherited sendPut, and the listener receives the
 * outcome.
 */
package com.melmelio.gateware.resource.dio;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.ISwitchBinaryResource;

import org.json.JSONException;
import org.json.JSONObject;

public class DIOPairingResource extends GWResource implements ISwitchBinaryResource{
    public DIOPairingResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);
    }

    /**
     * The action string is passed through unchecked; for example "start" produces the body
     * {"type":"start"}.
     */
    public void pairing(String action, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("type", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPut(object.toString(), listener);
    }
}
