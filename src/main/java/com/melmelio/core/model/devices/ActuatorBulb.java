/*
 * Describes the colour bulb actuator. It adds the lighting controls to Actuator's base properties
 * and supplies its own model name, light cover, icon and label. New devices come from the Bluefi
 * helper, and the controller comes from Actuator.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class ActuatorBulb extends Actuator {

    public static final String MODEL_NAME = "SAct-C9-E27";

    /**
     * These entries follow the power_state and friendly_name already added by Actuator's
     * constructor, and together they give the bulb colour and white control without the sequence
     * or timer features.
     */
    public ActuatorBulb() {
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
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
    public String getModelName() {
        return MODEL_NAME;
    }
}
