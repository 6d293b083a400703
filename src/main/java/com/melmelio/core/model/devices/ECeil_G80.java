/*
 * Describes a mesh colour ceiling light. Its constructor lists the property keys that gate colour,
 * white, sequence, scheduling and mesh features, and getProductId exposes a two-byte id.
 * getNewDevice delegates to CommonHelper.createDevice with the model name, and openController
 * binds a new MeshController to the given device. Names and drawables come from string and
 * drawable resources.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class ECeil_G80 extends MeshDevice {

    /**
     * Two bytes long, the length getDeviceDescriptorByProductId needs. getProductId hands out this
     * array itself, so writing to the returned array changes it for every caller.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, -0x78};
    public static final String MODEL_NAME = "ECeil_G80";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * The keys include timer, nightlight, dawn_simulator, presence_simulator and program, so
     * isScheduleSupported returns true. The single instance put in the model-name map holds this
     * list and exposes it through getProperties.
     */
    public ECeil_G80() {
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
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
        properties.add("set_disco_mode");
        properties.add("set_candle_mode");
        properties.add("color_current sequence_sequence_id");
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
        return context.getString(R.string.eglo_ceil_g80);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_ceiling);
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
