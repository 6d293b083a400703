/*
 * Gives an empty body to each DeviceController.DeviceListener callback, so a subclass overrides
 * only the events it needs and all other events are ignored.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;

public class SimpleDeviceListener implements DeviceController.DeviceListener
{
    @Override
    public void onConnected(DeviceController controller) {
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
    }

    @Override
    public void onWrite(DeviceController controller, String characteristic, Object... payloads) {
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... payloads) {
    }

    @Override
    public void onChange(DeviceController controller, String characteristic, Object... payloads) {
    }

    /**
     * Unlike the other callbacks, this one receives no controller, only the new MTU and a status.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
