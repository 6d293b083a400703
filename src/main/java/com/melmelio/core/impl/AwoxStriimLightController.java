/*
 * Translates between named light properties and the device's socket protocol, where every message
 * carries a one-byte operation, service id and characteristic id plus a payload. readInternal and
 * writeInternal turn a property name into a GET request with an empty payload or a SET request
 * with encoded data, sent through the socket manager inherited from BluetoothSocketController.
 * Incoming socket events come back through onCharacteristicRead for REPORT messages and
 * onCharacteristicWrite for SET messages. Both decode the payload and pass it to onRead or onWrite
 * under the same property names. Those name strings and the per-property encodings must match on
 * both sides, since nothing else links a request to its decoded result.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Implements the STRIIM LIGHT protocol
 */
public class AwoxStriimLightController extends BluetoothSocketController {

    /**
     * Bounds passed to MathUtils for the white temperature characteristic when decoding reports
     * and encoding writes; unlike the brightness ranges the lower bound is 0, and changing it on
     * one side only breaks the round trip.
     */
    public static final int WHITE_TEMPERATURE_MAX = 10;
    public static final int WHITE_TEMPERATURE_MIN = 0;

    /**
     * White brightness bounds, used by both the MathUtils.valueToProgress decode and the
     * MathUtils.progressToValue encode, so the pair must stay identical for both calls.
     */
    public static final int WHITE_BRIGHTNESS_MAX = 10;
    public static final int WHITE_BRIGHTNESS_MIN = 1;

    /**
     * Colour brightness bounds, paired the same way between the callbacks and writeInternal.
     */
    public static final int COLOR_BRIGHTNESS_MAX = 10;
    public static final int COLOR_BRIGHTNESS_MIN = 1;

    public AwoxStriimLightController(Device device) {
        super(device);
    }

