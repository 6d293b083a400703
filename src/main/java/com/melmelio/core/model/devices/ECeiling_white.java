/*
 * Describes a white-only mesh ceiling light with the same shape as the colour ceiling descriptor,
 * but its property keys omit every colour and sequence key. It creates devices through
 * CommonHelper.createDevice, exposes a two-byte product id and controls each device through a new
 * MeshController per call.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class ECeiling_white extends MeshDevice {

    /**
     * getProductId returns this array itself, so it is shared with every caller.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, -0x7D};
    public static final String MODEL_NAME = "ECeiling-w";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * No colour keys are added, so checks for color or color_brightness on this list fail, while
     * the timer and program keys still make isScheduleSupported true.
     */
    public ECeiling_white() {
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("time");
        properties.add("alarms");
        properties.add("timer");
        properties.add("nightlight");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("program");
        properties.add("scenes");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_ceiling_white_round);
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name comes from a panel string resource, while the commercial name uses a
        // ceiling one.
        return context.getString(R.string.eglo_panel);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_300;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }
}
