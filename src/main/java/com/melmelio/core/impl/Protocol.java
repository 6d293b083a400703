/*
 * Builds, encrypts and parses the byte frames exchanged with the mesh devices reached through the
 * service and characteristic UUIDs below, and converts schedule objects to and from their 9-byte
 * wire form. To send, getValue wraps a command byte and its parameters in a 20-byte frame stamped
 * with the shared static sSequenceNumber, and encryptValue then encrypts that frame under a
 * session key. getPairValue builds the pairing request from the network name, password and a
 * random key, and getSessionKey derives the session key from the same inputs plus randomData.
 * encryptValue must run on a frame already built by getValue, because its nonce reads the frame's
 * first three bytes. Received frames go through decryptValue and then getCommand and getData,
 * while getScheduleFromData (with getMeshScheduleFromData for plug schedules) reverses
 * getDataForSchedule.
 */
package com.melmelio.core.impl;

import android.annotation.SuppressLint;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.MathUtils;
import com.telink.crypto.AES;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static, and the only mutable state is sSequenceNumber, which every call to
 * getValue changes.
 */
public class Protocol {

    /**
     * Service UUID in string form; the four characteristic UUIDs below share its prefix and differ
     * only in the last hex digit.
     */
    public static final String SERVICE_TELINK = "00010203-0405-0607-0809-0a0b0c0d1910";

    public static final String CHARACTERISTIC_MESH_LIGHT_STATUS = "00010203-0405-0607-0809-0a0b0c0d1911";
    public static final String CHARACTERISTIC_MESH_LIGHT_COMMAND = "00010203-0405-0607-0809-0a0b0c0d1912";
    public static final String CHARACTERISTIC_MESH_LIGHT_OTA = "00010203-0405-0607-0809-0a0b0c0d1913";
    public static final String CHARACTERISTIC_MESH_LIGHT_PAIR = "00010203-0405-0607-0809-0a0b0c0d1914";

    /**
     * Counter shared by every frame built in the process; getValue increments it before use, so
     * the first frame carries 1, and only its low 24 bits reach the wire.
     */
    public static int sSequenceNumber = 0;

    /**
     * Fills bytes 3 and 4 of every frame built by getValue.
     */
    public static final byte SRC[] = new byte[]{0x00, 0x00};
    /**
     * Fills bytes 8 and 9 of every frame, between the command byte and the parameters.
     */
    public static final byte VENDOR_ID[] = new byte[]{0x60, 0x01};

    public static final byte OPCODE_PAIR_NETWORK_NAME = 0x04;
    public static final byte OPCODE_PAIR_PASS = 0x05;
    public static final byte OPCODE_PAIR_LTK = 0x06;
    public static final byte OPCODE_PAIR_CONFIRM = 0x07;
    /**
     * Written as byte 0 of the 17-byte pairing request built by getPairValue.
     */
    public static final byte OPCODE_ENC_REQ = 0x0C;
    public static final byte OPCODE_ENC_RSP = 0x0D;
    public static final byte OPCODE_ENC_FAIL = 0x0E;

    public static final byte PARAMETER_EXTENDED_COMMANDS = (byte) 0xee;

    public static final byte PARAM_USER_NOTIFY_DEVICE_ADDRESS = 0x00;
    public static final byte PARAM_USER_NOTIFY_SEQUENCE_COLOR_DURATION = 0x01;
    public static final byte PARAM_USER_NOTIFY_SEQUENCE_TRANSITION_DURATION = 0x02;
    public static final byte PARAM_USER_NOTIFY_SIMPLE_SCHEDULE = 0x07;
    public static final byte PARAM_USER_NOTIFY_DAILY_SCHEDULE = 0x08;

    /**
     * Command bytes go at offset 7 of a frame, where getValue writes them and getCommand reads
     * them.
     */
    public static final byte COMMAND_SET_POWER_STATE = (byte) 0xd0;
    public static final byte COMMAND_GET_USER_NOTIFY_SENT = (byte) 0xea;
    public static final byte COMMAND_GET_USER_NOTIFY_RECEIVED = (byte) 0xd8;
    public static final byte COMMAND_GET_STATUS_SENT = (byte) 0xda;
    public static final byte COMMAND_GET_STATUS_RECEIVED = (byte) 0xdb;
    public static final byte COMMAND_GET_DEVICE_ADDRESS = (byte) 0xeb;
    public static final byte COMMAND_SET_COLOR = (byte) 0xe2;
    public static final byte COMMAND_SET_WHITE_TEMPERATURE = (byte) 0xf0;
    public static final byte COMMAND_SET_WHITE_BRIGHTNESS = (byte) 0xf1;
    public static final byte COMMAND_SET_COLOR_BRIGHTNESS = (byte) 0xf2;
    public static final byte COMMAND_SET_COLOR_SEQUENCE_FADE_DURATION = (byte) 0xf6;
    public static final byte COMMAND_SET_COLOR_SEQUENCE_COLOR_DURATION = (byte) 0xf5;
    public static final byte COMMAND_GET_GROUPS_SENT = (byte) 0xdd;
    public static final byte COMMAND_GET_GROUP_RECEIVED = (byte) 0xd4;
    public static final byte COMMAND_GET_SCENES_SENT = (byte) 0xc0;
    public static final byte COMMAND_GET_SCENES_RECEIVED = (byte) 0xc1;
    public static final byte COMMAND_LOAD_SCENE = (byte) 0xef;
    public static final byte COMMAND_STORE_SCENE = (byte) 0xff;

