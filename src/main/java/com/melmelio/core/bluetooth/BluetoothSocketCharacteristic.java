/*
 * Splits and builds a byte frame of three header bytes, service id, characteristic id and
 * operation, followed by the value. For example {1,2,3,9,9} parses to service 1, characteristic 2,
 * operation 3 and value {9,9}, and getBytes rebuilds the same five bytes.
 */
package com.melmelio.core.bluetooth;

/**
 * A service id, characteristic id and operation header followed by a value.
 */
public class BluetoothSocketCharacteristic {
    public final byte serviceId;
    public final byte characteristicId;
    public final byte operation;
    public final byte[] value;

    public BluetoothSocketCharacteristic(byte serviceId, byte characteristicId, byte operation, byte[] value) {
        this.serviceId = serviceId;
        this.characteristicId = characteristicId;
        this.operation = operation;
        this.value = value;
    }

    /**
     * Null or shorter than three bytes yields null. Exactly three bytes gives an empty value.
     */
    public static BluetoothSocketCharacteristic fromBytes(byte[] input) {
        if (input == null) {
            return null;
        }
        byte[] newBytes;

        if (input.length < 3) {
            return null;
        }

        byte serviceId = (byte) input[0];
        byte characteristicId = (byte) input[1];
        byte operation = (byte) input[2];
        newBytes = new byte[input.length - 3];
        System.arraycopy(input, 3, newBytes, 0, newBytes.length);

        return new BluetoothSocketCharacteristic(serviceId, characteristicId, operation, newBytes);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[value.length + 3];
        bytes[0] = serviceId;
        bytes[1] = characteristicId;
        bytes[2] = operation;

        System.arraycopy(value, 0, bytes, 3, value.length);

        return bytes;
    }
}
