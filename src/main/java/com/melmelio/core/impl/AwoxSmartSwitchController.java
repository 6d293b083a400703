/*
 * Controls a Bluetooth LE switch through the base GATT controller by mapping named parameters such
 * as "switch_group_1" or "switch_command" onto characteristics of one service. Reads and writes go
 * out through mBluetoothGattManager, and the GATT callbacks map the returned characteristic back
 * to the same parameter name before calling onRead or onWrite. The nested Protocol class holds the
 * UUID strings and command codes and converts between characteristic bytes and lists of addresses,
 * presets or command bytes. writeInternal is also the single path for the helper commands near the
 * end of the class.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.os.Build;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.Preset;
import com.melmelio.core.util.HardwareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AwoxSmartSwitchController extends BluetoothGattController {

    public AwoxSmartSwitchController(Device device) {
        super(device);
    }

	/**
	 * Clears the device's cached GATT services.
	 */
	private void refreshDeviceCache() {
		mBluetoothGattManager.refreshDeviceCache(mBluetoothDevice);
	}

	/**
	 * True only while a GATT connection object exists for the device and it lists the service
	 * built from the two fixed longs; a null GATT gives false rather than an exception.
	 */
	public boolean isInDfuMode() {
		BluetoothGatt bluetoothGatt = mBluetoothGattManager.getBluetoothGatt(mBluetoothDevice);
		return (bluetoothGatt != null && bluetoothGatt.getService(new UUID(23296205844446L, 1523193452336828707L)) != null);
	}

	@Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Both UUIDs are compared as strings against the Protocol constants, which works because
        // UUID.toString yields lowercase hex, matching how the constants are written.
        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        // A null value becomes an empty array, so each decoder below returns an empty list instead
        // of failing.
        byte[] value = characteristic.getValue() != null ? characteristic.getValue() : new byte[0];

        // Characteristics of any other service fall through with no onRead, and the status
        // argument is not consulted.
        if (Protocol.UUID_SERVICE.equals(service)) {
            if (Protocol.UUID_CHARACTERISTIC_GROUP_1.equals(uuid)) {
                onRead("switch_group_1", Protocol.valueToGroup(value));
            } else if (Protocol.UUID_CHARACTERISTIC_GROUP_2.equals(uuid)) {
                onRead("switch_group_2", Protocol.valueToGroup(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_1.equals(uuid)) {
                onRead("switch_preset_1", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_2.equals(uuid)) {
                onRead("switch_preset_2", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_3.equals(uuid)) {
                onRead("switch_preset_3", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_4.equals(uuid)) {
                onRead("switch_preset_4", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_5.equals(uuid)) {
                onRead("switch_preset_5", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_6.equals(uuid)) {
                onRead("switch_preset_6", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_7.equals(uuid)) {
                onRead("switch_preset_7", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_BINDING.equals(uuid)) {
                onRead("switch_binding", Protocol.valueToCommands(value));
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Callbacks for other devices sharing the same GATT callback are dropped before any
        // dispatch.
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();

        if (Protocol.UUID_SERVICE.equals(service)) {
            // Only group 1 and command writes are reported; group 2, preset and binding writes
            // complete without an onWrite call.
            if (Protocol.UUID_CHARACTERISTIC_GROUP_1.equals(uuid)) {
                // Group 1 reports a single null argument, while the command write echoes the exact
                // bytes sent, including the command code in byte 0.
                onWrite("switch_group_1", new Object[]{null});
            } else if (Protocol.UUID_CHARACTERISTIC_COMMAND.equals(uuid)) {
                onWrite("switch_command", characteristic.getValue());
            }
        }
    }

	@Override
	public void onConnected() {
		// Base connection handling runs first, and only then is the service cache cleared for this
		// device.
		super.onConnected();
		refreshDeviceCache();
	}

	/**
	 * No characteristic of this switch is subscribed to, so both subscription hooks are deliberate
	 * no-ops.
	 */
	@Override
    public void subscribeInternal(String parameter) {
    }

    @Override
    public void unsubscribeInternal(String parameter) {
    }

	@Override
    public void readInternal(String parameter) {
        // Without a manager the request is dropped silently; an unrecognised parameter is also
        // ignored.
        if (mBluetoothGattManager == null) {
            return;
        }

        if ("switch_group_1".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_1);
        } else if ("switch_group_2".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_2);
        } else if ("switch_preset_1".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_1);
        } else if ("switch_preset_2".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_2);
        } else if ("switch_preset_3".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_3);
        } else if ("switch_preset_4".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_4);
        } else if ("switch_preset_5".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_5);
        } else if ("switch_preset_6".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_6);
        } else if ("switch_preset_7".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_7);
        } else if ("switch_binding".equals(parameter)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_BINDING);
        }
    }

    @Override
	public void writeInternal(String parameter, Object... args) {
        // As with reads, a null manager or an unknown parameter sends nothing, and each branch
        // casts args[0] unchecked, so a wrong element type fails only when Protocol reads the
        // list.
        if (mBluetoothGattManager == null) {
            return;
        }

        if ("switch_group_1".equals(parameter)) {
            byte[] group = Protocol.groupToValue((ArrayList<String>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_1, group);
        } else if ("switch_group_2".equals(parameter)) {
            byte[] group = Protocol.groupToValue((ArrayList<String>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_2, group);
        } else if ("switch_preset_1".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_1, preset);
        } else if ("switch_preset_2".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_2, preset);
        } else if ("switch_preset_3".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_3, preset);
        } else if ("switch_preset_4".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_4, preset);
        } else if ("switch_preset_5".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_5, preset);
        } else if ("switch_preset_6".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_6, preset);
        } else if ("switch_preset_7".equals(parameter)) {
            byte[] preset = Protocol.presetsToValue((ArrayList<Preset>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_7, preset);
        } else if ("switch_binding".equals(parameter)) {
            byte[] binding = Protocol.commandsToValue((ArrayList<Integer>) args[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_BINDING, binding);
        } else if ("switch_command".equals(parameter)) {
            // Every command starts as a single byte holding the low 8 bits of the code, for
            // example SWITCH_CMD_SAVE gives [0x0e]; only the two codes below replace it with a
            // 17-byte frame.
            int command = (Integer) args[0];
            byte[] value = new byte[1];
            value[0] = (byte) command;

            switch (command) {
                case Protocol.SWITCH_CMD_SET_MESH_CREDENTIALS:
                    value = new byte[17];
                    value[0] = (byte) command;
                    String meshName = (String) args[1];
                    String meshPassword = (String) args[2];
                    // Name occupies bytes 1 to 8 and password bytes 9 to 16, each cut to at most 8
                    // characters and zero-padded; "home" fills bytes 1 to 4 and leaves 5 to 8 as
                    // zero.
                    System.arraycopy(meshName.getBytes(), 0, value, 1, Math.min(meshName.length(), 8));
					System.arraycopy(meshPassword.getBytes(), 0, value, 9, Math.min(meshPassword.length(), 8));
                    break;

				case Protocol.SWITCH_CMD_SET_MESH_GROUP:
					value = new byte[17];
					value[0] = (byte) command;
					int group = (Integer) args[1];
					// Group index is sent big-endian in bytes 1 and 2, for example 0x0102 becomes
					// 0x01, 0x02; bytes 3 to 16 stay zero and higher bits beyond 16 are dropped.
					value[1] = (byte) (group >> 8);
					value[2] = (byte) (group & 0xFF);
					break;

                default:
                    break;
            }

            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_COMMAND, value);
        }
    }

    /**
     * Sends the one-byte save command through the same command characteristic.
     */
    public void saveCurrent() {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SAVE);
    }

    /**
     * Arguments must be non-null Strings, since writeInternal reads their bytes and lengths
     * directly.
     */
    public void setHomeMeshCredentials(String name, String password) {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SET_MESH_CREDENTIALS, name, password);
    }

	/**
	 * Index is boxed to Integer so writeInternal can cast args[1] back.
	 */
	public void setMeshGroup(int index) {
		writeInternal("switch_command", Protocol.SWITCH_CMD_SET_MESH_GROUP, index);
	}

    /**
     * Stateless codecs and constants shared by the controller; every method is static and builds a
     * new list or array per call.
     */
    public static class Protocol {

        // Service and characteristic UUIDs
        public static final String UUID_SERVICE = "002d6643-2d65-6369-7672-6553586f7741";
        /**
         * Characteristics differ from the service and each other only in the second group of hex
         * digits, and all must stay lowercase to match UUID.toString comparisons in the callbacks.
         */
        public static final String UUID_CHARACTERISTIC_GROUP_1 = "002d0001-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_GROUP_2 = "002d0002-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_1 = "002d0003-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_2 = "002d0004-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_3 = "002d0005-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_4 = "002d0006-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_5 = "002d0007-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_6 = "002d0008-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_PRESET_7 = "002d0009-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_BINDING = "002d000a-2d65-6369-7672-6553586f7741";
        public static final String UUID_CHARACTERISTIC_COMMAND = "002d000c-2d65-6369-7672-6553586f7741";

        // Commands
        public static final int SWITCH_CMD_SET_MESH_CREDENTIALS = 0x0d;
        /**
         * Command codes are written as the first byte of the command characteristic value.
         */
        public static final int SWITCH_CMD_SAVE = 0x0e;
		public static final int SWITCH_CMD_SET_MESH_GROUP = 0x0f;

        public static byte[] groupToValue(ArrayList<String> group) {
            // Each address takes 6 bytes in list order, taken from HardwareUtils.getAddress, which
            // must return at least 6 bytes per entry.
            byte[] value = new byte[group.size() * 6];

            for (int i = 0; i < group.size(); i++) {
                System.arraycopy(HardwareUtils.getAddress(group.get(i)), 0, value, i * 6, 6);
            }

            // Result is always exactly 48 bytes (eight slots): three addresses give 18 bytes
            // padded with 30 zeros, while more than eight are cut to the first eight.
            if (value.length != 48) {
                value = Arrays.copyOf(value, 48);
            }

            return value;
        }

        public static ArrayList<String> valueToGroup(byte[] value) {
            ArrayList<String> group = new ArrayList<>();

            // Integer division ignores a trailing partial slot, so 50 bytes are read as 8 slots
            // and the last 2 bytes are skipped.
            for (int i = 0; i < value.length / 6; i++) {
                boolean contains = false;

                byte[] peripheral = new byte[6];
                System.arraycopy(value, i * 6, peripheral, 0, 6);
                for (byte peripheralValue : peripheral) {
                    // A slot counts as an address if any byte is non-zero, so the zero padding
                    // written by groupToValue is skipped on the way back.
                    if (peripheralValue != 0) {
                        contains = true;
                    }
                }

                if (contains) {
                    group.add(HardwareUtils.getAddress(peripheral));
                }
            }

            return group;
        }

        public static byte[] presetsToValue(ArrayList<Preset> palette) {
            int size = palette.size();
            // Layout is one count byte followed by 5 bytes per preset; two presets give 1 + 2 * 5
            // = 11 bytes.
            byte[] value = new byte[size * 5 + 1];

            // Count is stored in one byte, so only the low 8 bits of the list size survive.
            value[0] = (byte) size;

            for (int i = 0; i < size; i++) {
                Preset preset = palette.get(i);

                int index = 1 + i * 5;

                // Color channels, temperature and brightness are each cast to byte, keeping the
                // low 8 bits, so values above 255 wrap.
                value[index]     = (byte) Color.red(preset.color);
                value[index + 1] = (byte) Color.green(preset.color);
                value[index + 2] = (byte) Color.blue(preset.color);
                value[index + 3] = (byte) preset.temperature;
                value[index + 4] = (byte) preset.brightness;
            }

            return value;
        }

        // [ <count> ( <R> <G> <B> <temperature> <brightness> ) * count ]
        public static ArrayList<Preset> valueToPresets(byte[] value) {
            ArrayList<Preset> palette = new ArrayList<>();

            if (value == null || value.length == 0) {
                return palette;
            }

            // Count is limited by the bytes actually present: a 12-byte value announcing 3 presets
            // yields (12 - 1) / 5 = 2 presets, which prevents reading past the array.
            int count = Math.min(value[0], (value.length - 1) / 5);

            for (int i = 0; i < count; i++) {
                int index = 1 + 5 * i;
                // Masking with 0xFF turns signed bytes back into 0 to 255, so 0xC8 becomes 200
                // rather than -56.
                int red         = value[index]     & 0xFF;
                int green       = value[index + 1] & 0xFF;
                int blue        = value[index + 2] & 0xFF;
                int temperature = value[index + 3] & 0xFF;
                int brightness  = value[index + 4] & 0xFF;
                // Colour is rebuilt as opaque RGB, so any alpha in a preset written earlier is not
                // restored.
                palette.add(new Preset(Color.rgb(red, green, blue), temperature, brightness));
            }

            return palette;
        }

        public static byte[] commandsToValue(ArrayList<Integer> commands) {
            // One byte per command with no count prefix, so an empty list produces an empty value.
            byte[] value = new byte[commands.size()];

            for (int i = 0; i < value.length; i++) {
                // byteValue keeps only the low 8 bits, for example 256 is written as 0.
                value[i] = commands.get(i).byteValue();
            }

            return value;
        }

        public static ArrayList<Integer> valueToCommands(byte[] value) {
            ArrayList<Integer> commands = new ArrayList<>();

            // Iterating bytes into an int sign-extends them, and the mask restores the unsigned
            // value, so 0xF0 becomes 240.
            for (int command : value) {
                commands.add(command & 0xFF);
            }

            return commands;
        }
    }
}
