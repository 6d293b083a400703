/*
 * Keeps a map of devices keyed by href and updates it from gateware event messages.
 * dispatchResponse reads the event, the href and the message's state and routes objects. An add
 * creates a device, an update changes a known device or creates an unknown one, and a remove
 * deletes it from this map, from its parent and from the manager. Add and update act only when the
 * state's rt value matches mResourceType or resourceTypeList. This class never inserts into
 * devices itself; the base addDevice does nothing.
 */
package com.melmelio.gateware;

import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Module implements ModuleInterface {

    /**
     * handleEventUpdate and removeDevice cast stored values to GWDevice, so other IGWDevice types
     * cause a ClassCastException.
     */
    public Map<String, IGWDevice> devices = new HashMap<>();
    /**
     * With the empty default, a state without rt matches: optString gives "", and
     * "".contentEquals("") is true.
     */
    public String mResourceType = "";
    public String TAG = "AGWModule";
    /**
     * removeDevice casts this to GatewareManager, and with no manager set a remove event for a
     * stored device throws there.
     */
    public GatewareManagerInterface mGatewareManager = null;
    public ArrayList<String> resourceTypeList = new ArrayList<>();

    /**
     * Gets the resource type.
     * 
     * @param properties the properties to extract resource type from
     * @return the resource type
     */
    public static String getResourceType(JSONObject properties) {
        // optString returns "" when rt is absent, so both a null and a key-less object give "".
        if (properties != null) {
            return properties.optString("rt");
        }
        return "";
    }

    /**
     * message here is the state object, null when either the message or its state is absent.
     */
    private void handleEventAdd(String href, JSONObject message, JSONObject routes) {
        if (message == null) {
            Log.e(TAG, "response doesn't contain message.");
        } else if (isResourceHandled(getResourceType(message))) {
            addDevice(message, routes);
        }
    }

    private void handleEventRemove(String href) {
        removeDevice(href);
    }

    private void handleEventUpdate(String href, JSONObject message, JSONObject routes) {
        if (message == null) {
            Log.e(TAG, "response doesn't contain message.");
        } else if (isResourceHandled(getResourceType(message))) {
            GWDevice device = (GWDevice) devices.get(href);

            if (device == null) {
                addDevice(message, routes);
            } else {
                device.update(message, routes);
            }
        }
    }

    private boolean isResourceHandled(String resourceType) {
        return mResourceType.contentEquals(resourceType) || resourceTypeList.contains(resourceType);
    }

    /**
     * Remove a resource/device from the module.
     * 
     * @param href The href of the resource to remove
     */
    private void removeDevice(String href) {
        // An unknown href returns null, and nothing else happens.
        IGWResource device = devices.remove(href);

        if (device != null) {
            // If the resource was a child, remove it from it's parent device
            if (device.getParentDevice() != null) {
                ((GWDevice) device.getParentDevice()).onResourceRemoved(href);
            }

            // Remove it from the manager too
            ((GatewareManager)mGatewareManager).removeDevice(href);
        }
    }

    /**
     * The base version ignores routes and calls the one-argument form.
     */
    public void addDevice(JSONObject message, JSONObject routes) {
        addDevice(message);
    }

    public void addDevice(JSONObject message) {
        // Do nothing, only child need to override
    }

    @Override
    public void dispatchResponse(JSONObject response) {
        // A missing event gives "", which matches no branch, so the response is ignored.
        String event = response.optString("event");
        String href = response.optString("href");

        if ("add".equals(event)) {
            JSONObject message = response.optJSONObject("message");
            // Despite its name, this holds the message's state object.
            JSONObject sucess = message == null ? null : message.optJSONObject("state");
            JSONObject routes = message == null ? null : message.optJSONObject("routes");

            handleEventAdd(href, sucess, routes);
        } else if ("update".equals(event)) {
            JSONObject message = response.optJSONObject("message");
            JSONObject sucess = message == null ? null : message.optJSONObject("state");
            JSONObject routes = message == null ? null : message.optJSONObject("routes");

            handleEventUpdate(href, sucess, routes);
        } else if ("remove".equals(event)) {
            handleEventRemove(href);
        }
    }

    @Override
    public void setManager(GatewareManagerInterface gatewareManager) {
        mGatewareManager = gatewareManager;
    }
}
