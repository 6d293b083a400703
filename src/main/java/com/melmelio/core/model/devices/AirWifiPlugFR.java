/*
 * Describes the French variant of the Wi-Fi smart plug. It enables rules, requires internet access
 * and adds power-consumption, LED, schedule and presence properties. Apart from the model name,
 * cover and icon, it matches AirWifiPlugGE line for line.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class AirWifiPlugFR extends Actuator {

    public static final String MODEL_NAME = "SAct-P-FR";
    /**
     * Identical to AirWifiPlugGE's value, so the legacy id alone cannot separate the two plugs;
     * MODEL_NAME does.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0447";

    public AirWifiPlugFR() {
        doRequireInternetAccess = true;
        // The plug classes are the only classes here that set rulesSupported.
        rulesSupported = true;
        // Unlike the lights, the plug adds no feature beyond Actuator's base properties other than
        // these metering, LED, schedule and presence entries.
        properties.add("power_consumption_mesh");
        properties.add("presence_simulator");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_led");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_plug_sensor_fr;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_wifi);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_plug_sensor_fr;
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
