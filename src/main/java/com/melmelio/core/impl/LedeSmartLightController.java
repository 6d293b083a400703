/*
 * Drives a Bluetooth LE light by writing framed command packets to one GATT characteristic. It
 * also keeps the light's last-known settings in a local SQLite row keyed by hardware address,
 * because reads are answered from that row and never from the device. connectInternal loads or
 * creates the row and disconnectInternal closes it, so reads and writes depend on a prior connect.
 * Each write updates the in-memory Info, persists it, sends a packet built by Protocol and reports
 * completion after WRITE_DELAY. Timers are stored as absolute epoch milliseconds, and a
 * power_state read first applies any timer that has elapsed.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Controller for the Lede smart light.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LedeSmartLightController extends BluetoothGattController {

    /**
     * Milliseconds between sending a write and reporting it through onWrite; the report is posted
     * on a timer, not tied to any GATT callback.
     */
    public static final long WRITE_DELAY = 200L;

    /**
     * Bound to the main looper, so onWrite callbacks run on the main thread whichever thread
     * called writeInternal.
     */
    public final Handler mHandler;

    /**
     * Set by connectInternal and cleared by disconnectInternal; the read and write paths
     * dereference both without null checks.
     */
    public InfosDbHelper mHelper;
    public Info mInfo;

    /**
     * Chooses which service/characteristic UUID pair writeCharacteristic targets; it is set true
     * only by onServicesDiscovered and starts false.
     */
    public boolean mUsVersion;

    public LedeSmartLightController(Device device) {
        super(device);
        mHandler = new Handler(Looper.getMainLooper());
        mUsVersion = false;
    }

    /**
     * Applies an elapsed off-timer: alarmOff > 0 means a timer is set. Example: alarmOff=1000,
     * currTime=1500 gives lightState 0 and alarmOff 0, and the row is persisted.
     */
    private void checkAlarmOff(long currTime) {
        if (currTime >= mInfo.alarmOff && mInfo.alarmOff > 0) {
            mInfo.lightState = 0;
            mInfo.alarmOff = 0;
            mHelper.updateInfo(mInfo);
        }
    }

    /**
     * Mirror of checkAlarmOff for the on-timer: once the deadline passes the light is marked on
     * (1) and the timer is cleared to 0.
     */
    private void checkAlarmOn(long currTime) {
        if (currTime >= mInfo.alarmOn && mInfo.alarmOn > 0) {
            mInfo.lightState = 1;
            mInfo.alarmOn = 0;
            mHelper.updateInfo(mInfo);
        }
    }

    /**
     * Both timers may have passed since the last read, so the one with the earlier deadline is
     * applied first and the later one decides the final state. Example: alarmOff=3000,
     * alarmOn=5000, now=6000 runs off first, then on, leaving lightState 1.
     */
    private void ensureLightState() {
        long currTime = System.currentTimeMillis();
        if (mInfo.alarmOn >= mInfo.alarmOff) {
            checkAlarmOff(currTime);
            checkAlarmOn(currTime);
        } else {
            checkAlarmOn(currTime);
            checkAlarmOff(currTime);
        }
    }

    /**
     * Value must already be a full frame from Protocol.getValue; only the target UUIDs vary.
     */
    private void writeCharacteristic(byte[] value) {
        mBluetoothGattManager.writeCharacteristic(mBluetoothDevice,
                mUsVersion ? Protocol.SERVICE_LEDE_US : Protocol.SERVICE_LEDE,
                mUsVersion ? Protocol.CHARACTERISTIC_LEDE_US : Protocol.CHARACTERISTIC_LEDE,
                value);
    }

    /**
     * Loads state only when mHelper is null, so a second connect without a disconnect keeps the
     * in-memory Info. When no row matches the address, the default Info is inserted so that later
     * updateInfo calls have a row to match.
     */
    @Override
    public void connectInternal() {
        super.connectInternal();

        if (mHelper == null) {
            mHelper = new InfosDbHelper(mContext);
            // SQLite LIKE compares ASCII letters case-insensitively, whereas updateInfo matches
            // the address with =.
            String selection = InfosContract.Infos.ADDRESS + " LIKE ?";
            String[] selectionArgs = {mDevice.hardwareAddress};
            mInfo = mHelper.queryInfo(selection, selectionArgs);
            if (mInfo == null) {
                mInfo = new Info(mDevice.hardwareAddress, 1, 0, 0, 0, 11, 11, 11, Color.WHITE, 8);
                if (mHelper == null) {
                    disconnect();
                    onDisconnected(22);
                } else {
                    mHelper.insertInfo(mInfo);
                }
            }
        }
    }

    /**
     * Closing drops mInfo as well; the next connectInternal reloads it from the row, which every
     * write has already persisted.
     */
    @Override
    public void disconnectInternal() {
        super.disconnectInternal();

        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
            mInfo = null;
        }
    }

    /**
     * Ignores callbacks for other devices and failed discoveries. Scans every service, and finding
     * SERVICE_LEDE_US switches writes to the _US pair; otherwise mUsVersion keeps its previous
     * value.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // make sure this is our target device
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        List<BluetoothGattService> services = gatt.getServices();
        if (services != null) {
            for (BluetoothGattService service : services) {
                if (Protocol.SERVICE_LEDE_US.equals(service.getUuid().toString())) {
                    mUsVersion = true;
                }
            }
        }
    }

    /**
     * Answers each property from mInfo via onRead without a GATT read; an unrecognised property
     * produces no callback.
     */
    @Override
    public void readInternal(String property) {
        if (mBluetoothGattManager == null) {
            return;
        }

        long remaining;

        if ("power_state".equals(property)) {
            ensureLightState();
            onRead("power_state", mInfo.lightState);
        } else if ("light_mode".equals(property)) {
            onRead("light_mode", mInfo.lightMode);
        } else if ("timer_on_delay".equals(property)) {
            // Remaining delay in milliseconds, clamped to 0 when no timer is set or it has passed.
            // Example: alarmOn = now + 90000 reads 90000.
            remaining = mInfo.alarmOn - System.currentTimeMillis();
            onRead("timer_on_delay",
                    (int) (remaining > 0 ? remaining : 0));
        } else if ("timer_off_delay".equals(property)) {
            remaining = mInfo.alarmOff - System.currentTimeMillis();
            onRead("timer_off_delay",
                    (int) (remaining > 0 ? remaining : 0));
        } else if ("white_brightness".equals(property)) {
            // Stored levels are mapped to progress with the same bounds, 2 and 11, that
            // writeInternal passes to progressToValue.
            onRead("white_brightness",
                    MathUtils.valueToProgress(mInfo.whiteBrightness, 2, 11));
        } else if ("white_temperature".equals(property)) {
            onRead("white_temperature",
                    MathUtils.valueToProgress(mInfo.whiteTemperature, 2, 11));
        } else if ("color_brightness".equals(property)) {
            onRead("color_brightness",
                    MathUtils.valueToProgress(mInfo.colorBrightness, 2, 11));
        } else if ("color".equals(property)) {
            onRead("color", mInfo.color);
        } else if ("color_sequence_preset".equals(property)) {
            onRead("color_sequence_preset", mInfo.colorSequence);
        }
    }

    /**
     * values[0] is cast to int, so callers must pass an Integer. Each handled branch updates
     * mInfo, persists it, then sends a packet; an unrecognised property returns before onWrite is
     * scheduled.
     */
    @Override
    public void writeInternal(final String property, final Object... values) {
        if (mBluetoothGattManager == null) {
            return;
        }

        if ("power_state".equals(property)) {
            int val = (int) values[0];
            mInfo.lightState = val;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getPowerStateValue(val));
        } else if ("light_mode".equals(property)) {
            int val = (int) values[0];
            mInfo.lightMode = val;
            mHelper.updateInfo(mInfo);
            // Mode 1 sends Color.WHITE; any other mode sends colour 0, which getColorValue encodes
            // with mode byte 0x02 and zero RGB.
            writeCharacteristic(Protocol.getColorValue(val == 1 ? Color.WHITE : 0));
        } else if ("timer_on_delay".equals(property)) {
            int val = (int) values[0];
            if (val > 0) {
                // Stored as an absolute deadline so readInternal can compute what remains and
                // ensureLightState can apply it later. The device gets only the deadline's minute
                // and hour, so seconds are dropped. Example: 10:15:40 plus 600000 ms gives
                // 10:25:40, and the packet carries 25 and 10.
                mInfo.alarmOn = System.currentTimeMillis() + val;
                mHelper.updateInfo(mInfo);

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mInfo.alarmOn);
                // Alarm type 1 marks the on-timer; getAlarmValue encodes it as byte 0x01.
                writeCharacteristic(Protocol.getAlarmValue(1, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY)));
            } else {
                mInfo.alarmOn = 0;
                mHelper.updateInfo(mInfo);
                // A delay of zero or less cancels the timer; -1 minutes and hours become 0xFF
                // bytes in the alarm packet.
                writeCharacteristic(Protocol.getAlarmValue(1, -1, -1));
            }
        } else if ("timer_off_delay".equals(property)) {
            int val = (int) values[0];
            if (val > 0) {
                mInfo.alarmOff = System.currentTimeMillis() + val;
                mHelper.updateInfo(mInfo);

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mInfo.alarmOff);
                // Type 0 marks the off-timer; getAlarmValue encodes any type other than 1 as byte
                // 0x02.
                writeCharacteristic(Protocol.getAlarmValue(0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY)));
            } else {
                mInfo.alarmOff = 0;
                mHelper.updateInfo(mInfo);
                writeCharacteristic(Protocol.getAlarmValue(0, -1, -1));
            }
        } else if ("white_brightness".equals(property)) {
            // The slider progress is converted to the device level once, and that converted level
            // is both stored and sent.
            int value = MathUtils.progressToValue((int) values[0], 2, 11);
            mInfo.whiteBrightness = value;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getBrightnessValue(value));
        } else if ("white_temperature".equals(property)) {
            int value = MathUtils.progressToValue((int) values[0], 2, 11);
            // Setting temperature switches the stored mode to 0 and sends colour 0 before the
            // temperature packet; the two writes are issued back to back.
            mInfo.lightMode = 0;
            mInfo.whiteTemperature = value;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getColorValue(0));
            writeCharacteristic(Protocol.getTemperatureValue(value));
        } else if ("color_brightness".equals(property)) {
            int value = MathUtils.progressToValue((int) values[0], 2, 11);
            mInfo.colorBrightness = value;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getBrightnessValue(value));
        } else if ("color".equals(property)) {
            int value = (int) values[0];
            // Picking a colour or a colour sequence switches the stored mode to 1, which
            // light_mode reads then report.
            mInfo.lightMode = 1;
            mInfo.color = value;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getColorValue(value));
        } else if ("color_sequence_preset".equals(property)) {
            int value = (int) values[0];
            mInfo.lightMode = 1;
            mInfo.colorSequence = value;
            mHelper.updateInfo(mInfo);
            writeCharacteristic(Protocol.getColorSequenceValue(value));
        } else {
            return;
        }

        // onWrite receives the caller's original values, not the converted level; no write result
        // is checked before reporting.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onWrite(property, values);
            }
        }, WRITE_DELAY);
    }

    /**
     * Subscriptions are accepted but do nothing, so no property is ever pushed from the device.
     */
    @Override
    public void subscribeInternal(String property) {
    }

    @Override
    public void unsubscribeInternal(String property) {
    }

    /**
     * Database info
     */
    private static class Info {

        /**
         * In-memory copy of one table row; every field maps to one column in InfosContract.Infos.
         */
        public String address;
        public int lightState;
        public int lightMode;
        /**
         * Epoch milliseconds of the pending on-timer, or 0 when none is set.
         */
        public long alarmOn;
        /**
         * Epoch milliseconds of the pending off-timer, or 0 when none is set.
         */
        public long alarmOff;
        public int whiteBrightness;
        public int whiteTemperature;
        public int colorBrightness;
        public int color;
        public int colorSequence;

        public Info(String address, int lightState, int lightMode, long alarmOn,
                long alarmOff, int whiteBrightness, int whiteTemperature, int colorBrightness,
                int color, int colorSequence) {
            super();
            this.address = address;
            this.lightState = lightState;
            this.lightMode = lightMode;
            this.alarmOn = alarmOn;
            this.alarmOff = alarmOff;
            this.whiteBrightness = whiteBrightness;
            this.whiteTemperature = whiteTemperature;
            this.colorBrightness = colorBrightness;
            this.color = color;
            this.colorSequence = colorSequence;
        }

        /**
         * Looks up columns by name, so the cursor must contain every column listed in queryInfo's
         * projection; getColumnIndex returns -1 for a missing one.
         */
        public Info(Cursor c) {
            address = c.getString(c.getColumnIndex(InfosContract.Infos.ADDRESS));
            lightState = c.getInt(c.getColumnIndex(InfosContract.Infos.LIGHT_STATE));
            lightMode = c.getInt(c.getColumnIndex(InfosContract.Infos.LIGHT_MODE));
            alarmOn = c.getLong(c.getColumnIndex(InfosContract.Infos.ALARM_ON));
            alarmOff = c.getLong(c.getColumnIndex(InfosContract.Infos.ALARM_OFF));
            whiteBrightness = c.getInt(c.getColumnIndex(InfosContract.Infos.WHITE_BRIGHTNESS));
            whiteTemperature = c.getInt(c.getColumnIndex(InfosContract.Infos.WHITE_TEMPERATURE));
            colorBrightness = c.getInt(c.getColumnIndex(InfosContract.Infos.COLOR_BRIGHTNESS));
            color = c.getInt(c.getColumnIndex(InfosContract.Infos.COLOR));
            colorSequence = c.getInt(c.getColumnIndex(InfosContract.Infos.COLOR_SEQUENCE));
        }
    }

    /**
     * Column and table names shared by the SQL strings, ContentValues keys and the cursor reads.
     */
    static class InfosContract {

        public InfosContract() {}

        /* Inner class that defines the table contents */
        static class Infos {

            public static final String TABLE_NAME = "infos";

            public static final String ADDRESS = "address";
            public static final String LIGHT_STATE = "lightState";
            public static final String LIGHT_MODE = "lightMode";
            public static final String ALARM_ON = "alarmOn";
            public static final String ALARM_OFF = "alarmOff";
            public static final String WHITE_BRIGHTNESS = "whiteBrightness";
            public static final String WHITE_TEMPERATURE = "whiteTemperature";
            public static final String COLOR_BRIGHTNESS = "colorBrightness";
            public static final String COLOR = "color";
            public static final String COLOR_SEQUENCE = "colorSequence";
        }
    }

    /**
     * Database helper
     */
    private static class InfosDbHelper extends SQLiteOpenHelper {

        /**
         * Any change to this version runs onUpgrade or onDowngrade, both of which drop the table
         * and lose stored state.
         */
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "infos.db";

        /**
         * The table has no key on address: queryInfo reads the first matching row, while
         * updateInfo rewrites every row with that address.
         */
        public static final String SQL_CREATE_LEDES =
                "CREATE TABLE " + InfosContract.Infos.TABLE_NAME + " (" +
                        InfosContract.Infos.ADDRESS + " TEXT," +
                        InfosContract.Infos.LIGHT_STATE + " INTEGER," +
                        InfosContract.Infos.LIGHT_MODE + " INTEGER," +
                        InfosContract.Infos.ALARM_ON + " INTEGER," +
                        InfosContract.Infos.ALARM_OFF + " INTEGER," +
                        InfosContract.Infos.WHITE_BRIGHTNESS + " INTEGER," +
                        InfosContract.Infos.WHITE_TEMPERATURE + " INTEGER," +
                        InfosContract.Infos.COLOR_BRIGHTNESS + " INTEGER," +
                        InfosContract.Infos.COLOR + " INTEGER," +
                        InfosContract.Infos.COLOR_SEQUENCE + " INTEGER" +
                        " )";

        public static final String SQL_DELETE_LEDES =
                "DROP TABLE IF EXISTS " + InfosContract.Infos.TABLE_NAME;

        public InfosDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Returns the new row ID, or -1 if the insert fails.
         */
        public long insertInfo(Info info) {
            // Gets the data repository in write mode
            SQLiteDatabase db = getWritableDatabase();

            // Prepare data
            ContentValues values = new ContentValues();
            values.put(InfosContract.Infos.ADDRESS, info.address);
            values.put(InfosContract.Infos.LIGHT_STATE, info.lightState);
            values.put(InfosContract.Infos.LIGHT_MODE, info.lightMode);
            values.put(InfosContract.Infos.ALARM_ON, info.alarmOn);
            values.put(InfosContract.Infos.ALARM_OFF, info.alarmOff);
            values.put(InfosContract.Infos.WHITE_BRIGHTNESS, info.whiteBrightness);
            values.put(InfosContract.Infos.WHITE_TEMPERATURE, info.whiteTemperature);
            values.put(InfosContract.Infos.COLOR_BRIGHTNESS, info.colorBrightness);
            values.put(InfosContract.Infos.COLOR, info.color);
            values.put(InfosContract.Infos.COLOR_SEQUENCE, info.colorSequence);

            // Insert the new row, returning the row ID of the new row
            return db.insert(InfosContract.Infos.TABLE_NAME, null, values);
        }

        /**
         * Rewrites all columns from info and returns the number of rows changed, which is 0 when
         * no row has this address.
         */
        public int updateInfo(Info info) {
            // New value
            ContentValues values = new ContentValues();
            values.put(InfosContract.Infos.ADDRESS, info.address);
            values.put(InfosContract.Infos.LIGHT_STATE, info.lightState);
            values.put(InfosContract.Infos.LIGHT_MODE, info.lightMode);
            values.put(InfosContract.Infos.ALARM_ON, info.alarmOn);
            values.put(InfosContract.Infos.ALARM_OFF, info.alarmOff);
            values.put(InfosContract.Infos.WHITE_BRIGHTNESS, info.whiteBrightness);
            values.put(InfosContract.Infos.WHITE_TEMPERATURE, info.whiteTemperature);
            values.put(InfosContract.Infos.COLOR_BRIGHTNESS, info.colorBrightness);
            values.put(InfosContract.Infos.COLOR, info.color);
            values.put(InfosContract.Infos.COLOR_SEQUENCE, info.colorSequence);

            // Which row to update, based on the address
            String selection = InfosContract.Infos.ADDRESS + "=?";
            String[] selectionArgs = {String.valueOf(info.address)};

            return getWritableDatabase().update(
                    InfosContract.Infos.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }

        /**
         * Returns null when no row matches, when the database is not open, or when an
         * IllegalStateException is thrown; callers treat null as "create defaults".
         */
        public Info queryInfo(String selection, String[] selectionArgs) {
            String[] projection = {
                    InfosContract.Infos.ADDRESS,
                    InfosContract.Infos.LIGHT_STATE,
                    InfosContract.Infos.LIGHT_MODE,
                    InfosContract.Infos.ALARM_ON,
                    InfosContract.Infos.ALARM_OFF,
                    InfosContract.Infos.WHITE_BRIGHTNESS,
                    InfosContract.Infos.WHITE_TEMPERATURE,
                    InfosContract.Infos.COLOR_BRIGHTNESS,
                    InfosContract.Infos.COLOR,
                    InfosContract.Infos.COLOR_SEQUENCE};

            Info result = null;

            try {
                SQLiteDatabase db = getReadableDatabase();
                if (db.isOpen()) {
                    Cursor c = db.query(
                            InfosContract.Infos.TABLE_NAME,
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null);

                    // Only the first matching row is used.
                    if (c.moveToFirst()) {
                        result = new Info(c);
                    }

                    c.close();
                }
            } catch (IllegalStateException e) {
            }

            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LEDES);
        }

        /**
         * No data is migrated: the table is dropped and recreated empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_LEDES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled exactly like an upgrade, so any version change resets the
            // table.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Protocol layer
     */
    protected static class Protocol {

        /**
         * writeCharacteristic uses the _US service and characteristic when mUsVersion is set,
         * otherwise these two.
         */
        public static final String SERVICE_LEDE = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static final String SERVICE_LEDE_US = "cc628075-6974-4c8f-bd39-c75d7795d032";

        public static final String CHARACTERISTIC_LEDE = "0000fff1-0000-1000-8000-00805f9b34fb";
        public static final String CHARACTERISTIC_LEDE_US = "c50c5daa-5b93-440e-a76f-c035275e60c5";

        /**
         * Five fixed bytes placed right after PACKET_START in every frame and covered by the
         * checksum.
         */
        public static final byte[] PACKET_HEADER = {0x0A, (byte) 0xFC, 0x3A, (byte) 0x86, 0x01};

        public static final byte PACKET_START = (byte) 0xAA;
        public static final byte PACKET_STOP = 0x0D;

        public static final byte COMMAND_POWER_STATE = 0x0A;
        public static final byte COMMAND_COLOR_SEQUENCE = 0x0B;
        public static final byte COMMAND_BRIGHTNESS = 0x0C;
        public static final byte COMMAND_COLOR = 0x0D;
        public static final byte COMMAND_TEMPERATURE = 0x0E;
        public static final byte COMMAND_ALARM = 0x10;

        public static Random sRandom = new Random();

        /**
         * Frame layout is start, header (5), command, data length, data, random byte, checksum,
         * stop, so the size is data length + 11. Example: a 1-byte power payload gives 12 bytes,
         * and the checksum sums indices 1 to 9 (header through random byte) and lands at index 10.
         */
        public static byte[] getValue(byte command, byte[] data) {
            ByteBuffer buffer = ByteBuffer.allocate(1 + PACKET_HEADER.length + 1 + 1 + data.length + 1 + 1 + 1);

            buffer.put(PACKET_START);
            buffer.put(PACKET_HEADER);
            buffer.put(command);
            buffer.put((byte) data.length);
            buffer.put(data);
            // nextInt(0xFF) yields 0 to 254, so repeated identical commands still produce
            // different frames and checksums.
            buffer.put((byte) sRandom.nextInt(0xFF));
            // Called while the checksum and stop slots are still zero; the range excludes
            // PACKET_START and ends just before the checksum slot.
            buffer.put(checksum(buffer.array(), 1, buffer.capacity() - 2));
            buffer.put(PACKET_STOP);

            return buffer.array();
        }

        public static byte[] getPowerStateValue(int value) {
            ByteBuffer buffer = ByteBuffer.allocate(1);

            // Only 1 means on; every other value sends 0x00.
            buffer.put(value == 1 ? (byte) 0x01 : 0x00);

            return getValue(COMMAND_POWER_STATE, buffer.array());
        }

        public static byte[] getBrightnessValue(int value) {
            ByteBuffer buffer = ByteBuffer.allocate(1);

            // The cast keeps the low 8 bits; getTemperatureValue and getColorSequenceValue do the
            // same.
            buffer.put((byte) value);

            return getValue(COMMAND_BRIGHTNESS, buffer.array());
        }

        public static byte[] getTemperatureValue(int value) {
            ByteBuffer buffer = ByteBuffer.allocate(1);

            buffer.put((byte) value);

            return getValue(COMMAND_TEMPERATURE, buffer.array());
        }

        /**
         * Six data bytes: a mode byte (0x02 when value is 0, else 0x01), red, green, blue from the
         * colour int with alpha ignored, then two zero bytes. Example: Color.WHITE gives 01 FF FF
         * FF 00 00.
         */
        public static byte[] getColorValue(int value) {
            ByteBuffer buffer = ByteBuffer.allocate(1 + 3 + 1 + 1);

            buffer.put(value == 0 ? (byte) 0x02 : 0x01);
            buffer.put((byte) Color.red(value));
            buffer.put((byte) Color.green(value));
            buffer.put((byte) Color.blue(value));
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);

            return getValue(COMMAND_COLOR, buffer.array());
        }

        public static byte[] getColorSequenceValue(int value) {
            ByteBuffer buffer = ByteBuffer.allocate(1);

            buffer.put((byte) value);

            return getValue(COMMAND_COLOR_SEQUENCE, buffer.array());
        }

        /**
         * Nine data bytes: 01, 00, the type byte, the phone's current second, minute and hour, 00,
         * then the target minute and hour. The current time is read here, not passed in.
         */
        public static byte[] getAlarmValue(int type, int minutes, int hours) {
            ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1);

            buffer.put((byte) 0x01);
            buffer.put((byte) 0x00);
            buffer.put(type == 1 ? (byte) 0x01 : 0x02);

            Calendar c = Calendar.getInstance();
            buffer.put((byte) c.get(Calendar.SECOND));
            buffer.put((byte) c.get(Calendar.MINUTE));
            buffer.put((byte) c.get(Calendar.HOUR_OF_DAY));

            buffer.put((byte) 0x00);
            buffer.put((byte) minutes);
            buffer.put((byte) hours);

            return getValue(COMMAND_ALARM, buffer.array());
        }

        /**
         * Byte addition wraps modulo 256 and end is exclusive; 0x55 is added last. Example: bytes
         * 0x10 and 0x20 give 0x30 + 0x55 = 0x85.
         */
        public static byte checksum(byte[] data, int start, int end) {
            byte result = 0;
            for (int i = start; i < end; i++) {
                result += data[i];
            }
            result += (byte) 0x55;
            return result;
        }
    }
}
