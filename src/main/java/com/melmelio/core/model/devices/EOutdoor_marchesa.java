/*
 * Describes a white-only mesh light to the app. The constructor lists its supported property keys,
 * and the overrides return localized names, drawables, the product identifier and a MeshController
 * for control, with new devices created from MODEL_NAME via CommonHelper.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class EOutdoor_marchesa extends MeshDevice {
    /**
     * Two-byte identifier; getProductId returns this array itself.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0, -119};
    public static final String MODEL_NAME = "EMarchesa-C";

    public EOutdoor_marchesa() {
        // Same 17 white, scheduling and mesh keys as the other outdoor model; no color keys are
        // added.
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
        // Resolved from a string resource via the Context, so it is localized; the context must
        // not be null.
        return context.getString(R.string.eglo_outdoor_marchesa);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_marchesa;
    }

    @Override
    public String getFriendlyName(Context context) {
        // Shared friendly-name resource, identical to the one the panel classes return.
        return context.getString(R.string.eglo_panel);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_marchesa;
    }

    @Override
    public Device getNewDevice() {
        // Creates the Device from MODEL_NAME through CommonHelper.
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
        // A fresh MeshController per call, bound to the device passed in.
        return new MeshController(device);
    }
}
