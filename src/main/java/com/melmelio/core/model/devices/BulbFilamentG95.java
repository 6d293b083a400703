/*
 * Describes the G95 filament bulb on the mesh network. It has the same properties and mesh
 * controller as the A60 and G80 bulbs and differs only in model name, product id, commercial name,
 * cover and icon. Devices are created through the plain CommonHelper path.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class BulbFilamentG95 extends MeshDevice {
    public static final String MODEL_NAME = "ESMLFm-w6-G95";
    /**
     * 0x75 is 117, which is within byte range, so it is written without the cast that the
     * warm-white G95's 0x95 needs.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x75};

    public BulbFilamentG95() {
        // Set explicitly after MeshDevice's constructor has run.
        isMeshDevice = true;
        // Includes white_temperature; the warm-white G95 drops it and fixes the temperature
        // instead.
        properties.add("power_state");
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
        // Mesh management, rescue and OTA properties, which appear only on the mesh bulbs here.
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("set_candle_mode");
    }

    @Override
    public String getCommercialName(Context context) {
        // Shared with BulbFilamentG95_warm_white, so the commercial name alone does not separate
        // the two G95 models.
        return context.getString(R.string.eglo_bulb_g95);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_g95;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_g95;
    }

    @Override
    public Device getNewDevice() {
        // Plain CommonHelper.createDevice, not the Bluefi helper.
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        // Mesh control replaces Bluefi; a new controller is built per call.
        return new MeshController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
