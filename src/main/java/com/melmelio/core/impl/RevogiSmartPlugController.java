/*
 * Drives a smart plug over Bluetooth LE. It turns named readings and settings into framed command
 * packets and decodes the framed replies that arrive as notifications. Requests wait in a queue
 * and only the head is sent, in 20-byte chunks. The head stays in flight until a full reply is
 * reassembled or a one-second timeout drops it, and either event sends the next request. Decoded
 * replies go to onRead under the keys used to request them, and writes are confirmed through
 * onWrite after a fixed delay. While isUpdate is set, notifications pass through raw and two
 * update keys write bytes straight to the device.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Hour;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RevogiSmartPlugController extends BluetoothGattController {
    /**
     * Milliseconds between queueing a write and reporting it through onWrite; the report does not
     * wait for any reply from the plug.
     */
    public static final long WRITE_DELAY = 200;

    /**
     * Milliseconds the head request may wait for a complete reply before mRemoveElementRunnable
     * drops it and moves on.
     */
    public static final int NOTIFICATION_DELAY = 1000;

    /**
     * Frame layout: start byte 0x0F, a length byte equal to data length plus 3, command, id, data,
     * a one-byte checksum and the two 0xFF end bytes, so every frame is 7 bytes longer than its
     * data.
     */
    private static class Protocol {
        public static final String SERVICE_REVOGI = "0000fff0-0000-1000-8000-00805f9b34fb";

        public static final String CHARACTERISTIC_REVOGI = "0000fff3-0000-1000-8000-00805f9b34fb";

        public static final String CHARACTERISTIC_REVOGI_VERSION = "0000fff1-0000-1000-8000-00805f9b34fb";

        public static final String CHARACTERISTIC_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";

        public static final byte PACKET_START = 0xF;

        public static final byte PACKET_ID = 0x0;

        public static final byte[] PACKET_END = {(byte) 0xFF, (byte) 0xFF};

        // data values
        public static final byte COMMAND_PLUG_TIME = 0x1;

        public static final byte COMMAND_FRIENDLY_NAME = 0x2;

        public static final byte COMMAND_POWER_STATE = 0x3;

        public static final byte COMMAND_POWER_CONSUMPTION = 0x4;

        public static final byte COMMAND_GET_SCHEDULE = 0x7;

        public static final byte COMMAND_SET_SCHEDULE = 0x6;

        public static final byte COMMAND_POWER_CONSUMPTION_HOURLY = 0xA;

        public static final byte COMMAND_POWER_CONSUMPTION_DAILY = 0xB;

        public static final byte COMMAND_SET_LED_STATE = 0xF;

        public static final byte COMMAND_GET_LED_STATE = 0x10;

        public static final byte COMMAND_FACTORY_RESET = 0xF;

        // Accessors

        public static byte getCommand(byte[] values) {
            // The command sits right after the start and length bytes.
            return values[2];
        }

        public static byte[] getData(byte[] values) {
            // Data lies between the 4 header bytes and the 3 trailing bytes (checksum and end
            // marker); a 9-byte reply yields indices 4 and 5. Input shorter than 7 bytes gives a
            // negative capacity and throws, so callers check the length first.
            ByteBuffer bb = ByteBuffer.allocate(values.length - 7);
            for (int i = 0; i < bb.capacity(); i++) {
                bb.put(values[i + 4]);
            }
            return bb.array();
        }

        public static String getName(byte[] values, int from, int to) {
            StringBuilder name = new StringBuilder();
            for (int i = from; i < to; i++) {
                // Zero bytes are dropped wherever they occur, not only as padding, and every other
                // byte becomes one char directly.
                if (values[i] != 0) {
                    name.append((char) values[i]);
                }
            }
            return name.toString();
        }

        // Interpreters

        public static AutoActivationRule getRule(byte[] rawPacket) {
            AutoActivationRule rule = null;
            // A 22-byte rule slot holds a created flag at 0, the name at 1..16, day bits plus an
            // active bit at 17, and on and off times at 18..21. A slot whose flag is 0 yields
            // null.
            if (rawPacket[0] != 0) { // we check if the rule has been created
                // rule is created
                rule = new AutoActivationRule();
                // active
                rule.active = (rawPacket[17] & (byte) (0xFF << 7)) == Byte.MIN_VALUE;
                // name
                rule.name = getName(rawPacket, 1, 17);
                // days
                rule.daysOfWeek = new boolean[7];
                for (int i = 0; i < 7; i++) {
                    // Bits 0 to 6 map to daysOfWeek indices 0 to 6.
                    rule.daysOfWeek[i] = ((rawPacket[17] & (1 << i)) != 0);
                }
                // hours
                Hour hourOn = new Hour();
                hourOn.hourOfDay = rawPacket[18];
                hourOn.minute = rawPacket[19];
                // 0xFF in either the hour or the minute marks an unset time, so hourOn stays null.
                // Comparing as bytes avoids the sign problem of comparing with the int 0xFF.
                if (((byte) hourOn.hourOfDay != (byte) 0xFF) && ((byte) hourOn.minute != (byte) 0xFF)) {
                    rule.hourOn = hourOn;
                }
                Hour hourOff = new Hour();
                hourOff.hourOfDay = rawPacket[20];
                hourOff.minute = rawPacket[21];
                if (((byte) hourOff.hourOfDay != (byte) 0xFF) && ((byte) hourOff.minute != (byte) 0xFF)) {
                    rule.hourOff = hourOff;
                }
            }
            return rule;
        }

        // Compose values

        public static byte[] getValue(byte command, byte[] data) {
            // Allocates the data length plus the 7 bytes of frame overhead.
            ByteBuffer bb = ByteBuffer.allocate(7 + data.length);

            // header start
            bb.put(PACKET_START);

            // header data length (command + id + data len + checksum len)
            bb.put((byte) (3 + data.length));

            // command
            bb.put(command);

            // id
            bb.put(PACKET_ID);

            // data
            bb.put(data);

            // checksum (command + id + 1 + data)
            byte checksum = (byte) (command + PACKET_ID + 1);
            // The sum wraps as a byte. Reading power with data {0, 0} gives 4 + 0 + 1 = 5, so the
            // frame is 0F 05 04 00 00 00 05 FF FF.
            for (byte d : data) {
                checksum += d;
            }
            bb.put((byte) (checksum & 0xFF));

            // end of data
            bb.put(PACKET_END);

            return bb.array();
        }

        public static byte[] getRuleValue(AutoActivationRule rule) {
            // With a null rule the slot stays all zeros, which getRule reads back as no rule.
            byte[] rawPacket = new byte[22];
            if (rule != null) {
                rawPacket[0] = 1;
                // name
                System.arraycopy(ByteUtils.toByteArray(rule.name, 16), 0, rawPacket, 1, 16);
                // days of week
                for (int i = 0; i < 7; i++) {
                    rawPacket[17] |= rule.daysOfWeek[i] ? (1 << i) : 0;
                }
                // Active adds bit 7, so a rule active on day indices 0 and 2 stores 0x01 | 0x04 |
                // 0x80 = 0x85.
                rawPacket[17] |= rule.active ? (byte) (0xFF << 7) : 0;
                // hours
                if (rule.hourOn != null) {
                    rawPacket[18] = (byte) rule.hourOn.hourOfDay;
                    rawPacket[19] = (byte) rule.hourOn.minute;
                } else {
                    // 0xFF marks a missing time, the same marker that getRule tests for.
                    rawPacket[18] = (byte) 0xFF;
                    rawPacket[19] = (byte) 0xFF;
                }
                if (rule.hourOff != null) {
                    rawPacket[20] = (byte) rule.hourOff.hourOfDay;
                    rawPacket[21] = (byte) rule.hourOff.minute;
                } else {
                    rawPacket[20] = (byte) 0xFF;
                    rawPacket[21] = (byte) 0xFF;
                }
            }
            return rawPacket;
        }
    }

    /**
     * Posts timeouts and delayed write confirmations on the main thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * When true, notifications are forwarded raw to onChange and the two update keys in
     * writeInternal write directly.
     */
    public boolean isUpdate = false;

    /**
     * Notification fragments of the reply being assembled, in arrival order.
     */
    public LinkedList<byte[]> mPacket = new LinkedList<>();

    /**
     * Pending request frames; the head is the one currently written and awaiting its reply.
     */
    public LinkedList<byte[]> mQueue = new LinkedList<>();

    public RevogiSmartPlugController(Device device) {
        super(device);
    }

    private void addToQueue(byte[] packet) {
        boolean alreadyInQueue = false;
        for (byte[] queuedPacket : mQueue) {
            // A request identical byte for byte to one already pending is dropped, so repeated
            // reads collapse into one.
            alreadyInQueue = Arrays.equals(queuedPacket, packet);
            if (alreadyInQueue) {
                break;
            }
        }

        if (!alreadyInQueue) {
            mQueue.add(packet);

            // A size of 1 means nothing else was in flight, so the new request goes out now;
            // otherwise it waits for the head to finish or time out.
            if (mQueue.size() == 1) {
                process(packet);
            }
        }
    }

    @Override
    public void disconnectInternal() {
        super.disconnectInternal();

        // Cancels the pending timeout and drops queued requests and fragments, so a later
        // connection starts with an empty queue.
        mHandler.removeCallbacks(mRemoveElementRunnable);
        mQueue.clear();
        mPacket.clear();
    }

    @Override
    public void subscribeInternal(String service) {
        // do nothing
    }

    @Override
    public void unsubscribeInternal(String service) {
        // do nothing
    }

    @Override
    public void onConnected() {
        super.onConnected();

        // Enables notifications on fff4, the characteristic that carries every reply decoded
        // below.
        mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, Protocol.SERVICE_REVOGI, "0000fff4-0000-1000-8000-00805f9b34fb", true, true);
    }

    private void process() {
        if (!mQueue.isEmpty()) {
            // Null heads are removed and skipped until a real request is found or the queue is
            // empty.
            byte[] packet = mQueue.getFirst();
            if (packet != null) {
                process(packet);
            } else {
                mQueue.remove();
                process();
            }
        }
    }

    private void process(byte[] packet) {
        if (packet != null) {
            // The timeout is armed before writing, so a request that never gets a reply still
            // frees the queue after NOTIFICATION_DELAY.
            mHandler.postDelayed(mRemoveElementRunnable, NOTIFICATION_DELAY);
            writeCharacteristic(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_REVOGI, packet);
        }
    }

    private void readCharacteristic(BluetoothDevice device, String service, String characteristic) {
        mBluetoothGattManager.readCharacteristic(device, service, characteristic);
    }

    private void writeCharacteristic(BluetoothDevice device, String service, String characteristic, byte[] packet) {
        if (packet != null) {
            ByteBuffer bb = ByteBuffer.wrap(packet);
            while (bb.remaining() > 0) {
                // Frames are cut into pieces of at most 20 bytes; a 117-byte schedule frame goes
                // out as five 20-byte writes and one 17-byte write.
                byte[] crop = new byte[bb.remaining() > 20 ? 20 : bb.remaining()];
                bb.get(crop, 0, crop.length);
                mBluetoothGattManager.writeCharacteristic(device, service, characteristic, crop, true);
            }
        }
    }

    // Update
    private void writeOta(byte[] bytes, boolean noResponse) {
        // Writes one buffer directly through BluetoothGatt, bypassing the queue and chunking. The
        // no-response mode targets fff1, and the default mode targets fff3.
        BluetoothGatt bluetoothGatt = mBluetoothGattManager.getBluetoothGatt(getBluetoothDevice());

        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(Protocol.SERVICE_REVOGI));
        BluetoothGattCharacteristic characteristic;
        if (noResponse) {
            characteristic = service.getCharacteristic(UUID.fromString(Protocol.CHARACTERISTIC_REVOGI_VERSION));
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            characteristic = service.getCharacteristic(UUID.fromString(Protocol.CHARACTERISTIC_REVOGI));
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        characteristic.setValue(bytes);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications from other devices sharing the callback are ignored.
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        // During an update, raw values go to onChange with no reassembly or queue handling.
        if (isUpdate) {
            onChange(null, characteristic.getValue());
            return;
        }

        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        if (service.equals(Protocol.SERVICE_REVOGI)) {
            if (uuid.equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                if (value == null || value.length == 0) {
                    return;
                }
                // get the packet of notification
                mPacket.add(value);
                // A reply is assembled only if its first fragment begins with the start byte;
                // later fragments are appended to it.
                if (mPacket.get(0).length > 1 && mPacket.get(0)[0] == Protocol.PACKET_START) { // start packet
                    // received last packet ?
                    byte packetSize = mPacket.get(0)[1]; // declared packet size

                    // received packet size
                    int totalLenght = 0;
                    for (int i = 0; i < mPacket.size(); i++) {
                        totalLenght += mPacket.get(i).length;
                    }

                    // assert packet is finished ?
                    if (totalLenght >= packetSize) {
                        // stop timeout
                        mHandler.removeCallbacks(mRemoveElementRunnable);

                        // remove request from queue and send the next one
                        mQueue.poll();
                        process();

                        // composing packet
                        ByteBuffer bb = ByteBuffer.allocate(totalLenght);
                        for (int i = 0; i < mPacket.size(); i++) {
                            bb.put(mPacket.get(i));
                        }
                        value = bb.array();
                        onCharacteristicChanged(value);

                        mPacket.clear();
                    }
                } else { // not a start packet, we clean fragment
                    // A first fragment without the start byte cannot begin a frame, so everything
                    // collected is discarded.
                    mPacket.clear();
                }
            }
        }
    }

    private void onCharacteristicChanged(byte[] value) {
        // 7 bytes is the frame overhead, so shorter values cannot hold a command and are ignored.
        if (value == null || value.length < 7) {
            return;
        }
        byte command = Protocol.getCommand(value);
        byte[] data = Protocol.getData(value);

        if (command == Protocol.COMMAND_POWER_CONSUMPTION) {
            if (data.length >= 6) {
                boolean state = data[0] != 0;
                // Data byte 0 is the on/off state; bytes 2 to 5 are a big-endian consumption value
                // reported under both consumption keys.
                int consumption = ByteBuffer.wrap(data, 2, 4).getInt();
                onRead("power_state", state ? 1 : 0);
                onRead("power_consumption_mesh", consumption);
                onRead("power_consumption", consumption);
            }
        } else if (command == Protocol.COMMAND_POWER_CONSUMPTION_HOURLY) {
            List<Integer> hourlyRates = new ArrayList<>();
            ByteBuffer bb = ByteBuffer.wrap(data);
            // Each hourly value is a big-endian 2-byte short; an odd trailing byte is ignored.
            while (bb.remaining() >= 2) { // a short takes 2 bytes
                hourlyRates.add((int) bb.getShort());
            }
            onRead("power_consumption_hourly", hourlyRates);
        } else if (command == Protocol.COMMAND_POWER_CONSUMPTION_DAILY) {
            List<Integer> dailyRates = new ArrayList<>();
            ByteBuffer bb = ByteBuffer.wrap(data);
            // Each daily value is a big-endian 4-byte int; fewer than 4 leftover bytes are
            // ignored.
            while (bb.remaining() >= 4) { // an int takes 4 bytes
                dailyRates.add(bb.getInt());
            }
            onRead("power_consumption_daily", dailyRates);
        } else if (command == Protocol.COMMAND_GET_SCHEDULE) {
            ArrayList<AutoActivationRule> rules = new ArrayList<>();
            // Reads at most 5 whole 22-byte slots; 110 data bytes give 5 slots, and empty slots
            // are left out of the list.
            int ruleCount = Math.min(5, data.length / 22);
            for (int i = 0; i < ruleCount; i++) {
                ByteBuffer bb = ByteBuffer.allocate(22);
                bb.put(data, 22 * i, 22);
                AutoActivationRule rule = Protocol.getRule(bb.array());
                if (rule != null) {
                    rules.add(rule);
                }
            }
            onRead("plug_schedule", rules);
        } else if (command == Protocol.COMMAND_GET_LED_STATE) {
            if (data.length >= 1) {
                // Only a value of exactly 1 counts as on.
                onRead("plug_led", data[0] == 1);
            }
        }
    }

    /**
     * Timeout path: drops the unanswered head and any partial fragments, then sends the next
     * request.
     */
    public Runnable mRemoveElementRunnable = new Runnable() {
        @Override
        public void run() {
            mPacket.clear();
            mQueue.poll();
            process();
        }
    };

    @Override
    public void readInternal(String service) {
        if (mBluetoothGattManager == null) {
            return;
        }

        byte[] request = null;

        // All three power keys share one request, whose reply reports state and consumption
        // together.
        if ("power_state".equals(service) || "power_consumption_mesh".equals(service) || "power_consumption".equals(service)) {
            request = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION, new byte[]{0, 0}); // read COMMAND_POWER_CONSUMPTION
        } else if ("power_consumption_hourly".equals(service)) {
            request = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION_HOURLY, new byte[]{0, 0}); // read COMMAND_POWER_CONSUMPTION_HOURLY
        } else if ("power_consumption_daily".equals(service)) {
            request = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION_DAILY, new byte[]{0, 0}); // read COMMAND_POWER_CONSUMPTION_DAILY
        } else if ("plug_schedule".equals(service)) {
            request = Protocol.getValue(Protocol.COMMAND_GET_SCHEDULE, new byte[]{0, 0}); // read COMMAND_GET_SCHEDULE
        } else if ("plug_led".equals(service)) {
            request = Protocol.getValue(Protocol.COMMAND_GET_LED_STATE, new byte[]{0, 0}); // read COMMAND_GET_LED_STATE
        } else if ("revogi_read".equals(service)) {
            // The version characteristic is read directly, outside the queue; its value arrives
            // through onCharacteristicRead.
            readCharacteristic(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_REVOGI_VERSION);
            return;
        }

        // Unknown keys build no request and nothing is queued.
        if (request != null) {
            addToQueue(request);
        }
    }

    @Override
    public void writeInternal(final String service, final Object... parameters) {
        if (mBluetoothGattManager == null) {
            return;
        }

        // These keys apply only while isUpdate is set; otherwise they fall through to the
        // unknown-key return.
        if (isUpdate && "revogi_pre_post_update".equals(service)) {
            writeOta((byte[]) parameters[0], false);
            return;
        } else if (isUpdate && "revogi_update".equals(service)) {
            writeOta((byte[]) parameters[0], true);
            return;
        }

        byte[] request = null;
        if ("power_state".equals(service)) {
            // parameters[0] must be an Integer; its low byte becomes the state.
            request = Protocol.getValue(Protocol.COMMAND_POWER_STATE, new byte[]{(byte) (int) parameters[0], 0, 0}); // write COMMAND_POWER_STATE
        } else if ("plug_led".equals(service)) {
            // parameters[0] must be a Boolean; it becomes the second of three data bytes.
            request = Protocol.getValue(Protocol.COMMAND_SET_LED_STATE, new byte[]{1, (byte) ((boolean) parameters[0] ? 1 : 0), 0}); // write COMMAND_SET_LED_STATE
        } else if ("time".equals(service)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis((long) parameters[0]);

            // Seconds, minutes, hour, day of month, 1-based month (Calendar.MARCH, which is 2,
            // becomes 3), the year as high then low byte, and four zero bytes.
            request = Protocol.getValue(Protocol.COMMAND_PLUG_TIME, new byte[]{
                    (byte) calendar.get(Calendar.SECOND),
                    (byte) calendar.get(Calendar.MINUTE),
                    (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.DATE),
                    (byte) (calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1),
                    (byte) ((0xFF00 & calendar.get(Calendar.YEAR)) >> 8),
                    (byte) (0xFF & calendar.get(Calendar.YEAR)),
                    0, 0, 0, 0
            });
        } else if ("plug_schedule".equals(service)) {
            ArrayList<AutoActivationRule> rules = (ArrayList<AutoActivationRule>) parameters[0];
            // Always sends 5 slots of 22 bytes; missing rules become zero slots and rules past the
            // fifth are dropped.
            ByteBuffer bb = ByteBuffer.allocate(22 * 5);
            for (int i = 0; i < 5; i++) {
                if (i < rules.size()) {
                    bb.put(Protocol.getRuleValue(rules.get(i)));
                } else {
                    bb.put(Protocol.getRuleValue(null));
                }
            }
            request = Protocol.getValue(Protocol.COMMAND_SET_SCHEDULE, bb.array()); // write COMMAND_SET_SCHEDULE
        } else if ("friendly_name".equals(service)) {
            // The name is converted to a 20-byte field.
            request = Protocol.getValue(Protocol.COMMAND_FRIENDLY_NAME, ByteUtils.toByteArray((String) parameters[0], 20)); // write COMMAND_FRIENDLY_NAME
        } else if ("revogi_factory_reset".equals(service)) {
            request = Protocol.getValue(Protocol.COMMAND_FACTORY_RESET, new byte[]{0, 0, 0});
        } else {
            // Unknown keys return before queueing or confirming anything.
            return;
        }

        addToQueue(request);

        // The confirmation fires after WRITE_DELAY even if the request is still queued or later
        // times out.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onWrite(service, parameters);
            }
        }, WRITE_DELAY);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only values read from fff1 are reported, under the same revogi_read key that started the
        // read.
        if (characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
            onRead("revogi_read", characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Called for each written chunk, so one request split into several chunks produces several
        // reports.
        onWrite(null, characteristic.getValue());
    }
}
