/*
 * Base for the sensor descriptors: it sets the flags shared by every sensor, loads default active
 * and inactive labels from string resources, and opens a BluefiController for any sensor device.
 * Subclasses supply model names, images and new devices, and map a boolean state to one of the two
 * labels through getLabelForState.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public abstract class Sensor extends DeviceDescriptor {

    public static final String L4HDeviceType = "L4HSensor";
    public static String MODEL_NAME_PREFIX = "SSns";

    public String sensorActivatedLabel;
    public String sensorInactivatedLabel;

    public Sensor() {
        isBluefiDevice = true;
        isGatewareDevice = true;
        isSensor = true;
        doNeedInternetAccess = true;
        rulesSupported = true;
        canBeResetFromApp = false;

        // Reads the inherited context during construction, so that context must be non-null before
        // any sensor is created; subclasses may overwrite both labels afterwards.
        sensorActivatedLabel = context.getResources().getString(R.string.sensor_on_label);
        sensorInactivatedLabel = context.getResources().getString(R.string.sensor_off_label);

        properties.add("friendly_name");
    }

    @Override
    public DeviceController openController(Device device) {
         return new BluefiController(device);
    }

    @Override
    public String getL4HDeviceType() {
        return L4HDeviceType;
    }

    public abstract String getLabelForState(boolean isOn);
}
