/*
 * Describes a color-capable square mesh panel. The constructor registers its supported property
 * keys, and the overrides return localized names, drawables and the product identifier, while
 * device creation runs through CommonHelper with MODEL_NAME and control through a per-call
 * MeshController.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class EPanel_36W_square extends MeshDevice {
    /**
     * Two-byte identifier, handed out by getProductId without copying.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0, -110};
    public static final String MODEL_NAME = "EPanel-36W-square";

    public EPanel_36W_square() {
        // The 23 color-panel keys: white keys, color and color-sequence keys, scheduling and mesh
        // keys.
        this.properties.add("power_state");
        this.properties.add("light_mode");
        this.properties.add("white_brightness");
        this.properties.add("white_temperature");
        this.properties.add("color_brightness");
        this.properties.add("color");
        this.properties.add("color_sequence_colors");
        this.properties.add("color_sequence_preset");
        this.properties.add("color_sequence_color_duration");
        this.properties.add("color_sequence_fade_duration");
        this.properties.add("time");
        this.properties.add("alarms");
        this.properties.add("timer");
        this.properties.add("nightlight");
        this.properties.add("dawn_simulator");
        this.properties.add("presence_simulator");
        this.properties.add("program");
        this.properties.add("scenes");
        this.properties.add("mesh_network");
        this.properties.add("mesh_groups");
        this.properties.add("mesh_address");
        this.properties.add("rescue_pebble");
        this.properties.add("mesh_ota");
    }

    @Override
    public String getCommercialName(Context context) {
        // Looks up a string resource via the Context, so the result is localized; a null context
        // throws NullPointerException.
        return context.getString(R.string.EPanel_36W_square);
    }

    @Override
    public int getCoverResource() {
        // Shares its cover and icon with the white square panel class.
        return R.drawable.cover_eglo_surface_square;
    }

    @Override
    public String getFriendlyName(Context context) {
        // Same friendly-name resource as the other panel and outdoor models.
        return context.getString(R.string.eglo_panel);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_square;
    }

    @Override
    public Device getNewDevice() {
        // The new Device is keyed by MODEL_NAME through CommonHelper.
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        // A MeshController is created fresh for the passed device each time.
        return new MeshController(device);
    }
}
