package com.melmelio.gateware.resource.device;

/**
 * Told by the gateware manager when a device is discovered, changes or goes away.
 */
public interface GWDeviceListener {

    void onDeviceAdded(IGWDevice device);

    void onDeviceUpdate(IGWDevice device);

    void onDeviceRemoved(IGWDevice device);
}
