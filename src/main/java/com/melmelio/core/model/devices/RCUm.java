/*
 * Describes a mesh remote control model that is driven through a MeshController but for which no
 * device record is created. Its constructor flags it as an RCU that may not serve as the mesh
 * entry point and lists only mesh network, group and update properties, so it supports none of the
 * plug power or schedule keys.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class RCUm extends MeshDevice {

    public static final String MODEL_NAME = "RCUm";
    public static final byte[] PRODUCT_ID = {0, 0x20};

    public RCUm() {
        isRCU = true;
        // Set to false so that this model is not picked as the mesh entry point.
        isElligibleForMeshEntryPoint = false;
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_ota");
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
        return context.getString(R.string.commercial_name_rcu_m);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.friendly_name_rcu_m);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_rcu;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_rcu;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public Device getNewDevice() {
        // Returns null instead of a Device, so any caller asking this descriptor for a new device
        // must handle a null result.
        return null;
    }
}
