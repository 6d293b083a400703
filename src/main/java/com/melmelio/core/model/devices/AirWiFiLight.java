/*
 * Describes the full-featured Wi-Fi colour light model. On top of Actuator's flags it marks
 * internet access as required and lists colour, white, sequence, timer and simulator properties.
 * It also exposes a legacy product id string next to its model name, and it uses Bluefi for both
 * creation and control.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class AirWiFiLight extends Actuator {

    public static final String MODEL_NAME = "SMLw-c9";
    /**
     * Returned by getLegacyProductId; it is kept as a text value, unlike the byte-array product
     * ids of the mesh bulbs.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0441";

    public AirWiFiLight() {
        // Set in addition to Actuator's doNeedInternetAccess flag, which is already true from the
        // base constructor.
        doRequireInternetAccess = true;
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
        // The four color_sequence_* entries appear together here and in DIO1_Light_Color, but in
        // neither ActuatorBulb nor AirWifiLightWhite.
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
    public int getCoverResource() {
        return R.drawable.cover_actuator_light;
    }

    @Override
    public String getFriendlyName(Context context) {
        // Uses the same label string as ActuatorBulb and AirWifiLightWhite, so the displayed name
        // alone does not tell these models apart.
        return context.getString(R.string.actuator_smartact_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_light;
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createBluefiDevice(MODEL_NAME);
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
