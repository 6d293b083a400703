/*
 * Describes the warm-white A60 filament bulb on the mesh network. It mirrors BulbFilamentA60 but
 * pins the white temperature with fixedWhiteTemperature and leaves white_temperature out of its
 * properties. It has its own product id, model name and _4s_53 cover and icon. It shares the A60
 * commercial name and the generic bulb label, and it is controlled through a MeshController.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class BulbFilamentA60_warm_white extends MeshDevice {
    public static final String MODEL_NAME = "ESMLFm-w6w-A60";
    /**
     * 0x93 is 147, which exceeds byte's maximum of 127, so the cast is required and stores the
     * value as -109.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x93};

    public BulbFilamentA60_warm_white() {
        isMeshDevice = true;
        // Pairs with the missing white_temperature property below: the temperature is set here as
        // 100 instead of being user-adjustable.
        fixedWhiteTemperature = 100;
        // This list matches BulbFilamentA60's except that white_temperature is absent.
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
    public int getIconResource() {
        return R.mipmap.ic_a60_4s_53;
    }

    @Override
    public Device getNewDevice() {
        // Plain CommonHelper.createDevice, as with the other mesh bulbs.
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public String getCommercialName(Context context) {
        // Same commercial name as BulbFilamentA60, so only the model name, product id and
        // resources distinguish the two.
        return context.getString(R.string.eglo_bulb_a60);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_a60_4s_53;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb);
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
