package com.melmelio.core.util;

import java.util.Locale;

/**
 * Hardware (MAC) address helpers: textual and 6-byte forms, the device uuid and the initial mesh
 * address derived from it.
 */
public class HardwareUtils {

    /**
     * Device uuid: the 12 hex digits of the MAC without separators, upper-case, e.g.
     * "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF".
     */
    public static String getUuid(String address) {
        return address.replace(":", "").toUpperCase(Locale.US);
    }

    /**
     * The 6 bytes of "AA:BB:CC:DD:EE:FF" in textual order.
     */
    public static byte[] getAddress(String address) {
        String hex = address.replace(":", "");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Inverse of getAddress(String): "AA:BB:CC:DD:EE:FF", upper-case.
     */
    public static String getAddress(byte[] address) {
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                address[0], address[1], address[2], address[3], address[4], address[5]);
    }

    /**
     * Initial mesh unicast address, in 1..0x7FFE, from the last two bytes of the MAC.
     */
    public static int getMeshId(String address) {
        byte[] bytes = getAddress(address);
        return ((((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF)) % 0x7FFE) + 1;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" from a MAC written with or without colons, in either case.
     */
    public static String getMACAddressInStandardFormat(String address) {
        return getAddress(getAddress(address));
    }
}
