/*
 * Handles the oic.d.light resource type by turning each incoming JSON resource into a top-level
 * LightDevice, with or without a configuration object.
 */
package com.melmelio.gateware.light;

import com.melmelio.gateware.GatewareManager;

import org.json.JSONObject;

public class LightModule extends com.melmelio.gateware.Module
{
    public LightModule()
    {
        mResourceType = "oic.d.light";
        TAG = "AGWModuleLight";
    }

    @Override
    public void addDevice(JSONObject resource)
    {
        LightDevice device = new LightDevice(resource, null, mGatewareManager);
        // Each device is stored in this module's map under its reference and also registered with
        // the manager; the cast requires mGatewareManager to be a GatewareManager.
        devices.put(device.getReference(), device);
        ((GatewareManager) mGatewareManager).addDevice(device);
    }

    @Override
    public void addDevice(JSONObject resource, JSONObject configuration)
    {
        LightDevice device = new LightDevice(resource, null, mGatewareManager, configuration);
        devices.put(device.getReference(), device);
        ((GatewareManager) mGatewareManager).addDevice(device);
    }
}
