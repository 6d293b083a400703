/*
 * Describes the ESMLw-Panel Wi-Fi light model. The constructor sets the inherited capability flags
 * and the full set of light property keys. The getters return panel drawables and names resolved
 * from string resources. getNewDevice and openController create, respectively, a blank Device
 * stamped with MODEL_NAME and an ESPTouchController around a supplied device. Unlike the Fueva and
 * Stripe descriptors, this class also overrides getLegacyProductId.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Panel extends DeviceDescriptor {

    static public String MODEL_NAME = "ESMLw-Panel";

    public WifiLight_ESMLw_Panel() {
        this.isWifiESPDevice = true;
        this.isGatewareDevice = true;
        this.doRequireInternetAccess = true;
        // The property keys match the other full-color ESMLw descriptors in this package.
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
        return R.drawable.ic_eglo_panel_60x60;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_panel_60x60;
    }

    @Override
    public String getFriendlyName(Context context) {
        // The string resolves through the caller's Context, so the result follows that context's
        // locale and configuration.
        return context.getString(R.string.eglo_panel_wifi_friendly_name);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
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
        // Each call wraps the given device in a new controller, and nothing is cached here, so the
        // caller owns the returned instance.
        return new ESPTouchController(device);
    }

    /**
     * getLegacyProductId returns this constant. Unlike MODEL_NAME it is final and cannot be
     * reassigned at runtime.
     */
    static public final String LEGACY_PRODUCT_ID = "0x0447";

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }

}
