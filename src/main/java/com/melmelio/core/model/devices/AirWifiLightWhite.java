/*
 * Describes the white-only Wi-Fi light model. It shares AirWiFiLight's internet requirement,
 * cover, icon and label, but it lists only brightness, temperature and scenes beyond the base
 * properties. It carries its own model name and legacy product id.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class AirWifiLightWhite extends Actuator {

    public static final String MODEL_NAME = "SMLw-w9w";
    public static final String LEGACY_PRODUCT_ID = "0x0440";

    public AirWifiLightWhite() {
        // Same extra internet flag as AirWiFiLight; Actuator has already set doNeedInternetAccess.
        doRequireInternetAccess = true;
        properties.add("power_state");
        // No light_mode, color or sequence entries are listed, so only the white controls and
        // scenes are declared for this model.
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_light;
    }

    @Override
    public String getFriendlyName(Context context) {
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
