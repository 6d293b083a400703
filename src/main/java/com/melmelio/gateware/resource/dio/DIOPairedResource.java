/*
 * Wraps a gateway resource that holds a list of paired DIO1 ids and can unpair one of them. The
 * ids come from the "p" array of the resource's message. Each unpair request goes through the
 * inherited sendPut with a JSON body built here, and the outcome reaches the caller through the
 * given listener.
 */
package com.melmelio.gateware.resource.dio;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.ISwitchBinaryResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DIOPairedResource extends GWResource implements ISwitchBinaryResource {
    /**
     * Read once in the constructor; null when the message has no "p" array.
     */
    public JSONArray pairedDIO1IdArray;

    public DIOPairedResource(JSONObject message, IGWDevice device, GatewareManagerInterface gatewareManager){
        super(message, null, device, gatewareManager);
        pairedDIO1IdArray = mMessage.optJSONArray("p");
    }

    public JSONArray getPairedDIO1IdArray() {
        return pairedDIO1IdArray;
    }

    /**
     * Body is {"action":"unpair","dio1id":id}. A JSONException is only printed, so the put still
     * goes out with whatever keys were added.
     */
    public void unpair(String id, GWListener listener){
        JSONObject object = new JSONObject();
        try {
            object.put("action", "unpair");
            object.put("dio1id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendPut(object.toString(), listener);
    }
}
