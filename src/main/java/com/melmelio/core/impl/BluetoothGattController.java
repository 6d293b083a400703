/*
 * Manages one GATT connection through the BluetoothGattManager. connectInternal registers this
 * controller as a callback and asks DeviceScanner to stop BLE scanning and connect. On a
 * successful connection onConnectionStateChange waits 600 ms, arms the mHandler watchdog and
 * starts service discovery. onServicesDiscovered then cancels the watchdog and calls onConnected
 * on success. Every failure path, the watchdog included, runs disconnectInternal before
 * onDisconnected, so the callback is unregistered and the GATT released first.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

/**
 * BluetoothGattController abstraction for GATT bluetooth based device
 */
@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BluetoothGattController extends BluetoothDeviceController implements BluetoothGattManager.Callback {

    /**
     * Discovery watchdog delays in milliseconds: 20 s normally, 8 s for mesh devices.
     */
    public static final int DISCOVERED_TIMEOUT = 20 * 1000;
    public static final int MESH_TIMEOUT = 8 * 1000;
    /**
     * Not a duration: it is compared against the status argument of onConnectionStateChange.
     */
    public static final int GATT_CONN_TIMEOUT = 8;
    // Members
    public BluetoothGattManager mBluetoothGattManager;

    /**
     * Bound to the main looper, so the watchdog runs on the main thread;
     * removeCallbacksAndMessages(null) later clears everything posted to this handler, not only
     * mRunnable.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only if onServicesDiscovered has not removed it in time, and reports -1 as the
            // disconnect status.
            Log.e(BluetoothGattController.class.getSimpleName(), "Failed to discover service !!!!!"
                    + " hardwareAddress = " + mBluetoothDevice.getAddress());
            disconnectInternal();
            onDisconnected(-1);
        }
    };

    /**
     * Constructor
     *
     * @param device device
     */
    public BluetoothGattController(Device device) {
        super(device);
    }

    /**
     * Connect the device
     */
    @Override
    public synchronized void connectInternal() {
        mBluetoothGattManager = BluetoothGattManager.getInstance(mContext);
        mBluetoothGattManager.registerCallback(this);
        // The callback is registered before the connect starts. Callbacks may concern other
        // devices, hence the device checks in each handler.
        DeviceScanner.getInstance().stopBLEScanThenConnect(mBluetoothGattManager, mBluetoothDevice);
    }

    /**
     * Disconnect the device
     */
    @Override
    public synchronized void disconnectInternal() {
        if (mBluetoothGattManager != null) {
            mBluetoothGattManager.unregisterCallback(this);
            // Disconnect and close need a device; without one only the callback is unregistered.
            if (mBluetoothDevice != null) {
                mBluetoothGattManager.disconnect(mBluetoothDevice);
                mBluetoothGattManager.close(mBluetoothDevice);
            }
        }
    }

    /**
     * Called when the connection state changed
     *
     * @param status the status
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (mBluetoothDevice == null || !gatt.getDevice().equals(mBluetoothDevice)) {
            // Check the right bluetooth device
            Log.e(BluetoothGattController.class.getSimpleName(), "onConnectionStateChange() BluetoothDeviceController.mBluetoothDevice : " + mBluetoothDevice + " not equals to given BluetoothGatt device  " + gatt.getDevice());
            // Events for other devices, or arriving before any device is known, are logged and
            // ignored.
            return;
        }
        if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // Discover services
            int DISCOVERED_TIME = DISCOVERED_TIMEOUT;
            // Clears any pending watchdog before arming a new one, so a repeated connect does not
            // leave two timers running.
            mHandler.removeCallbacksAndMessages(null);

            if (DeviceUtils.isMeshDevice(mDevice)) {
                DISCOVERED_TIME = MESH_TIMEOUT;
            }
            try {
                // Blocks the callback thread for 600 ms before discovery; an interrupt is only
                // printed and discovery still goes ahead.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The watchdog is armed before the null check, so if the manager is gone the timer
            // still fires and reports -1.
            mHandler.postDelayed(mRunnable, DISCOVERED_TIME);
            if (mBluetoothGattManager == null) {
                return;
            }
            mBluetoothGattManager.discoverServices(mBluetoothDevice);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED && (status == BluetoothGatt.GATT_SUCCESS)) {
            // Disconnected
            disconnectInternal();
            onDisconnected(status);
        } else if (status == GATT_CONN_TIMEOUT) {
            // The failure branches differ only in their logging; each releases the connection and
            // forwards the raw status.
            Log.e(BluetoothGattController.class.getSimpleName(), "GATT_CONN_TIMEOUT ! hardwareAddress = "
                    + mBluetoothDevice.getAddress());
            disconnectInternal();
            onDisconnected(status);
        } else if (status == 22) {
            Log.e(this, "GATT_CONN_TERMINATE_LOCAL_HOST !");
            disconnectInternal();
            onDisconnected(status);
        } else {
            // Other error
            disconnectInternal();
            onDisconnected(status);
        }
    }

    /**
     * Called when services are discovered
     *
     * @param status the status
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (mBluetoothDevice == null) {
            // Update BluetoothDevice
            updateBluetoothDevice();
        }
        // If the BLE address was null, mBluetoothDevice stays null, this comparison fails and the
        // event is ignored.
        if (!gatt.getDevice().equals(mBluetoothDevice)) {
            // Check the right bluetooth device
            return;
        }
        if (DeviceScanner.getInstance().isCurrentBLEScanner()) {

            // Scanning is resumed only when DeviceScanner's current scanner is the BLE one; this
            // pairs with stopBLEScanThenConnect in connectInternal.
            DeviceScanner.getInstance().restoreBLEScanAfterConnect();
        }
        // The watchdog is cancelled whatever the status, since either outcome below ends the wait.
        mHandler.removeCallbacksAndMessages(null);

        // Check the status
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onConnected();
        } else {
            disconnectInternal();
            onDisconnected(status);
        }
    }

    /**
     * Creates BluetoothDevice with the device's BLE address
     */
    public void updateBluetoothDevice() {
        if (getDevice().getBleAddress() == null) {
            Log.e(getClass().getName(), "updateBluetoothDevice() BLE address is null "
                    + " current mBluetoothDevice :" + mBluetoothDevice);
            return;
        }
        // A new device is built only when none exists or its address differs from the Device's
        // current BLE address, for example after that address changed.
        if (mBluetoothDevice == null || !mBluetoothDevice.getAddress().equals(getDevice().getBleAddress())) {
            // Create the bluetooth device
            BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(mContext);
            mBluetoothDevice = adapter.getRemoteDevice(getDevice().getBleAddress());
        }
    }

    /**
     * Invoked when a notification was received from the device
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Not used
    }

    /**
     * Invoked when the characteristic was read
     *
     * @param status the status
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Not used
    }

    /**
     * Invoked when the characteristic was written
     *
     * @param status the status
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Not used
    }

    /**
     * Invoked when the descriptor has been written
     *
     * @param status the status
     */
    @Override
    public void onCharacteristicNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }
}