    public static final byte COMMAND_SET_CANDLE_MODE = (byte) 0xc9;

    public static final byte COMMAND_GET_TIME_RECEIVED = (byte) 0xe9;
    public static final byte COMMAND_GET_TIME_SENT = (byte) 0xe8;
    public static final byte COMMAND_SET_TIME = (byte) 0xe4;
    public static final byte COMMAND_GET_ALARMS_RECEIVED = (byte) 0xe7;
    public static final byte COMMAND_GET_ALARMS_SENT = (byte) 0xe6;
    public static final byte COMMAND_SET_ALARM = (byte) 0xe5;

    public static final byte COMMAND_GET_PIR_SETTINGS = (byte) 0x11;
    public static final byte COMMAND_SET_PIR_SETTINGS = (byte) 0x00;
    public static final byte COMMAND_GET_PIR_CURRENT_LUMINOSITY = (byte) 0x12;

    public static final byte COMMAND_SET_SCHEDULE = (byte) 0xde;
    /**
     * Holds the same value as COMMAND_SET_POWER_STATE, so a command byte of 0xd0 matches both
     * constants.
     */
    public static final byte COMMAND_MISC = (byte) 0xd0;

    public static final byte COMMAND_SET_DISCO_MODE = (byte) 0x1b;

    public static final byte COMMAND_MISC_2 = (byte) 0xf7;
    public static final byte EXTENDED_COMMAND_RESCUE_PEBBLE = 0x01;
    public static final byte RELAY_TIMES = 0x10;

    public static final byte COMMAND_GET_PLUG_MESH_CURRENT_DATA = (byte) 0x13;
    public static final byte COMMAND_GET_PLUG_MESH_CONSUMPTION_HOURLY = (byte) 0x14;
    public static final byte COMMAND_GET_PLUG_MESH_CONSUMPTION_DAILY = (byte) 0x15;

    public static final byte COMMAND_SET_LED_STATE = (byte) 0x17;
    public static final byte COMMAND_SET_GROUP = (byte) 0xd7;

    //Send
    public static final byte COMMAND_SET_MESH_ADDRESS_SENT = (byte) 0xe0;

    //Receive
    public static final byte COMMAND_SET_MESH_ADDRESS_RECEIVED = (byte) 0xe1;


    public static final byte COMMAND_PLUG_RESET_SEQUENCE = (byte) 0x1c;

    public static final byte COMMAND_GET_PLUG_MESH_SCHEDULE = (byte) 0x16;

    public static final byte COMMAND_KICK_OUT = (byte) 0xe3;

    public static final byte EXTENDED_COMMAND_SET_ALL_GROUPS = 0x12;

    public static final byte COMMAND_SET_LIGHT_MODE = (byte) 0x33;

    public static final byte COMMAND_NOTIFICATION_RECEIVED = (byte) 0xdc;

    public static final byte COMMAND_SET_COLOR_SEQUENCE_PRESET = (byte) 0xc8;


    /**
     * Reads offset 7, the command slot in the getValue layout; pkt must be at least 8 bytes long.
     */
    public static byte getCommand(byte[] pkt) {
        return pkt[7];
    }


    /**
     * Returns everything after the sequence, source, destination, command and vendor id bytes, so
     * a 20-byte frame gives 10 bytes. A pkt shorter than 10 bytes makes the array size negative
     * and throws NegativeArraySizeException.
     */
    public static byte[] getData(byte[] pkt) {
        byte[] data = new byte[pkt.length - 10];
        System.arraycopy(pkt, 10, data, 0, data.length);
        return data;
    }


    public static byte[] getValue(short dest, byte command, byte[] params) {
        // The mesh destination is sent low byte first, so dest 0x0102 becomes {0x02, 0x01}.
        byte[] d = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(dest).array();
        return getValue(d, command, params);
    }


    // Packet: sequence number (3 bytes), source, destination, command, vendor id, parameters
    public static byte[] getValue(byte[] dest, byte command, byte[] params) {
        // Incrementing before the frame is built keeps every frame's number distinct from the
        // previous one, even across calls that pass different destinations.
        sSequenceNumber++;

        // Frames are fixed at 20 bytes, and slots that are not written stay zero. With a 2-byte
        // dest, 10 bytes remain for params, and longer params make ByteBuffer.put throw
        // BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(20);
        int n = sSequenceNumber;

        // The sequence number is written low byte first, so n = 0x012345 gives 45 23 01, and bits
        // above 23 are dropped.
        b.put((byte) (n & 0xff));
        b.put((byte) ((n >> 8) & 0xff));
        b.put((byte) ((n >> 16) & 0xff));
        b.put(SRC);
        b.put(dest);
        b.put(command);
        b.put(VENDOR_ID);
        b.put(params);

        return b.array();
    }


    /**
     * Builds the pairing request: opcode 0x0C, the 8 random bytes, then 8 bytes taken from AES
     * over name XOR password. The key for that AES step is randomKey extended to 16 bytes.
     */
    public static byte[] getPairValue(byte[] networkName, byte[] password, byte[] randomKey) {
        byte[] keyPair = ByteUtils.xor(networkName, password);
        // Arrays.copyOf fills the missing bytes with zeros, so an 8-byte randomKey becomes a
        // 16-byte AES key whose last 8 bytes are zero.
        byte[] localKey = Arrays.copyOf(randomKey, 16);
        byte[] key2Pair = encrypt(localKey, keyPair);


        // Layout: index 0 opcode, 1..8 randomKey, 9..16 the first 8 bytes of the reversed
        // ciphertext. A randomKey longer than 8 bytes has its tail overwritten by the ciphertext
        // copy, and one longer than 16 bytes throws.
        byte[] value = new byte[17];
        value[0] = OPCODE_ENC_REQ;
        System.arraycopy(randomKey, 0, value, 1, randomKey.length);
        System.arraycopy(ByteUtils.reverse(key2Pair), 0, value, 9, 8);

        return value;
    }