    /**
     * Invoked when a characteristic was read
     *
     * @param bluetoothSocket       the bluetoothSocket
     * @param socketCharacteristic characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic socketCharacteristic) {
        // Check the right bluetooth device
        if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
            // Reached when the socket belongs to another device. The comparison needs
            // mBluetoothDevice to be non-null, which holds only when the Device had a BLE address
            // when the controller was built.
            return;
        }

        // Check the operation
        if (socketCharacteristic.operation != Protocol.OPERATION_REPORT) {
            // Only REPORT messages (operation 0x00) are decoded here; GET and SET messages passing
            // through this callback are dropped.
            return;
        }

        // Cast the raw characteristic
        byte service = socketCharacteristic.serviceId;
        byte characteristic = socketCharacteristic.characteristicId;
        // Payload bytes. The single-byte branches below read data[0] and so expect at least one
        // byte; an empty array would throw ArrayIndexOutOfBoundsException.
        byte[] data = socketCharacteristic.value;

        // Characteristic ids repeat across services (byte 0x02 is light mode, white temperature or
        // colour depending on the service), so the service is matched first and each
        // characteristic is compared only inside its own service block.
        if (service == Protocol.SERVICE_LIGHT_CONTROL) {
            if (characteristic == Protocol.CHARACTERISTIC_LIGHT_STATE) {
                // Masking with 0xFF reads the byte as unsigned, so a payload byte 0xC8 gives 200
                // instead of -56.
                onRead("power_state", data[0] & 0xFF);
            } else if (characteristic == Protocol.CHARACTERISTIC_LIGHT_MODE) {
                onRead("light_mode", data[0] & 0xFF);
            } else if (characteristic == Protocol.CHARACTERISTIC_TIMER_ON_DELAY) {
                // Timer delays arrive as a big-endian integer; writeInternal encodes them with the
                // same byte order, so the two must change together.
                onRead("timer_on_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, data));
            } else if (characteristic == Protocol.CHARACTERISTIC_TIMER_OFF_DELAY) {
                onRead("timer_off_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, data));
            }
        } else if (service == Protocol.SERVICE_WHITE_CONTROL) {
            if (characteristic == Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS) {
                // The raw byte goes through MathUtils.valueToProgress with the bounds 1 and 10;
                // writeInternal applies MathUtils.progressToValue with the same bounds, so both
                // calls must keep matching bounds.
                onRead("white_brightness", MathUtils.valueToProgress(data[0] & 0xFF, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
            } else if (characteristic == Protocol.CHARACTERISTIC_WHITE_TEMPERATURE) {
                onRead("white_temperature", MathUtils.valueToProgress(data[0] & 0xFF, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
            }
        } else if (service == Protocol.SERVICE_COLOR_CONTROL) {
            if (characteristic == Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS) {
                onRead("color_brightness", MathUtils.valueToProgress(data[0] & 0xFF, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
            } else if (characteristic == Protocol.CHARACTERISTIC_COLOR) {
                // Colour and colour-sequence payloads are decoded by ByteUtils; writeInternal
                // encodes them with colorToBytes and colorsToBytes.
                onRead("color", ByteUtils.bytesToColor(data));
            } else if (characteristic == Protocol.CHARACTERISTIC_COLOR_SEQUENCE) {
                onRead("color_sequence_colors", ByteUtils.bytesToColors(data));
            } else if (characteristic == Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE) {
                // The mode byte carries no duration. 0x00 is reported as 0 and any other byte as
                // 8000, so a write of 3000 is sent as 0x01 and later reads back as 8000.
                int value = (data[0] == 0x00) ? 0 : 8000;
                onRead("color_sequence_fade_duration", value);
            }
        }
    }

    /**
     * Invoked when a characteristic was written
     *
     * @param bluetoothSocket       the bluetooth socket
     * @param socketCharacteristic characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic socketCharacteristic) {
        // Check the right bluetooth device
        if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
            return;
        }

        // Check the operation
        if (socketCharacteristic.operation != Protocol.OPERATION_SET) {
            // Only SET messages are decoded here, mirroring the REPORT filter in
            // onCharacteristicRead.
            return;
        }

        // Cast the raw characteristic
        byte service = socketCharacteristic.serviceId;
        byte characteristic = socketCharacteristic.characteristicId;
        byte[] data = socketCharacteristic.value;

        // Decoding matches onCharacteristicRead branch for branch but reports through onWrite, so
        // any change to one method's property names or conversions belongs in the other as well.
        if (service == Protocol.SERVICE_LIGHT_CONTROL) {
            if (characteristic == Protocol.CHARACTERISTIC_LIGHT_STATE) {
                onWrite("power_state", data[0] & 0xFF);
            } else if (characteristic == Protocol.CHARACTERISTIC_LIGHT_MODE) {
                onWrite("light_mode", data[0] & 0xFF);
            } else if (characteristic == Protocol.CHARACTERISTIC_TIMER_ON_DELAY) {
                onWrite("timer_on_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, data));
            } else if (characteristic == Protocol.CHARACTERISTIC_TIMER_OFF_DELAY) {
                onWrite("timer_off_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, data));
            }
        } else if (service == Protocol.SERVICE_WHITE_CONTROL) {
            if (characteristic == Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS) {
                onWrite("white_brightness", MathUtils.valueToProgress(data[0] & 0xFF, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
            } else if (characteristic == Protocol.CHARACTERISTIC_WHITE_TEMPERATURE) {
                onWrite("white_temperature", MathUtils.valueToProgress(data[0] & 0xFF, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
            }
        } else if (service == Protocol.SERVICE_COLOR_CONTROL) {
            if (characteristic == Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS) {
                onWrite("color_brightness", MathUtils.valueToProgress(data[0] & 0xFF, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
            } else if (characteristic == Protocol.CHARACTERISTIC_COLOR) {
                onWrite("color", ByteUtils.bytesToColor(data));
            } else if (characteristic == Protocol.CHARACTERISTIC_COLOR_SEQUENCE) {
                onWrite("color_sequence_colors", ByteUtils.bytesToColors(data));
            } else if (characteristic == Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE) {
                int value = (data[0] == 0x00) ? 0 : 8000;
                onWrite("color_sequence_fade_duration", value);
            }
        }
    }

    /**
     * Read the specified property
     *
     * @param property property
     */
    @Override
    public void readInternal(String property) {
        if (mBluetoothSocketManager == null) {
            // The manager is null before connectInternal creates it and after disconnectInternal
            // sets it back to null, so a read in those states sends nothing.
            return;
        }

        // Map the property
        if ("power_state".equals(property)) {
            // Each read is a GET with an empty payload. This method never calls onRead itself: the
            // value reaches listeners only if a matching REPORT later passes through
            // onCharacteristicRead. Unknown property names fall through every branch and send
            // nothing.
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_STATE, Protocol.OPERATION_GET, new byte[0]);
        } else if ("light_mode".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_MODE, Protocol.OPERATION_GET, new byte[0]);
        } else if ("timer_on_delay".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_ON_DELAY, Protocol.OPERATION_GET, new byte[0]);
        } else if ("timer_off_delay".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_OFF_DELAY, Protocol.OPERATION_GET, new byte[0]);
        } else if ("white_brightness".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS, Protocol.OPERATION_GET, new byte[0]);
        } else if ("white_temperature".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_TEMPERATURE, Protocol.OPERATION_GET, new byte[0]);
        } else if ("color_brightness".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS, Protocol.OPERATION_GET, new byte[0]);
        } else if ("color".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR, Protocol.OPERATION_GET, new byte[0]);
        } else if ("color_sequence_colors".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE, Protocol.OPERATION_GET, new byte[0]);
        } else if ("color_sequence_fade_duration".equals(property)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE, Protocol.OPERATION_GET, new byte[0]);
        }
    }

    /**
     * Write the specified property
     *
     * @param property    property to write
     * @param paramValues new value
     */
    @Override
    public void writeInternal(String property, Object... paramValues) {
        if (mBluetoothSocketManager == null) {
            // Same null guard as readInternal; the value is dropped, not queued.
            return;
        }

        // Map the property
        if ("power_state".equals(property)) {
            // Every scalar property expects paramValues[0] to be an Integer. Another type throws
            // ClassCastException, and an empty array throws ArrayIndexOutOfBoundsException. The
            // (byte) cast keeps only the low 8 bits, so 256 is sent as 0x00.
            int value = (Integer) paramValues[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_STATE, Protocol.OPERATION_SET, new byte[]{(byte) value});
        } else if ("light_mode".equals(property)) {
            int value = (Integer) paramValues[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_MODE, Protocol.OPERATION_SET, new byte[]{(byte) value});
        } else if ("timer_on_delay".equals(property)) {
            int value = (Integer) paramValues[0];
            // Encoded with ByteUtils.intToBytes in big-endian order, matching the bytesToInt
            // decode in both callbacks.
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_ON_DELAY, Protocol.OPERATION_SET, ByteUtils.intToBytes(ByteOrder.BIG_ENDIAN, value));
        } else if ("timer_off_delay".equals(property)) {
            int value = (Integer) paramValues[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_OFF_DELAY, Protocol.OPERATION_SET, ByteUtils.intToBytes(ByteOrder.BIG_ENDIAN, value));
        } else if ("white_brightness".equals(property)) {
            int value = (Integer) paramValues[0];
            // The progress value is mapped back to a device value with the 1 to 10 white
            // brightness bounds before being narrowed to one byte.
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS, Protocol.OPERATION_SET, new byte[]{(byte) MathUtils.progressToValue(value, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)});
        } else if ("white_temperature".equals(property)) {
            int value = (Integer) paramValues[0];
            // Uses the 0 to 10 temperature bounds, so the lowest progress maps with a lower bound
            // of 0, not 1 as for brightness.
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_TEMPERATURE, Protocol.OPERATION_SET, new byte[]{(byte) MathUtils.progressToValue(value, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)});
        } else if ("color_brightness".equals(property)) {
            int value = (Integer) paramValues[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS, Protocol.OPERATION_SET, new byte[]{(byte) MathUtils.progressToValue(value, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)});
        } else if ("color".equals(property)) {
            int value = (Integer) paramValues[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR, Protocol.OPERATION_SET, ByteUtils.colorToBytes(value));
        } else if ("color_sequence_colors".equals(property)) {
            // The cast is unchecked, so the element types of the list are not verified at this
            // point.
            @SuppressWarnings("unchecked")
            ArrayList<Integer> value = (ArrayList<Integer>) paramValues[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE, Protocol.OPERATION_SET, ByteUtils.colorsToBytes(value));
        } else if ("color_sequence_fade_duration".equals(property)) {
            int value = (Integer) paramValues[0];
            // Any positive duration becomes 0x01 and zero or a negative value becomes 0x00. The
            // exact duration is lost, as the read side shows by reporting every non-zero mode as
            // 8000.
            value = (value <= 0) ? 0x00 : 0x01;
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE, Protocol.OPERATION_SET, new byte[]{(byte) value});
        }
    }

    /**
     * Subscribe to the specified property
     *
     * @param property to subscribe
     */
    @Override
    public void subscribeInternal(String property) {
        // NO-OP
    }

    /**
     * Unsubscribe from the specified property
     *
     * @param property to unsubscribe
     */
    @Override
    public void unsubscribeInternal(String property) {
        // NO-OP
    }

    /**
     * Holds the protocol
     */
    private static class Protocol {

        // Constants
        public static final byte OPERATION_REPORT = (byte) 0x00;
        /**
         * GET and SET are the operation bytes this class sends; SET is also the only operation
         * that onCharacteristicWrite decodes.
         */
        public static final byte OPERATION_GET = (byte) 0x55;
        public static final byte OPERATION_SET = (byte) 0xaa;

        /**
         * Within each service the characteristic ids start again from 0x01, which is why the
         * callbacks match the service before the characteristic.
         */
        public static final byte SERVICE_LIGHT_CONTROL = (byte) 0x01;
        public static final byte CHARACTERISTIC_LIGHT_STATE = (byte) 0x01;
        public static final byte CHARACTERISTIC_LIGHT_MODE = (byte) 0x02;
        /**
         * The off delay is 0x03 and the on delay 0x04, the reverse of their order in the branches
         * above; match by constant, not by position.
         */
        public static final byte CHARACTERISTIC_TIMER_OFF_DELAY = (byte) 0x03;
        public static final byte CHARACTERISTIC_TIMER_ON_DELAY = (byte) 0x04;

        public static final byte SERVICE_WHITE_CONTROL = (byte) 0x02;
        public static final byte CHARACTERISTIC_WHITE_TEMPERATURE_MAX = (byte) 0x01;
        public static final byte CHARACTERISTIC_WHITE_TEMPERATURE = (byte) 0x2;
        public static final byte CHARACTERISTIC_WHITE_BRIGHTNESS_MAX = (byte) 0x03;
        public static final byte CHARACTERISTIC_WHITE_BRIGHTNESS = (byte) 0x04;

        public static final byte SERVICE_COLOR_CONTROL = (byte) 0x03;
        public static final byte CHARACTERISTIC_COLOR_MODE = (byte) 0x01;
        public static final byte CHARACTERISTIC_COLOR = (byte) 0x02;
        public static final byte CHARACTERISTIC_COLOR_SEQUENCE = (byte) 0x03;
        public static final byte CHARACTERISTIC_COLOR_BRIGHTNESS_MAX = (byte) 0x04;
        public static final byte CHARACTERISTIC_COLOR_BRIGHTNESS = (byte) 0x05;
        public static final byte CHARACTERISTIC_COLOR_SEQUENCE_MODE = (byte) 0x06;

        public static final byte SERVICE_IDENTIFICATION = (byte) 0x04;
        public static final byte CHARACTERISTIC_DEVICE_REFERENCE_NAME = (byte) 0x01;
        public static final byte CHARACTERISTIC_HARDWARE_REVISION = (byte) 0x02;
        public static final byte CHARACTERISTIC_SOFTWARE_REVISION = (byte) 0x03;
        public static final byte CHARACTERISTIC_DEVICE_FRIENDLY_NAME = (byte) 0x04;

        public static final byte SERVICE_TEST = (byte) 0x05;
        public static final byte CHARACTERISTIC_LOOPBACK = (byte) 0x01;

        public Protocol() {}
    }
}
