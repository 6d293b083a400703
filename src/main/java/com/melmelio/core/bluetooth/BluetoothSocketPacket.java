package com.melmelio.core.bluetooth;

/**
 * Frame of one characteristic payload on the serial (RFCOMM) link: HEADER, payload length (1
 * byte), payload, checksum (low byte of the sum of the length and payload bytes). The incoming
 * stream is cut on HEADER before fromBytes reads each piece.
 */
public class BluetoothSocketPacket {

    public static final byte[] HEADER = new byte[]{(byte) 0xAA, 0x55};

    public final byte[] payload;

    public BluetoothSocketPacket(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Reads one frame that starts at the beginning of data. Bytes after the frame are ignored.
     *
     * @return the packet, or null when data holds no whole frame or its checksum is wrong
     */
    public static BluetoothSocketPacket fromBytes(byte[] data) {
        int offset = HEADER.length;
        if (data.length < offset + 2) {
            return null;
        }
        for (int i = 0; i < offset; i++) {
            if (data[i] != HEADER[i]) {
                return null;
            }
        }

        int length = data[offset] & 0xFF;
        if (data.length < offset + 1 + length + 1) {
            return null;
        }

        byte[] payload = new byte[length];
        System.arraycopy(data, offset + 1, payload, 0, length);
        if (data[offset + 1 + length] != checksum(payload)) {
            return null;
        }
        return new BluetoothSocketPacket(payload);
    }

    private static byte checksum(byte[] payload) {
        int sum = payload.length;
        for (byte b : payload) {
            sum += b;
        }
        return (byte) sum;
    }

    /**
     * Inverse of fromBytes. The payload must be at most 255 bytes.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[HEADER.length + 1 + payload.length + 1];
        System.arraycopy(HEADER, 0, bytes, 0, HEADER.length);
        bytes[HEADER.length] = (byte) payload.length;
        System.arraycopy(payload, 0, bytes, HEADER.length + 1, payload.length);
        bytes[bytes.length - 1] = checksum(payload);
        return bytes;
    }
}
