/*
 * Describes a white-only round mesh panel to the app. The constructor records its supported
 * property keys, and the overrides return localized names, its own drawables, the product
 * identifier and a MeshController, with new devices created from MODEL_NAME via CommonHelper.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class EPanel_white_round extends MeshDevice {
    /**
     * Two-byte identifier; getProductId returns this array without copying it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0, -128};
    public static final String MODEL_NAME = "EPanel-w-round";

    public EPanel_white_round() {
        // The 17 white-only keys, the same list as the other white panels and the outdoor models.
        this.properties.add("power_state");
        this.properties.add("light_mode");
        this.properties.add("white_brightness");
        this.properties.add("white_temperature");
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
        // Resolved from string resources through the Context, so it is localized; a null context
        // throws NullPointerException.
        return context.getString(R.string.eglo_panel_white_round);
    }

    @Override
    public int getCoverResource() {
        // No other class in this package uses this cover or icon.
        return R.drawable.cover_eglo_surface_round;
    }

    @Override
    public String getFriendlyName(Context context) {
        // Shared panel friendly-name resource.
        return context.getString(R.string.eglo_panel);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_round;
    }

    @Override
    public Device getNewDevice() {
        // CommonHelper creates the Device from MODEL_NAME.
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
        // Returns a newly built MeshController around the passed device.
        return new MeshController(device);
    }
}
