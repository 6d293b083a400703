/*
 * Describes one Bluetooth GATT request: a device, service and characteristic UUID strings, an
 * optional byte payload, and a type code selecting write, read, enable notification or disable
 * notification. The constructor chosen sets the type: three arguments make a read with no payload,
 * four make a write, and five accept any type. equals and hashCode cover every field, comparing
 * payloads by content.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

public class BluetoothGattOperation {
    public static final int WRITE_CHARACTERISTIC = 0;
    public static final int READ_CHARACTERISTIC = 1;
    public static final int ENABLE_NOTIFICATION = 2;
    public static final int DISABLE_NOTIFICATION = 3;

    public BluetoothDevice device;
    public String serviceUuid;
    public String characteristicUuid;
    /**
     * Null for operations built by the three-argument constructor.
     */
    public byte[] value;
    /**
     * Expected to be one of the four constants above, though the five-argument constructor accepts
     * any int without checking.
     */
    public int type;

    public BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = null;
        this.type = READ_CHARACTERISTIC;
    }

    public BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        this.type = WRITE_CHARACTERISTIC;
    }


    public BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value, int type) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof BluetoothGattOperation) {
            BluetoothGattOperation otherOperationWriteRequest = (BluetoothGattOperation) other;
            // Arrays.equals compares payload bytes, so separate arrays with the same contents
            // match, and two null payloads match too.
            return
                    (device == null ?
                            otherOperationWriteRequest.device == null :
                            device.equals(otherOperationWriteRequest.device)) &&
                            (serviceUuid == null ?
                                    otherOperationWriteRequest.serviceUuid == null :
                                    serviceUuid.equals(otherOperationWriteRequest.serviceUuid)) &&
                            (characteristicUuid == null ?
                                    otherOperationWriteRequest.characteristicUuid == null :
                                    characteristicUuid.equals(otherOperationWriteRequest.characteristicUuid)) &&
                            Arrays.equals(value, otherOperationWriteRequest.value) &&
                            type == otherOperationWriteRequest.type;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual 17/31 scheme; for example, with every reference null
        // and type 1, the value goes 527, 16337, 506447, 15699857, 486695567, then 486695568.
        int result = 17;
        result = (31 * result) + (device == null ? 0 : device.hashCode());
        result = (31 * result) + (serviceUuid == null ? 0 : serviceUuid.hashCode());
        result = (31 * result) + (characteristicUuid == null ? 0 : characteristicUuid.hashCode());
        // Content-based like the Arrays.equals check in equals, keeping hash codes consistent with
        // equality; a null payload contributes 0.
        result = (31 * result) + Arrays.hashCode(value);
        result = (31 * result) + type;
        return result;
    }
}