    /**
     * Derives the session key by encrypting randomKey followed by randomData under name XOR
     * password, then passes the result through ByteUtils.reverse. encryptValue and decryptValue
     * expect the key this method returns.
     */
    public static byte[] getSessionKey(byte[] networkName, byte[] password, byte[] randomKey, byte[] randomData) {


        byte[] ez_sk = ByteUtils.xor(networkName, password);

        // A 16-byte block with randomKey in bytes 0..7 and randomData in bytes 8..15. Each input
        // is expected to be at most 8 bytes; a longer randomKey is overwritten by randomData, and
        // a longer randomData overflows the block and throws.
        byte[] buffer = new byte[16];
        System.arraycopy(randomKey, 0, buffer, 0, randomKey.length);
        System.arraycopy(randomData, 0, buffer, 8, randomData.length);

        byte[] key = encrypt(ez_sk, buffer);
        // encrypt returns its output without undoing its input conversion, so the key is passed
        // through reverse here before use.
        return ByteUtils.reverse(key);
    }


    /**
     * Decrypts a received frame with the session key; the device address string is converted with
     * HardwareUtils.getAddress and reversed before its bytes go into the nonce.
     */
    public static byte[] decryptValue(String address, byte[] key, byte[] data) {
        byte[] a = ByteUtils.reverse(HardwareUtils.getAddress(address));

        // Nonce: 3 address bytes followed by the first 5 bytes of the packet
        byte[] iv = new byte[8];
        System.arraycopy(a, 0, iv, 0, 3);
        // In the getValue layout these five bytes are the three sequence bytes and the two source
        // bytes, which stay readable in the frame passed to AES.decryptCmd.
        System.arraycopy(data, 0, iv, 3, 5);

        return AES.decryptCmd(data, iv, key);
    }


    /**
     * Encrypts a frame built by getValue for the device at address, using the key from
     * getSessionKey.
     */
    public static byte[] encryptValue(String address, byte[] sessionKey, byte[] command) {
        byte[] a = ByteUtils.reverse(HardwareUtils.getAddress(address));

        // Nonce: 4 address bytes, 0x01, then the 3 sequence number bytes of the packet
        byte[] iv = new byte[8];
        System.arraycopy(a, 0, iv, 0, 4);
        iv[4] = 0x01;
        // Copies the frame's three sequence-number bytes, so each frame gets a distinct nonce as
        // long as sSequenceNumber keeps changing.
        System.arraycopy(command, 0, iv, 5, 3);

        return AES.encryptCmd(command, iv, sessionKey);
    }


    /**
     * Runs single-block AES with both key and data passed through ByteUtils.reverse first. The
     * output is returned as the cipher produced it, and callers reverse it themselves where
     * needed.
     */
    @SuppressLint("GetInstance")
    public static byte[] encrypt(byte[] key, byte[] data) {
        byte[] keyConv = ByteUtils.reverse(key);
        byte[] dataConv = ByteUtils.reverse(data);

        try {
            SecretKeySpec sKeySpec = new SecretKeySpec(keyConv, "AES");
            // NoPadding requires the data length to be a multiple of 16, and the key must be 16,
            // 24 or 32 bytes long, otherwise init or doFinal throws.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);

            return cipher.doFinal(dataConv);
        } catch (Exception ex) {
            // On any exception, such as a bad key or data length, the converted plaintext comes
            // back in place of ciphertext, with no signal to the caller.
            return dataConv;
        }
    }


    /**
     * Decodes one 9-byte schedule record and returns a ScheduleTimer, Nightlight, Program,
     * DawnSimulator, PresenceSimulator, or PlugSchedule object, the boxed index for type 0, or
     * null. Type 4 records go to getMeshScheduleFromData. Every other type first fills its own
     * fields and then shares the brightness and colour decoding of bytes 6..8.
     */
    public static Object getScheduleFromData(byte[] data) {
        boolean enabled = false;
        boolean[] daysOfWeek = new boolean[]{false, false, false, false, false, false, false};
        Hour startHour = new Hour(0, 0);
        Hour endHour = new Hour(0, 0);
        boolean end = true;
        int dawnDuration = 0;
        boolean turnOn = true;
        boolean randomSchedule = false;
        boolean timerDeviceOn = true;
        int timeout = 0;
        int timeoutTimer = 0;
        int mode = -1;

        boolean[] presenceSchedule = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};


        // Byte 0 holds the type in bits 0..2 and the index in bits 3..7, matching data[0] = option
        // + (index << 3) in getDataForSchedule. For example, 0x41 gives option 1 and index 8, a
        // nightlight, and 0x79 gives option 1 and index 15, a program.
        int option = ByteUtils.getValueFromBitToBit(data[0], 0, 3);
        int index = ByteUtils.getValueFromBitToBit(data[0], 3, 5);


