/*
 * Describes the mesh plug variant with the UK model name and product id. It shares the property
 * keys, strings, GE-suffixed images, MeshController and createDevice path of the AUS, CH and GE
 * mesh plugs, so only the two identifying constants set it apart. The constructor fills the
 * inherited property list, and each getter returns a constant or a resource read through the
 * passed Context.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class PlugMeshUK extends MeshDevice {

    public static final String MODEL_NAME = "ESMP-Bm10-UK";
    public static final byte[] PRODUCT_ID = {0, (byte) 0x8C};

    /**
     * Lists the fourteen mesh plug property keys in the same order as the other mesh plug
     * descriptors.
     */
    public PlugMeshUK() {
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
        return new MeshController(device);
    }

    @Override
    public Device getNewDevice() {
        // Creates the record through createDevice, not the Bluefi helper used by the bridge
        // variants.
        return CommonHelper.createDevice(MODEL_NAME);
    }
}
