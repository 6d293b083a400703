/*
 * Describes the CE variant of the Wi-Fi smart plug. It has the same flags and properties as
 * AirWifiPlugFR and differs only in model name, cover and icon. Devices are created through the
 * Bluefi helper and controlled through Actuator's BluefiController.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class AirWifiPlugGE extends Actuator {

    public static final String MODEL_NAME = "SAct-P-CE";
    /**
     * Shares its value with AirWifiPlugFR, so code that tells the plugs apart must use MODEL_NAME
     * rather than this id.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0447";

    public AirWifiPlugGE() {
        doRequireInternetAccess = true;
        // Enables rules exactly as the FR plug does; only this plug pair sets the flag among these
        // descriptors.
        rulesSupported = true;
        properties.add("power_consumption_mesh");
        properties.add("presence_simulator");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_led");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public int getCoverResource() {
        // Cover and icon are the only resources that differ from the FR plug, whose label string
        // is identical.
        return R.drawable.cover_plug_sensor_ge;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_wifi);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_plug_sensor_ge;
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
