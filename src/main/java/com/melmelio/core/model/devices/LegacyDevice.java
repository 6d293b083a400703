/*
 * Fallback descriptor that carries no data: every getter returns null or 0, and openController
 * returns no controller. It extends DeviceDescriptor directly, so MeshDevice never registers it in
 * productIdToDescriptorMap.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;

public class LegacyDevice extends DeviceDescriptor {

    @Override
    public String getFriendlyName(Context context) {
        return null;
    }

    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public int getCoverResource() {
        return 0;
    }

    @Override
    public DeviceController openController(Device device) {
        return null;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public Device getNewDevice() {
        return null;
    }

    @Override
    public String toString() {
        // A fixed label, since getModelName returns null here.
        return "LegacyDevice";
    }
}
