/*
 * Describes the ERCUm remote as a mesh device. MeshDevice's constructor sets the mesh flags and
 * registers the instance by PRODUCT_ID before this constructor adds the RCU flag and three mesh
 * property keys. Each openController call returns a new MeshController. getNewDevice yields null.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class ERCUm extends MeshDevice {

    public static final String MODEL_NAME = "ERCUm";
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x28};

    public ERCUm() {
        isRCU = true;
        // Overrides the true that MeshDevice's constructor assigned just before, so this remote
        // stays out of mesh entry points.
        isElligibleForMeshEntryPoint = false;

        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_ota");
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.friendly_name_ercu_m);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_rcu;
    }

    @Override
    public Device getNewDevice() {
        // Null result: this descriptor cannot supply a fresh Device, and callers have to check for
        // that.
        return null;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.commercial_name_ercu_m);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_rcu;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

}
