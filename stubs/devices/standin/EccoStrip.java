package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melmelio.core.bluetooth.BluetoothGattManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stands in for the Ecco LED strips that EccoStripLedController drives (ELK_BLE, RGB1024): service fff0, commands
 * written to fff3, answers notified on fff4. A frame is FE EF | n + 1 | command (n bytes) | checksum (the command
 * bytes summed in 8 bits, inverted); frames that don't check out are dropped. Commands: A3 01 11/12 power on/off,
 * A7 01 b white brightness, A1 01 warm cold white, A2 01 b colour brightness, A1 01 R G B colour; E4 01 asks for the
 * power state, answered with the frame FE EF 04 E4 01 power checksum.
 */
public class EccoStrip
{
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";

    public int power = 1, whiteBrightness = 255, warm = 255, cold, colorBrightness = 255, color = 0xFFFFFFFF;
    /** True while the strip shows white (warm and cold), false while it shows color. */
    public boolean white = true;
    public BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCallback app;

    /** The strip answers the GATT connections to device from now on. */
    public EccoStrip attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    /** A frame as the strip and the app build it. */
    public static byte[] frame(byte... command)
    {
        byte[] frame = new byte[command.length + 4];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) 0xEF;
        frame[2] = (byte) (command.length + 1);
        System.arraycopy(command, 0, frame, 3, command.length);
        byte sum = 0;
        for (byte b : command) {
            sum += b;
        }
        frame[frame.length - 1] = (byte) ~sum;
        return frame;
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{WRITE, NOTIFY}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothGattManager.UUID_NOTIFICATION_DESCRIPTOR, 0));
            service.addCharacteristic(characteristic);
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(UUID.fromString(NOTIFY)));
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().toString().equals(WRITE)) {
                    receive(c.getValue());
                }
            }
        });
    }

    private void receive(byte[] frame)
    {
        if (frame.length < 5 || !Arrays.equals(frame, frame(Arrays.copyOfRange(frame, 3, frame.length - 1)))) {
            return;
        }
        byte[] c = Arrays.copyOfRange(frame, 3, frame.length - 1);
        switch (c[0] & 0xFF) {
            case 0xA3:
                power = c[2] == 0x11 ? 1 : 0;
                break;
            case 0xA7:
                whiteBrightness = c[2] & 0xFF;
                break;
            case 0xA2:
                colorBrightness = c[2] & 0xFF;
                break;
            case 0xA1:
                white = c.length == 4;
                if (white) {
                    warm = c[2] & 0xFF;
                    cold = c[3] & 0xFF;
                } else {
                    color = 0xFF000000 | (c[2] & 0xFF) << 16 | (c[3] & 0xFF) << 8 | (c[4] & 0xFF);
                }
                break;
            case 0xE4:
                BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(NOTIFY));
                notify.setValue(frame((byte) 0xE4, (byte) 0x01, (byte) power));
                app.onCharacteristicChanged(gatt, notify);
                break;
        }
    }
}
