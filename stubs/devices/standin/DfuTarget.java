package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for a Nordic switch in its legacy DFU bootloader (SMS-M and alike): the DFU service 1530 with the control
 * point 1531 (writes, notifications) and the packet characteristic 1532. Control point 01 (start) takes the three
 * image sizes on the packet characteristic, 02 00 / 02 01 frame the init packet, 03 the image, 04 validates, 05
 * activates and resets (disconnects); each step is answered 10, op code, 01 (success) once its data has arrived.
 * Write callbacks and answers come a moment later on the target's own thread, as the DFU library waits for them.
 */
public class DfuTarget
{
    public static final UUID SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    /** The init packet and image received; the image is installed once validated and activated. */
    public final ByteArrayOutputStream init = new ByteArrayOutputStream();
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public byte[] firmware;
    private int imageSize;
    private int step;
    private boolean validated;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCallback app;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public DfuTarget(String mac)
    {
        this.mac = mac;
    }

    /** The target answers the GATT connections to device from now on. */
    public DfuTarget attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        control.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        service.addCharacteristic(control);
        service.addCharacteristic(new BluetoothGattCharacteristic(PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(control);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { later(() -> app.onDescriptorWrite(g, d, status)); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                later(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    if (c.getUuid().equals(CONTROL_POINT)) {
                        control(value);
                    } else {
                        packet(value);
                    }
                });
            }
        });
        shadow.notifyConnection(mac);
    }

    /** Answers a request after the caller has gone on to wait for it, as a radio link does. */
    private void later(Runnable callback)
    {
        worker.execute(() -> {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            callback.run();
        });
    }

    private void control(byte[] value)
    {
        step = value[0];
        if (value[0] == 0x02 && value[1] == 0x01) {
            answer(0x02);
        } else if (value[0] == 0x04) {
            validated = image.size() == imageSize;
            answer(0x04);
        } else if (value[0] == 0x05 && validated) {
            firmware = image.toByteArray();
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    private void packet(byte[] value)
    {
        if (step == 0x01) {
            imageSize = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
            answer(0x01);
        } else if (step == 0x02) {
            init.write(value, 0, value.length);
        } else if (step == 0x03) {
            image.write(value, 0, value.length);
            if (image.size() == imageSize) {
                answer(0x03);
            }
        }
    }

    private void answer(int opCode)
    {
        BluetoothGattCharacteristic control = service.getCharacteristic(CONTROL_POINT);
        control.setValue(new byte[]{0x10, (byte) opCode, 0x01});
        app.onCharacteristicChanged(gatt, control);
    }
}
