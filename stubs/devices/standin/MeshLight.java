package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.impl.Protocol;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.HardwareUtils;
import com.telink.crypto.AES;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the BLE-mesh (Telink) lights: one or more nodes on a mesh, reached through the node the app connects
 * to, which relays. It answers the mesh login on the pair characteristic (Protocol's pair value and session key),
 * opens each command with the AES replacement, keeps each node's power, mode, brightness, temperature, colour,
 * groups (one by one or all at once) and schedules (set or not, each slot is answered; and a PIR sensor's settings
 * and luminosity, a plug's consumption: power drawn, hourly and daily series, schedules and LED), and sends the
 * status notification (DC) of a node from its state after each command that
 * reaches it, and once for every node when the app turns the status notifications on. A node takes a new mesh
 * address (E0), and the connected node joins the network the app pairs it to (pair opcodes 04, 05, 06, confirmed by
 * 07 on the next read). advertise() puts the connected node in the app's BLE scan. Firmware (OTA) packets on the OTA
 * characteristic are checked and gathered into firmware.
 */
public class MeshLight
{
    /** One light of the mesh, with its state as the device holds it (raw device values). */
    public static class Node
    {
        public short meshId;
        public boolean online = true;
        public int power = 1, mode, whiteBrightness = 127, temperature, colorBrightness = 100, color = 0xFFFFFFFF;
        public final Set<Integer> groups = new LinkedHashSet<>();
        /** Candle mode turned on (C9), the disco mode's last level (1B). */
        public boolean candle;
        public int disco;
        /** PIR sensors: the 9 bytes of their settings and the luminosity they measure. */
        public byte[] pirSettings = new byte[9];
        public int luminosity;
        /** Mesh plugs: the power drawn (mW) and the energy of the last 24 hours and 30 days, oldest first. */
        public int consumption;
        public int[] hourly = new int[24], daily = new int[30];
        /** Mesh plugs: the LED on (1) or off (0), as 17 set it; 13 answers it after the power. */
        public int led = 1;
        /** 9-byte schedules by their first byte (type and index); a plug answers its 7 slots to 16. */
        public final Map<Byte, byte[]> schedules = new HashMap<>();

        Node(short meshId) { this.meshId = meshId; }
    }

    public final String mac;
    public final List<Node> nodes = new ArrayList<>();
    /** The commands the connected node received, opened. */
    public final List<byte[]> commands = new ArrayList<>();
    private byte[] name, password;
    /** The network the connected node is in: its name (also its advertised name), password and long term key. */
    public String networkName, networkPassword, networkLtk;
    /** The firmware image the OTA packets carried (the last packet padded with 0xFF); complete after the closing packet. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public boolean firmwareComplete;
    private byte[] sessionKey;
    private int sequence;
    public BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCallback app;

    public MeshLight(String mac, String name, String password, short... meshIds)
    {
        this.mac = mac;
        this.networkName = name;
        this.networkPassword = password;
        this.name = ByteUtils.toByteArray(name, 16);
        this.password = ByteUtils.toByteArray(password, 16);
        for (short meshId : meshIds) {
            nodes.add(new Node(meshId));
        }
    }

    /** The connected node answers the GATT connections to device from now on. */
    public MeshLight attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    public Node node(int meshId)
    {
        for (Node node : nodes) {
            if (node.meshId == (short) meshId) {
                return node;
            }
        }
        return null;
    }

    public byte[] lastCommand()
    {
        return commands.get(commands.size() - 1);
    }

    /** Sends the status notification of node, from its state. */
    public void notifyStatus(Node node)
    {
        status(node, Protocol.COMMAND_NOTIFICATION_RECEIVED);
    }

    private void status(Node node, byte command)
    {
        byte[] data = new byte[9];
        data[0] = (byte) node.meshId;
        data[1] = (byte) (node.meshId >> 8);
        data[2] = (byte) (node.power | node.mode << 1);
        data[3] = (byte) (node.online ? node.whiteBrightness : 0);
        data[4] = (byte) node.temperature;
        data[5] = (byte) node.colorBrightness;
        System.arraycopy(ByteUtils.colorToBytes(node.color), 0, data, 6, 3);
        send(node, command, data);
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        sessionKey = null;
        service = new BluetoothGattService(UUID.fromString(Protocol.SERVICE_TELINK), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS, Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND,
                Protocol.CHARACTERISTIC_MESH_LIGHT_OTA, Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothGattManager.UUID_NOTIFICATION_DESCRIPTOR, 0));
            service.addCharacteristic(characteristic);
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS));
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                if (sessionKey != null && d.getCharacteristic().getUuid().toString().equals(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS)) {
                    for (Node node : nodes) {
                        notifyStatus(node);
                    }
                }
            }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                String uuid = c.getUuid().toString();
                if (uuid.equals(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR) && value[0] == Protocol.OPCODE_ENC_REQ) {
                    login(c, value);
                } else if (uuid.equals(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR) && sessionKey != null) {
                    pair(c, value);
                } else if (uuid.equals(Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND) && sessionKey != null) {
                    receive(open(value));
                } else if (uuid.equals(Protocol.CHARACTERISTIC_MESH_LIGHT_OTA) && sessionKey != null) {
                    ota(value);
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /**
     * A firmware (OTA) packet: index (low byte first), 16 bytes of image, CRC-16 in the last two bytes; a 4-byte
     * packet (index and CRC) closes the image. The bytes go to firmware in the order of their index.
     */
    private void ota(byte[] packet)
    {
        int index = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8;
        int crc = (packet[packet.length - 2] & 0xFF) | (packet[packet.length - 1] & 0xFF) << 8;
        if (crc != ByteUtils.crc16(packet) || index != firmware.size() / 16) {
            throw new AssertionError("the firmware packet does not check out");
        }
        if (packet.length == 4) {
            firmwareComplete = true;
        } else {
            firmware.write(packet, 2, 16);
        }
    }

    private void login(BluetoothGattCharacteristic pair, byte[] value)
    {
        byte[] randomKey = Arrays.copyOfRange(value, 1, 9);
        byte[] nodeRandom = {1, 2, 3, 4, 5, 6, 7, 8};
        boolean known = Arrays.equals(value, Protocol.getPairValue(name, password, randomKey));
        sessionKey = known ? Protocol.getSessionKey(name, password, randomKey, nodeRandom) : null;
        byte[] answer = new byte[9];
        answer[0] = known ? Protocol.OPCODE_ENC_RSP : Protocol.OPCODE_ENC_FAIL;
        System.arraycopy(nodeRandom, 0, answer, 1, 8);
        pair.setValue(answer);
    }

    /** Pairing: 04 name, 05 password, 06 long term key, each encrypted with the session key; after 06 the node is
     *  in that network and the pair characteristic reads 07. */
    private void pair(BluetoothGattCharacteristic pair, byte[] value)
    {
        String text;
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ByteUtils.reverse(sessionKey), "AES"));
            text = new String(ByteUtils.reverse(aes.doFinal(Arrays.copyOfRange(value, 1, 17)))).trim();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (value[0] == Protocol.OPCODE_PAIR_NETWORK_NAME) {
            networkName = text;
        } else if (value[0] == Protocol.OPCODE_PAIR_PASS) {
            networkPassword = text;
        } else if (value[0] == Protocol.OPCODE_PAIR_LTK) {
            networkLtk = text;
            name = ByteUtils.toByteArray(networkName, 16);
            password = ByteUtils.toByteArray(networkPassword, 16);
            pair.setValue(new byte[]{Protocol.OPCODE_PAIR_CONFIRM});
        }
    }

    /** Advertises the connected node under its network name: manufacturer data 60 01, the MAC reversed, the product
     *  id (low byte first), firmware major 2 whose next two bytes are also read as the mesh id of node 0 (low byte
     *  first, AdvertisingPacket.getMeshId), powered on. */
    public void advertise(BluetoothAdapter adapter, BluetoothDevice device, int productId) throws Exception
    {
        advertise(adapter, device, networkName, msd(productId));
    }

    /** The scan record of that advertisement, as the app keeps it with the device it scanned. */
    public byte[] scanRecord(int productId) throws Exception
    {
        return record(networkName, msd(productId));
    }

    private byte[] msd(int productId)
    {
        byte[] msd = new byte[20];
        System.arraycopy(Protocol.VENDOR_ID, 0, msd, 0, 2);
        System.arraycopy(ByteUtils.reverse(HardwareUtils.getAddress(mac)), 0, msd, 2, 6);
        msd[8] = (byte) productId;
        msd[9] = (byte) (productId >> 8);
        msd[10] = 2;
        msd[11] = (byte) nodes.get(0).meshId;
        msd[12] = (byte) (nodes.get(0).meshId >> 8);
        msd[13] = 1;
        return msd;
    }

    /** Puts a device advertising this name and manufacturer data in the app's BLE scan (used by the other BLE stand-ins too). */
    public static void advertise(BluetoothAdapter adapter, BluetoothDevice device, String name, byte[] msd) throws Exception
    {
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record(name, msd)), -60, 0));
    }

    private static byte[] record(String name, byte[] msd) throws Exception
    {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, (byte) (name.length() + 1), 0x09});
        record.write(name.getBytes());
        record.write(msd.length + 1);
        record.write(0xFF);
        record.write(msd);
        return record.toByteArray();
    }

    /** Rebuilds the nonce from the MAC and the sequence number; the keystream is XORed, so sealing again opens. */
    private byte[] open(byte[] sealed)
    {
        byte[] nonce = new byte[8];
        System.arraycopy(ByteUtils.reverse(HardwareUtils.getAddress(mac)), 0, nonce, 0, 4);
        nonce[4] = 0x01;
        System.arraycopy(sealed, 0, nonce, 5, 3);
        byte[] plain = AES.encryptCmd(sealed, nonce, sessionKey);
        plain[3] = 0;
        plain[4] = 0;
        if (!Arrays.equals(sealed, AES.encryptCmd(plain, nonce, sessionKey))) {
            throw new AssertionError("the command does not check out");
        }
        commands.add(plain);
        return plain;
    }

    /** The command reaches each node it is addressed to: its mesh id, one of its groups, or all. */
    private void receive(byte[] packet)
    {
        int dest = (packet[5] & 0xFF) | (packet[6] & 0xFF) << 8;
        byte command = Protocol.getCommand(packet);
        byte[] p = Protocol.getData(packet);
        for (Node node : nodes) {
            if (!node.online || (dest != 0xFFFF && dest != (node.meshId & 0xFFFF) && !node.groups.contains(dest))) {
                continue;
            }
            switch (command) {
                case Protocol.COMMAND_SET_CANDLE_MODE: node.candle = true; break;
                case Protocol.COMMAND_SET_DISCO_MODE: node.disco = p[0] & 0xFF; continue;
                case Protocol.COMMAND_SET_POWER_STATE: node.power = p[0] & 1; break;
                case Protocol.COMMAND_SET_LIGHT_MODE: node.mode = p[0] & 1; break;
                case Protocol.COMMAND_SET_WHITE_BRIGHTNESS: node.whiteBrightness = p[0] & 0xFF; break;
                case Protocol.COMMAND_SET_WHITE_TEMPERATURE: node.temperature = p[0] & 0xFF; break;
                case Protocol.COMMAND_SET_COLOR_BRIGHTNESS: node.colorBrightness = p[0] & 0xFF; break;
                case Protocol.COMMAND_SET_COLOR: node.color = ByteUtils.bytesToColor(p); node.mode = 1; break;
                case Protocol.COMMAND_SET_MESH_ADDRESS_SENT: node.meshId = (short) ((p[0] & 0xFF) | (p[1] & 0xFF) << 8); continue;
                case Protocol.COMMAND_SET_SCHEDULE: node.schedules.put(p[0], Arrays.copyOf(p, 9)); continue;
                case Protocol.COMMAND_SET_GROUP:
                    int group = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                    if (p[0] == 1) { node.groups.add(group); } else { node.groups.remove(group); }
                    continue;
                case Protocol.PARAMETER_EXTENDED_COMMANDS:
                    if (p[0] == Protocol.EXTENDED_COMMAND_SET_ALL_GROUPS) {
                        // All groups at once, the n of each address 0x8000 + n (0 is no group, as the app reads them)
                        node.groups.clear();
                        for (int k = 1; k < p.length; k++) {
                            if (p[k] != 0) { node.groups.add(0x8000 | (p[k] & 0xFF)); }
                        }
                    }
                    continue;
                case Protocol.COMMAND_GET_GROUPS_SENT:
                    byte[] groups = new byte[10];
                    int i = 0;
                    for (int g : node.groups) { groups[i++] = (byte) g; }
                    send(node, Protocol.COMMAND_GET_GROUP_RECEIVED, groups);
                    continue;
                case Protocol.COMMAND_GET_STATUS_SENT:
                    status(node, Protocol.COMMAND_GET_STATUS_RECEIVED);
                    continue;
                case Protocol.COMMAND_GET_USER_NOTIFY_SENT:
                    byte[] answer = new byte[10];
                    answer[0] = p[0];
                    System.arraycopy(schedule(node, p[1]), 0, answer, 1, 9);
                    send(node, Protocol.COMMAND_GET_USER_NOTIFY_RECEIVED, answer);
                    continue;
                case Protocol.COMMAND_GET_PLUG_MESH_SCHEDULE:
                    for (int index = 0; index < 7; index++) {
                        send(node, command, schedule(node, (byte) (Protocol.TYPE_PLUG_MESH_SCHEDULE | index << 3)));
                    }
                    continue;
                case Protocol.COMMAND_SET_LED_STATE: node.led = p[0] & 1; continue;
                case Protocol.COMMAND_SET_PIR_SETTINGS: node.pirSettings = Arrays.copyOf(p, 9); continue;
                case Protocol.COMMAND_GET_PIR_SETTINGS: send(node, Protocol.COMMAND_GET_PIR_SETTINGS, node.pirSettings); continue;
                case Protocol.COMMAND_GET_PIR_CURRENT_LUMINOSITY:
                    send(node, Protocol.COMMAND_GET_PIR_CURRENT_LUMINOSITY, new byte[]{(byte) node.luminosity, (byte) (node.luminosity >> 8)});
                    continue;
                case Protocol.COMMAND_GET_PLUG_MESH_CURRENT_DATA:
                    send(node, command, new byte[]{(byte) node.consumption, (byte) (node.consumption >> 8),
                            (byte) (node.consumption >> 16), (byte) (node.consumption >> 24), (byte) node.led});
                    continue;
                case Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_HOURLY:
                case Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_DAILY:
                    // Ranges of 4 values, newest first: value k (1-4) of range r is series[length - (4r + k)]
                    int[] series = command == Protocol.COMMAND_GET_PLUG_MESH_CONSUMPTION_HOURLY ? node.hourly : node.daily;
                    for (int r = 0; 4 * r < series.length; r++) {
                        byte[] range = new byte[9];
                        range[0] = (byte) r;
                        for (int k = 1; k <= 4; k++) {
                            int index = series.length - (4 * r + k);
                            range[2 * k - 1] = (byte) (index >= 0 ? series[index] : 0);
                            range[2 * k] = (byte) (index >= 0 ? series[index] >> 8 : 0);
                        }
                        send(node, command, range);
                    }
                    continue;
                default: continue;
            }
            notifyStatus(node);
        }
    }

    /** The schedule of a slot (type and index): the one stored, or an unset slot, empty and off (a timer's bit 0
     *  clear, the other types' bit 7 set). */
    private static byte[] schedule(Node node, byte slot)
    {
        byte[] unset = new byte[9];
        unset[0] = slot;
        unset[1] = (byte) ((slot & 7) == Protocol.TYPE_TIMER ? 0 : 0x80);
        return node.schedules.getOrDefault(slot, unset);
    }

    /** A packet from node as the connected node relays it: bytes 0-4 clear, MAC in 5-6, 7-19 encrypted (see AES). */
    private void send(Node node, byte command, byte[] data)
    {
        if (sessionKey == null) {
            return;
        }
        sequence++;
        byte[] plain = new byte[20];
        plain[0] = (byte) sequence;
        plain[1] = (byte) (sequence >> 8);
        plain[3] = (byte) node.meshId;
        plain[4] = (byte) (node.meshId >> 8);
        plain[7] = command;
        System.arraycopy(Protocol.VENDOR_ID, 0, plain, 8, 2);
        System.arraycopy(data, 0, plain, 10, Math.min(data.length, 10));
        final byte[] sealed = seal(plain);
        final BluetoothGatt g = gatt;
        new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothGattCharacteristic status = characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS);
            status.setValue(sealed);
            app.onCharacteristicChanged(g, status);
        });
    }

    private byte[] seal(byte[] plain)
    {
        byte[] nonce = new byte[8];
        System.arraycopy(ByteUtils.reverse(HardwareUtils.getAddress(mac)), 0, nonce, 0, 3);
        System.arraycopy(plain, 0, nonce, 3, 5);
        byte[] keystream = Protocol.encrypt(ByteUtils.reverse(sessionKey), ByteUtils.reverse(block(1, nonce, 0)));
        byte[] x = Protocol.encrypt(ByteUtils.reverse(sessionKey), ByteUtils.reverse(block(2, nonce, 13)));
        byte[] sealed = plain.clone();
        for (int i = 7; i < 20; i++) {
            x[i - 7] ^= plain[i];
            sealed[i] ^= keystream[i - 7];
        }
        byte[] mac = Protocol.encrypt(ByteUtils.reverse(sessionKey), ByteUtils.reverse(x));
        sealed[5] = mac[0];
        sealed[6] = mac[1];
        return sealed;
    }

    private static byte[] block(int flag, byte[] nonce, int length)
    {
        byte[] block = new byte[16];
        block[0] = (byte) flag;
        System.arraycopy(nonce, 0, block, 1, 8);
        block[9] = (byte) length;
        return block;
    }

    private BluetoothGattCharacteristic characteristic(String uuid)
    {
        return service.getCharacteristic(UUID.fromString(uuid));
    }
}
