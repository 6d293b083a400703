package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.bluetooth.BluetoothGattManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Revogi BLE smart plugs (AWOXPLUG and alike): service fff0, requests written to fff3 in chunks
 * of up to 20 bytes, answers notified on fff4 in chunks of up to 20 bytes. A frame is
 * 0F | 3+n | command | 00 | data(n) | (command + 1 + sum of data) & FF | FF FF; frames with a wrong checksum are
 * dropped unanswered. It keeps the power state, the LED, the five 22-byte schedule slots, the clock, the name and
 * the consumption (mW, hourly and daily series): 04 answers state and consumption, 0A/0B the series, 07 the
 * schedule, 10 the LED; writes (03 power, 0F LED or reset, 06 schedule, 01 time, 02 name) change the state and are
 * answered with their command and a 00 byte. Firmware update: FF frames with data 00 (flush: drops the image
 * received so far), 01 (start) and 02 hi lo (end with the image checksum, 1 + sum of its bytes, 16 bits); the image
 * comes in chunks written to fff1. An end whose checksum matches installs the image, and the plug then runs the
 * version the image names (the last word of its first line, as the shipped images state it); FF frames are answered
 * with FF and 00, or 01 on a wrong checksum.
 */
public class RevogiPlug
{
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String VERSION = "0000fff1-0000-1000-8000-00805f9b34fb";

    public int power;
    public boolean led = true;
    /** Instant consumption in mW. */
    public int consumption;
    public short[] hourly = new short[0];
    public int[] daily = new int[0];
    public byte[] schedule = new byte[110];
    public byte[] time;
    public String name = "";
    public String version = "1.0";
    /** The firmware image installed by the last update. */
    public byte[] firmware;
    /** Every well-formed frame received, whole. */
    public final List<byte[]> frames = new ArrayList<>();
    public BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCallback app;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The plug answers the GATT connections to device from now on. */
    public RevogiPlug attach(BluetoothDevice device)
    {
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        return this;
    }

    /** A frame as the plug and the app build it. */
    public static byte[] frame(int command, byte... data)
    {
        ByteBuffer bb = ByteBuffer.allocate(7 + data.length);
        bb.put((byte) 0x0F).put((byte) (3 + data.length)).put((byte) command).put((byte) 0).put(data);
        int sum = command + 1;
        for (byte d : data) {
            sum += d;
        }
        return bb.put((byte) sum).put((byte) 0xFF).put((byte) 0xFF).array();
    }

    private void connect(BluetoothGatt newGatt)
    {
        gatt = newGatt;
        pending.reset();
        service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{WRITE, NOTIFY, VERSION}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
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
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().toString().equals(WRITE)) {
                    receive(c.getValue());
                } else if (c.getUuid().toString().equals(VERSION)) {
                    image.write(c.getValue(), 0, c.getValue().length);
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** Joins the chunks until the frame announced by its length byte is complete. */
    private void receive(byte[] chunk)
    {
        if (pending.size() == 0 && chunk[0] != 0x0F) {
            return;
        }
        pending.write(chunk, 0, chunk.length);
        byte[] bytes = pending.toByteArray();
        if (bytes.length < 2 || bytes.length < (bytes[1] & 0xFF) + 4) {
            return;
        }
        pending.reset();
        byte[] data = Arrays.copyOfRange(bytes, 4, bytes.length - 3);
        if (!Arrays.equals(bytes, frame(bytes[2], data))) {
            return;
        }
        frames.add(bytes);
        final byte[] answer = answer(bytes[2], data);
        handler.post(() -> notifyApp(answer));
    }

    private byte[] answer(int command, byte[] data)
    {
        switch (command) {
            case 0x04:
                return frame(command, ByteBuffer.allocate(6).put((byte) power).put((byte) 0).putInt(consumption).array());
            case 0x0A:
                ByteBuffer hours = ByteBuffer.allocate(2 * hourly.length);
                for (short value : hourly) {
                    hours.putShort(value);
                }
                return frame(command, hours.array());
            case 0x0B:
                ByteBuffer days = ByteBuffer.allocate(4 * daily.length);
                for (int value : daily) {
                    days.putInt(value);
                }
                return frame(command, days.array());
            case 0x07:
                return frame(command, schedule);
            case 0x10:
                return frame(command, (byte) (led ? 1 : 0));
            case 0x03:
                power = data[0];
                break;
            case 0x0F:
                if (data[0] == 1) {
                    led = data[1] == 1;
                } else {
                    power = 0;
                    led = true;
                    schedule = new byte[110];
                    name = "";
                }
                break;
            case 0x06:
                schedule = data.clone();
                break;
            case 0x01:
                time = data.clone();
                break;
            case 0x02:
                name = new String(data).trim();
                break;
            case -1:
                if (data[0] == 0) {
                    image.reset();
                } else if (data[0] == 2) {
                    byte[] received = image.toByteArray();
                    int sum = 1;
                    for (byte b : received) {
                        sum += b & 0xFF;
                    }
                    if ((sum & 0xFFFF) != ((data[1] & 0xFF) << 8 | (data[2] & 0xFF))) {
                        return frame(command, (byte) 1);
                    }
                    firmware = received;
                    String first = new String(received).split("\n")[0];
                    version = first.substring(first.lastIndexOf(' ') + 1);
                }
                break;
        }
        return frame(command, (byte) 0);
    }

    /** Sends a frame to the app in notifications of up to 20 bytes. */
    private void notifyApp(byte[] frame)
    {
        BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(NOTIFY));
        for (int i = 0; i < frame.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
