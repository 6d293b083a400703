/*
 * Describes a mesh colour LED device with the full colour, white, sequence, scheduling and mesh
 * property set. Unlike the other mesh descriptors here, its commercial and friendly names are
 * fixed constants rather than string resources, so they ignore the Context and are not localised.
 * Devices are created by CommonHelper.createDevice with the model name and driven by a new
 * MeshController per call.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class ELedPlus extends MeshDevice {

    public static final String MODEL_NAME = "ELedPlus";
    public static final String COMMERCIAL_NAME = "Lumo Glow";
    /**
     * Equal to MODEL_NAME, so the friendly name shown matches the model key used in the descriptor
     * map.
     */
    public static final String FRIENDLY_NAME = "ELedPlus";
    public static final byte[] PRODUCT_ID = new byte[]{0x00, -0x5D};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * Lists the same keys as the colour ceiling descriptor, including the scheduling keys that
     * make isScheduleSupported true.
     */
    public ELedPlus() {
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

    /**
     * The Context parameter is unused, so the same constant is returned in every locale.
     */
    @Override
    public String getCommercialName(Context context) {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_led_plus;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_ledplus;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }
}
