package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller of the Telink BLE-mesh lights, plugs, remotes and sensors (GATT service and packets
 * in Protocol). The node it connects to is the mesh entry point; clones of this controller reach
 * the other nodes through the same link (see clone()).
 *
 * Login, on the pair characteristic: the pair value of Protocol.getPairValue is written, then the
 * characteristic is read. 0D followed by the node's 8 random bytes gives the session key
 * (Protocol.getSessionKey); anything else ends the connection with LOGIN_FAILED. Both sides key the
 * login with the network name XOR its password, each zero-padded to 16 bytes. Then notifications of
 * the status characteristic are enabled, listeners get onConnected, DeviceManager.setEntryMesh is
 * called and the time is sent to every node.
 *
 * Commands are Protocol.getValue packets encrypted by Protocol.encryptValue and written to the
 * command characteristic; notifications are opened by Protocol.decryptValue. Parameters read here:
 * - DB (status, answer to DA) and DC (online notification): node address (2, LE), state (bit 0
 *   power, bit 1 light mode), white brightness (1..127; 0 in a DC means the node went offline),
 *   white temperature (0..127), color brightness (10..100), R, G, B: what
 *   DeviceManager.updateMeshState reads.
 * - D8 (answer to EA): the EA parameter, then for 02 the fade duration in ms (2, LE), for 07/08
 *   the 9-byte schedule of Protocol.getScheduleFromData.
 * - 16: one 9-byte plug schedule per notification. D4 (answer to DD): one byte per group, the n of
 *   group address 0x8000 + n, 0 for none. 11: PIR settings (getPIRBytes). 12: luminosity (2, LE).
 *   13: power in mW (4, LE). 14/15: range index, then 4 values (2, LE each).
 * Answers other than DB and DC go to the controllers whose destination is the packet's source.
 * The credentials of "mesh_network" are written to the pair characteristic as opcode 04/05/06
 * followed by Protocol.encrypt(session key, value zero-padded to 16); reading 07 back confirms them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TelinkMeshController extends BluetoothGattController implements Cloneable {

    /**
     * onDisconnected status when the node refuses the login. The wizard and the OTA service show
     * the factory reset hint for it.
     */
    public static final int LOGIN_FAILED = -11;

    /**
     * Password of nodes still carrying a factory name ("unpaired", "awbridge"). The factory value is
     * not in the sources.
     */
    public static final String FACTORY_MESH_PASSWORD = "";

    public static final short MESH_ADDRESS_ALL = (short) 0xFFFF;

    /**
     * Value ranges on the mesh, shared by the commands and the status decoding (and by
     * DeviceManager.updateMeshState).
     */
    public static final int WHITE_BRIGHTNESS_MIN = 1;
    public static final int WHITE_BRIGHTNESS_MAX = 127;
    public static final int WHITE_TEMPERATURE_MIN = 0;
    public static final int WHITE_TEMPERATURE_MAX = 127;
    public static final int COLOR_BRIGHTNESS_MIN = 10;
    public static final int COLOR_BRIGHTNESS_MAX = 100;

    /**
     * A set-all-groups command has room for 9 groups after its sub-command byte.
     */
    public static final int MAX_GROUPS = 9;

    /**
     * Properties carried by a status packet (DB, DC), handed on in this order: the mode after the
     * values, as a light_mode change replays the cached values of the new mode.
     */
    public static final List<String> STATUS_PROPERTIES = Arrays.asList("power_state",
            "white_brightness", "white_temperature", "color_brightness", "color", "light_mode");

    /**
     * Destination of this controller's writes and reads: its device's mesh id, or what setMeshId
     * set (a group address, for instance).
     */
    public short mMeshId;
    /**
     * Network name cached from the scan; the device's friendly name is used while it is null.
     */
    public String mMeshName;

    /**
     * Owner of the GATT link: this controller, or for a clone the controller it was cloned from.
     */
    public TelinkMeshController mOrigin = this;
    /**
     * Clones of the link owner, held weakly since each getController call may make one.
     */
    public List<WeakReference<TelinkMeshController>> mClones = new CopyOnWriteArrayList<>();

    // Link state, used on the owner only
    public byte[] mLoginName;
    public byte[] mLoginPassword;
    public byte[] mRandomKey;
    /** Null until the login succeeds, again after a disconnection and while a new login runs */
    public byte[] mSessionKey;
    /** Controller waiting for the confirmation of its "mesh_network" credentials */
    public TelinkMeshController mPairingController;
    /** Nodes reported online by DC notifications */
    public Set<Short> mOnlineNodes = new HashSet<>();

    public TelinkMeshController(Device device) {
        super(device);
        mMeshId = device.meshId;
    }

    /**
     * A copy that keeps the runtime class and uses this controller's link: it reports the link's
     * connection state, has its own listeners and values, and receives the answers of its own
     * destination (set it with setDevice or setMeshId).
     */
    @Override
    public TelinkMeshController clone() {
        try {
            TelinkMeshController clone = (TelinkMeshController) super.clone();
            clone.mListeners = new CopyOnWriteArrayList<>();
            clone.mValues = new HashMap<>();
            mOrigin.mClones.add(new WeakReference<>(clone));
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void setDevice(Device device) {
        mDevice = device;
        mMeshId = device.meshId;
    }

    public void setMeshId(short meshId) {
        mMeshId = meshId;
    }

    public void setMeshName(String meshName) {
        mMeshName = meshName;
    }

    @Override
    public boolean isConnected() {
        return mOrigin == this ? super.isConnected() : mOrigin.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return mOrigin == this ? super.isConnecting() : mOrigin.isConnecting();
    }

    /**
     * A clone has no link of its own: it connects its owner, or reports the owner's live link.
     */
    @Override
    public synchronized void connectInternal() {
        if (mOrigin != this) {
            if (mOrigin.isConnected()) {
                onConnected();
            } else {
                mOrigin.connect();
            }
            return;
        }
        super.connectInternal();
    }

    /**
     * A clone leaves the link to its owner.
     */
    @Override
    public synchronized void disconnectInternal() {
        if (mOrigin == this) {
            mSessionKey = null;
            mOnlineNodes.clear();
            super.disconnectInternal();
        }
    }

    /**
     * Called once the services are discovered: the link counts as connected only after the login.
     */
    @Override
    public void onConnected() {
        if (mOrigin != this) {
            super.onConnected();
            return;
        }
        // A new login replaces the session of an earlier one on this link
        mSessionKey = null;
        String name = mMeshName != null ? mMeshName : mDevice.friendlyName;
        String password = Device.isMeshDeviceUnpaired(name) ? FACTORY_MESH_PASSWORD
                : CredentialsUtils.getCredentials(mContext).get(CredentialsUtils.KEY_MESH_PASSWORD);
        mLoginName = ByteUtils.toByteArray(name, 16);
        mLoginPassword = ByteUtils.toByteArray(password, 16);
        mRandomKey = new byte[8];
        new SecureRandom().nextBytes(mRandomKey);

        // The discovery watchdog also bounds the login
        mHandler.postDelayed(mRunnable, MESH_TIMEOUT);
        mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.SERVICE_TELINK,
                Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR, Protocol.getPairValue(mLoginName, mLoginPassword, mRandomKey));
        mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.SERVICE_TELINK, Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR);
    }

    private void onLoggedIn() {
        mHandler.removeCallbacks(mRunnable);
        mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, Protocol.SERVICE_TELINK,
                Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS, true);
        super.onConnected();
        for (TelinkMeshController clone : getClones()) {
            clone.onConnected();
        }
        DeviceManager.getInstance().setEntryMesh(this);
        writeInternal(MESH_ADDRESS_ALL, "time", System.currentTimeMillis());
    }

    /**
     * The clones hear of the owner's disconnection once it stops retrying.
     */
    @Override
    public boolean onDisconnected(int status) {
        boolean retrying = super.onDisconnected(status);
        if (mOrigin == this && !retrying) {
            for (TelinkMeshController clone : getClones()) {
                clone.mConnecting = false;
                clone.onDisconnected(status);
            }
        }
        return retrying;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!gatt.getDevice().equals(mBluetoothDevice)
                || !Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR.equals(characteristic.getUuid().toString())) {
            return;
        }
        byte[] value = characteristic.getValue();
        if (mSessionKey == null) {
            if (status == BluetoothGatt.GATT_SUCCESS && value[0] == Protocol.OPCODE_ENC_RSP) {
                mSessionKey = Protocol.getSessionKey(mLoginName, mLoginPassword, mRandomKey, Arrays.copyOfRange(value, 1, 9));
                onLoggedIn();
            } else {
                Log.e(this, "onCharacteristicRead() login refused by " + mDevice);
                mHandler.removeCallbacks(mRunnable);
                disconnectInternal();
                onDisconnected(LOGIN_FAILED);
            }
        } else if (mPairingController != null) {
            mPairingController.onRead("mesh_network", status == BluetoothGatt.GATT_SUCCESS && value[0] == Protocol.OPCODE_PAIR_CONFIRM);
            mPairingController = null;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!gatt.getDevice().equals(mBluetoothDevice) || mSessionKey == null
                || !Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS.equals(characteristic.getUuid().toString())) {
            return;
        }
        byte[] packet = Protocol.decryptValue(mBluetoothDevice.getAddress(), mSessionKey, characteristic.getValue());
        if (packet == null) {
            Log.e(this, "onCharacteristicChanged() notification does not check out");
            return;
        }
        short source = (short) ((packet[3] & 0xFF) | (packet[4] & 0xFF) << 8);
        onNotification(Protocol.getCommand(packet), source, Protocol.getData(packet));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // An acknowledged OTA packet lets the OTA service send the next one
        if (gatt.getDevice().equals(mBluetoothDevice) && status == BluetoothGatt.GATT_SUCCESS
                && Protocol.CHARACTERISTIC_MESH_LIGHT_OTA.equals(characteristic.getUuid().toString())) {
            onWrite("mesh_ota", characteristic.getValue());
        }
    }

    private void onNotification(byte command, short source, byte[] data) {
        switch (command) {
            case Protocol.COMMAND_GET_STATUS_RECEIVED:
                onStatus(false, data);
                break;
            case Protocol.COMMAND_NOTIFICATION_RECEIVED:
                onStatus(true, data);
                break;
            case Protocol.COMMAND_GET_USER_NOTIFY_RECEIVED:
                if (data[0] == Protocol.PARAM_USER_NOTIFY_SEQUENCE_TRANSITION_DURATION) {
                    report(source, "color_sequence_fade_duration", (data[1] & 0xFF) | (data[2] & 0xFF) << 8);
                } else if (data[0] == Protocol.PARAM_USER_NOTIFY_SIMPLE_SCHEDULE || data[0] == Protocol.PARAM_USER_NOTIFY_DAILY_SCHEDULE) {
                    Object schedule = Protocol.getScheduleFromData(Arrays.copyOfRange(data, 1, 10));
                    String property = getScheduleProperty(schedule);
                    if (property != null) {
                        report(source, property, schedule);
                    }
                }
                break;
            case Protocol.COMMAND_GET_PLUG_MESH_SCHEDULE:
                report(source, "plug_mesh_schedule", Protocol.getMeshScheduleFromData(data));
                break;
            case Protocol.COMMAND_GET_GROUP_RECEIVED:
                List<Integer> groups = new ArrayList<>();
                for (byte group : data) {
                    if (group != 0) {
                        groups.add(0x8000 | (group & 0xFF));
                    }
                }
                // The groups are on the node: its pending group write is done
                for (TelinkMeshController controller : getControllers(source)) {
                    DelayedMeshOperationManager.removeOperation(mContext, controller.getDevice().uuid);
                }
                report(source, "mesh_groups", groups);
                break;
            case Protocol.COMMAND_GET_PIR_SETTINGS:
                report(source, "pir_settings", getPIRConfig(data));
                break;
            case Protocol.COMMAND_GET_PIR_CURRENT_LUMINOSITY:
                report(source, "pir_current_luminosity", (data[0] & 0xFF) | (data[1] & 0xFF) << 8);
                break;
            case Protocol.COMMAND_GET_PLUG_MESH_CURRENT_DATA:
                report(source, "power_consumption_mesh", ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, Arrays.copyOf(data, 4)));
                report(source, "plug_led", data[4] == 1);
                break;
            case Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_HOURLY:
                report(source, "power_consumption_hourly", getConsumption(data));
                break;
            case Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_DAILY:
                report(source, "power_consumption_daily", getConsumption(data));
                break;
            default:
                break;
        }
    }

    /**
     * A status answer (DB) is read by the controllers of the node; an online notification (DC)
     * changes them, and tells DeviceManager which nodes joined or left.
     */
    private void onStatus(boolean notification, byte[] data) {
        short node = (short) ((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
        DeviceManager manager = DeviceManager.getInstance();
        if (notification) {
            if (data[3] == 0) {
                mOnlineNodes.remove(node);
                manager.disconnect(node);
                return;
            }
            if (mOnlineNodes.add(node)) {
                Device device = MeshUtils.getDeviceFromMeshId(mContext, node);
                if (device != null) {
                    device.meshId = node;
                    manager.updateMeshDeviceWithNewController(device);
                }
            }
        }
        manager.updateMeshState(node, data);

        for (TelinkMeshController controller : getControllers(node)) {
            for (String property : STATUS_PROPERTIES) {
                if (controller.getDevice().getProperties().contains(property)) {
                    Object value = getStatusValue(property, data);
                    if (notification) {
                        controller.onChange(property, value);
                    } else {
                        controller.onRead(property, value);
                    }
                }
            }
        }
    }

    private static Object getStatusValue(String property, byte[] data) {
        switch (property) {
            case "power_state":
                return data[2] & 0x1;
            case "light_mode":
                return (data[2] >> 1) & 0x1;
            case "white_brightness":
                return MathUtils.valueToProgress(data[3] & 0xFF, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            case "white_temperature":
                return MathUtils.valueToProgress(data[4] & 0xFF, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);
            case "color_brightness":
                return MathUtils.valueToProgress(data[5] & 0xFF, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            default:
                return ByteUtils.bytesToColor(Arrays.copyOfRange(data, 6, 9));
        }
    }

    private static String getScheduleProperty(Object schedule) {
        if (schedule instanceof ScheduleTimer) {
            return "timer";
        } else if (schedule instanceof Nightlight) {
            return "nightlight";
        } else if (schedule instanceof DawnSimulator) {
            return "dawn_simulator";
        } else if (schedule instanceof PresenceSimulator) {
            return "presence_simulator";
        } else if (schedule instanceof Program) {
            return "program";
        }
        return null;
    }

    /**
     * Range index, then 4 values.
     */
    private static int[] getConsumption(byte[] data) {
        int[] values = new int[5];
        values[0] = data[0] & 0xFF;
        for (int i = 1; i < values.length; i++) {
            values[i] = (data[2 * i - 1] & 0xFF) | (data[2 * i] & 0xFF) << 8;
        }
        return values;
    }

    /**
     * PIR settings, 9 bytes: byte 0 holds the nightlight (bit 0) and motion sensor (bit 1)
     * enabled flags, the nightlight mode (bits 2-3) and the motion sensor mode (bits 4-5); byte 1
     * the luminosity threshold (low nibble) and the sensitivity (high nibble); byte 2 the motion
     * sensor timeout; bytes 3-5 and 6-8 the nightlight and motion sensor scenes, encoded as
     * Protocol encodes the scene of a schedule.
     */
    public static byte[] getPIRBytes(PIRConfig config) {
        byte[] data = new byte[9];
        data[0] = ByteUtils.setBitInByte(data[0], 0, config.nightLightEnabled == 1);
        data[0] = ByteUtils.setBitInByte(data[0], 1, config.motionSensorEnabled == 1);
        data[0] = ByteUtils.setValueFromBitToBit(data[0], 2, 2, config.nightLightModeType, 0);
        data[0] = ByteUtils.setValueFromBitToBit(data[0], 4, 2, config.motionSensorModeType, 0);
        data[1] = ByteUtils.setValueFromBitToBit(data[1], 0, 4, config.luminosityThreshold, 0);
        data[1] = ByteUtils.setValueFromBitToBit(data[1], 4, 4, config.motionSensorSensitivity, 0);
        data[2] = (byte) config.motionSensorTimeout;
        System.arraycopy(getSceneBytes(config.nightLightModeType, config.nightLightScene, config.nightlightBrightness), 0, data, 3, 3);
        System.arraycopy(getSceneBytes(config.motionSensorModeType, config.motionSensorScene, config.motionSensorBrightness), 0, data, 6, 3);
        return data;
    }

    public static PIRConfig getPIRConfig(byte[] data) {
        PIRConfig config = new PIRConfig();
        config.nightLightEnabled = ByteUtils.getBitInByte(data[0], 0) ? 1 : 0;
        config.motionSensorEnabled = ByteUtils.getBitInByte(data[0], 1) ? 1 : 0;
        config.nightLightModeType = ByteUtils.getValueFromBitToBit(data[0], 2, 2);
        config.motionSensorModeType = ByteUtils.getValueFromBitToBit(data[0], 4, 2);
        config.luminosityThreshold = ByteUtils.getValueFromBitToBit(data[1], 0, 4);
        config.motionSensorSensitivity = ByteUtils.getValueFromBitToBit(data[1], 4, 4);
        config.motionSensorTimeout = data[2] & 0xFF;

        Schedule nightLight = getScene(config.nightLightModeType, data, 3);
        config.nightLightScene = nightLight.scene;
        config.nightlightBrightness = nightLight.brightness;
        Schedule motionSensor = getScene(config.motionSensorModeType, data, 6);
        config.motionSensorScene = motionSensor.scene;
        config.motionSensorBrightness = motionSensor.brightness;
        return config;
    }

    /**
     * Brightness and scene of a mode: bytes 6 to 8 of the schedule Protocol builds for them. No
     * scene gives zeros.
     */
    private static byte[] getSceneBytes(int mode, Object scene, int brightness) {
        if (scene == null) {
            return new byte[3];
        }
        Nightlight nightlight = new Nightlight(true, new Hour(0, 0), new Hour(0, 0), new boolean[7], mode, scene, brightness);
        return Arrays.copyOfRange(Protocol.getDataForSchedule(nightlight), 6, 9);
    }

    /**
     * Inverse of getSceneBytes, through a nightlight schedule of that mode.
     */
    private static Schedule getScene(int mode, byte[] data, int offset) {
        byte[] schedule = new byte[9];
        schedule[0] = (byte) (Protocol.TYPE_NIGHTLIGHT | Protocol.INDEX_NIGHTLIGHT << 3);
        schedule[5] = ByteUtils.setValueFromBitToBit(schedule[5], 2, 2, mode, 0);
        System.arraycopy(data, offset, schedule, 6, 3);
        return (Schedule) Protocol.getScheduleFromData(schedule);
    }

    /**
     * The live clones of the link owner; cleared references are dropped on the way.
     */
    private List<TelinkMeshController> getClones() {
        List<TelinkMeshController> clones = new ArrayList<>();
        for (WeakReference<TelinkMeshController> reference : mOrigin.mClones) {
            TelinkMeshController clone = reference.get();
            if (clone == null) {
                mOrigin.mClones.remove(reference);
            } else {
                clones.add(clone);
            }
        }
        return clones;
    }

    /**
     * The link owner and its clones whose destination is address.
     */
    private List<TelinkMeshController> getControllers(short address) {
        List<TelinkMeshController> controllers = new ArrayList<>();
        if (mOrigin.mMeshId == address) {
            controllers.add(mOrigin);
        }
        for (TelinkMeshController clone : getClones()) {
            if (clone.mMeshId == address) {
                controllers.add(clone);
            }
        }
        return controllers;
    }

    private void report(short address, String property, Object... values) {
        for (TelinkMeshController controller : getControllers(address)) {
            controller.onRead(property, values);
        }
    }

    /**
     * Encrypts one command for dest and writes it through the link.
     */
    private void send(short dest, byte command, byte... params) {
        TelinkMeshController link = mOrigin;
        byte[] packet = Protocol.getValue(dest, command, params);
        link.mBluetoothGattManager.writeCharacteristic(link.mBluetoothDevice, Protocol.SERVICE_TELINK, Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND,
                Protocol.encryptValue(link.mBluetoothDevice.getAddress(), link.mSessionKey, packet));
    }

    private void writePair(byte opcode, String value) {
        TelinkMeshController link = mOrigin;
        byte[] pair = new byte[17];
        pair[0] = opcode;
        System.arraycopy(Protocol.encrypt(link.mSessionKey, ByteUtils.toByteArray(value, 16)), 0, pair, 1, 16);
        link.mBluetoothGattManager.writeCharacteristic(link.mBluetoothDevice, Protocol.SERVICE_TELINK, Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR, pair);
    }

    private static byte toByte(Object value) {
        return (byte) (int) (Integer) value;
    }

    /**
     * Answers come through onRead (status properties: also onChange on DC notifications).
     */
    @Override
    public void readInternal(String property) {
        if (mOrigin.mSessionKey == null) {
            return;
        }
        if (STATUS_PROPERTIES.contains(property)) {
            send(mMeshId, Protocol.COMMAND_GET_STATUS_SENT);
            return;
        }
        switch (property) {
            case "color_sequence_fade_duration":
                send(mMeshId, Protocol.COMMAND_GET_USER_NOTIFY_SENT, Protocol.PARAM_USER_NOTIFY_SEQUENCE_TRANSITION_DURATION);
                break;
            case "timer":
                send(mMeshId, Protocol.COMMAND_GET_USER_NOTIFY_SENT, Protocol.PARAM_USER_NOTIFY_SIMPLE_SCHEDULE,
                        (byte) (Protocol.TYPE_TIMER | Protocol.INDEX_TIMER << 3));
                break;
            case "nightlight":
                send(mMeshId, Protocol.COMMAND_GET_USER_NOTIFY_SENT, Protocol.PARAM_USER_NOTIFY_DAILY_SCHEDULE,
                        (byte) (Protocol.TYPE_NIGHTLIGHT | Protocol.INDEX_NIGHTLIGHT << 3));
                break;
            case "dawn_simulator":
                send(mMeshId, Protocol.COMMAND_GET_USER_NOTIFY_SENT, Protocol.PARAM_USER_NOTIFY_DAILY_SCHEDULE,
                        (byte) (Protocol.TYPE_DAWN_SIMULATOR | Protocol.INDEX_DAWN_SIMULATOR << 3));
                break;
            case "presence_simulator":
                send(mMeshId, Protocol.COMMAND_GET_USER_NOTIFY_SENT, Protocol.PARAM_USER_NOTIFY_DAILY_SCHEDULE,
                        (byte) (Protocol.TYPE_PRESENCE_SIMULATOR | Protocol.INDEX_PRESENCE_SIMULATOR << 3));
                break;
            case "program":
                send(mMeshId, Protocol.COMMAND_GET_USER_NOTIFY_SENT, Protocol.PARAM_USER_NOTIFY_DAILY_SCHEDULE,
                        (byte) (Protocol.TYPE_NIGHTLIGHT | Protocol.INDEX_PROGRAM << 3));
                break;
            case "plug_mesh_schedule":
                send(mMeshId, Protocol.COMMAND_GET_PLUG_MESH_SCHEDULE);
                break;
            case "pir_settings":
                send(mMeshId, Protocol.COMMAND_GET_PIR_SETTINGS);
                break;
            case "pir_current_luminosity":
                send(mMeshId, Protocol.COMMAND_GET_PIR_CURRENT_LUMINOSITY);
                break;
            case "power_consumption_mesh":
                send(mMeshId, Protocol.COMMAND_GET_PLUG_MESH_CURRENT_DATA);
                break;
            case "power_consumption_hourly":
                send(mMeshId, Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_HOURLY);
                break;
            case "power_consumption_daily":
                send(mMeshId, Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_DAILY);
                break;
            default:
                Log.e(this, "readInternal() property not supported : " + property);
                break;
        }
    }

    /**
     * Status packets arrive without a subscription once logged in.
     */
    @Override
    public void subscribeInternal(String property) {
    }

    @Override
    public void unsubscribeInternal(String property) {
    }

    @Override
    public void writeInternal(String property, Object... values) {
        writeInternal(mMeshId, property, values);
    }

    /**
     * Sends property to the node or group meshId. onWrite follows once the command is handed to
     * the link, except for "mesh_ota" (on the GATT acknowledgement) and the credentials of
     * "mesh_network" (onRead with the node's confirmation).
     */
    @SuppressWarnings("unchecked")
    public void writeInternal(short meshId, String property, Object... values) {
        TelinkMeshController link = mOrigin;
        if (link.mSessionKey == null) {
            Log.e(this, "writeInternal() not logged in, cannot write " + property);
            return;
        }
        switch (property) {
            case "power_state":
                send(meshId, Protocol.COMMAND_SET_POWER_STATE, toByte(values[0]));
                break;
            case "light_mode":
                send(meshId, Protocol.COMMAND_SET_LIGHT_MODE, toByte(values[0]));
                break;
            case "white_brightness":
                send(meshId, Protocol.COMMAND_SET_WHITE_BRIGHTNESS,
                        (byte) MathUtils.progressToValue((Integer) values[0], WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
                break;
            case "white_temperature":
                send(meshId, Protocol.COMMAND_SET_WHITE_TEMPERATURE,
                        (byte) MathUtils.progressToValue((Integer) values[0], WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
                break;
            case "color_brightness":
                send(meshId, Protocol.COMMAND_SET_COLOR_BRIGHTNESS,
                        (byte) MathUtils.progressToValue((Integer) values[0], COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
                break;
            case "color":
                send(meshId, Protocol.COMMAND_SET_COLOR, ByteUtils.colorToBytes((Integer) values[0]));
                break;
            case "color_sequence_color_duration":
                send(meshId, Protocol.COMMAND_SET_COLOR_SEQUENCE_COLOR_DURATION, toByte(values[0]), (byte) ((Integer) values[0] >> 8));
                break;
            case "color_sequence_fade_duration":
                send(meshId, Protocol.COMMAND_SET_COLOR_SEQUENCE_FADE_DURATION, toByte(values[0]), (byte) ((Integer) values[0] >> 8));
                break;
            case "color_sequence_preset":
                send(meshId, Protocol.COMMAND_SET_COLOR_SEQUENCE_PRESET, toByte(values[0]));
                break;
            case "set_candle_mode":
                send(meshId, Protocol.COMMAND_SET_CANDLE_MODE);
                break;
            case "set_disco_mode":
                send(meshId, Protocol.COMMAND_SET_DISCO_MODE, toByte(values[0]));
                break;
            case "time":
                send(meshId, Protocol.COMMAND_SET_TIME, DateUtils.timeToBytes((Long) values[0]));
                break;
            case "timer":
            case "nightlight":
            case "dawn_simulator":
            case "presence_simulator":
            case "program":
            case "plug_mesh_schedule":
                send(meshId, Protocol.COMMAND_SET_SCHEDULE, Protocol.getDataForSchedule(values[0]));
                break;
            case "plug_led":
                send(meshId, Protocol.COMMAND_SET_LED_STATE, (byte) ((Boolean) values[0] ? 1 : 0));
                break;
            case "plug_reset_sequence":
                send(meshId, Protocol.COMMAND_PLUG_RESET_SEQUENCE, toByte(values[0]));
                break;
            case "pir_settings":
                send(meshId, Protocol.COMMAND_SET_PIR_SETTINGS, getPIRBytes((PIRConfig) values[0]));
                break;
            case "rescue_pebble":
                send(meshId, Protocol.COMMAND_MISC_2, Protocol.EXTENDED_COMMAND_RESCUE_PEBBLE, toByte(values[0]));
                break;
            case "mesh_address":
                // Sent to the current address; the next packets go to the new one, low byte first
                send(meshId, Protocol.COMMAND_SET_MESH_ADDRESS_SENT, (Byte) values[0], (Byte) values[1]);
                mMeshId = (short) (((Byte) values[0] & 0xFF) | ((Byte) values[1] & 0xFF) << 8);
                break;
            case "mesh_groups":
                if (values[0] instanceof List) {
                    // All groups at once, the room first: the n of each address 0x8000 + n
                    List<Integer> groups = (List<Integer>) values[0];
                    byte[] params = new byte[1 + Math.min(groups.size(), MAX_GROUPS)];
                    params[0] = Protocol.EXTENDED_COMMAND_SET_ALL_GROUPS;
                    for (int i = 1; i < params.length; i++) {
                        params[i] = (byte) (int) groups.get(i - 1);
                    }
                    send(meshId, Protocol.PARAMETER_EXTENDED_COMMANDS, params);
                } else {
                    // Adds (true) or removes (false) one group address, low byte first
                    int group = (Integer) values[1];
                    send(meshId, Protocol.COMMAND_SET_GROUP, (byte) ((Boolean) values[0] ? 1 : 0), (byte) group, (byte) (group >> 8));
                }
                // Reading the groups back reports them through onRead
                send(meshId, Protocol.COMMAND_GET_GROUPS_SENT);
                break;
            case "mesh_network":
                if (values.length == 0) {
                    // Kicks the node out of the network
                    send(meshId, Protocol.COMMAND_KICK_OUT);
                    onWrite(property, 0);
                } else {
                    // New name, password and long term key for the connected node
                    link.mPairingController = this;
                    writePair(Protocol.OPCODE_PAIR_NETWORK_NAME, (String) values[0]);
                    writePair(Protocol.OPCODE_PAIR_PASS, (String) values[1]);
                    writePair(Protocol.OPCODE_PAIR_LTK, (String) values[2]);
                    link.mBluetoothGattManager.readCharacteristic(link.mBluetoothDevice, Protocol.SERVICE_TELINK, Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR);
                }
                return;
            case "mesh_ota":
                link.mBluetoothGattManager.writeCharacteristic(link.mBluetoothDevice, Protocol.SERVICE_TELINK,
                        Protocol.CHARACTERISTIC_MESH_LIGHT_OTA, (byte[]) values[0]);
                return;
            default:
                Log.e(this, "writeInternal() property not supported : " + property);
                return;
        }
        onWrite(property, values);
    }
}
