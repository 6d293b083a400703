package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.Protocol;
import com.melmelio.core.util.HardwareUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for a Bluefi device (an L4H sensor) waiting to be provisioned over BLE: it advertises its model name with
 * manufacturer data 60 01, product id, its Wi-Fi MAC and the provisioned flag, and answers on the Bluefi service
 * (ffff): commands written to ff01 are JSON text from the gateway (standin.Gateware relays them through the app),
 * answers are notified on ff02 a second later, as a device scanning or joining takes time.
 * Commands: "wifi_list" (answer: the networks it sees), "wifi_set" (joins if the password is the network's one,
 * answer: connected true/false), "provision" (keeps the cloud credentials, provisioned from then on), "stop".
 */
public class BluefiSensor
{
    public static final long ANSWER_DELAY = 1000;

    public final String model, wifiMac;
    /** The networks it sees: ssid → password. */
    public final JSONObject networks = new JSONObject();
    public String joinedSsid;
    public JSONObject credentials;
    public BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCallback app;

    public BluefiSensor(String model, String wifiMac)
    {
        this.model = model;
        this.wifiMac = wifiMac;
    }

    /** The device answers the GATT connections to device from now on. */
    public BluefiSensor attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    /** Advertises as its model: 60 01, product id, Wi-Fi MAC, then byte 13 bit 0 set once provisioned, firmware 1.0.0. */
    public void advertise(BluetoothAdapter adapter, BluetoothDevice device, int productId) throws Exception
    {
        byte[] msd = new byte[17];
        System.arraycopy(Protocol.VENDOR_ID, 0, msd, 0, 2);
        msd[2] = (byte) (productId >> 8);
        msd[3] = (byte) productId;
        System.arraycopy(HardwareUtils.getAddress(wifiMac), 0, msd, 4, 6);
        msd[13] = (byte) (credentials != null ? 1 : 0);
        msd[14] = 1;
        MeshLight.advertise(adapter, device, model, msd);
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        service = new BluetoothGattService(UUID.fromString(BluefiController.BLUEFI_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{BluefiController.BLUEFI_WRITE_CHARACTERISTIC_UUID, BluefiController.BLUEFI_NOTIFIED_CHARACTERISTIC_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothGattManager.UUID_NOTIFICATION_DESCRIPTOR, 0));
            service.addCharacteristic(characteristic);
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic(BluefiController.BLUEFI_NOTIFIED_CHARACTERISTIC_UUID));
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().toString().equals(BluefiController.BLUEFI_WRITE_CHARACTERISTIC_UUID)) {
                    try {
                        receive(new JSONObject(new String(c.getValue(), StandardCharsets.UTF_8)));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
    }

    private BluetoothGattCharacteristic characteristic(String uuid)
    {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    private void receive(JSONObject command) throws JSONException
    {
        String cmd = command.getString("cmd");
        if ("wifi_list".equals(cmd)) {
            JSONArray aps = new JSONArray();
            for (java.util.Iterator<String> ssids = networks.keys(); ssids.hasNext(); ) {
                String ssid = ssids.next();
                aps.put(new JSONObject().put("ssid", ssid).put("auth", networks.getString(ssid).isEmpty() ? "OPEN" : "WPA2").put("rssi", -50));
            }
            answer(new JSONObject().put("wifi_aps", aps));
        } else if ("wifi_set".equals(cmd)) {
            String ssid = command.getString("ssid");
            boolean joined = networks.has(ssid) && networks.getString(ssid).equals(command.optString("password"));
            joinedSsid = joined ? ssid : null;
            answer(new JSONObject().put("connected", joined));
        } else if ("provision".equals(cmd)) {
            credentials = command.getJSONObject("credentials");
        }
    }

    private void answer(JSONObject answer)
    {
        final BluetoothGatt g = gatt;
        final byte[] value = answer.toString().getBytes(StandardCharsets.UTF_8);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BluetoothGattCharacteristic notified = characteristic(BluefiController.BLUEFI_NOTIFIED_CHARACTERISTIC_UUID);
            notified.setValue(value);
            app.onCharacteristicChanged(g, notified);
        }, ANSWER_DELAY);
    }
}
