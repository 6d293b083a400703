/*
 * Encodes two payloads into frames, corrupts a copy of one frame, and joins the frames after two
 * loose bytes. The stream is then cut on BluetoothSocketPacket.HEADER. Each piece must decode back
 * to its payload, while the corrupted piece and a piece missing its last byte must decode to null.
 */
package com.melmelio.core.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melmelio.core.util.ByteUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BluetoothSocketPacketTest
{
    @Test
    public void framesCutFromTheStreamGiveTheirPayloadsAndBrokenOnesGiveNull() throws Exception
    {
        byte[] state = {0x01, 0x01, 0x00, 0x01};
        byte[] color = {0x03, 0x02, 0x00, 0x10, 0x20, 0x30};
        byte[] corrupt = new BluetoothSocketPacket(color).getBytes();
        // Flipping one bit of byte 5 leaves the header intact, so split still cuts this frame out,
        // but fromBytes must reject it.
        corrupt[5] ^= 0x01;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{0x00, 0x7F});
        stream.write(new BluetoothSocketPacket(state).getBytes());
        stream.write(corrupt);
        stream.write(new BluetoothSocketPacket(color).getBytes());

        // As BluetoothSocketManager reads its input: cut on the header, then one frame per piece
        byte[][] pieces = ByteUtils.split(stream.toByteArray(), BluetoothSocketPacket.HEADER);
        // The two loose bytes before the first header give no piece, so only the three frames
        // remain.
        assertEquals(3, pieces.length);
        assertArrayEquals(state, BluetoothSocketPacket.fromBytes(pieces[0]).payload);
        assertNull(BluetoothSocketPacket.fromBytes(pieces[1]));
        assertArrayEquals(color, BluetoothSocketPacket.fromBytes(pieces[2]).payload);
        assertNull(BluetoothSocketPacket.fromBytes(Arrays.copyOf(pieces[2], pieces[2].length - 1)));
    }
}
