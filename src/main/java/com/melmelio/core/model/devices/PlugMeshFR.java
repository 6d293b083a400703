/*
 * Describes the mesh plug variant with the FR model name and product id. It is the only mesh plug
 * here whose cover and icon are the images without the GE suffix, and otherwise it shares the
 * properties, strings, controller and device creation of the other mesh plugs. The constructor
 * fills the inherited property list, and the getters return constants or Context-resolved
 * resources.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class PlugMeshFR extends MeshDevice {

    public static final String MODEL_NAME = "ESMP-Bm10-FR";
    public static final byte[] PRODUCT_ID = {0, (byte) 0x62};

    /**
     * Adds the same fourteen property keys as the other mesh plugs and leaves the inherited flags
     * as the base class sets them.
     */
    public PlugMeshFR() {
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
        // Picks the cover without the GE suffix, unlike the AUS, CH, GE and UK mesh plugs.
        return R.drawable.cover_actuator_plug;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createDevice(MODEL_NAME);
    }
}
