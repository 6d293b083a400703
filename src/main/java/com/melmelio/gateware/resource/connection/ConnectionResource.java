/*
 * Asks the device to join or leave its connectivity gateway by writing 1 or 0 under "value", and
 * reports the connection state by mapping the cached "status" string to ConnectionState. Requests
 * are PUTs whose result reaches the caller's listener. getState reads only the last message held,
 * so it does not reflect a connect or disconnect that is still pending.
 */
package com.melmelio.gateware.resource.connection;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup GWConnection
 * @brief Provide access to connection parameters and settings.
 *
 * All operations are asynchronous.
 * Each request is sent to the targeted device and its result is reported through the given `GWListener`.
 */
public class ConnectionResource extends GWResource implements IConnectionResource
{
    public final static String TAG = "AGWConnectionResource";
    private final static String KEY = "value";

    /* Constructors ------------------------------------------------------------------------------*/
    public ConnectionResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gmi)
    {
        super(message, null, parentDevice, gmi);
    }

    /* Public ------------------------------------------------------------------------------------*/
    @Override
    public void connect(final GWListener listener)
    {
        JSONObject jsonMessage = new JSONObject();
        // connect and disconnect differ only in this value: 1 here and 0 in disconnect.
        int value = 1;

        try {
            jsonMessage.put(KEY, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The body sent is {"value":1}, and the caller's listener receives the device's reply.
        sendPut(jsonMessage.toString(), listener);
    }

    @Override
    public void disconnect(final GWListener listener) {
        JSONObject jsonMessage = new JSONObject();
        int value = 0;

        try {
            jsonMessage.put(KEY, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(jsonMessage.toString(), listener);
    }

    @Override
    public ConnectionState getState() {
        ConnectionState connectionState = ConnectionState.Unknown;
        // A missing status, or any spelling not listed below, falls through to Unknown.
        String state = mMessage.optString("status");

        // Matching is exact and lower-case, so "Connected" with a capital C gives Unknown.
        if ("notconnected".contentEquals(state)) {
            connectionState = ConnectionState.NotConnected;
        }
        else if ("connecting".contentEquals(state)) {
            connectionState = ConnectionState.Connecting;
        }
        else if ("connected".contentEquals((state))) {
            connectionState = ConnectionState.Connected;
        }
        else if ("presslinkbutton".contentEquals(state)) {
            // "presslinkbutton" is the only status that maps to PressLink.
            connectionState = ConnectionState.PressLink;
        }

        return connectionState;
    }
}
