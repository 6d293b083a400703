/*
 * Describes the ERCU-Wm remote as a mesh device. MeshDevice's constructor first sets the mesh
 * flags and registers this instance under PRODUCT_ID. This constructor then marks it as an RCU and
 * adds three mesh property keys. Controllers are MeshController instances, and no new Device is
 * produced.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;

public class ERCU_Wm extends MeshDevice {

    public static final String MODEL_NAME = "ERCU-Wm";
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x6D};

    public ERCU_Wm() {
        isRCU = true;
        // Runs after MeshDevice's constructor has set this flag to true, so this line overrides it
        // and the remote is not an entry point.
        isElligibleForMeshEntryPoint = false;

        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_ota");
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.friendly_name_ercu_wm);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_remote_ercum_wm;
    }

    @Override
    public Device getNewDevice() {
        // Returns null, so callers asking this descriptor for a new Device get nothing and must
        // handle that.
        return null;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.commercial_name_ercu_wm);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_ercu_wm;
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
