/*
 * Describes a round color-capable mesh panel. Its constructor registers supported property keys,
 * and the overrides give localized names, drawables shared with the other round panels, its
 * product identifier and a MeshController, with new devices built from MODEL_NAME via
 * CommonHelper.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class EPanel_r450 extends MeshDevice {
    /**
     * Two-byte identifier returned directly, not copied, by getProductId.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0, 124};
    public static final String MODEL_NAME = "EPanel-r450";

    public EPanel_r450() {
        // Same 23 keys as the r300 and r600 panels.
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
        // String resource resolved through the Context, so it follows the locale and needs a
        // non-null context.
        return context.getString(R.string.eglo_panel_color_mesh_r450);
    }

    @Override
    public int getCoverResource() {
        // Cover and icon are shared with the r300 and r600 classes.
        return R.drawable.cover_eglo_panel_sarsina;
    }

    @Override
    public String getFriendlyName(Context context) {
        // The same friendly name as all other panel and outdoor classes here.
        return context.getString(R.string.eglo_panel);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_panel_sarsina;
    }

    @Override
    public Device getNewDevice() {
        // Device creation is keyed by MODEL_NAME through CommonHelper.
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
        // Each call creates its own MeshController for the device given.
        return new MeshController(device);
    }
}
