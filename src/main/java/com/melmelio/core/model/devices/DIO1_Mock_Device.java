/*
 * Describes a mock DIO1 device that is flagged as DIO1 and as mock, has no property keys, builds a
 * plain Device carrying its model name and is controlled through a DIO1Controller.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;

public class DIO1_Mock_Device extends DeviceDescriptor {

    public static String MODEL_NAME = "DIO1-Mock-Device";

    /**
     * Unlike the light and the plug, isBridgeRequired stays false and the property list stays
     * empty, so every properties.contains check, isScheduleSupported included, is false.
     */
    public DIO1_Mock_Device() {
        isDIO1Device = true;
        isGatewareDevice = true;
        isMockDiO1Device = true;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_dio1_bulb_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_dio1_mock_product);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_dio;
    }

    @Override
    public int getCoverResource() {
        // No cover drawable is given; -1 is returned where the other descriptors return a resource
        // id.
        return -1;
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }
}
