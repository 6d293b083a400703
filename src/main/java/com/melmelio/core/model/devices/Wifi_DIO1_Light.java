/*
 * Describes a DIO1 Wi-Fi light model. It differs from the ESMLw descriptors in setting
 * isWifiDIO1Device rather than isWifiESPDevice. It also uses its own DIO1 name resources and a
 * globe icon paired with an e14 cover. It registers the same full light property key set. Like
 * those descriptors, it creates a blank Device stamped with MODEL_NAME and opens an
 * ESPTouchController for a given device. It does not override getLegacyProductId.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class Wifi_DIO1_Light extends DeviceDescriptor {

    static public String MODEL_NAME = "Light-WIFI-DIO1";

    public Wifi_DIO1_Light() {
        // This class sets isWifiDIO1Device, which is the flag that sets it apart from the ESMLw
        // descriptors. The gateway and internet flags match theirs.
        this.isWifiDIO1Device = true;
        this.isGatewareDevice = true;
        this.doRequireInternetAccess = true;
        this.properties.add("power_state");
        this.properties.add("light_mode");
        this.properties.add("color_brightness");
        this.properties.add("color");
        this.properties.add("white_brightness");
        this.properties.add("white_temperature");
        this.properties.add("scenes");
        this.properties.add("color_sequence_colors");
        this.properties.add("color_sequence_preset");
        this.properties.add("color_sequence_color_duration");
        this.properties.add("color_sequence_fade_duration");
        this.properties.add("timer");
        this.properties.add("dawn_simulator");
        this.properties.add("presence_simulator");
        this.properties.add("nightlight");
        this.properties.add("program");
    }

    @Override
    public int getIconResource() {
        // The icon is the globe drawable, while the cover below uses the e14 variant.
        return R.drawable.ic_smart_light_color_mesh_globe;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh_e14;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_wifi_dio1_bulb_friendly_name);
    }

    @Override
    public String getCommercialName(Context context) {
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
        // Even with the DIO1 flag set, the controller type is the same ESPTouchController that the
        // ESMLw descriptors return.
        return new ESPTouchController(device);
    }
}
