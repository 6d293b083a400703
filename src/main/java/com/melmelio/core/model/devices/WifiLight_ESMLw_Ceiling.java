/*
 * Describes a Wi-Fi ceiling light model controlled through an ESPTouchController. Its constructor
 * flags it as an ESP Wi-Fi gateway device that requires internet access and lists sixteen property
 * keys covering colour and white modes, scenes, colour sequences, timers, simulators, a night
 * light and programs. Its display strings and images come from resources, and new records are
 * plain Device objects that carry only its model name.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Ceiling extends DeviceDescriptor {

    /**
     * Not final, so a reassignment changes both what getModelName returns and the name set by
     * getNewDevice.
     */
    public static String MODEL_NAME = "ESMLw-Ceiling";

    public WifiLight_ESMLw_Ceiling() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // Adds sixteen keys in a fixed order, four of which configure colour sequences: the
        // colours, a preset, the per-colour duration and the fade duration.
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
        properties.add("timer");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("nightlight");
        properties.add("program");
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
        return context.getString(R.string.eglo_ceiling_wifi_friendly_name);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_panel_60x60;
    }

    @Override
    public int getIconResource() {
        // Unlike the other descriptors here, the icon comes from a drawable rather than a mipmap
        // resource.
        return R.drawable.ic_eglo_panel_60x60;
    }

    @Override
    public Device getNewDevice() {
        // Builds the device directly and sets only its model name before returning it.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

}
