/*
 * Describes the shared setup for actuator models that run through a BluefiController. Its
 * constructor sets the capability flags and the two properties that every subclass starts with.
 * Subclasses only add a model name, resources and extra properties, and they inherit the
 * controller and the L4H device type.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public abstract class Actuator extends DeviceDescriptor{

    public static final String L4HDeviceType = "L4HActuator";

    /**
     * Java runs this constructor before each subclass constructor, so subclass properties are
     * appended after power_state and friendly_name.
     */
    public Actuator() {
        isActuator = true;
        isBluefiDevice = true;
        isGatewareDevice = true;
        doNeedInternetAccess = true;
        canBeResetFromApp = false;
        properties.add("power_state");
        properties.add("friendly_name");
    }

    @Override
    public DeviceController openController(Device device) {
        // Each call builds a new controller for the given device; no controller is cached here.
        return new BluefiController(device);
    }

    @Override
    public String getL4HDeviceType() {
        return L4HDeviceType;
    }
}
