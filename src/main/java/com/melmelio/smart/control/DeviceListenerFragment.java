package com.melmelio.smart.control;

import android.support.v4.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceController.DeviceListener;

/**
 * Base fragment that implements every DeviceListener callback as a no-op. Subclasses override only
 * the events they need, while still being passable wherever a DeviceListener is expected.
 */
public abstract class DeviceListenerFragment extends Fragment implements DeviceListener {

    // Overriden methods

    @Override
    public void onChange(DeviceController controller, String address, Object... types) {
        // Empty method that can be overriden by subclass.
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Empty method that can be overriden by subclass.
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
        // Empty method that can be overriden by subclass.
    }

    @Override
    public void onRead(DeviceController controller, String address, Object... types) {
        // Empty method that can be overriden by subclass.
    }

    @Override
    public void onWrite(DeviceController controller, String address, Object... types) {
        // Empty method that can be overriden by subclass.
    }

}
