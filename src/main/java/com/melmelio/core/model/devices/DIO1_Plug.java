/*
 * Describes a bridged DIO1 mesh plug whose only feature key is power_state; new devices carry only
 * the model name and are driven through a fresh DIO1Controller.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class DIO1_Plug extends DeviceDescriptor {

    public static String MODEL_NAME = "Plug-DIO1";

    /**
     * With power_state alone, isScheduleSupported is false and every colour or white feature check
     * on the property list fails.
     */
    public DIO1_Plug() {
        isDIO1Device = true;
        isGatewareDevice = true;
        isBridgeRequired = true;
        properties.add("power_state");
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
        // The commercial name reuses the same string resource as the DIO1 bulb descriptors, so
        // only the friendly name, icon and cover tell the plug apart.
        return context.getString(R.string.eglo_dio1_bulb_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_dio1_plug_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_plug_nobranding;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug;
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }
}
