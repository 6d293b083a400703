/*
 * Declares the sensor device type "oic.d.sensor" with the door, motion, presence and water
 * resource types it accepts, and builds a SensorDevice for each added device description.
 */
package com.melmelio.gateware.sensor;

import com.melmelio.gateware.GatewareManager;

import org.json.JSONObject;

public class SensorModule extends com.melmelio.gateware.Module
{
    public SensorModule()
    {
        this.mResourceType = "oic.d.sensor";
        this.TAG = "AGWModuleSensor";
        this.resourceTypeList.add("oic.r.door");
        this.resourceTypeList.add("oic.r.sensor.motion");
        this.resourceTypeList.add("oic.r.sensor.presence");
        this.resourceTypeList.add("oic.r.sensor.water");
    }

    @Override
    public void addDevice(JSONObject in_jsonObject)
    {
        // add a SensorDevice
        SensorDevice device = new SensorDevice(in_jsonObject, null, this.mGatewareManager);
        // Stored under its reference, this replaces any earlier device with the same key. The
        // manager must be a GatewareManager for the cast below to succeed.
        this.devices.put(device.getReference(), device);
        ((GatewareManager)this.mGatewareManager).addDevice(device);
    }
}
