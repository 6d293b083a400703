package com.melmelio.core.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Byte helpers for the BLE protocols: integers and RGB colors to and from bytes, bit fields,
 * packet splitting and the OTA CRC.
 */
public class ByteUtils {

    /**
     * Unsigned big-endian 16-bit value, e.g. {0x00, 0x8E} gives 0x8E.
     */
    public static int bytesToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Reads up to 4 bytes in the given order. A shorter array is read as if zero-extended on its
     * most significant side.
     */
    public static int bytesToInt(ByteOrder order, byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int index = (order == ByteOrder.LITTLE_ENDIAN) ? bytes.length - 1 - i : i;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }

    /**
     * 4 bytes in the given order, e.g. 600 little-endian gives 58 02 00 00.
     */
    public static byte[] intToBytes(ByteOrder order, int value) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    /**
     * RGB triplet of a color int; the alpha is dropped.
     */
    public static byte[] colorToBytes(int color) {
        return new byte[] {(byte) (color >> 16), (byte) (color >> 8), (byte) color};
    }

    /**
     * Opaque color int from an RGB triplet.
     */
    public static int bytesToColor(byte[] bytes) {
        return 0xFF000000 | ((bytes[0] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
    }

    /**
     * The RGB triplets of the colors, one after the other.
     */
    public static byte[] colorsToBytes(ArrayList<Integer> colors) {
        byte[] bytes = new byte[colors.size() * 3];
        for (int i = 0; i < colors.size(); i++) {
            System.arraycopy(colorToBytes(colors.get(i)), 0, bytes, i * 3, 3);
        }
        return bytes;
    }

    /**
     * One color per whole RGB triplet in the bytes.
     */
    public static ArrayList<Integer> bytesToColors(byte[] bytes) {
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i + 3 <= bytes.length; i += 3) {
            colors.add(bytesToColor(new byte[] {bytes[i], bytes[i + 1], bytes[i + 2]}));
        }
        return colors;
    }

    /**
     * Sets or clears bit n (0 = least significant).
     */
    public static byte setBitInByte(byte b, int bit, boolean on) {
        return on ? (byte) (b | (1 << bit)) : (byte) (b & ~(1 << bit));
    }

    public static boolean getBitInByte(byte b, int bit) {
        return ((b >> bit) & 1) == 1;
    }

    /**
     * The unsigned value held in count bits from bit start, e.g. 0x41 gives 1 for (0, 3) and 8
     * for (3, 5).
     */
    public static int getValueFromBitToBit(byte b, int start, int count) {
        return ((b & 0xFF) >> start) & ((1 << count) - 1);
    }

    /**
     * Writes count bits of value, taken from its bit valueStartBit, into bits start..start+count-1
     * of b and keeps the other bits of b.
     */
    public static byte setValueFromBitToBit(byte b, int start, int count, int value, int valueStartBit) {
        int mask = ((1 << count) - 1) << start;
        int bits = ((value >> valueStartBit) << start) & mask;
        return (byte) ((b & ~mask) | bits);
    }

    /**
     * CRC-16 (polynomial 0xA001 reflected, initial 0xFFFF) over all bytes except the last 2,
     * which are kept for the CRC.
     */
    public static int crc16(byte[] packet) {
        int crc = 0xFFFF;
        for (int i = 0; i < packet.length - 2; i++) {
            crc ^= packet[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Writes the CRC into the last 2 bytes, low byte first.
     */
    public static void fillCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
    }

    /**
     * Bytewise XOR over the length of a.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * A new array holding the bytes in reverse order.
     */
    public static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }

    /**
     * Cuts data into the pieces that start at each occurrence of header; each piece keeps its
     * header and runs up to the next one. Bytes before the first header are dropped.
     */
    public static byte[][] split(byte[] data, byte[] header) {
        ArrayList<Integer> starts = new ArrayList<>();
        for (int i = 0; i + header.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < header.length && match; j++) {
                match = data[i + j] == header[j];
            }
            if (match) {
                starts.add(i);
                i += header.length - 1;
            }
        }
        byte[][] pieces = new byte[starts.size()][];
        for (int k = 0; k < starts.size(); k++) {
            int end = (k + 1 < starts.size()) ? starts.get(k + 1) : data.length;
            pieces[k] = new byte[end - starts.get(k)];
            System.arraycopy(data, starts.get(k), pieces[k], 0, pieces[k].length);
        }
        return pieces;
    }

    /**
     * Hex dump, e.g. {0x0A, -85} gives "0A AB".
     */
    public static String getBytesArrayAsString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format(Locale.US, "%02X", bytes[i]));
        }
        return builder.toString();
    }

    /**
     * Exactly len bytes: the bytes of s, cut or padded with zeros.
     */
    public static byte[] toByteArray(String s, int len) {
        byte[] result = new byte[len];
        byte[] bytes = s.getBytes();
        System.arraycopy(bytes, 0, result, 0, Math.min(bytes.length, len));
        return result;
    }
}
