/*
 * Describes the warm-white ST64 filament bulb on the mesh network. It mirrors BulbFilamentST64 but
 * fixes the white temperature through fixedWhiteTemperature and drops the white_temperature
 * property. It has its own product id, model name and _4s_53 cover and icon. It shares the ST64
 * commercial name and the generic bulb label, and it is controlled through a MeshController.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class BulbFilamentST64_warm_white extends MeshDevice {
    public static final String MODEL_NAME = "ESMLFm-w6w-ST64";
    /**
     * 0x94 is 148, which is above byte's maximum of 127, so the cast is required and stores the
     * value as -108.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x94};

    public BulbFilamentST64_warm_white() {
        isMeshDevice = true;
        // Paired with the omitted white_temperature entry: this model keeps a preset temperature
        // of 100 instead of an adjustable one.
        fixedWhiteTemperature = 100;
        // This list matches BulbFilamentST64's except that white_temperature is missing.
        properties.add("power_state");
        properties.add("white_brightness");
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
        properties.add("set_candle_mode");
    }

    @Override
    public String getCommercialName(Context context) {
        // Same commercial name as BulbFilamentST64, so the variants are told apart by model name,
        // product id and resources.
        return context.getString(R.string.eglo_bulb_st64);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_st64_4s_53;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_st64_4s_53;
    }

    @Override
    public Device getNewDevice() {
        // Plain CommonHelper.createDevice, as with the other mesh bulbs.
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        // Each call returns a new mesh controller for the given device.
        return new MeshController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
