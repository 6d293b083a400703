/*
 * Describes the DIO1 Wi-Fi bridge. It extends DeviceDescriptor directly, so it sets its own flags
 * instead of inheriting Actuator's. It marks itself as the DIO1 bridge, builds a bare Device
 * carrying only its model name, and returns a DIO1Controller. Its only listed property is
 * power_state.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class DIO1_Bridge extends DeviceDescriptor {

    public static String MODEL_NAME = "Bridge-DIO1";

    /**
     * isDIO1WifiBridge marks this model as the bridge; DIO1_Light_Color sets isBridgeRequired
     * instead, which points the light at a bridge like this one.
     */
    public DIO1_Bridge() {
        isDIO1Device = true;
        isGatewareDevice = true;
        isDIO1WifiBridge = true;
        properties.add("power_state");
    }

    @Override
    public String getCommercialName(Context context) {
        // Returns the same commercial-name string as DIO1_Light_Color.
        return context.getString(R.string.eglo_dio1_bulb_commercial_name);
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_dio1_bridge_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_plug_nobranding;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        // Builds the Device directly instead of through CommonHelper; only the model name is set
        // here.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public DeviceController openController(Device device) {
        // DIO1 models use their own controller type rather than Bluefi or mesh control.
        return new DIO1Controller(device);
    }
}
