package com.melmelio.gateware.resource;

import org.json.JSONObject;

/**
 * Receives the result of an asynchronous gateware request: exactly one of the two methods is
 * called per request.
 */
public interface GWListener {

    /**
     * @param data the response body, or null when there is none or it is not a JSON object
     */
    void onSuccess(JSONObject data);

    /**
     * @param code    the gateware status or one of the negative SDK error codes
     * @param message a description of the failure, may be null
     */
    void onError(int code, String message);
}
