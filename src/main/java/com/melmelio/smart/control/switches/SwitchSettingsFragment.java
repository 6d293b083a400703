/*
 * Base for the settings tab pages; subclasses override only the listener callbacks they need. It
 * takes the controller from the hosting settings activity and listens to it from activity creation
 * until its view is destroyed; every callback here does nothing.
 */
package com.melmelio.smart.control.switches;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melmelio.core.DeviceController;

public class SwitchSettingsFragment extends Fragment implements DeviceController.DeviceListener {
    public DeviceController mDeviceController;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be SwitchSettingsActivity, or the cast throws; its onCreate has already
        // set the controller by this point.
        mDeviceController = ((SwitchSettingsActivity) getActivity()).getDeviceController();
        mDeviceController.registerDeviceListener(SwitchSettingsFragment.this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mDeviceController.unregisterDeviceListener(SwitchSettingsFragment.this);
    }

    @Override
    public void onChange(DeviceController controller, String propertyId, Object... args) {
    }

    @Override
    public void onConnected(DeviceController controller) {
    }

    @Override
    public void onDisconnected(DeviceController controller, int... reasons) {
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onRead(DeviceController controller, String propertyId, Object... args) {
    }

    @Override
    public void onWrite(DeviceController controller, String propertyId, Object... args) {
    }

}
