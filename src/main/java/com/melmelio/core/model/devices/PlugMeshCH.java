/*
 * Describes the mesh plug variant with the CH model name and product id; apart from these two
 * constants it matches the other mesh plug descriptors that use the GE-suffixed images. The
 * constructor adds the supported property keys to the inherited list, and the getters return
 * constants or resources read through the passed Context. Devices of this model are driven by a
 * MeshController, and fresh records come from createDevice keyed by MODEL_NAME.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class PlugMeshCH extends MeshDevice {

    public static final String MODEL_NAME = "ESMP-Bm10-CH";
    public static final byte[] PRODUCT_ID = {0, (byte) 0x8D};

    /**
     * Sets no flags of its own, so every flag keeps the value given by the base class, then adds
     * the fourteen mesh plug property keys.
     */
    public PlugMeshCH() {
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
        // Uses the plain createDevice helper, not the Bluefi one used by the bridge plugs.
        return CommonHelper.createDevice(MODEL_NAME);
    }
}
