/*
 * Splits a BLE scan record into its advertising structures, each a length byte, a type byte and
 * length − 1 data bytes, keyed by type. from() picks one structure out of that map and, for
 * manufacturer data starting with AWOX_VENDOR_BLE_ID, rearranges the bytes into a fixed 29-byte
 * layout. getMeshId reads two bytes of the raw manufacturer data. Both parse the whole record
 * again on each call.
 */
package com.melmelio.core.bluetooth;

import android.support.annotation.Nullable;
import android.util.Log;

import com.melmelio.core.util.ByteUtils;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public class AdvertisingPacket
{
    public static final byte[] AWOX_VENDOR_BLE_ID = { 0x60, 0x01 };
    public static final byte[] APPLE_VENDOR_BLE_ID = { 0x4C, 0 }; //"Apple, Inc."

    /**
     * Cast needed because 0xFF does not fit a signed byte; the stored value is -1, matching the
     * type byte read from a record.
     */
    public static final byte TYPE_MANUFACTURER_SPECIFIC_DATA = (byte) 0xFF;

    // AD Types defined by Bluetooth consortium
    public static final byte TYPE_COMPLETE_LIST_16_SERVICE_CLASS_UUIDS = 0x03;
    public static final byte TYPE_COMPLETE_LIST_128_SERVICE_CLASS_UUIDS = 0x07;
    public static final byte TYPE_COMPLETE_LOCAL_NAME = 0x09;
    public static final byte TYPE_SERVICE_DATA_16_UUID = 0x16;
    public static final byte TYPE_SERVICE_DATA = 0x16;
    public static final byte TYPE_INCOMPLETE_LIST_128_SERVICE_CLASS_UUIDS = 0x06;
    public static final byte TYPE_INCOMPLETE_LIST_16_SERVICE_CLASS_UUIDS = 0x02;
    public static final byte TYPE_INCOMPLETE_LIST_32_SERVICE_CLASS_UUIDS = 0x04;
    public static final byte TYPE_SERVICE_DATA_32_UUID = 0x20;
    public static final byte TYPE_FLAGS = 0x01;
    public static final byte TYPE_LIST_16_SERVICE_SOLICITATION_UUIDS = 0x14;
    public static final byte TYPE_COMPLETE_LIST_32_SERVICE_CLASS_UUIDS = 0x05;
    public static final byte TYPE_CLASS_OF_DEVICE = 0x0D;
    public static final byte TYPE_TX_POWER_LEVEL = 0x0A;
    public static final byte TYPE_SIMPLE_PAIRING_HASH_C_192 = 0xe;
    public static final byte TYPE_SIMPLE_PAIRING_HASH_C = 0xE;
    public static final byte TYPE_LIST_128_SERVICE_SOLICITATION_UUIDS = 0x15;
    public static final byte TYPE_LIST_32_SERVICE_SOLICITATION_UUIDS = 0x1F;
    public static final byte TYPE_SHORT_LOCAL_NAME = 0x08;
    public static final byte TYPE_SIMPLE_RANDOMIZER_R = 0xF;
    public static final byte TYPE_SIMPLE_RANDOMIZER_R_192 = 0xF;

    public static final byte TYPE_RANDOM_TARGET_ADDRESS = 0x18;
    public static final byte TYPE_PUBLIC_TARGET_ADDRESS = 0x17;
    public static final byte TYPE_LE_ROLE = 0x1c;

    public static final byte TYPE_APPERANCE = 0x19;
    public static final byte TYPE_LE_DEVICE_ADDRESS = 0x1b;


    public static final byte TYPE_ADVERTISING_INTERVAL = 0x1a;

    public static final byte TYPE_SERVICE_DATA_128_UUID = 0x21;

    public static final byte TYPE_DEVICE_ID = 0x10;

    public static final byte TYPE_3D_INFORMATION_DATA = 0x3D;


    public static final byte TYPE_LE_SECURE_CONNECTIONS_RANDOM_VALUE = 0x23;


    public static final byte TYPE_SIMPLE_PAIRING_RANDOMIZER_R_256 = 0x1e;
    public static final byte TYPE_SIMPLE_PAIRING_HASH_C_256 = 0x1d;

    public static final byte TYPE_SECURITY_MANAGER_TK_VALUE = 0x10;
    public static final byte TYPE_SECURITY_MANAGER_OUT_OF_BAND_FLAGS = 0x11;

    public static final byte TYPE_SLAVE_CONNECTION_INTERVAL_RANGE = 0x12;
    public static final byte TYPE_LE_SECURE_CONNECTIONS_CONFIRMATION_VALUE = 0x22;

    /**
     * Raw length byte from the record; it counts the type byte plus the data, so data.length is
     * length − 1.
     */
    public byte length;
    public byte type;
    public byte[] data;

    public AdvertisingPacket(byte length, byte type, byte[] data)
    {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    @Nullable
    public static AdvertisingPacket from(byte[] scanRecord, byte type)
    {
        Map<Byte, AdvertisingPacket> packets = getPacketMap(scanRecord);
        AdvertisingPacket packet = packets.get(type);
        if (packet == null)
        {
            return null;
        }

        // Only three types are returned; any other type is logged and gives null even when it is
        // present in the record.
        if (type == TYPE_COMPLETE_LOCAL_NAME)
        {
            return packet;
        }
        else if(type == TYPE_COMPLETE_LIST_128_SERVICE_CLASS_UUIDS)
        {
            return packet;
        }
        else if (type == TYPE_MANUFACTURER_SPECIFIC_DATA)
        {
            // Too short to be reformatted: returned as is
            if (packet.data.length < 29)
            {
                // Short manufacturer data is returned whatever its vendor bytes, while 29 bytes or
                // more from another vendor gives null below.
                return packet;
            }

            if (packet.data[0] == AWOX_VENDOR_BLE_ID[0] && packet.data[1] == AWOX_VENDOR_BLE_ID[1])
            {
                // Target layout by index: 0-1 vendor id, 2-5 from source 4-7, 6-7 fixed bytes, 8-9
                // from source 2-3, 10-12 from source 8-10, 13-28 from source 13-28; source bytes
                // 11-12 are not copied. The length check above makes every source index up to 28
                // valid.
                byte[] data = new byte[29];

                // CompanyId
                System.arraycopy(packet.data, 0, data, 0, 2);

                // Product Type + version
                System.arraycopy(packet.data, 4, data, 2, 4);

                // C1 A4
                data[6] = (byte) 0xC1;
                data[7] = (byte) 0xA4;

                // MeshId
                System.arraycopy(packet.data, 2, data, 8, 2);

                // BT addr
                System.arraycopy(packet.data, 8, data, 10, 3);

                // Name
                System.arraycopy(packet.data, 13, data, 13, 16);

                // The packet's data is replaced in place, while its length field still holds the
                // original length byte.
                packet.data = data;
                return packet;
            }
            else return null;
        }
        else
        {
            Log.e("AdvertisingPacket", "type not handled : "+type);
            return null;
        }
    }

    public static short getMeshId(byte[] scanRecord)
    {
        Map<Byte, AdvertisingPacket> packets = getPacketMap(scanRecord);
        AdvertisingPacket packet = packets.get(TYPE_MANUFACTURER_SPECIFIC_DATA);
        // Reads data[11] and data[12] of the raw, not rearranged, manufacturer data as
        // little-endian: 0x34 and 0x12 give 0x1234. Masking each byte with 0xFF stops sign
        // extension. Returns 0 when there is no manufacturer data or it has 12 bytes or fewer.
        if (packet != null && packet.data.length > 12)
            return (short) (((packet.data[12] & 0xFF) << 8) | packet.data[11] & 0xFF);

        return 0;
    }

    /**
     * Example: {0x02, 0x01, 0x06, 0x03, 0xFF, 0xAA, 0xBB, 0x00} gives type 0x01 with data {0x06}
     * from i = 0, type 0xFF with data {0xAA, 0xBB} from i = 3, then stops on the zero length at i
     * = 7. A later structure of the same type replaces an earlier one, except manufacturer data,
     * handled below.
     */
    public static Map<Byte, AdvertisingPacket> getPacketMap(byte[] scanRecord)
    {
        Map<Byte, AdvertisingPacket> packets = new HashMap<>();
        int i = 0;
        while (i < scanRecord.length)
        {
            byte length = scanRecord[i];
            // A zero length byte marks the padding after the last structure.
            if (length == 0) break;
            // Length bytes above 127 read as negative; parsing stops and the map keeps the
            // structures found so far.
            if (length < 0)
            {
                final String scanRecordStr = ByteUtils.getBytesArrayAsString(scanRecord);
                Log.e("AdvertisingPacket", "getPacketMap() Negative scan record length : length = " + length + " i = " + i + " scanRecord = " + scanRecordStr);

                Crashlytics.log(Log.ERROR, "AdvertisingPacket.getPacketMap()", "length = " + length + " i = " + i + " scanRecord = " + scanRecordStr);
                Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_negativeArraySizeException"));

                break;
            }

            // The structure's last byte sits at index i + length, so a structure that runs past
            // the end of the record ends parsing.
            if (i + length < scanRecord.length)
            {
                byte type = scanRecord[i+1];

                // If it is a new manufacturer specific data and if older was bigger => we keep older
                if (type == TYPE_MANUFACTURER_SPECIFIC_DATA)
                {
                    AdvertisingPacket prevAdv = packets.get(type);
                    // An earlier manufacturer structure with strictly more data is kept; a new one
                    // of equal or greater size replaces it. The skip advances i by the same length
                    // + 1 as the normal path.
                    if (prevAdv != null && prevAdv.data.length > (length - 1))
                    {
                        i += length + 1;
                        continue;
                    }
                }

                byte[] data = new byte[length - 1];

                System.arraycopy(scanRecord, i + 2, data, 0, length - 1);

                AdvertisingPacket advPacket = new AdvertisingPacket(length, type, data);
                packets.put(type, advPacket);

                // Together with the i++ below, i moves length + 1 bytes to the next length byte.
                i += length;
            }
            else break;
            i++;
        }

        return packets;
    }

    @Override
    public String toString()
    {
        return ByteUtils.getBytesArrayAsString(data);
    }
}
