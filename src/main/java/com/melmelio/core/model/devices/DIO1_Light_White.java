/*
 * Describes a bridged DIO1 mesh white light. The constructor sets the family flags and the
 * property keys that gate features. getNewDevice stamps a fresh Device with the model name, and
 * openController returns a DIO1Controller bound to that device.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class DIO1_Light_White extends DeviceDescriptor {

    public static String MODEL_NAME = "Light-DIO1";

    /**
     * Only white brightness and temperature are listed, with no colour or timer keys, so
     * isScheduleSupported in the base class returns false for this model.
     */
    public DIO1_Light_White() {
        isDIO1Device = true;
        isGatewareDevice = true;
        isBridgeRequired = true;
        properties.add("power_state");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_dio1_bulb_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_dio1_bulb_white_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_white_mesh;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_white_mesh;
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }
}
