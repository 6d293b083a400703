/*
 * Describes the SMPWBm10CH plug bridge. MeshDevice's constructor first sets the mesh flags and
 * registers the instance by PRODUCT_ID. This constructor then adds the Bluefi, bridge and actuator
 * flags and ten property keys. New devices are created through CommonHelper.createBluefiDevice
 * with MODEL_NAME, and each openController call returns a new BluefiController.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public class PlugBridgeCH extends MeshDevice {

    public static final String MODEL_NAME = "SMPWBm10CH";
    /**
     * Without the cast, 0x90 (144) would not fit a byte; it is stored as -112. MeshDevice reads
     * both bytes as the registration key, which is unique among the models.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x90};
    /**
     * Separate string ID returned by getLegacyProductId; registration uses the byte PRODUCT_ID
     * instead.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0408";

    public PlugBridgeCH() {
        isBluefiDevice = true;
        isGatewareDevice = true;
        isActuator = true;
        doNeedInternetAccess = true;
        // isElligibleForMeshEntryPoint stays true from MeshDevice's constructor, because only the
        // remotes reset it.
        canBeResetFromApp = false;
        isBluefiBridge = true;

        properties.add("friendly_name");
        properties.add("power_state");
        properties.add("plidge_power_consumption");
        properties.add("power_consumption_mesh");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_mesh_schedule");
        properties.add("power_consumption_hourly");
        properties.add("power_consumption_daily");
        properties.add("time");
        properties.add("presence_simulator");
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.commercial_name_eglo_plug_plus);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_ge;
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createBluefiDevice(MODEL_NAME);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.plug_bridge_wifi);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
