/*
 * Describes the door sensor: its constructor replaces the generic labels from Sensor with open and
 * closed texts, and getLabelForState returns the one matching the reported state. New devices come
 * from createBluefiDevice keyed by this model name.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class SensorDoor extends Sensor {

    public static final String MODEL_NAME = "SSns-D";
    public static final String LEGACY_PRODUCT_ID = "0x0420";

    /**
     * Runs after the Sensor constructor has set the generic labels, so these assignments replace
     * them for door sensors.
     */
    public SensorDoor() {
        sensorActivatedLabel = context.getResources().getString(R.string.sensor_door_open_label);
        sensorInactivatedLabel = context.getResources().getString(R.string.sensor_door_closed_label);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.sensor_smartsens_door);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_sensor_door;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_sensor_door;
    }

    @Override
    public String getLabelForState(boolean isOn) {
        // Starts from the inactive label and switches only when isOn is true, so true yields the
        // open text and false the closed one.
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
