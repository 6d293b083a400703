/*
 * Describes the FR variant of the Wi-Fi plug. It matches WiFi_DIO1_Plug_CE in flags, properties,
 * strings, images, controller type and device creation, and differs only in its model name.
 * Devices are controlled through an ESPTouchController, and new records are plain Device objects
 * carrying this model name.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WiFi_DIO1_Plug_FR extends DeviceDescriptor {

    /**
     * Not final, so a reassignment affects both getModelName and getNewDevice.
     */
    public static String MODEL_NAME = "CSMPwd-m16-FR";

    /**
     * Sets the same DIO1, ESP Wi-Fi and gateway flags as the CE variant before adding its five
     * property keys.
     */
    public WiFi_DIO1_Plug_FR() {
        isDIO1Device = true;
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        properties.add("power_state");
        properties.add("power_consumption_mesh");
        properties.add("presence_simulator");
        properties.add("plug_led");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public DeviceController openController(Device device) {
        return new ESPTouchController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.chacon_wifi_dio1_plug_friendly_name);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.chacon_wifi_dio1_plug_commercial_name);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_prise433;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.icon_prisewifi433;
    }

    @Override
    public Device getNewDevice() {
        // Creates the record without a helper, so the model name is the only value this method
        // sets on it.
        Device device = new Device();
        device.setModelName(MODEL_NAME);

        return device;
    }

}
