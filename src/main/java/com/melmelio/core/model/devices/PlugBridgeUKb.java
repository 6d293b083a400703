/*
 * Describes a second variant of the bridge plug that shares the flags, properties, strings,
 * images, controller type and device creation of PlugBridgeUK. Only the model name, the two-byte
 * product id and the legacy product id string differ. The constructor sets the inherited
 * capability flags and property keys, and each getter returns a constant or a resource read
 * through the given Context. Controllers are BluefiController instances wrapping the given Device,
 * and new devices come from createBluefiDevice keyed by this model name.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public class PlugBridgeUKb extends MeshDevice {

    public static final String MODEL_NAME = "SMPWBm10UKb";
    public static final String LEGACY_PRODUCT_ID = "0x040c";
    /**
     * Differs from the PlugBridgeUK product id in its second byte only, and getProductId returns
     * this array itself.
     */
    public static final byte[] PRODUCT_ID = {0, (byte) 0x9F};

    /**
     * Sets the same flags as PlugBridgeUK, so both bridge variants behave alike wherever these
     * flags are checked.
     */
    public PlugBridgeUKb() {
        isBluefiDevice = true;
        isGatewareDevice = true;
        isActuator = true;
        doNeedInternetAccess = true;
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
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.plug_bridge_wifi);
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
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    @Override
    public Device getNewDevice() {
        return CommonHelper.createBluefiDevice(MODEL_NAME);
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
