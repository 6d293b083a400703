/*
 * Describes a DIO1 Wi-Fi plug model. The constructor sets the DIO1, gateway and internet flags,
 * explicitly sets isDIO1WifiBridge to false, and registers only the power_state property. The
 * getters return plug drawables and names. The factories produce a blank Device stamped with
 * MODEL_NAME and a new ESPTouchController for a given device.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class Wifi_DIO1_Plug extends DeviceDescriptor {
    static public String MODEL_NAME = "Plug-WIFI-DIO1";

    public Wifi_DIO1_Plug() {
        this.isWifiDIO1Device = true;
        this.isGatewareDevice = true;
        this.doRequireInternetAccess = true;
        // This field is assigned false here, and no other descriptor shown in this package assigns
        // it.
        this.isDIO1WifiBridge = false;
        // power_state is the only property key registered, unlike the sixteen keys each light
        // descriptor adds.
        this.properties.add("power_state");
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_ge;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_wifi_dio1_plug_friendly_name);
    }

    @Override
    public String getCommercialName(Context context) {
        // The commercial name reuses the DIO1 bulb string resource.
        return context.getString(R.string.eglo_wifi_dio1_bulb_commercial_name);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public DeviceController openController(Device device) {
        return new ESPTouchController(device);
    }
}
