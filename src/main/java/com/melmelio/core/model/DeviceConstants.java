/*
 * Holds fixed lookup data for telling device models apart: one two-byte product id per model,
 * grouped by brand, and a list of model-name strings returned by its only method. Nothing is
 * computed or changed at run time, so the class is pure reference data.
 */
package com.melmelio.core.model;

import java.util.Arrays;
import java.util.List;

/**
 * BLE product ids of the mesh devices (2 bytes, as advertised once bit 4 of byte 0 is cleared) and
 * the model names that BLE devices advertise and Device.openController handles by name.
 */
public class DeviceConstants {

    /**
     * Each id is a separate array, so two ids must be compared with Arrays.equals; == only matches
     * the same array object. Read as an unsigned big-endian 16-bit value, an id is just its second
     * byte: {0x00, 0x64} is 100.
     */
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_9W = new byte[]{0x00, 0x64};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W = new byte[]{0x00, 0x13};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_13W = new byte[]{0x00, 0x14};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W = new byte[]{0x00, 0x15};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE = new byte[]{0x00, 0x2B};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_15W = new byte[]{0x00, 0x16};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_15W = new byte[]{0x00, 0x17};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_5W_E14 = new byte[]{0x00, 0x38};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_5W_GU10 = new byte[]{0x00, 0x37};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING = new byte[]{0x00, 0x43};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING = new byte[]{0x00, 0x44};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W_INNOTECH = new byte[]{0x00, 0x53};
    public static final byte[] PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH = new byte[]{0x00, 0x59};
    /**
     * The first byte is 0x00 in every id here, and no two ids share a second byte, so the second
     * byte alone tells the models apart.
     */
    public static final byte[] PRODUCT_ID_AWOX_SMART_RCU = new byte[]{0x00, 0x20};
    /**
     * Brands interleave in value: Eglo ids run from 0x23 to 0x69 with Awox, Schneider and Keria
     * ids in between, so a brand cannot be told from a value range.
     */
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W = new byte[]{0x00, 0x23};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE = new byte[]{0x00, 0x29};
    public static final byte[] PRODUCT_ID_EGLO_PANEL_COLOR_MESH_30x120 = new byte[]{0x00, 0x30};
    public static final byte[] PRODUCT_ID_EGLO_PANEL_COLOR_MESH_30x30 = new byte[]{0x00, 0x25};
    public static final byte[] PRODUCT_ID_EGLO_PANEL_COLOR_MESH_60x60 = new byte[]{0x00, 0x26};
    public static final byte[] PRODUCT_ID_EGLO_PANEL_COLOR_MESH_62x62 = new byte[]{0x00, 0x56};
    public static final byte[] PRODUCT_ID_EGLO_PANEL_COLOR_MESH_45x45 = new byte[]{0x00, 0x57};
    public static final byte[] PRODUCT_ID_EGLO_SPOT_MESH_120W = new byte[]{0x00, 0x32};
    public static final byte[] PRODUCT_ID_EGLO_SPOT_MESH_170W = new byte[]{0x00, 0x33};
    public static final byte[] PRODUCT_ID_EGLO_SPOT_MESH_225W = new byte[]{0x00, 0x34};
    public static final byte[] PRODUCT_ID_EGLO_CEILING_MESH_300mm = new byte[]{0x00, 0x35};
    public static final byte[] PRODUCT_ID_EGLO_CEILING_MESH_385mm = new byte[]{0x00, 0x36};
    public static final byte[] PRODUCT_ID_EGLO_CEILING_MESH_600mm = new byte[]{0x00, 0x69};
    public static final byte[] PRODUCT_ID_EGLO_CEILING_MESH_30W = new byte[]{0x00, 0x4B};
    public static final byte[] PRODUCT_ID_EGLO_DOWNLIGHT_MESH = new byte[]{0x00, 0x27};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_5W_E14 = new byte[]{0x00, 0x3D};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_5W_GU10 = new byte[]{0x00, 0x3C};
    public static final byte[] PRODUCT_ID_EGLO_SURFACE_ROUND_MESH_225 = new byte[]{0x00, 0x3F};
    public static final byte[] PRODUCT_ID_EGLO_SURFACE_ROUND_MESH_300 = new byte[]{0x00, 0x41};
    public static final byte[] PRODUCT_ID_EGLO_SURFACE_SQUARE_MESH_225 = new byte[]{0x00, 0x40};
    public static final byte[] PRODUCT_ID_EGLO_SURFACE_SQUARE_MESH_300 = new byte[]{0x00, 0x42};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING = new byte[]{0x00, 0x45};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING = new byte[]{0x00, 0x46};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_WHITE_WARM_MESH_9W = new byte[]{0x00, 0x49};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_WHITE_NEUTRAL_MESH_9W = new byte[]{0x00, 0x4A};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W_INNOTECH = new byte[]{0x00, 0x54};
    public static final byte[] PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH = new byte[]{0x00, 0x5A};
    public static final byte[] PRODUCT_ID_EGLO_PENDANT_MESH_30W = new byte[]{0x00, 0x4C};
    public static final byte[] PRODUCT_ID_EGLO_PENDANT_MESH_20W = new byte[]{0x00, 0x4D};
    public static final byte[] PRODUCT_ID_EGLO_STRIP_MESH_3m = new byte[]{0x00, 0x4E};
    public static final byte[] PRODUCT_ID_EGLO_STRIP_MESH_5m = new byte[]{0x00, 0x4F};
    public static final byte[] PRODUCT_ID_EGLO_OUTDOOR_WHITE_WARM_MESH_14W = new byte[]{0x00, 0x50};
    public static final byte[] PRODUCT_ID_EGLO_TRI_SPOT_MESH_85mm = new byte[]{0x00, 0x51};
    public static final byte[] PRODUCT_ID_EGLO_PIR = new byte[]{0x00, 0x58};
    public static final byte[] PRODUCT_ID_EGLO_SMART_RCU = new byte[]{0x00, 0x28};
    /**
     * 0x21 and 0x22 sit next to the Awox remote's 0x20, so these ids are not ordered by brand
     * either.
     */
    public static final byte[] PRODUCT_ID_SCHNEIDER_SMART_LIGHT_COLOR_MESH_9W = new byte[]{0x00, 0x22};
    public static final byte[] PRODUCT_ID_SCHNEIDER_SMART_LIGHT_WHITE_MESH_9W = new byte[]{0x00, 0x21};
    public static final byte[] PRODUCT_ID_SCHNEIDER_SMART_LIGHT_COLOR_MESH_9W_INNOTECH = new byte[]{0x00, 0x5C};
    /**
     * Each Keria id has a matching id of another brand in the same series: 0x24 sits between Eglo
     * 0x23 and 0x25, and 0x5B follows Eglo 0x5A.
     */
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W = new byte[]{0x00, 0x24};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE = new byte[]{0x00, 0x2A};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_5W_E14 = new byte[]{0x00, 0x3B};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_5W_GU10 = new byte[]{0x00, 0x3A};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING = new byte[]{0x00, 0x47};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING = new byte[]{0x00, 0x48};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W_INNOTECH = new byte[]{0x00, 0x55};
    public static final byte[] PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH = new byte[]{0x00, 0x5B};

