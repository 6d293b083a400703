package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.HardwareUtils;
import com.telink.crypto.AES;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelinkMeshControllerTest
{
    private static final String MAC = "A4:C1:38:12:34:56";
    private static final short MESH_ID = 0x0102;
    private final byte[] name = ByteUtils.toByteArray("home1234", 16);
    private final byte[] password = ByteUtils.toByteArray("pw123456", 16);
    private final List<byte[]> commands = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private byte[] sessionKey;
    private BluetoothGatt gatt;
    private BluetoothGattService service;

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
    }

    @Test
    public void logsInThenWritesAColorAndHearsTheNodeStatus() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        TelinkMeshController controller = openController();
        DeviceManager.getInstance().setMeshEnabled(true);
        DeviceManager.getInstance().putControllerToDeviceMap(controller.getDevice(), controller);
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter(Application.class.getName()));

        connect(controller);
        assertEquals(Arrays.asList("connected", "write time"), events);

        controller.write("color", 0xFF336699);
        byte[] packet = openCommand(commands.get(commands.size() - 1));
        assertArrayEquals(new byte[]{0x02, 0x01, Protocol.COMMAND_SET_COLOR, 0x60, 0x01, 0x33, 0x66, (byte) 0x99, 0, 0},
                Arrays.copyOfRange(packet, 5, 15));

        // DC from the node: its address, power on, white brightness 127, temperature 0, color brightness 55, R, G, B
        byte[] status = {0x11, 0x00, 0x00, 0x02, 0x01, 0, 0, Protocol.COMMAND_NOTIFICATION_RECEIVED, 0x60, 0x01,
                0x02, 0x01, 0x01, 127, 0, 55, 0x10, 0x20, 0x30, 0};
        characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS).setValue(sealStatus(status));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("write color", "change power_state 1", "change light_mode 0", "change white_brightness 100",
                "change white_temperature 0", "change color_brightness 50", "change color " + 0xFF102030), events.subList(2, events.size()));
        Intent state = broadcasts.get(broadcasts.size() - 1);
        assertEquals(1, state.getIntExtra(DeviceManager.KEY_POWER_STATE, -1));
        assertEquals(0xFF102030, state.getIntExtra(DeviceManager.KEY_COLOR, 0));
    }

    @Test
    public void aNodeOnAnotherPasswordRefusesTheLoginAndNothingIsSent() throws Exception
    {
        CredentialsUtils.overrideCredentials(RuntimeEnvironment.getApplication(), "home1234", "other123", "ltk12345");
        TelinkMeshController controller = openController();
        connect(controller);
        // Refusals count as failed attempts: after the retries the listeners hear LOGIN_FAILED
        for (int i = 0; i < DeviceController.DEFAULT_COUNT; i++) {
            shadowOf(gatt).notifyConnection(MAC);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("disconnected " + TelinkMeshController.LOGIN_FAILED), events);
        assertTrue(commands.isEmpty());
        assertFalse(controller.isConnected());
    }

    private TelinkMeshController openController()
    {
        Device device = new Device(HardwareUtils.getUuid(MAC), "home1234", "SMLm-c9", MAC, null, -60, null,
                new byte[]{0x00, 0x13}, MESH_ID);
        TelinkMeshController controller = (TelinkMeshController) device.openController();
        controller.registerDeviceListener(new DeviceController.DeviceListener() {
            public void onChange(DeviceController c, String property, Object... values) { events.add("change " + property + " " + values[0]); }
            public void onConnected(DeviceController c) { events.add("connected"); }
            public void onDisconnected(DeviceController c, int... status) { events.add("disconnected " + status[0]); }
            public void onMtuChanged(int mtu, int status) { }
            public void onRead(DeviceController c, String property, Object... values) { events.add("read " + property); }
            public void onWrite(DeviceController c, String property, Object... values) { events.add("write " + property); }
        });
        shadowOf(controller.getBluetoothDevice()).setGattConnectionInterceptor(this::actAsNode);
        return controller;
    }

    private void connect(TelinkMeshController controller)
    {
        controller.connect();
        ShadowLooper.idleMainLooper();
        shadowOf(gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
    }

    /** The node: its Telink service, and answers to the login on the pair characteristic. */
    private void actAsNode(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        service = new BluetoothGattService(UUID.fromString(Protocol.SERVICE_TELINK), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS, Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND,
                Protocol.CHARACTERISTIC_MESH_LIGHT_OTA, Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothGattManager.UUID_NOTIFICATION_DESCRIPTOR, 0));
            service.addCharacteristic(characteristic);
        }
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic(Protocol.CHARACTERISTIC_MESH_LIGHT_STATUS));
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                if (c.getUuid().toString().equals(Protocol.CHARACTERISTIC_MESH_LIGHT_PAIR) && value[0] == Protocol.OPCODE_ENC_REQ) {
                    byte[] randomKey = Arrays.copyOfRange(value, 1, 9);
                    byte[] nodeRandom = {1, 2, 3, 4, 5, 6, 7, 8};
                    boolean known = Arrays.equals(value, Protocol.getPairValue(name, password, randomKey));
                    sessionKey = Protocol.getSessionKey(name, password, randomKey, nodeRandom);
                    byte[] answer = new byte[9];
                    answer[0] = known ? Protocol.OPCODE_ENC_RSP : Protocol.OPCODE_ENC_FAIL;
                    System.arraycopy(nodeRandom, 0, answer, 1, 8);
                    c.setValue(answer);
                } else if (c.getUuid().toString().equals(Protocol.CHARACTERISTIC_MESH_LIGHT_COMMAND)) {
                    commands.add(value.clone());
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** What the node does with a command: rebuilds the nonce from its MAC and the sequence number, checks and opens it. */
    private byte[] openCommand(byte[] sealed)
    {
        byte[] nonce = new byte[8];
        System.arraycopy(ByteUtils.reverse(HardwareUtils.getAddress(MAC)), 0, nonce, 0, 4);
        nonce[4] = 0x01;
        System.arraycopy(sealed, 0, nonce, 5, 3);
        // The keystream is XORed, so sealing again opens; then the whole packet must seal back to what was sent
        byte[] plain = AES.encryptCmd(sealed, nonce, sessionKey);
        plain[3] = 0;
        plain[4] = 0;
        assertArrayEquals(sealed, AES.encryptCmd(plain, nonce, sessionKey));
        return plain;
    }

    /** A notification as the node sends it: bytes 0-4 clear, MAC in 5-6, 7-19 encrypted (see AES). */
    private byte[] sealStatus(byte[] plain) throws Exception
    {
        byte[] nonce = new byte[8];
        System.arraycopy(ByteUtils.reverse(HardwareUtils.getAddress(MAC)), 0, nonce, 0, 3);
        System.arraycopy(plain, 0, nonce, 3, 5);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
        byte[] block = new byte[16];
        block[0] = 1;
        System.arraycopy(nonce, 0, block, 1, 8);
        byte[] keystream = aes.doFinal(block);
        block[0] = 2;
        block[9] = 13;
        byte[] mac = aes.doFinal(block);
        byte[] sealed = plain.clone();
        for (int i = 7; i < 20; i++) {
            mac[i - 7] ^= plain[i];
            sealed[i] ^= keystream[i - 7];
        }
        mac = aes.doFinal(mac);
        sealed[5] = mac[0];
        sealed[6] = mac[1];
        return sealed;
    }

    private BluetoothGattCharacteristic characteristic(String uuid)
    {
        return service.getCharacteristic(UUID.fromString(uuid));
    }
}
