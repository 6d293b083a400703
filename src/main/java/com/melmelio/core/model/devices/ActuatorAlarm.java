/*
 * Describes the alarm actuator model. It supplies its model name, cover, icon and localized name,
 * and it creates new devices through the Bluefi helper. Flags, properties, controller and device
 * type all come from Actuator unchanged.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class ActuatorAlarm extends Actuator{

    public static final String MODEL_NAME = "SAct-A-FR";

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_alarm;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_smartact_alarm);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_alarm;
    }

    @Override
    public Device getNewDevice() {
        // Same Bluefi creation path as the other actuator models; only the model name passed in
        // differs.
        return CommonHelper.createBluefiDevice(MODEL_NAME);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
