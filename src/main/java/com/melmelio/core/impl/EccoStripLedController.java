/*
 * Drives a Bluetooth LE LED strip by framing commands into packets for one GATT characteristic and
 * reading replies from a second, notifying characteristic. writeInternal turns a key and its value
 * into command bytes, wraps them with Protocol.getValue, writes them, then reports onWrite after
 * WRITE_DELAY milliseconds on the main looper. readInternal only sends a power query; the answer
 * arrives as a notification, enabled in onServicesDiscovered, and onCharacteristicChanged reports
 * it through onRead.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;

/**
 * Protocol for StripLed Ecco.
 */
@TargetApi(18)
public class EccoStripLedController extends BluetoothGattController {
    public final static long WRITE_DELAY= 200;

    private static class Protocol {
        public static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static final String UUID_CHARACTERISTIC = "0000fff3-0000-1000-8000-00805f9b34fb";
        public static final String UUID_CHARACTERISTIC_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";

        /**
         * Packet layout is 0xFE 0xEF, a length byte equal to command length plus one, the command
         * bytes, then the checksum, so {E4, 01} becomes six bytes: FE EF 03 E4 01 1A.
         */
        public static byte[] getValue(byte[] command) {
            byte[] value = new byte[command.length + 4];
            value[0] = (byte) 0xFE;
            value[1] = (byte) 0xEF;
            value[2] = (byte) (command.length+1);
            System.arraycopy(command, 0, value, 3, command.length);
            value[value.length - 1] = (byte) checksum(command);
            return value;
        }

        /**
         * The sum is kept in a byte, so it wraps modulo 256 before the XOR inverts it; for E4 01
         * the sum is 0xE5 and 0xE5 ^ 0xFF gives 0x1A, and only the low eight bits are kept by the
         * caller's cast.
         */
        public static int checksum(byte[] data) {
            byte checksum = 0;
            for (int i = 0; i < data.length; i++)
                checksum += (int) data[i];
            return checksum ^ 0xFF;
        }

    }


    public static final int WHITE_BRIGHTNESS_MIN = 2;
    public static final int WHITE_BRIGHTNESS_MAX = 255;
    public static final int COLOR_BRIGHTNESS_MIN = 1;
    public static final int COLOR_BRIGHTNESS_MAX = 255;

    //handler used to delay the write notification
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    public EccoStripLedController(Device device) {
        super(device);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Callbacks for any other device are ignored.
        if (!gatt.getDevice().equals(mBluetoothDevice))
            return;

        String serviceUUID = characteristic.getService().getUuid().toString();
        String characteristicUUID = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        if (Protocol.UUID_SERVICE.equals(serviceUUID) && Protocol.UUID_CHARACTERISTIC_NOTIFICATION.equals(characteristicUUID)) {
            try {
                // Byte 5 of the notification is the power flag; a shorter notification throws an
                // ArrayIndexOutOfBoundsException, which this catch also covers.
                onRead("power_state", ((int) value[5]) == 0x01 ? 1 : 0);
            } catch (IndexOutOfBoundsException e) {
                // notification too short
                // ignore
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (!gatt.getDevice().equals(mBluetoothDevice))
            return;

        mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_NOTIFICATION, true);
    }

    @Override
    public void readInternal(String key) {
        if ("power_state".equals(key)) {
            byte[] value = Protocol.getValue(new byte[] {(byte) 0xE4, 0x01});
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC, value);
        }
    }

    @Override
    public void writeInternal(final String key, final Object... values) {
        byte[] value = null;
        if ("power_state".equals(key)) {
            // 1 switches on with 0x11; any other value sends 0x12.
            value = Protocol.getValue(new byte[]{(byte) 0xA3, 0x01, (byte)((((int)values[0] == 1) ? 0x11 : 0x12))});

        } else if ("white_brightness".equals(key)) {
            int percentage = (int) values[0];
            // Integer division runs before Math.round, so 50 percent gives 50*253/100 = 126, plus
            // 2 = 128; 0 maps to 2 and 100 to 255.
            value = Protocol.getValue(new byte[]{(byte) 0xA7, 0x01, (byte)Math.round(percentage*(WHITE_BRIGHTNESS_MAX-WHITE_BRIGHTNESS_MIN)/100+WHITE_BRIGHTNESS_MIN) });

        } else if ("white_temperature".equals(key)) {
            int percentage = (int) values[0];
            // Splits 255 between two channels, so 40 percent sends 102 and 153, using the same
            // 0xA1 opcode as the color command.
            value = Protocol.getValue(new byte[]{(byte) 0xA1, 0x01, (byte)Math.round((WHITE_BRIGHTNESS_MAX*percentage)/100), (byte) Math.round(WHITE_BRIGHTNESS_MAX-((WHITE_BRIGHTNESS_MAX*percentage)/100)) });

        } else if ("color_brightness".equals(key)) {
            int percentage = (int) values[0];
            // 50 percent gives 50*254/100 = 127, plus 1 = 128.
            value = Protocol.getValue(new byte[]{(byte) 0xA2, 0x01, (byte)Math.round(percentage*(COLOR_BRIGHTNESS_MAX-COLOR_BRIGHTNESS_MIN)/100+COLOR_BRIGHTNESS_MIN) });

        } else if ("color".equals(key)) {
            int color = (int) values[0];
            // Only the red, green and blue components are sent; alpha is dropped.
            value = Protocol.getValue(new byte[]{(byte) 0xA1, (byte) 0x01, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)});
        }
        // Unknown keys leave value null, so nothing is written and onWrite is never called.
        if (value != null) {
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC, value);
            // onWrite fires after the delay whatever the outcome of the write.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onWrite(key, values);
                }
            }, WRITE_DELAY);
        }
    }

    @Override
    public void subscribeInternal(String key) {

    }

    @Override
    public void unsubscribeInternal(String key) {

    }

}
