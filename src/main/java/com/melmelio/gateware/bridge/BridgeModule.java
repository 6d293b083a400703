/*
 * Turns each bridge description into a BridgeDevice, stores it under its reference in devices and
 * registers it with the gateway manager, which must be a GatewareManager for the cast in addDevice
 * to succeed.
 */
package com.melmelio.gateware.bridge;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;

import org.json.JSONObject;

public class BridgeModule extends Module {

    public BridgeModule() {
        mResourceType = "oic.d.bridge";
        TAG = "AGWModuleBridge";
    }

    @Override
    public void addDevice(JSONObject data) {
        BridgeDevice device = new BridgeDevice(data, null, mGatewareManager);

        devices.put(device.getReference(), device);

        ((GatewareManager)mGatewareManager).addDevice(device);
    }

}