    // Plug-bridge (plidge) id that the scanner skips. Not derivable from the code: 0x5D is the id the
    // mesh SKU table gives the generic plug-bridge SKU "SMPWBm", and no other id uses it.
    public static final byte[] PRODUCT_ID_PLIDGE_MESH_SHIP = new byte[]{0x00, 0x5D};

    /**
     * Arrays.asList gives a fixed-size list backed by its array: add or remove throws
     * UnsupportedOperationException, while set still replaces an entry. Matching with contains
     * uses String.equals, so it is exact and case-sensitive; this is why "SML-w7" and "SML_w7" are
     * separate entries. The list has 30 names.
     */
    private static final List<String> SUPPORTED_MODEL_NAMES = Arrays.asList(
            "SimpleBLEPeripheral", "SML-w7", "SML-c9", "AWOXPLUG", "VEMITER",
            "SMP-B16-FR", "SMP-B16-GR", "SMP-B13-UK", "KSMP-B16-FR", "SML_w7",
            "SML_w9", "SML_w13", "SML_c13", "SML-w6-GU10", "SML_c9",
            "SSL_c362", "KSL_c362", "SML-w4-GU10", "SML-c4-GU10", "SML-w4-GU53",
            "SML-c4-GU53", "SML-CU40", "SML-SP40", "AL-Bc7", "StriimLIGHT mini Color",
            "StriimLIGHT Color", "SMS-M", "SCH-D", "ELK_BLE", "RGB1024");

    /**
     * Model names of the non-mesh BLE devices, which advertise their model name as their BLE name.
     */
    public static List<String> getSupportedModelNames() {
        // Every call returns this same list instance, not a copy, so a change made through set is
        // seen by every caller.
        return SUPPORTED_MODEL_NAMES;
    }
}
