/*
 * Describes the water sensor. It has no constructor of its own, so its labels are the generic on
 * and off texts that Sensor loads. New devices are created through createBluefiDevice with this
 * model name.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class SensorWater extends Sensor {

    public static final String MODEL_NAME = "SSns-W";
    public static final String LEGACY_PRODUCT_ID = "0x0421";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.sensor_smartsens_water);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_sensor_water;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_sensor_water;
    }

    @Override
    public String getLabelForState(boolean isOn) {
        // Defaults to the inactive label and returns the active one only when isOn is true.
        String label = sensorInactivatedLabel;
        if (isOn) {
            label = sensorActivatedLabel;
        }
        return label;
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createBluefiDevice(MODEL_NAME);
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
