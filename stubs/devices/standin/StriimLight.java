package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.bluetooth.BluetoothSocketManager;
import com.melmelio.core.bluetooth.BluetoothSocketPacket;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the StriimLIGHT (mini) Color lights that AwoxStriimLightController drives over classic Bluetooth
 * (RFCOMM, serial port profile), on the other end of a Robolectric BluetoothSocket. Frames are AA 55 | length |
 * payload | checksum (BluetoothSocketPacket), the payload a service id, characteristic id, operation and value
 * (BluetoothSocketCharacteristic). A SET (AA) keeps the value; a GET (55) is answered by a REPORT (00) frame with the
 * value kept for that characteristic (light: 01 power, 02 mode, 03 off delay, 04 on delay; white: 02 temperature,
 * 04 brightness; colour: 02 colour, 03 sequence, 05 brightness, 06 sequence fading), none for others.
 */
public class StriimLight
{
    /** The value of each characteristic, by service id << 8 | characteristic id. */
    public final Map<Integer, byte[]> values = new ConcurrentHashMap<>();

    public StriimLight()
    {
        set(1, 1, 1);
        set(1, 2, 0);
        values.put(key(1, 3), new byte[4]);
        values.put(key(1, 4), new byte[4]);
        set(2, 2, 0);
        set(2, 4, 10);
        set(3, 2, 0xFF, 0xFF, 0xFF);
        values.put(key(3, 3), new byte[0]);
        set(3, 5, 10);
        set(3, 6, 0);
    }

    public static int key(int service, int characteristic)
    {
        return service << 8 | characteristic;
    }

    public void set(int service, int characteristic, int... bytes)
    {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        values.put(key(service, characteristic), value);
    }

    /**
     * The light is at the other end of the RFCOMM socket to device from now on (Robolectric makes one socket for
     * all devices, without its remote device, which this sets): it reads what the app writes and answers on its
     * own thread.
     */
    public StriimLight attach(BluetoothDevice device) throws IOException
    {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothSocketManager.SPP_UUID));
        ReflectionHelpers.setField(socket, "mDevice", device);
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        Thread thread = new Thread(() -> serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()), "StriimLight");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void serve(InputStream in, OutputStream out)
    {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                received.write(buffer, 0, n);
                byte[] bytes = received.toByteArray();
                int start = 0;
                while (bytes.length - start >= 4 && bytes.length - start >= (bytes[start + 2] & 0xFF) + 4) {
                    int end = start + (bytes[start + 2] & 0xFF) + 4;
                    BluetoothSocketPacket packet = BluetoothSocketPacket.fromBytes(Arrays.copyOfRange(bytes, start, end));
                    if (packet != null) {
                        answer(BluetoothSocketCharacteristic.fromBytes(packet.payload), out);
                    }
                    start = end;
                }
                received.reset();
                received.write(bytes, start, bytes.length - start);
            }
        } catch (IOException e) {
            // the app closed the socket
        }
    }

    private void answer(BluetoothSocketCharacteristic characteristic, OutputStream out) throws IOException
    {
        if (characteristic == null) {
            return;
        }
        int key = key(characteristic.serviceId, characteristic.characteristicId);
        if (characteristic.operation == (byte) 0xAA) {
            values.put(key, characteristic.value.clone());
        } else if (characteristic.operation == 0x55 && values.containsKey(key)) {
            BluetoothSocketCharacteristic report = new BluetoothSocketCharacteristic(characteristic.serviceId,
                    characteristic.characteristicId, (byte) 0x00, values.get(key));
            out.write(new BluetoothSocketPacket(report.getBytes()).getBytes());
            out.flush();
        }
    }
}
