/*
 * Describes the mesh plug variant with the GE model name and product id, whose cover and icon are
 * the GE-suffixed images also used by the AUS, CH and UK variants. The constructor adds the
 * supported property keys to the inherited list, and the getters return constants or resources
 * looked up through the given Context. Control goes through a MeshController, and new records are
 * made by createDevice with this model name.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class PlugMeshGE extends MeshDevice {

    public static final String MODEL_NAME = "ESMP-Bm10-GE";
    public static final byte[] PRODUCT_ID = {0, (byte) 0x63};

    /**
     * Adds only property keys, so any check on the inherited flags sees the values set by the base
     * class.
     */
    public PlugMeshGE() {
        properties.add("power_state");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("plug_led");
        properties.add("time");
        properties.add("power_consumption_mesh");
        properties.add("power_consumption_history_mesh");
        properties.add("power_consumption_hourly");
        properties.add("power_consumption_daily");
        properties.add("plug_mesh_schedule");
        properties.add("presence_simulator");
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
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_mesh);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.commercial_name_eglo_plug);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_ge;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_ge;
    }

    @Override
    public DeviceController openController(Device device) {
        // Each call returns a new MeshController wrapping the given device.
        return new MeshController(device);
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createDevice(MODEL_NAME);
    }
}
