package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Lede lights that LedeSmartLightController drives (SimpleBLEPeripheral, SML-w7, SML-c9): one
 * write characteristic fff1 in service fff0 (the US pair cc628075-.../c50c5daa-... when made with us = true). A frame
 * is AA | 0A FC 3A 86 01 | command | length | data | random | checksum | 0D, the checksum being the sum of the bytes
 * from the header to the random one plus 55; frames that don't check out are dropped. Commands: 0A power (01 on),
 * 0B colour sequence, 0C brightness, 0D colour (mode 01 colour or 02 white, R, G, B, 0, 0), 0E temperature, 10 alarm
 * (01 00 type (01 on, 02 off) second minute hour 00 minute hour; FF FF cancels). The light has no reads: the app
 * keeps what it wrote.
 */
public class LedeLight
{
    private static final byte[] HEADER = {0x0A, (byte) 0xFC, 0x3A, (byte) 0x86, 0x01};

    public int power = 1, mode = 2, brightness = 11, temperature = 11, sequence, color = 0xFFFFFFFF;
    /** The alarm times (hour, minute) to switch on and off, null when unset. */
    public int[] alarmOn, alarmOff;
    /** Every frame that checked out. */
    public final List<byte[]> frames = new ArrayList<>();
    public BluetoothGatt gatt;
    private final String serviceUuid, characteristicUuid;
    private BluetoothGattCallback app;

    public LedeLight(boolean us)
    {
        serviceUuid = us ? "cc628075-6974-4c8f-bd39-c75d7795d032" : "0000fff0-0000-1000-8000-00805f9b34fb";
        characteristicUuid = us ? "c50c5daa-5b93-440e-a76f-c035275e60c5" : "0000fff1-0000-1000-8000-00805f9b34fb";
    }

    /** The light answers the GATT connections to device from now on. */
    public LedeLight attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    private void receive(byte[] frame)
    {
        int length = frame.length > 7 ? frame[7] & 0xFF : -1;
        if (length < 0 || frame.length != length + 11 || frame[0] != (byte) 0xAA || frame[frame.length - 1] != 0x0D) {
            return;
        }
        byte sum = 0x55;
        for (int i = 1; i < frame.length - 2; i++) {
            sum += frame[i];
        }
        for (int i = 0; i < HEADER.length; i++) {
            if (frame[i + 1] != HEADER[i]) {
                return;
            }
        }
        if (sum != frame[frame.length - 2]) {
            return;
        }
        frames.add(frame.clone());
        int d = 8;
        switch (frame[6]) {
            case 0x0A:
                power = frame[d] == 1 ? 1 : 0;
                break;
            case 0x0B:
                sequence = frame[d] & 0xFF;
                break;
            case 0x0C:
                brightness = frame[d] & 0xFF;
                break;
            case 0x0D:
                mode = frame[d];
                color = 0xFF000000 | (frame[d + 1] & 0xFF) << 16 | (frame[d + 2] & 0xFF) << 8 | (frame[d + 3] & 0xFF);
                break;
            case 0x0E:
                temperature = frame[d] & 0xFF;
                break;
            case 0x10:
                int[] time = frame[d + 8] == (byte) 0xFF ? null : new int[]{frame[d + 8], frame[d + 7]};
                if (frame[d + 2] == 0x01) {
                    alarmOn = time;
                } else {
                    alarmOff = time;
                }
                break;
        }
    }
}
