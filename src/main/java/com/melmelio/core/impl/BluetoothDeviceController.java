package com.melmelio.core.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;

/**
 * BluetoothDeviceController abstraction for single bluetooth device based device
 */
public abstract class BluetoothDeviceController extends DeviceController {

    // Members
    public BluetoothDevice mBluetoothDevice;

    /**
     * Constructor
     *
     * @param device device
     */
    public BluetoothDeviceController(Device device) {
        super(device);

        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(SingletonApplication.INSTANCE.getApplicationContext());
        // mBluetoothDevice stays null when the device has no BLE address. Code that uses it must
        // allow for that.
        if (device.getBleAddress() != null) {
            mBluetoothDevice = adapter.getRemoteDevice(device.getBleAddress());
        } else {
            mBluetoothDevice = null;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Check if the device is managed by direct bluetooth connection
     *
     * @return true if the device is managed by direct bluetooth connection
     */
    public boolean isDirectConnection() {
        // Returns false if mBluetoothDevice is null. Returns false once the device's BLE address no
        // longer matches the one this controller was built with.
        return mBluetoothDevice != null && mBluetoothDevice.getAddress().equals(getDevice().getBleAddress());
    }
}
