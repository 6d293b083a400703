package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the single (non-mesh) AwoX GATT lights that AwoxSmartLightController drives (SML_w7 ... AL-Bc7):
 * the light service 33160fb9-... (power state, mode, timer delays and fades), white fff6fe25-... (brightness,
 * temperature) and colour b882e31b-... (brightness, colour, sequence, durations), one characteristic per value, each
 * holding the raw bytes the controller writes; the diffuser's fan 869ad934-... (speed 0..5, on timer: delay ms
 * little-endian and start speed 1..5, off timer). Reads give back what was last written (the values set here until then).
 */
public class AwoxLight
{
    public static final String LIGHT = "33160fb9-5b27-4e70-b0f8-ff411e3ae078";
    public static final String WHITE = "fff6fe25-469d-42bc-9179-b3a093f19032";
    public static final String COLOR_SERVICE = "b882e31b-5096-43d1-90a9-edbf95073337";
    public static final String POWER = "217887f8-0af2-4002-9c05-24c9ecf71600";
    public static final String MODE = "9e926da7-cffa-47f5-8d4b-7e82aff1a02a";
    public static final String WHITE_BRIGHTNESS = "d8da934c-3d8f-4bdf-9230-f61295b69570";
    public static final String WHITE_TEMPERATURE = "5b430c99-cb06-4c66-be2c-b538acfd1961";
    public static final String COLOR_BRIGHTNESS = "1c537b0a-4eaa-4e19-b98c-eaaa5bcd9bc9";
    public static final String COLOR = "74532143-fff1-460d-8e8a-370f934d40be";
    public static final String FAN_SPEED = "2be85bf5-9b4f-4b15-a19b-9d5a87efbb0e";
    public static final String FAN_TIMER_ON = "b19caffc-27d2-4ed3-8822-d7974b591d78";
    private static final String[][] CHARACTERISTICS = {
            {LIGHT, POWER, MODE, "3c454b07-eb5a-48b1-88a9-56dcd7ade76d", "9a42cd96-e436-4e4c-9098-c6583018d5a3",
                    "d86b5f61-f715-4e11-ad86-7bd6755fc7aa", "bf5cfb87-34dd-4739-9edb-d7383de3b18c"},
            {WHITE, WHITE_BRIGHTNESS, WHITE_TEMPERATURE},
            {COLOR_SERVICE, COLOR_BRIGHTNESS, COLOR, "7ff06071-bc5c-4ff9-9b92-ce321979e75c",
                    "4bf6470e-b562-4e6b-8132-233a83a6d304", "dbdbee3d-a12d-42ef-910b-16bf138d663d"},
            {"869ad934-a7ac-49b8-8f86-2bfaf81f4f4b", FAN_SPEED, FAN_TIMER_ON, "963c939d-1b3b-4201-bd21-c1314c2bffa1"}};

    /** The raw value of each characteristic by its uuid. */
    public final Map<String, byte[]> values = new LinkedHashMap<>();
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public AwoxLight()
    {
        values.put(POWER, new byte[]{1});
        values.put(MODE, new byte[]{0});
        values.put(WHITE_BRIGHTNESS, new byte[]{127});
        values.put(WHITE_TEMPERATURE, new byte[]{0});
        values.put(COLOR_BRIGHTNESS, new byte[]{100});
        values.put(COLOR, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        values.put(FAN_SPEED, new byte[]{0});
        values.put(FAN_TIMER_ON, new byte[5]);
    }

    /** The light answers the GATT connections to device from now on. */
    public AwoxLight attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (String[] uuids : CHARACTERISTICS) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuids[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < uuids.length; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuids[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
                characteristic.setValue(values.containsKey(uuids[i]) ? values.get(uuids[i]).clone() : new byte[4]);
                service.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(service);
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                values.put(c.getUuid().toString(), c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }
}
