package com.melmelio.core.impl;

import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.bluetooth.BluetoothSocketManager;
import com.melmelio.core.model.Device;

import java.io.IOException;

/**
 * BluetoothSocketController abstraction for socket bluetooth based device
 */
public abstract class BluetoothSocketController extends BluetoothDeviceController implements BluetoothSocketManager.BluetoothSocketListener {

    // Members
    public BluetoothSocketManager mBluetoothSocketManager;

    /**
     * Constructor
     *
     * @param device device
     */
    public BluetoothSocketController(Device device) {
        super(device);
    }

    /**
     * Connect the device
     */
    @Override
    public void connectInternal() {
        // Does nothing while a manager exists. A new connection needs disconnectInternal to clear
        // it first.
        if (mBluetoothSocketManager == null) {
            // Create the socket
            try {
                mBluetoothSocketManager = new BluetoothSocketManager(mContext, mBluetoothDevice);
                // The listener is registered before connect, so the connect callback reaches this
                // controller.
                mBluetoothSocketManager.registerBluetoothSocketListener(this);
                mBluetoothSocketManager.connect();
            } catch (IOException e) {
                // In case of exception, disconnected
                onDisconnected(-1);
            }
        }
    }

    /**
     * Disconnect the device
     */
    @Override
    public void disconnectInternal() {
        if (mBluetoothSocketManager != null) {
            // Close the socket
            mBluetoothSocketManager.unregisterBluetoothSocketListener(this);
            mBluetoothSocketManager.close();
            // Clearing the field lets connectInternal create a fresh manager, and turns reads and
            // writes in subclasses into no-ops.
            mBluetoothSocketManager = null;
        }
    }

    /**
     * Invoked when connected
     *
     * @param bluetoothSocket the socket
     */
    @Override
    public void onConnected(BluetoothSocket bluetoothSocket) {
        // Check the right bluetooth device
        if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
            return;
        }

        // Connected
        onConnected();
    }

    /**
     * Invoked when disconnected
     *
     * @param bluetoothSocket the socket
     */
    @Override
    public void onDisconnected(BluetoothSocket bluetoothSocket) {
        // Check the right bluetooth device
        if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
            return;
        }

        // Disconnected
        onDisconnected(-1);
    }

    /**
     * Invoked when a characteristic was read
     *
     * @param bluetoothSocket       the bluetoothSocket
     * @param socketCharacteristic characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic socketCharacteristic) {
        // Do nothing
    }

    /**
     * Invoked when a characteristic was written
     *
     * @param bluetoothSocket       the bluetooth socket
     * @param socketCharacteristic characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic socketCharacteristic) {
        // Do nothing
    }
}
