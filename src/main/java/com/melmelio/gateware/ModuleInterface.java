package com.melmelio.gateware;

import org.json.JSONObject;

/**
 * A per-device-type handler: the manager passes it every observed event and it keeps the devices
 * of its type.
 */
public interface ModuleInterface {

    /**
     * @param response one observe event: {"event":"add|update|remove","href":...,"message":{...}}
     */
    void dispatchResponse(JSONObject response);

    void setManager(GatewareManagerInterface gatewareManager);
}