        if (option != TYPE_PLUG_MESH_SCHEDULE) {

            // Timer record: byte 1 holds flags, bytes 2..3 hold timeout low byte first, and bytes
            // 4..5 hold timeoutTimer. For example, 0x2C 0x01 decodes to 300.
            if (option == TYPE_TIMER) {
                enabled = ByteUtils.getBitInByte(data[1], 0);

                turnOn = !ByteUtils.getBitInByte(data[1], 2);

                timeout = ByteUtils.getValueFromBitToBit(data[2], 0, 8);
                timeout += ByteUtils.getValueFromBitToBit(data[3], 0, 8) << 8;

                timeoutTimer = ByteUtils.getValueFromBitToBit(data[4], 0, 8);
                timeoutTimer += ByteUtils.getValueFromBitToBit(data[5], 0, 8) << 8;

            } else if (option != 0) {
                // Bits 0..6 of byte 1 become the seven weekday flags in bit order, and bit 7 is an
                // inverted enabled flag, so a cleared bit means enabled.
                daysOfWeek = new boolean[]{
                        ByteUtils.getBitInByte(data[1], 0),
                        ByteUtils.getBitInByte(data[1], 1),
                        ByteUtils.getBitInByte(data[1], 2),
                        ByteUtils.getBitInByte(data[1], 3),
                        ByteUtils.getBitInByte(data[1], 4),
                        ByteUtils.getBitInByte(data[1], 5),
                        ByteUtils.getBitInByte(data[1], 6)
                };

                enabled = !ByteUtils.getBitInByte(data[1], 7);

                if (option == TYPE_NIGHTLIGHT) {

                    // The hour takes bits 1..5 of byte 2. The minute's low 2 bits are bits 6..7 of
                    // byte 2 and its high 4 bits are bits 0..3 of byte 3, so for 45 the low part 1
                    // plus the high part 11 << 2 gives 45.
                    int sh = ByteUtils.getValueFromBitToBit(data[2], 1, 5);
                    int sm = ByteUtils.getValueFromBitToBit(data[2], 6, 2) + (ByteUtils.getValueFromBitToBit(data[3], 0, 4) << 2);

                    startHour = new Hour(sh, sm);

                    int delay = 0;
                    // Only the nightlight index stores a 12-bit duration (4 bits in byte 3 and 8
                    // in byte 4); for a program the delay stays 0.
                    if (index == INDEX_NIGHTLIGHT) {
                        delay = ByteUtils.getValueFromBitToBit(data[3], 4, 4);
                        delay += ByteUtils.getValueFromBitToBit(data[4], 0, 8) << 4;
                    }

                    endHour = DateUtils.delayToHour(startHour, delay);

                    // Nightlight and program records keep the lighting mode in bits 2..3 of byte
                    // 5, and a program uses bit 0 of the same byte as an inverted turn-on flag.
                    mode = ByteUtils.getValueFromBitToBit(data[5], 2, 2);

                    if (index == INDEX_PROGRAM) {
                        timerDeviceOn = !ByteUtils.getBitInByte(data[5], 0);
                    }
                } else if (option == TYPE_DAWN_SIMULATOR) {
                    int sh = ByteUtils.getValueFromBitToBit(data[2], 1, 5);
                    int sm = ByteUtils.getValueFromBitToBit(data[2], 6, 2) + (ByteUtils.getValueFromBitToBit(data[3], 0, 4) << 2);

                    // The dawn duration field has 11 bits, because bit 7 of byte 4 carries the end
                    // flag instead.
                    int delay = ByteUtils.getValueFromBitToBit(data[3], 4, 4);
                    delay += ByteUtils.getValueFromBitToBit(data[4], 0, 7) << 4;

                    end = ByteUtils.getBitInByte(data[4], 7);

                    mode = ByteUtils.getValueFromBitToBit(data[5], 0, 2);

                    // Bits 2..7 of byte 5 limit the dawn duration to 0..63.
                    dawnDuration = ByteUtils.getValueFromBitToBit(data[5], 2, 6);

                    // The record stores the moment the dawn begins, so the duration is added back
                    // to recover the chosen time. For example, stored 6:30 with a 30-minute dawn
                    // gives a startHour of 7:00, and Calendar wraps past midnight.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, sh);
                    calendar.set(Calendar.MINUTE, sm);
                    calendar.add(Calendar.MINUTE, dawnDuration);

                    startHour = new Hour(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    // The stored delay counts from the stored start, so the dawn duration is
                    // subtracted to measure it from the recovered start.
                    endHour = DateUtils.delayToHour(startHour, delay - dawnDuration);
                } else if (option == TYPE_PRESENCE_SIMULATOR) {
                    // Bit 5 of byte 2 is the random flag and bits 6..7 are the mode. Bytes 3..5
                    // give 24 flags, where flag i*8+j is bit j of byte 3+i.
                    randomSchedule = ByteUtils.getBitInByte(data[2], 5);
                    mode = ByteUtils.getValueFromBitToBit(data[2], 6, 2);

                    for (int i = 0; i < 3; i++)
                        for (int j = 0; j < 8; j++)
                            presenceSchedule[i * 8 + j] = ByteUtils.getBitInByte(data[3 + i], j);
                }
            }
        } else {
            return getMeshScheduleFromData(data);
        }


        // Timers and type 0 keep mode at -1, so bytes 6..8 are read only for records that carry a
        // lighting mode. Mode 0 needs at least 8 bytes, and modes 1 and 2 need 9.
        Object settings = null;
        int brightness = 0;

        if (mode == 0) {
            // In mode 0, byte 6 is scaled from 1..127 and byte 7 from 0..127 by
            // MathUtils.valueToProgress, and byte 7 comes back as an Integer.
            brightness = MathUtils.valueToProgress(data[6] & 0xff, 1, 127);
            settings = MathUtils.valueToProgress(data[7] & 0xff, 0, 127);

        } else if (mode == 1) {
            brightness = MathUtils.valueToProgress(data[6] & 0xff, 10, 100);

            // Bits 0..6 of byte 7 give th, which becomes th / 100 in the array. wh has 9 bits: its
            // lowest bit is bit 7 of byte 7 and the rest is byte 8. For example, byte 7 bit 7 = 0
            // and byte 8 = 150 give 300.
            int th = ByteUtils.getValueFromBitToBit(data[7], 0, 7);
            int wh = ByteUtils.getValueFromBitToBit(data[7], 7, 1);
            wh += ByteUtils.getValueFromBitToBit(data[8], 0, 8) << 1;

            settings = new float[]{wh, th / 100f, 1f};
        } else if (mode == 2) {
            brightness = MathUtils.valueToProgress(data[6] & 0xff, 10, 100);

            // Codes 1..6 map to preset numbers 1, 4, 2, 6, 3, 5, and code 0 or any other code
            // gives the all-colours sequence with preset 12. getDataForSchedule maps the presets
            // back to the same codes.
            int colorSequence = ByteUtils.getValueFromBitToBit(data[7], 0, 4);

            Sequence seq;

            if (colorSequence == 1) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_RED, 1);
            } else if (colorSequence == 2) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4);
            } else if (colorSequence == 3) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2);
            } else if (colorSequence == 4) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6);
            } else if (colorSequence == 5) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3);
            } else if (colorSequence == 6) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5);
            } else if (colorSequence == 0) {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12);
            } else {
                seq = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12);
            }

            // The fade field has 5 bits, bits 4..7 of byte 7 plus bit 0 of byte 8, in steps of
            // 100, so at most 3100. The colour field has 7 bits in steps of 100, so at most 12700.
            seq.fadeDuration = (ByteUtils.getValueFromBitToBit(data[7], 4, 4) + (ByteUtils.getValueFromBitToBit(data[8], 0, 1) << 4)) * 100;
            seq.colorDuration = ByteUtils.getValueFromBitToBit(data[8], 1, 7) * 100;

            settings = seq;
        }

        if (option == 0) {
            return index;
        } else if (option == TYPE_TIMER) {
            // A zero second timeout means the device stored no running timer, so the record is
            // reported as disabled, with the first timeout reused.
            if (timeoutTimer == 0) {
                timeoutTimer = timeout;
                enabled = false;
            }
            return new ScheduleTimer(enabled, timeout, daysOfWeek, turnOn, timeoutTimer);
        } else if (option == TYPE_NIGHTLIGHT) {
            // Type 1 carries both nightlights and programs, and only the index tells them apart;
            // any other index yields null.
            if (index == INDEX_NIGHTLIGHT) {
                return new Nightlight(enabled, startHour, endHour, daysOfWeek, mode, settings, brightness);
            } else if (index == INDEX_PROGRAM) {
                return new Program(enabled, startHour, daysOfWeek, timerDeviceOn, mode, settings, brightness);
            } else {
                return null;
            }
        } else if (option == TYPE_DAWN_SIMULATOR) {
            return new DawnSimulator(enabled, startHour, endHour, end, dawnDuration, daysOfWeek, mode, settings, brightness);
        } else if (option == TYPE_PRESENCE_SIMULATOR) {
            return new PresenceSimulator(enabled, presenceSchedule, randomSchedule, daysOfWeek, mode, settings, brightness);
        }

        // Types 5 and 7 reach here after their day bits are parsed, and the method returns null
        // for them.
        return null;
    }


    /**
     * Decodes a plug schedule, reading weekdays and enabled the same way as the other types. The
     * record holds a start time in bytes 2..3 and a stop time in bytes 3..4, and either time can
     * be the sentinel 31:63.
     */
    public static PlugSchedule getMeshScheduleFromData(byte[] data) {
        boolean[] daysOfWeek = new boolean[]{false, false, false, false, false, false, false};

        int option = ByteUtils.getValueFromBitToBit(data[0], 0, 3);
        int index = ByteUtils.getValueFromBitToBit(data[0], 3, 5);

        daysOfWeek = new boolean[]{
                ByteUtils.getBitInByte(data[1], 0),
                ByteUtils.getBitInByte(data[1], 1),
                ByteUtils.getBitInByte(data[1], 2),
                ByteUtils.getBitInByte(data[1], 3),
                ByteUtils.getBitInByte(data[1], 4),
                ByteUtils.getBitInByte(data[1], 5),
                ByteUtils.getBitInByte(data[1], 6)
        };

        boolean enabled = !ByteUtils.getBitInByte(data[1], 7);

        // The start hour is bits 0..4 of byte 2. The start minute's low 3 bits are bits 5..7 of
        // byte 2 and its high 3 bits are bits 0..2 of byte 3, so 6 + (3 << 3) = 30.
        int startHourOfDay = ByteUtils.getValueFromBitToBit(data[2], 0, 5);
        int startMinute = ByteUtils.getValueFromBitToBit(data[2], 5, 3) + (ByteUtils.getValueFromBitToBit(data[3], 0, 3) << 3);
        Hour startTime = new Hour(startHourOfDay, startMinute);
        // All bits set means the time is not used
        boolean startOn = startHourOfDay != 31 || startMinute != 63;

        // The stop hour is bits 3..7 of byte 3 and the stop minute is bits 0..5 of byte 4; all of
        // these bits set (31 and 63) marks the stop time as unused.
        int stopHourOfDay = ByteUtils.getValueFromBitToBit(data[3], 3, 5);
        int stopMinute = ByteUtils.getValueFromBitToBit(data[4], 0, 6);
        Hour stopTime = new Hour(stopHourOfDay, stopMinute);
        boolean stopOn = stopHourOfDay != 31 || stopMinute != 63;

        return new PlugSchedule(enabled, startTime, stopTime, daysOfWeek, index, startOn, stopOn);
    }


    /**
     * Indexes go in bits 3..7 of byte 0, so each must be in 0..31; the timer and presence
     * simulator both use 0.
     */
    public static final int INDEX_TIMER = 0;
    public static final int INDEX_DAWN_SIMULATOR = 1;
    public static final int INDEX_NIGHTLIGHT = 8;
    public static final int INDEX_PROGRAM = 15;
    public static final int INDEX_PRESENCE_SIMULATOR = 0;


    /**
     * Types go in bits 0..2 of byte 0 and select the branches in both the encoder and the decoder;
     * type 0 is decoded as the bare index.
     */
    public static final int TYPE_TIMER = 0x03;
    public static final int TYPE_NIGHTLIGHT = 0x01;
    public static final int TYPE_DAWN_SIMULATOR = 0x02;
    public static final int TYPE_PLUG_MESH_SCHEDULE = 0x04;
    public static final int TYPE_PRESENCE_SIMULATOR = 0x06;


    /**
     * Encodes a schedule object into the 9-byte record that getScheduleFromData reads. The method
     * first collects fields per subclass, then writes byte 0, then the type-specific bytes 1..5,
     * and finally the mode-dependent bytes 6..8. Bytes it does not set stay zero.
     */
    public static byte[] getDataForSchedule(Object schedule) {
        byte[] data = new byte[9];

        boolean enabled = false;
        boolean[] daysOfWeek = new boolean[]{false, false, false, false, false, false, false};

        Hour startHour = new Hour(0, 0);
        Hour stopHour = new Hour(0, 0);
        boolean end = true;
        int delay = 0;
        int dawnDuration = 0;
        boolean randomSchedule = false;
        boolean[] presenceSchedule = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

        int mode = -1;
        int settingsColor = 0;
        Object color = null;

        int option = 0;

        boolean turnOn = false;
        boolean timerEnd = true;
        boolean timerDeviceOn = true;
        boolean startOn = true;
        boolean stopOn = true;
        int timeoutTimer = 0;
        int index = INDEX_TIMER;


        // Timers are handled first and leave mode at -1, so bytes 6..8 stay zero.
        if (schedule instanceof ScheduleTimer) {
            ScheduleTimer timer = (ScheduleTimer) schedule;
            enabled = timer.enabled;
            option = TYPE_TIMER;
            timerEnd = true;
            turnOn = timer.turnOn;
            timeoutTimer = timer.timeout;

        } else {
            // Any object that is neither a ScheduleTimer nor a Schedule throws ClassCastException
            // here.
            Schedule sch = (Schedule) schedule;
            enabled = sch.enabled;
            daysOfWeek = sch.daysOfWeek;

            mode = sch.mode;
            settingsColor = sch.brightness;
            color = sch.scene;

            if (schedule instanceof Nightlight) {


                Nightlight nightlight = (Nightlight) sch;
                startHour = nightlight.startTime;

                option = TYPE_NIGHTLIGHT;
                index = INDEX_NIGHTLIGHT;
                // The nightlight duration is stored as minutes from start to end in a 12-bit
                // field, so it holds 0..4095.
                delay = DateUtils.delay(startHour, nightlight.endTime);


            } else if (schedule instanceof DawnSimulator) {
                DawnSimulator dawnSimulator = (DawnSimulator) sch;

                Hour start = dawnSimulator.startTime;
                end = dawnSimulator.endOn;
                option = TYPE_DAWN_SIMULATOR;

                dawnDuration = dawnSimulator.dawnDuration;
                // The device starts the dawn ahead of the chosen time
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, start.hourOfDay);
                c.set(Calendar.MINUTE, start.minute);
                // The stored start is the moment the dawn begins; for example, a 7:00 alarm with a
                // 30-minute dawn is stored as 6:30. Calendar wraps before midnight, so 0:10 minus
                // 30 minutes gives 23:40.
                c.add(Calendar.MINUTE, -dawnDuration);

                startHour = new Hour(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

                // With end set, the delay equals the dawn duration. Otherwise it runs from the
                // shifted start to endTime, which is what the decoder expects when it subtracts
                // the duration again.
                delay = end ? dawnDuration : DateUtils.delay(startHour, dawnSimulator.endTime);
                index = INDEX_DAWN_SIMULATOR;
            } else if (schedule instanceof PresenceSimulator) {
                PresenceSimulator presenceSimulator = (PresenceSimulator) sch;
                option = TYPE_PRESENCE_SIMULATOR;
                randomSchedule = presenceSimulator.randomSchedule;
                presenceSchedule = presenceSimulator.schedule;

            } else if (schedule instanceof Program) {
                Program program = (Program) sch;
                startHour = program.startTime;

                // Programs share the nightlight type and are told apart only by index 15.
                option = TYPE_NIGHTLIGHT;

                index = INDEX_PROGRAM;
                timerDeviceOn = program.turnOn;
                // timerEnd lands in bit 0 of byte 2 for both type 1 and type 2 records. It stays
                // true except for a program whose turnOn flag is set.
                timerEnd = !program.turnOn;
            } else if (schedule instanceof ScheduleTimer) {
                ScheduleTimer timer = (ScheduleTimer) schedule;
                option = TYPE_TIMER;
                delay = timer.timeout;
                timerDeviceOn = timer.turnOn;
                timerEnd = !timer.turnOn;
            } else {
                if (schedule instanceof PlugSchedule) {
                    PlugSchedule pSchedule = (PlugSchedule) schedule;
                    // The plug index comes from the object, and the 31:63 sentinel is written for
                    // any time whose on-flag is false.
                    index = pSchedule.index;

                    option = TYPE_PLUG_MESH_SCHEDULE;
                    startOn = pSchedule.startOn;
                    stopOn = pSchedule.stopOn;

                    if (pSchedule.startTime != null) {
                        startHour = pSchedule.startTime;
                    }
                    if (pSchedule.stopTime != null) {
                        stopHour = pSchedule.stopTime;
                    }
                }
            }
        }

        // The index is shifted past the 3 type bits; for example, a nightlight gives 1 + (8 << 3)
        // = 0x41.
        data[0] = (byte) (option + (index << 3));

        if (option == TYPE_TIMER) {
            // bit 0: enabled, bit 1: always set, bit 2: turn off
            data[1] = ByteUtils.setBitInByte(data[1], 0, enabled);
            data[1] = ByteUtils.setBitInByte(data[1], 1, true);
            data[1] = ByteUtils.setBitInByte(data[1], 2, !turnOn);

            // The same 16-bit timeout goes into both pairs, so the decoder sees a nonzero second
            // value unless the timeout is 0. For example, 300 becomes 0x2C 0x01 in each pair.
            data[2] = ByteUtils.setValueFromBitToBit(data[2], 0, 8, timeoutTimer, 0);
            data[3] = ByteUtils.setValueFromBitToBit(data[3], 0, 8, timeoutTimer, 8);

            data[4] = ByteUtils.setValueFromBitToBit(data[4], 0, 8, timeoutTimer, 0);
            data[5] = ByteUtils.setValueFromBitToBit(data[5], 0, 8, timeoutTimer, 8);

        } else {
            data[1] = ByteUtils.setBitInByte(data[1], 0, daysOfWeek[0]);
            data[1] = ByteUtils.setBitInByte(data[1], 1, daysOfWeek[1]);
            data[1] = ByteUtils.setBitInByte(data[1], 2, daysOfWeek[2]);
            data[1] = ByteUtils.setBitInByte(data[1], 3, daysOfWeek[3]);
            data[1] = ByteUtils.setBitInByte(data[1], 4, daysOfWeek[4]);
            data[1] = ByteUtils.setBitInByte(data[1], 5, daysOfWeek[5]);
            data[1] = ByteUtils.setBitInByte(data[1], 6, daysOfWeek[6]);
            // The bit is inverted to match the decoder, which treats a cleared bit 7 as enabled.
            data[1] = ByteUtils.setBitInByte(data[1], 7, !enabled);

            if (option == TYPE_NIGHTLIGHT) {

                data[2] = ByteUtils.setBitInByte(data[2], 0, timerEnd);

                // Splits the minute into the same fields the decoder reassembles: the low 2 bits
                // go here and the next 4 bits go into byte 3. For example, 45 stores 1 here and 11
                // in byte 3.
                data[2] = ByteUtils.setValueFromBitToBit(data[2], 1, 5, startHour.hourOfDay, 0);
                data[2] = ByteUtils.setValueFromBitToBit(data[2], 6, 2, startHour.minute, 0);

                data[3] = ByteUtils.setValueFromBitToBit(data[3], 0, 4, startHour.minute, 2);

                data[3] = ByteUtils.setValueFromBitToBit(data[3], 4, 4, delay, 0);
                data[4] = ByteUtils.setValueFromBitToBit(data[4], 0, 8, delay, 4);

                data[5] = ByteUtils.setValueFromBitToBit(data[5], 2, 2, mode, 0);

                if (index == INDEX_PROGRAM) {
                    data[5] = ByteUtils.setBitInByte(data[5], 0, !timerDeviceOn);
                }

            } else if (option == TYPE_DAWN_SIMULATOR) {

                data[2] = ByteUtils.setBitInByte(data[2], 0, timerEnd);

                data[2] = ByteUtils.setValueFromBitToBit(data[2], 1, 5, startHour.hourOfDay, 0);
                data[2] = ByteUtils.setValueFromBitToBit(data[2], 6, 2, startHour.minute, 0);

                data[3] = ByteUtils.setValueFromBitToBit(data[3], 0, 4, startHour.minute, 2);

                data[3] = ByteUtils.setValueFromBitToBit(data[3], 4, 4, delay, 0);
                data[4] = ByteUtils.setValueFromBitToBit(data[4], 0, 8, delay, 4);
                // Bit 7 of byte 4 holds the end flag, which leaves 11 bits for the delay.
                data[4] = ByteUtils.setBitInByte(data[4], 7, end);

                data[5] = ByteUtils.setValueFromBitToBit(data[5], 0, 2, mode, 0);
                // The dawn duration gets 6 bits, so only 0..63 round-trips.
                data[5] = ByteUtils.setValueFromBitToBit(data[5], 2, 6, dawnDuration, 0);

            } else if (option == TYPE_PRESENCE_SIMULATOR) {
                data[2] = ByteUtils.setBitInByte(data[2], 5, randomSchedule);
                data[2] = ByteUtils.setValueFromBitToBit(data[2], 6, 2, mode, 0);

                // Flag i*8+j goes to bit j of byte 3+i, the same order the decoder reads.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 8; j++)
                        data[3 + i] = ByteUtils.setBitInByte(data[3 + i], j, presenceSchedule[i * 8 + j]);
                }
            } else if (option == Protocol.TYPE_PLUG_MESH_SCHEDULE) {
                if (startOn) {

                    // The minute is split into its low 3 bits in byte 2 and its high 3 bits in
                    // byte 3. For example, 30 stores 6 here and 3 in byte 3.
                    data[2] = ByteUtils.setValueFromBitToBit(data[2], 0, 5, startHour.hourOfDay, 0);
                    data[2] = ByteUtils.setValueFromBitToBit(data[2], 5, 3, startHour.minute, 0);

                    data[3] = ByteUtils.setValueFromBitToBit(data[3], 0, 3, startHour.minute, 3);
                } else {
                    // Setting all eight bits of byte 2 and bits 0..2 of byte 3 makes the decoder
                    // read hour 31 and minute 63.
                    data[2] = ByteUtils.setBitInByte(data[2], 0, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 1, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 2, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 3, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 4, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 5, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 6, true);
                    data[2] = ByteUtils.setBitInByte(data[2], 7, true);

                    data[3] = ByteUtils.setBitInByte(data[3], 0, true);
                    data[3] = ByteUtils.setBitInByte(data[3], 1, true);
                    data[3] = ByteUtils.setBitInByte(data[3], 2, true);
                }

                if (stopOn) {
                    data[3] = ByteUtils.setValueFromBitToBit(data[3], 3, 5, stopHour.hourOfDay, 0);
                    data[4] = ByteUtils.setValueFromBitToBit(data[4], 0, 6, stopHour.minute, 0);
                } else {
                    // Sets bits 3..7 of byte 3 and bits 0..5 of byte 4, which decode as stop hour
                    // 31 and stop minute 63.
                    data[3] = ByteUtils.setBitInByte(data[3], 3, true);
                    data[3] = ByteUtils.setBitInByte(data[3], 4, true);
                    data[3] = ByteUtils.setBitInByte(data[3], 5, true);
                    data[3] = ByteUtils.setBitInByte(data[3], 6, true);
                    data[3] = ByteUtils.setBitInByte(data[3], 7, true);

                    data[4] = ByteUtils.setBitInByte(data[4], 0, true);
                    data[4] = ByteUtils.setBitInByte(data[4], 1, true);
                    data[4] = ByteUtils.setBitInByte(data[4], 2, true);
                    data[4] = ByteUtils.setBitInByte(data[4], 3, true);
                    data[4] = ByteUtils.setBitInByte(data[4], 4, true);
                    data[4] = ByteUtils.setBitInByte(data[4], 5, true);
                }
            }
        }

        if (mode == 0) {
            // Mirrors the decoder's ranges; in mode 0 the scene must be an Integer, otherwise the
            // cast throws.
            data[6] = (byte) MathUtils.progressToValue(settingsColor, 1, 127);
            data[7] = (byte) MathUtils.progressToValue((Integer) color, 0, 127);
        } else if (mode == 1) {
            data[6] = (byte) MathUtils.progressToValue(settingsColor, 10, 100);

            float[] tab = (float[]) color;
            int wh = (int) tab[0];
            // th is the second entry times 100, truncated, and it must fit 7 bits. wh is truncated
            // to an int and must fit 9 bits. For example, {300, 0.5} stores 50 in bits 0..6, 0 in
            // bit 7, and 150 in byte 8.
            int th = (int) (tab[1] * 100);

            data[7] = ByteUtils.setValueFromBitToBit(data[7], 0, 7, th, 0);
            data[7] = ByteUtils.setValueFromBitToBit(data[7], 7, 1, wh, 0);
            data[8] = ByteUtils.setValueFromBitToBit(data[8], 0, 8, wh, 1);
        } else if (mode == 2) {
            data[6] = (byte) MathUtils.progressToValue(settingsColor, 10, 100);

            Sequence seq = (Sequence) color;
            int colorSequence = 0;

            // Any preset not listed here, including the all-colours preset 12, is written as code
            // 0, which the decoder reads back as all colours.
            if (seq.preset == 1) {
                colorSequence = 1;
            } else if (seq.preset == 4) {
                colorSequence = 2;
            } else if (seq.preset == 2) {
                colorSequence = 3;
            } else if (seq.preset == 6) {
                colorSequence = 4;
            } else if (seq.preset == 3) {
                colorSequence = 5;
            } else if (seq.preset == 5) {
                colorSequence = 6;
            }

            data[7] = ByteUtils.setValueFromBitToBit(data[7], 0, 4, colorSequence, 0);
            // Durations are stored in units of 100 and truncated by integer division, so 1750 is
            // stored as 17 and decodes to 1700. The fade field's 5th bit goes into bit 0 of byte
            // 8.
            data[7] = ByteUtils.setValueFromBitToBit(data[7], 4, 4, seq.fadeDuration / 100, 0);
            data[8] = ByteUtils.setValueFromBitToBit(data[8], 0, 1, seq.fadeDuration / 100, 4);
            data[8] = ByteUtils.setValueFromBitToBit(data[8], 1, 7, seq.colorDuration / 100, 0);
        }


        return data;

    }


}
