/*
 * Describes the G80 filament bulb on the mesh network. It has the same property list and mesh
 * controller as BulbFilamentA60, with its own model name, product id, commercial name, cover and
 * icon. New devices are created through the plain CommonHelper path, not the Bluefi one.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class BulbFilamentG80 extends MeshDevice {
    public static final String MODEL_NAME = "ESMLFm-w6-G80";
    /**
     * Returned by getProductId; 0x6F is 111, which fits in a byte, so no cast is needed, unlike
     * the warm-white variants.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x6F};

    public BulbFilamentG80() {
        // Set explicitly after MeshDevice's constructor has run.
        isMeshDevice = true;
        // Includes white_temperature, so unlike the warm-white models this bulb's colour
        // temperature stays adjustable.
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
        // The mesh-network, group, address, rescue and OTA entries appear only on the mesh bulbs
        // among these descriptors.
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("set_candle_mode");
    }

    @Override
    public String getCommercialName(Context context) {
        // This string is shape-specific, while getFriendlyName returns the eglo_bulb label shared
        // by every filament bulb.
        return context.getString(R.string.eglo_bulb_g80);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_g80;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_g80;
    }

    @Override
    public Device getNewDevice() {
        // Uses CommonHelper.createDevice rather than the Bluefi helper that the Actuator models
        // use.
        return CommonHelper.createDevice(MODEL_NAME);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        // Replaces the BluefiController path with mesh control; a new controller is built on each
        // call.
        return new MeshController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
