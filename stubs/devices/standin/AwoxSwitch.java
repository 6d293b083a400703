package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melmelio.core.impl.Protocol;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.HardwareUtils;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the smart switches and remotes that AwoxSmartSwitchController drives (SMS-M, SCH-D): one GATT service 002d6643-... with the
 * characteristics 002d0001/0002 (groups: eight 6-byte addresses), 002d0003..0009 (presets: count, then R G B
 * temperature brightness each), 002d000a (binding: one byte per command) and 002d000c (commands). Reads give back
 * what was last written (the saved settings until then). Commands: 01 or 0E save the settings, 02 discards what was
 * written since the last save, 0D sets the mesh name and password, 0F the mesh group.
 */
public class AwoxSwitch
{
    public static final String SERVICE = "002d6643-2d65-6369-7672-6553586f7741";
    public static final String COMMAND = "002d000c-2d65-6369-7672-6553586f7741";

    /** Values by characteristic uuid: as written, and as saved by a save command. */
    public final Map<String, byte[]> values = new HashMap<>();
    public final Map<String, byte[]> saved = new HashMap<>();
    public String meshName, meshPassword;
    public int meshGroup;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService service;

    public AwoxSwitch()
    {
        values.put(characteristic(1), new byte[48]);
        values.put(characteristic(2), new byte[48]);
        for (int i = 3; i <= 9; i++) {
            values.put(characteristic(i), new byte[]{0});
        }
        values.put(characteristic(0x0a), new byte[16]);
        saved.putAll(values);
    }

    /** The uuid of characteristic 002d00nn. */
    public static String characteristic(int n)
    {
        return String.format("002d%04x-2d65-6369-7672-6553586f7741", n);
    }

    /** Advertises as model (its advertised name): manufacturer data 60 01, the MAC reversed, product id 0, firmware
     *  major.minor.0. */
    public static void advertise(BluetoothAdapter adapter, BluetoothDevice device, String model, int major, int minor) throws Exception
    {
        byte[] msd = new byte[14];
        System.arraycopy(Protocol.VENDOR_ID, 0, msd, 0, 2);
        System.arraycopy(ByteUtils.reverse(HardwareUtils.getAddress(device.getAddress())), 0, msd, 2, 6);
        msd[10] = (byte) major;
        msd[11] = (byte) minor;
        MeshLight.advertise(adapter, device, model, msd);
    }

    /** The switch answers the GATT connections to device from now on. */
    public AwoxSwitch attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0x0a, 0x0c}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristic(n)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        this.service = service;
        show();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                if (COMMAND.equals(c.getUuid().toString())) {
                    command(value);
                } else {
                    values.put(c.getUuid().toString(), value.clone());
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** Puts the values into the characteristics, where Robolectric's GATT reads them. */
    private void show()
    {
        for (Map.Entry<String, byte[]> value : values.entrySet()) {
            service.getCharacteristic(UUID.fromString(value.getKey())).setValue(value.getValue().clone());
        }
    }

    private void command(byte[] value)
    {
        switch (value[0]) {
            case 0x01:
            case 0x0E:
                saved.putAll(values);
                break;
            case 0x02:
                values.putAll(saved);
                show();
                break;
            case 0x0D:
                meshName = new String(value, 1, 8).trim();
                meshPassword = new String(value, 9, 8).trim();
                break;
            case 0x0F:
                meshGroup = (value[1] & 0xFF) << 8 | value[2] & 0xFF;
                break;
        }
    }
}
