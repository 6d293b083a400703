/*
 * Translates between named light, fan, battery and OAD properties and the GATT characteristics of
 * a Bluetooth LE device. mMap links each property name to a service and characteristic UUID pair.
 * The read, subscribe, unsubscribe and write entry points look a name up there and pass the pair
 * to mBluetoothGattManager; writes are first encoded to bytes by getValue. GATT callbacks go the
 * other way: they drop events from other devices, find the property name by reverse lookup in
 * getProperty, decode the raw bytes with getValues and hand both to onChange, onRead or onWrite.
 * Encoding and decoding share the MIN/MAX constants, so a progress value becomes a device value on
 * write and is turned back on read.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Pair;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Targets API 18, the level at which Android's BluetoothGatt API was added.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AwoxSmartLightController extends BluetoothGattController {

    /**
     * Device range for fan speed. getValue converts progress with MathUtils.progressToValue and
     * these bounds, and getValues converts the byte back with valueToProgress, so both directions
     * must use the same pair.
     */
    public static final int FAN_SPEED_MIN = 0;
    public static final int FAN_SPEED_MAX = 5;

    /**
     * Both white ranges stay within 0 to 127, so values inside them survive the (byte) cast in
     * getValue and read back unchanged through the & 0xFF widening in getValues.
     */
    public static final int WHITE_TEMPERATURE_MIN = 0;
    public static final int WHITE_TEMPERATURE_MAX = 127;
    public static final int WHITE_BRIGHTNESS_MIN = 2;
    public static final int WHITE_BRIGHTNESS_MAX = 127;

    /**
     * Color brightness bounds, used the same way as the white ones but for the color_brightness
     * characteristic.
     */
    public static final int COLOR_BRIGHTNESS_MIN = 2;
    public static final int COLOR_BRIGHTNESS_MAX = 100;

    /**
     * Maps each property name to a (service UUID, characteristic UUID) pair. The literals are
     * lowercase because getProperty compares them with UUID.toString() output, which is lowercase
     * hex; an uppercase literal would never match. The map is public and mutable, so entries added
     * elsewhere also take part in every lookup.
     */
    public final HashMap<String, Pair<String, String>> mMap;

    public AwoxSmartLightController(Device device) {
        super(device);

        mMap = new HashMap<>();
        // The light, white, color and fan entries repeat Protocol's values as literals. getValues
        // decodes by the Protocol names while reads and writes go through this map, so a changed
        // UUID must be changed in both places.
        mMap.put("power_state", Pair.create("33160fb9-5b27-4e70-b0f8-ff411e3ae078", "217887f8-0af2-4002-9c05-24c9ecf71600"));
        mMap.put("light_mode", Pair.create("33160fb9-5b27-4e70-b0f8-ff411e3ae078", "9e926da7-cffa-47f5-8d4b-7e82aff1a02a"));
        mMap.put("timer_on_delay", Pair.create("33160fb9-5b27-4e70-b0f8-ff411e3ae078", "3c454b07-eb5a-48b1-88a9-56dcd7ade76d"));
        mMap.put("timer_off_delay", Pair.create("33160fb9-5b27-4e70-b0f8-ff411e3ae078", "9a42cd96-e436-4e4c-9098-c6583018d5a3"));
        mMap.put("timer_on_fade_duration", Pair.create("33160fb9-5b27-4e70-b0f8-ff411e3ae078", "d86b5f61-f715-4e11-ad86-7bd6755fc7aa"));
        mMap.put("timer_off_fade_duration", Pair.create("33160fb9-5b27-4e70-b0f8-ff411e3ae078", "bf5cfb87-34dd-4739-9edb-d7383de3b18c"));
        mMap.put("white_brightness", Pair.create("fff6fe25-469d-42bc-9179-b3a093f19032", "d8da934c-3d8f-4bdf-9230-f61295b69570"));
        mMap.put("white_temperature", Pair.create("fff6fe25-469d-42bc-9179-b3a093f19032", "5b430c99-cb06-4c66-be2c-b538acfd1961"));
        mMap.put("color_brightness", Pair.create("b882e31b-5096-43d1-90a9-edbf95073337", "1c537b0a-4eaa-4e19-b98c-eaaa5bcd9bc9"));
        mMap.put("color", Pair.create("b882e31b-5096-43d1-90a9-edbf95073337", "74532143-fff1-460d-8e8a-370f934d40be"));
        mMap.put("color_sequence_colors", Pair.create("b882e31b-5096-43d1-90a9-edbf95073337", "7ff06071-bc5c-4ff9-9b92-ce321979e75c"));
        mMap.put("color_sequence_color_duration", Pair.create("b882e31b-5096-43d1-90a9-edbf95073337", "4bf6470e-b562-4e6b-8132-233a83a6d304"));
        mMap.put("color_sequence_fade_duration", Pair.create("b882e31b-5096-43d1-90a9-edbf95073337", "dbdbee3d-a12d-42ef-910b-16bf138d663d"));
        mMap.put("fan_speed", Pair.create("869ad934-a7ac-49b8-8f86-2bfaf81f4f4b", "2be85bf5-9b4f-4b15-a19b-9d5a87efbb0e"));
        mMap.put("fan_timer_on_delay", Pair.create("869ad934-a7ac-49b8-8f86-2bfaf81f4f4b", "b19caffc-27d2-4ed3-8822-d7974b591d78"));
        mMap.put("fan_timer_off_delay", Pair.create("869ad934-a7ac-49b8-8f86-2bfaf81f4f4b", "963c939d-1b3b-4201-bd21-c1314c2bffa1"));
        // Standard Bluetooth SIG Battery Service and Battery Level characteristic, written as
        // 16-bit UUIDs expanded over the base UUID.
        mMap.put("battery_level", Pair.create(Protocol.SERVICE_BATTERY_CONTROL, Protocol.CHARACTERISTIC_BATTERY_LEVEL));

        // Firmware image transfer entries; their payloads are raw byte arrays that pass through
        // getValue and getValues without conversion.
        mMap.put("oad_image_set_identify", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_IDENTIFY));
        mMap.put("oad_image_block", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_BLOCK));
        mMap.put("ota_image_start_upgrade", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_START_UPGRADE));
    }

    /**
     * UUID strings grouped by service, used by getValues to pick a decoder. Some of them, such as
     * the *_MAX characteristics, have no mMap entry, so they can be decoded when they arrive but
     * cannot be requested by property name unless added to mMap.
     */
    private static class Protocol {

        public static final String SERVICE_LIGHT_CONTROL = "33160fb9-5b27-4e70-b0f8-ff411e3ae078";
        public static final String CHARACTERISTIC_LIGHT_STATE = "217887f8-0af2-4002-9c05-24c9ecf71600";
        public static final String CHARACTERISTIC_LIGHT_MODE = "9e926da7-cffa-47f5-8d4b-7e82aff1a02a";
        public static final String CHARACTERISTIC_TIMER_ON_DELAY = "3c454b07-eb5a-48b1-88a9-56dcd7ade76d";
        public static final String CHARACTERISTIC_TIMER_OFF_DELAY = "9a42cd96-e436-4e4c-9098-c6583018d5a3";
        public static final String CHARACTERISTIC_TIMER_ON_FADE_DURATION = "d86b5f61-f715-4e11-ad86-7bd6755fc7aa";
        public static final String CHARACTERISTIC_TIMER_OFF_FADE_DURATION = "bf5cfb87-34dd-4739-9edb-d7383de3b18c";
        public static final String CHARACTERISTIC_COLOR_MODE = "6b1108bb-5ac3-4927-af4f-a11c8802b1a2";

        public static final String SERVICE_WHITE_CONTROL = "fff6fe25-469d-42bc-9179-b3a093f19032";
        public static final String CHARACTERISTIC_WHITE_BRIGHTNESS = "d8da934c-3d8f-4bdf-9230-f61295b69570";
        public static final String CHARACTERISTIC_WHITE_BRIGHTNESS_MAX = "dece189d-40f8-47bf-90d9-0e160b53bc6e";
        public static final String CHARACTERISTIC_WHITE_TEMPERATURE = "5b430c99-cb06-4c66-be2c-b538acfd1961";
        public static final String CHARACTERISTIC_WHITE_TEMPERATURE_MAX = "01468bea-fa0f-4587-8726-e606f5bcf6ed";

        public static final String SERVICE_COLOR_CONTROL = "b882e31b-5096-43d1-90a9-edbf95073337";
        public static final String CHARACTERISTIC_COLOR_BRIGHTNESS = "1c537b0a-4eaa-4e19-b98c-eaaa5bcd9bc9";
        public static final String CHARACTERISTIC_COLOR_BRIGHTNESS_MAX = "96aa63e2-78a5-4452-bc30-06d827bb17df";
        public static final String CHARACTERISTIC_COLOR = "74532143-fff1-460d-8e8a-370f934d40be";
        public static final String CHARACTERISTIC_COLOR_SEQUENCE = "7ff06071-bc5c-4ff9-9b92-ce321979e75c";
        public static final String CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION = "4bf6470e-b562-4e6b-8132-233a83a6d304";
        public static final String CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION = "dbdbee3d-a12d-42ef-910b-16bf138d663d";
        public static final String CHARACTERISTIC_BLINK_DURATION = "fa2739fc-88ef-4e64-8edc-dfc62c55106b";
        public static final String CHARACTERISTIC_BLINK_DUTY_CYCLE = "27efa8ec-a2cd-47a9-9d33-35d4f56311e0";
        public static final String CHARACTERISTIC_BLINK_PERIOD = "928ae0f2-e5e9-4788-a1ab-ec4515e44a72";

        public static final String SERVICE_FAN_CONTROL = "869ad934-a7ac-49b8-8f86-2bfaf81f4f4b";
        public static final String CHARACTERISTIC_FAN_SPEED = "2be85bf5-9b4f-4b15-a19b-9d5a87efbb0e";
        public static final String CHARACTERISTIC_FAN_SPEED_MAX = "44d085eb-58eb-4aec-9c83-846524dba04c";
        public static final String CHARACTERISTIC_FAN_TIMER_ON_DELAY = "b19caffc-27d2-4ed3-8822-d7974b591d78";
        public static final String CHARACTERISTIC_FAN_TIMER_OFF_DELAY = "963c939d-1b3b-4201-bd21-c1314c2bffa1";

        public static final String SERVICE_BATTERY_CONTROL = "0000180f-0000-1000-8000-00805f9b34fb";
        public static final String CHARACTERISTIC_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

        public static final String SERVICE_OAD_CONTROL = "f000ffc0-0451-4000-b000-000000000000";
        public static final String CHARACTERISTIC_OAD_IMAGE_IDENTIFY = "f000ffc1-0451-4000-b000-000000000000";
        public static final String CHARACTERISTIC_OAD_IMAGE_BLOCK = "f000ffc2-0451-4000-b000-000000000000";
        public static final String CHARACTERISTIC_OAD_IMAGE_START_UPGRADE = "f000ffc3-0451-4000-b000-000000000000";
    }

    /**
     * Reverse lookup from a UUID pair to its property name, done by a linear scan of mMap. The
     * twenty pairs set in the constructor are all distinct, so at most one of those keys can
     * match.
     */
    private String getProperty(String service, String characteristic) {
        for (Map.Entry<String, Pair<String, String>> entrySet : mMap.entrySet()) {
            String property = entrySet.getKey();
            Pair<String, String> pair = entrySet.getValue();

            if (pair.first.equals(service) && pair.second.equals(characteristic)) {
                return property;
            }
        }

        // No matching pair, e.g. a value from CHARACTERISTIC_WHITE_BRIGHTNESS_MAX, yields null,
        // and that null is passed on as the property to onChange, onRead or onWrite.
        return null;
    }

    /**
     * Encodes the arguments of a write into the bytes sent to the characteristic. values[0] holds
     * the main argument, and its expected type depends on the property: Integer for most,
     * ArrayList<Integer> for color sequences, byte[] for OAD. A wrong type throws
     * ClassCastException, and a null Integer throws NullPointerException on unboxing. An
     * unrecognised property leaves the result null.
     */
    private byte[] getValue(String property, Object[] values) {
        byte[] value = null;

        if ("power_state".equals(property)) {
            // Single-byte values keep only the low eight bits: 1 is sent as 0x01, but 256 would be
            // sent as 0x00.
            int powerState = (Integer)values[0];
            value = new byte[] {(byte)powerState};

        } else if ("light_mode".equals(property)) {
            int lightMode = (Integer)values[0];
            value = new byte[] {(byte)lightMode};

        } else if ("timer_on_delay".equals(property)) {
            int timerOnDelay = (Integer)values[0];
            // Durations go out little-endian, and getValues decodes them with the same byte order;
            // the two directions must stay in step.
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, timerOnDelay);

        } else if ("timer_off_delay".equals(property)) {
            int timerOffDelay = (Integer)values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, timerOffDelay);

        } else if ("timer_on_fade_duration".equals(property)) {
            int timerOnFadeDuration = (Integer)values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, timerOnFadeDuration);

        } else if ("timer_off_fade_duration".equals(property)) {
            int timerOffFadeDuration = (Integer)values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, timerOffFadeDuration);

        } else if ("white_brightness".equals(property)) {
            int progress = (Integer)values[0];
            // The incoming Integer is a UI progress, not a device level. It is converted with the
            // WHITE_BRIGHTNESS bounds before being narrowed to one byte.
            int brightness = MathUtils.progressToValue(progress, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            value = new byte[] {(byte)brightness};

        } else if ("white_temperature".equals(property)) {
            int progress = (Integer)values[0];
            int temperature = MathUtils.progressToValue(progress, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);
            value = new byte[] {(byte)temperature};

        } else if ("color_brightness".equals(property)) {

            int progress = (Integer)values[0];
            int brightness = MathUtils.progressToValue(progress, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            value = new byte[] {(byte)brightness};

        } else if ("color".equals(property)) {

            int color = (Integer)values[0];
            // A packed color int is turned into bytes by ByteUtils. The read side uses
            // ByteUtils.bytesToColor, so the two must agree on the layout.
            value = ByteUtils.colorToBytes(color);

        } else if ("color_sequence_colors".equals(property)) {

            // Unchecked cast: values[0] must be a list of color ints, which ByteUtils packs into
            // one payload. The read side decodes it with bytesToColors.
            ArrayList<Integer> colors = (ArrayList<Integer>)values[0];
            value = ByteUtils.colorsToBytes(colors);

        } else if ("color_sequence_color_duration".equals(property)) {

            int duration = (Integer)values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);

        } else if ("color_sequence_fade_duration".equals(property)) {

            int duration = (Integer)values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);

        } else if ("fan_speed".equals(property)) {

            int progress = (Integer)values[0];
            int speed = MathUtils.progressToValue(progress, FAN_SPEED_MIN, FAN_SPEED_MAX);
            value = new byte[] {(byte)speed};

        } else if ("fan_timer_on_delay".equals(property)) {

            // Takes two arguments: values[0] is the delay and values[1] the fan speed as progress.
            // The payload is five bytes, with the little-endian delay in bytes 0 to 3 and the
            // speed in byte 4, which is the layout getValues splits for this characteristic.
            int duration = (Integer)values[0];
            int speed = (Integer)values[1];
            value = new byte[5];
            System.arraycopy(ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration), 0, value, 0, 4);
            // Speed is converted against the bounds 1 and 5 rather than FAN_SPEED_MIN and
            // FAN_SPEED_MAX, and getValues uses the same 1 and 5 when decoding byte 4.
            value[4] = (byte) MathUtils.progressToValue(speed, 1, 5);

        } else if ("fan_timer_off_delay".equals(property)) {

            int duration = (Integer)values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);

        } else if ("oad_image_set_identify".equals(property)) {
            // OAD payloads are not converted; the caller's array is passed on as is, with no copy
            // made here.
            value = (byte[])values[0];

        } else if ("oad_image_block".equals(property)) {
            value = (byte[])values[0];

        } else if ("ota_image_start_upgrade".equals(property)) {
            value = (byte[])values[0];
        }

        // Null when no branch matched; writeInternal still passes that result to
        // writeCharacteristic.
        return value;
    }

    /**
     * Decodes a characteristic's raw bytes into the argument array handed to onChange, onRead or
     * onWrite. The decoder is chosen first by service UUID and then by characteristic UUID, and an
     * unknown service or characteristic returns null. Scaled characteristics come back as progress
     * rather than device levels, mirroring getValue.
     */
    private Object[] getValues(String service, String characteristic, byte[] value) {
        Object[] values = null;

        if (Protocol.SERVICE_LIGHT_CONTROL.equals(service)) {

            if (Protocol.CHARACTERISTIC_LIGHT_STATE.equals(characteristic)) {
                // & 0xFF reads the byte as unsigned, so a stored 0xC8 gives 200 rather than -56. A
                // zero-length value makes value[0] throw.
                values = new Object[] {((int)value[0] & 0xFF)};

            } else if (Protocol.CHARACTERISTIC_LIGHT_MODE.equals(characteristic)) {
                values = new Object[] {((int)value[0] & 0xFF)};

            } else if (Protocol.CHARACTERISTIC_TIMER_ON_DELAY.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            } else if (Protocol.CHARACTERISTIC_TIMER_OFF_DELAY.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            } else if (Protocol.CHARACTERISTIC_TIMER_ON_FADE_DURATION.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            } else if (Protocol.CHARACTERISTIC_TIMER_OFF_FADE_DURATION.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            }

        } else if (Protocol.SERVICE_WHITE_CONTROL.equals(service)) {

            if (Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS.equals(characteristic)) {

                // The brightness byte is widened as unsigned, then turned back into progress with
                // the same bounds getValue used, so the caller sees the scale it writes.
                int brightness = (int)value[0] & 0xFF;
                int progress = MathUtils.valueToProgress(brightness, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);

                values = new Object[] {progress};

            } else if (Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS_MAX.equals(characteristic)) {
                values = new Object[] {((int)value[0] & 0xFF)};

            } else if (Protocol.CHARACTERISTIC_WHITE_TEMPERATURE.equals(characteristic)) {

                int temperature = (int)value[0] & 0xFF;
                int progress = MathUtils.valueToProgress(temperature, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);

                values = new Object[] {progress};

            } else if (Protocol.CHARACTERISTIC_WHITE_TEMPERATURE_MAX.equals(characteristic)) {
                values = new Object[] {((int)value[0] & 0xFF)};

            }

        } else if (Protocol.SERVICE_COLOR_CONTROL.equals(service)) {

            if (Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS.equals(characteristic)) {

                int brightness = (int)value[0] & 0xFF;
                int progress = MathUtils.valueToProgress(brightness, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);

                values = new Object[] {progress};

            } else if (Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS_MAX.equals(characteristic)) {
                values = new Object[] {((int)value[0] & 0xFF)};

            } else if (Protocol.CHARACTERISTIC_COLOR.equals(characteristic)) {
                // Color comes back as one packed int, the same form getValue accepts for "color".
                values = new Object[] {ByteUtils.bytesToColor(value)};

            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToColors(value)};

            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            }

        } else if (Protocol.SERVICE_FAN_CONTROL.equals(service)) {

            if (Protocol.CHARACTERISTIC_FAN_SPEED.equals(characteristic)) {

                int speed = (int)value[0] & 0xFF;
                int progress = MathUtils.valueToProgress(speed, FAN_SPEED_MIN, FAN_SPEED_MAX);

                values = new Object[] {progress};

            } else if (Protocol.CHARACTERISTIC_FAN_SPEED_MAX.equals(characteristic)) {
                values = new Object[] {((int)value[0] & 0xFF)};

            } else if (Protocol.CHARACTERISTIC_FAN_TIMER_ON_DELAY.equals(characteristic)) {

                // The fan on-timer payload needs at least five bytes. Bytes 0 to 3 are copied out
                // as the little-endian delay and byte 4 holds the speed; a shorter value makes the
                // copy or value[4] throw.
                byte[] duration = new byte[4];
                System.arraycopy(value, 0, duration, 0, 4);

                int speed = (int) value[4] & 0xFF;

                // The result order matches getValue's arguments: delay first, then speed as
                // progress from the 1 to 5 bounds.
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, duration), MathUtils.valueToProgress(speed, 1, 5)};

            } else if (Protocol.CHARACTERISTIC_FAN_TIMER_OFF_DELAY.equals(characteristic)) {
                values = new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};

            }

        } else if (Protocol.SERVICE_BATTERY_CONTROL.equals(service)) {

            if (Protocol.CHARACTERISTIC_BATTERY_LEVEL.equals(characteristic)) {
                // The battery level byte is widened as unsigned and returned without scaling.
                values = new Object[] {(value[0] & 0xFF)};
            }

        } else if (Protocol.SERVICE_OAD_CONTROL.equals(service)) {

            if (Protocol.CHARACTERISTIC_OAD_IMAGE_IDENTIFY.equals(characteristic)) {
                // OAD characteristics return the received array itself as the single value.
                values = new Object[] {value};
            } else if (Protocol.CHARACTERISTIC_OAD_IMAGE_BLOCK.equals(characteristic)) {
                values = new Object[] {value};
            } else if (Protocol.CHARACTERISTIC_OAD_IMAGE_START_UPGRADE.equals(characteristic)) {
                values = new Object[] {value};
            }
        }

        return values;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The check keeps events for any other device away from this controller's onChange.
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        final String service = characteristic.getService().getUuid().toString();
        final String uuid = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();
        // Both lookups use the characteristic's own UUID strings. A characteristic that is not in
        // mMap is still decoded, but it is passed on with a null property.
        final String property = getProperty(service, uuid);
        final Object[] values = getValues(service, uuid, value);

        onChange(property, values);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }
        // Failed reads are dropped here, so onRead fires only for successful reads and nothing is
        // reported for a failure.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        final String service = characteristic.getService().getUuid().toString();
        final String uuid = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();
        final String property = getProperty(service, uuid);
        final Object[] values = getValues(service, uuid, value);

        // onRead gets the same decoded form as onChange, e.g. progress rather than the raw
        // brightness byte.
        onRead(property, values);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        final String service = characteristic.getService().getUuid().toString();
        final String uuid = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();
        final String property = getProperty(service, uuid);
        final Object[] values = getValues(service, uuid, value);

        // The value is taken from the characteristic after the write and decoded like a read, so
        // onWrite reports it in the same units as onRead.
        onWrite(property, values);
    }

    @Override
    public void readInternal(String property) {
        // Without a manager the request is dropped silently. Each of the four internal entry
        // points starts with this same guard.
        if (mBluetoothGattManager == null) {
            return;
        }
        // Unknown property names are ignored. A known name passes its service and characteristic
        // UUIDs on, and the result comes back through onCharacteristicRead.
        if (mMap.containsKey(property)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second);
        }
    }

    @Override
    public void subscribeInternal(String property) {
        if (mBluetoothGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            // Enables notifications for the pair. Later updates are decoded in
            // onCharacteristicChanged and passed to onChange.
            mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second, true);
        }
    }

    @Override
    public void unsubscribeInternal(String property) {
        if (mBluetoothGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second, false);
        }
    }

    @Override
    public void writeInternal(String property, Object[] values) {
        if (mBluetoothGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            // Encoding runs only for mapped properties, so getValue is never called with a name
            // missing from mMap.
            byte[] value = getValue(property, values);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second, value);
        }
    }
}
