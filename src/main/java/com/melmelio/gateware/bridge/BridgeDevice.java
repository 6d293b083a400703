/*
 * Models a bridge hardware device that keeps typed references to its connection and DIO pairing
 * resources as handleResource receives them, and delegates connect, disconnect, state queries and
 * pairing to those cached fields. Lights are found differently: getLights scans all resources on
 * every call. Missing resources are reported through the listener's onError, -10001 for the
 * connection and 10004 otherwise, so any call made before handleResource has seen the needed
 * resource fails this way.
 */
package com.melmelio.gateware.bridge;

import app.feature.CommonHelper;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.dio.DIOPairingResource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class BridgeDevice extends GWHardwareDevice implements IBridgeDevice {

    public static final String TAG = "AGWBridgeDevice";

    /**
     * Set by handleResource when a resource of type oic.r.connection arrives and null until then;
     * a later resource of the same type replaces it.
     */
    public ConnectionResource connectionResource;
    /**
     * Set by handleResource for type gw.r.dio1.pairing; pairDIODevice depends on it.
     */
    public DIOPairingResource dioPairingResource;

    public BridgeDevice(JSONObject data, IGWDevice parentDevice, GatewareManagerInterface gweManager) {
        super(data, parentDevice, gweManager);
    }

    @Override
    public void connect(GWListener listener) {
        // Uses the cached field instead of scanning resources as ActuatorDevice does.
        if (connectionResource != null)
            connectionResource.connect(listener);
        else {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");

            listener.onError(-10001, "Connection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public void disconnect(GWListener listener) {
        if (connectionResource != null)
            connectionResource.disconnect(listener);
        else {
            Log.e(TAG, "Disconnection on " + getName() + ": unable to find connection resource");

            listener.onError(-10001, "Disconnection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        // Stays Unknown when no connection resource is cached, which is also the value logged as
        // not found.
        ConnectionState state = ConnectionState.Unknown;

        if (connectionResource != null)
            state = connectionResource.getState();
        else
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");

        if (ConnectionState.Unknown.equals(state))
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");

        return state;
    }

    @Override
    public Set<ILightDevice> getLights() {
        // A fresh HashSet is built on each call from resources that implement ILightDevice, so
        // callers may change the returned set without affecting the device.
        HashSet<ILightDevice> lights = new HashSet<ILightDevice>();

        Iterator<?> iterator = CommonHelper.resourceIterator(this);
        while (iterator.hasNext()) {
            IGWResource resource = (IGWResource) iterator.next();
            if (resource instanceof ILightDevice)
                lights.add((ILightDevice) resource);
        }

        return lights;
    }

    @Override
    public void handleResource(IGWResource resource) {
        // The superclass handles the resource first; then a typed reference is kept for the two
        // types this class delegates to, and the casts require that resources with those type
        // strings are of the matching classes.
        super.handleResource(resource);

        String resourceType = resource.getResourceType();

        if ("gw.r.dio1.pairing".equals(resourceType))
            dioPairingResource = (DIOPairingResource) resource;
        else if ("oic.r.connection".equals(resourceType))
            connectionResource = (ConnectionResource) resource;
    }

    /**
     * Passes the suggested default name and the listener to the cached pairing resource, which
     * reports the outcome.
     */
    public void pairDIODevice(String defaultName, GWListener listener) {
        if (dioPairingResource != null)
            dioPairingResource.pairing(defaultName, listener);
        else
            listener.onError(10004, "pairDIODevice() resource DIOPairingResource not found");
    }

    @Override
    public synchronized void powerOff(GWListener listener) {
        // Synchronized on the device, like powerOn, and served by the inherited switch resource.
        if (switchBinaryResource != null)
            switchBinaryResource.powerOff(listener);
        else
            listener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
    }

    @Override
    public synchronized void powerOn(GWListener listener) {
        if (switchBinaryResource != null)
            switchBinaryResource.powerOn(listener);
        else
            listener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
    }

    public void unpairDIODevice(String deviceReference, GWListener listener) {
        // Unpairing goes through the inherited dioPairedResource rather than the pairing resource
        // cached here, and takes the reference of the device to remove.
        if (dioPairedResource != null)
            dioPairedResource.unpair(deviceReference, listener);
        else
            listener.onError(10004, "unpairDIODevice() resource DIOPairedResource not found");
    }

}
