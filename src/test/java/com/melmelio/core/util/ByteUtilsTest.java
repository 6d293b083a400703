/*
 * Checks that crc16 leaves out a packet's last two bytes and that fillCrc stores the CRC there,
 * low byte first.
 */
package com.melmelio.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void theOtaCrcIsCrc16ModbusOverAllButTheLastTwoBytesWrittenLowByteFirst() {
        byte[] packet = "123456789__".getBytes();
        int crc = ByteUtils.crc16(packet);
        ByteUtils.fillCrc(packet, crc);

        // 0x4B37 is the CRC-16/MODBUS check value of "123456789".
        assertEquals(0x4B37, crc);
        assertArrayEquals(new byte[]{0x37, 0x4B}, new byte[]{packet[9], packet[10]});
    }
}
