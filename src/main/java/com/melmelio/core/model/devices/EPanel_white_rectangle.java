/*
 * Describes a white-only rectangular mesh panel. The constructor registers its property keys, and
 * the overrides return localized names, drawables shared with the color rectangle panel, the
 * product identifier and a MeshController, with devices created from MODEL_NAME through
 * CommonHelper.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class EPanel_white_rectangle extends MeshDevice {
    /**
     * Two-byte identifier returned as this same array by getProductId.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0, -126};
    public static final String MODEL_NAME = "EPanel-w-rect";

    public EPanel_white_rectangle() {
        // Registers 17 keys: white light, scheduling and mesh only, with no color or sequence
        // keys.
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
        // Localized via a string resource looked up on the Context, which must be non-null.
        return context.getString(R.string.eglo_panel_white_rectangle);
    }

    @Override
    public int getCoverResource() {
        // Cover and icon match the 120_10 color panel class.
        return R.drawable.cover_eglo_panel_30x120;
    }

    @Override
    public String getFriendlyName(Context context) {
        // Same friendly-name resource as the other panel and outdoor classes.
        return context.getString(R.string.eglo_panel);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_panel_30x120;
    }

    @Override
    public Device getNewDevice() {
        // The Device is created from MODEL_NAME through CommonHelper.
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
        // Builds a fresh MeshController for the given device on every call.
        return new MeshController(device);
    }
}
