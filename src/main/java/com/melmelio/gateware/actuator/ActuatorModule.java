/*
 * Creates switch devices from JSON descriptions and registers them with the gateway manager, while
 * diverting mesh group descriptions to the manager as its mesh group device. Both addDevice
 * overloads read the resource type from the data first and branch on it; only the ActuatorDevice
 * branch stores the device in this module's devices map.
 */
package com.melmelio.gateware.actuator;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.MeshGroupDevice;

import org.json.JSONObject;

public class ActuatorModule extends Module {

    /**
     * gw.g.tlmesh is added to resourceTypeList beside the main type oic.d.switch; addDevice treats
     * that type separately.
     */
    public ActuatorModule() {
        mResourceType = "oic.d.switch";
        TAG = "AGWModuleActuator";
        resourceTypeList.add("gw.g.tlmesh");
    }

    @Override
    public void addDevice(JSONObject data) {
        String resourceType = getResourceType(data);

        // Mesh groups return early, so they never enter devices and never go through the manager's
        // addDevice.
        if ("gw.g.tlmesh".equals(resourceType)) {
            MeshGroupDevice device = new MeshGroupDevice( data, null, mGatewareManager);
            ((GatewareManager)mGatewareManager).setMeshGroupDevice(device);
            return;
        }

        ActuatorDevice device = new ActuatorDevice(data, null, mGatewareManager);

        // The device is stored under its reference before the manager is told; the cast below
        // throws ClassCastException unless mGatewareManager is a GatewareManager.
        devices.put(device.getReference(), device);

        ((GatewareManager)mGatewareManager).addDevice(device);
    }

    @Override
    public void addDevice(JSONObject data, JSONObject options) {
        String resourceType = getResourceType(data);

        if ("gw.g.tlmesh".equals(resourceType)) {
            MeshGroupDevice device = new MeshGroupDevice( data, null, mGatewareManager);
            ((GatewareManager)mGatewareManager).setMeshGroupDevice(device);
            return;
        }

        // Same flow as the single-argument overload, except the options object reaches the
        // ActuatorDevice.
        ActuatorDevice device = new ActuatorDevice(data, null, mGatewareManager, options);

        devices.put(device.getReference(), device);

        ((GatewareManager)mGatewareManager).addDevice(device);

    }

}
