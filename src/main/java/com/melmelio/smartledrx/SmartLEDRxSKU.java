/*
 * Maps numeric product IDs to the SKU strings that SmartLEDRx.findUpdateFile uses as firmware
 * file-name prefixes. The table is filled once by the static initializer when the class loads, and
 * getSKU is a plain lookup into it that returns null for any ID never put in.
 */
package com.melmelio.smartledrx;

import java.util.HashMap;

/**
 * Holds only static state, so getSKU is called without creating an instance.
 */
public class SmartLEDRxSKU {
    /**
     * The initial capacity of 20 is far below the number of entries put in, so the HashMap grows
     * while the initializer runs; this affects only speed, not results. The field is public and
     * mutable, so entries added or replaced by other code are seen by getSKU as well.
     */
    static public HashMap<Integer, String> productID_SKU_map  = new HashMap<>(20);
    static {
        // findUpdateFile matches with startsWith, which is case-sensitive, so a file for this ID
        // must begin with SMLm_C9 and a capital C, while SMLm_c13g at 0x2b uses a lower-case c.
        productID_SKU_map.put(0x13, "SMLm_C9");
        productID_SKU_map.put(0x14, "SMLm_W13");
        productID_SKU_map.put(0x15, "SMLm_C13");
        productID_SKU_map.put(0x16, "SMLm_W15");
        productID_SKU_map.put(0x17, "SMLm_C15");
        // IDs 0x18 through 0x1f have no entry, so getSKU returns null for them and findUpdateFile
        // logs that no SKU was found.
        productID_SKU_map.put(0x20, "RCUm");
        productID_SKU_map.put(0x21, "SSMLm_w9");
        productID_SKU_map.put(0x22, "SSMLm_c9");
        // Because findUpdateFile matches by prefix, files named for ESMLm_c9s (0x45) and ESMLm_c9i
        // (0x54) also start with ESMLm_c9 and are examined when looking up 0x23; the first file in
        // the asset list that passes the version checks is chosen.
        productID_SKU_map.put(0x23, "ESMLm_c9");
        productID_SKU_map.put(0x24, "KSMLm_c9");
        productID_SKU_map.put(0x25, "EPanel_300");
        productID_SKU_map.put(0x26, "EPanel_600");
        productID_SKU_map.put(0x27, "EMod_Ceil");
        productID_SKU_map.put(0x28, "ERCUm");
        productID_SKU_map.put(0x29, "ESMLm_c13g");
        productID_SKU_map.put(0x2a, "KSMLm_c13g");
        productID_SKU_map.put(0x2b, "SMLm_c13g");
        // IDs 0x2c through 0x2f and 0x31 are not assigned, so getSKU returns null for each of
        // them.
        productID_SKU_map.put(0x30, "EPanel_120");
        productID_SKU_map.put(0x32, "ESpot_120");
        productID_SKU_map.put(0x33, "ESpot_170");
        productID_SKU_map.put(0x34, "ESpot_225");
        productID_SKU_map.put(0x35, "ECeil_g30");
        productID_SKU_map.put(0x36, "ECeil_g38");
        productID_SKU_map.put(0x37, "SMLm_c5_GU10");
        productID_SKU_map.put(0x38, "SMLm_c5_E14");
        productID_SKU_map.put(0x39, "ALm_Bc7");
        productID_SKU_map.put(0x3a, "KSMLm_c5_GU10");
        productID_SKU_map.put(0x3b, "KSMLm_c5_E14");
        productID_SKU_map.put(0x3c, "ESMLm_c5_GU10");
        productID_SKU_map.put(0x3d, "ESMLm_c5_E14");
        productID_SKU_map.put(0x3e, "SchneiderDIMMERm");
        productID_SKU_map.put(0x3f, "EFueva_225r");
        productID_SKU_map.put(0x40, "EFueva_225s");
        productID_SKU_map.put(0x41, "EFueva_300r");
        productID_SKU_map.put(0x42, "EFueva_300s");
        productID_SKU_map.put(0x43, "SMLm_c9s");
        productID_SKU_map.put(0x44, "SMLm_c13gs");
        productID_SKU_map.put(0x45, "ESMLm_c9s");
        productID_SKU_map.put(0x46, "ESMLm_c13gs");
        productID_SKU_map.put(0x47, "KSMLm_c9s");
        productID_SKU_map.put(0x48, "KSMLm_c13gs");
        productID_SKU_map.put(0x49, "ESMLm_w9w");
        productID_SKU_map.put(0x4a, "ESMLm_w9n");
        productID_SKU_map.put(0x4b, "ECeiling_30");
        productID_SKU_map.put(0x4c, "EPendant_30");
        productID_SKU_map.put(0x4d, "EPendant_20");
        productID_SKU_map.put(0x4e, "EStrip_3m");
        productID_SKU_map.put(0x4f, "EStrip_5m");
        productID_SKU_map.put(0x50, "EOutdoor_w14w");
        productID_SKU_map.put(0x51, "ETriSpot_85");
        productID_SKU_map.put(0x52, "ESMPm_B10_FR");
        productID_SKU_map.put(0x53, "SMLm_c9i");
        productID_SKU_map.put(0x54, "ESMLm_c9i");
        productID_SKU_map.put(0x55, "KSMLm_c9i");
        productID_SKU_map.put(0x56, "EPanel_620");
        productID_SKU_map.put(0x57, "EPanel_450");
        productID_SKU_map.put(0x58, "EPIRm");
        productID_SKU_map.put(0x59, "SMLm_c13gi");
        productID_SKU_map.put(0x5a, "ESMLm_c13gi");
        productID_SKU_map.put(0x5b, "KSMLm_c13gi");
        productID_SKU_map.put(0x5c, "SSMLm_c9i");
        productID_SKU_map.put(0x5d, "SMPWBm");
        productID_SKU_map.put(0x5e, "SMLm_w5_GU10");
        productID_SKU_map.put(0x5f, "SMLm_w5w_GU10");
        productID_SKU_map.put(0x60, "SMLm_w5_E14");
        productID_SKU_map.put(0x61, "SMLm_w5w_E14");
        productID_SKU_map.put(0x62, "ESMP_Bm10_FR");
        productID_SKU_map.put(0x63, "ESMP_Bm10_GE");
        productID_SKU_map.put(0x64, "SMLm_w9");
        productID_SKU_map.put(0x65, "ESMLm_w9");
        productID_SKU_map.put(0x66, "KSMLm_w9");
        productID_SKU_map.put(0x67, "SMPWBm10FR");
        productID_SKU_map.put(0x68, "SMPWBm10GE");
        productID_SKU_map.put(0x69, "ECeil_g60");
        productID_SKU_map.put(0x6a, "SMLm_w9w");
        productID_SKU_map.put(0x6b, "KSMLm_w9w");
        productID_SKU_map.put(0x6c, "RCU_Wm");
        productID_SKU_map.put(0x6d, "ERCU_Wm");
        productID_SKU_map.put(0x6e, "SMLFm_w6_G80");
        productID_SKU_map.put(0x6f, "ESMLFm_w6_G80");
        productID_SKU_map.put(0x70, "SMLFm_w6_ST64");
        productID_SKU_map.put(0x71, "ESMLFm_w6_ST64");
        productID_SKU_map.put(0x72, "SMLFm_w6_A60");
        productID_SKU_map.put(0x73, "ESMLFm_w6_A60");
        productID_SKU_map.put(0x74, "SMLFm_w6_G95");
        productID_SKU_map.put(0x75, "ESMLFm_w6_G95");
        productID_SKU_map.put(0x76, "SMLm_test");
        productID_SKU_map.put(0x77, "ESpot_c5");
        productID_SKU_map.put(0x78, "EFraioli_c17");
        productID_SKU_map.put(0x79, "EFrattina_c18");
        productID_SKU_map.put(0x7a, "EFrattina_c27");
        productID_SKU_map.put(0x7b, "EPanel_r300");
        productID_SKU_map.put(0x7c, "EPanel_r450");
        productID_SKU_map.put(0x7d, "EPanel_r600");
        productID_SKU_map.put(0x7e, "EPanel_120_10");
        // ID 0x7f is skipped, so getSKU(0x7f) returns null.
        productID_SKU_map.put(0x80, "EPanel_w_round");
        productID_SKU_map.put(0x81, "EPanel_w_square");
        productID_SKU_map.put(0x82, "EPanel_w_rect");
        productID_SKU_map.put(0x83, "ECeiling_w");
        productID_SKU_map.put(0x84, "SMPWBm10FRa");
        productID_SKU_map.put(0x85, "SMPWBm10GEa");
        productID_SKU_map.put(0x86, "BridgeUSB");
        productID_SKU_map.put(0x87, "EDoubleWhite");
        productID_SKU_map.put(0x88, "ECeil_g80");
        productID_SKU_map.put(0x89, "EMarchesa_C");
        productID_SKU_map.put(0x8a, "EFrancari_C");
        productID_SKU_map.put(0x8b, "ESMP_Bm10_AUS");
        productID_SKU_map.put(0x8c, "ESMP_Bm10_UK");
        productID_SKU_map.put(0x8d, "ESMP_Bm10_CH");
        productID_SKU_map.put(0x8e, "SMPWBm10AUS");
        productID_SKU_map.put(0x8f, "SMPWBm10UK");
        productID_SKU_map.put(0x90, "SMPWBm10CH");
        productID_SKU_map.put(0x91, "ERCU_dio");
        productID_SKU_map.put(0x92, "EPanel_36W_square");
        productID_SKU_map.put(0x93, "ESMLFm_w5w_A60");
        productID_SKU_map.put(0x94, "ESMLFm_w5w_ST64");
        productID_SKU_map.put(0x95, "ESMLFm_w5w_G95");
        productID_SKU_map.put(0x96, "JBT_Gen_Full_1");
        productID_SKU_map.put(0x97, "JBT_Gen_CCT_1");
        // This is the highest ID in the table, so any ID above 0x98 returns null.
        productID_SKU_map.put(0x98, "JBT_Gen_Dim_1");
    }

    /**
     * The int argument is autoboxed to Integer, and HashMap matches keys by Integer equality, so
     * getSKU(0x13) and getSKU(19) both return SMLm_C9. Unmapped or negative IDs return null rather
     * than throwing, so callers such as findUpdateFile must test the result for null.
     */
    static public final String getSKU(int productID) {
        return productID_SKU_map.get(productID);
    }
}
