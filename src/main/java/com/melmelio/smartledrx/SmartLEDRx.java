package com.melmelio.smartledrx;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartLEDRx {

    final static public String TAG = "SMLm";

    final public static String SMARTLEDRX_FIRMWARE_FOLDER = "smartledrx";

    /**
     * find() searches anywhere in the name and is case-sensitive: "x-b_master.bin" is a snapshot,
     * "x-b_feature.bin" is not.
     */
    public static boolean isSnapshot(String filename) {
        Pattern p = Pattern.compile(".*-b_(master|FEATURE)");
        Matcher m = p.matcher(filename);
        boolean snapshot = m.find();
        return snapshot;
    }

    /**
     * Greedy ".*" makes the last "SmartLEDRx_X.Y.Z" in the name win;
     * "SMLm_C9_SmartLEDRx_2.2.6_bpsemi_1.3" gives "2.2.6". Returns null when absent.
     */
    public static String getFirmwareVersion(String filename) {
        Pattern p = Pattern.compile(".*SmartLEDRx_(\\d+\\.\\d+\\.\\d+)");
        Matcher m = p.matcher(filename);
        boolean found = m.find();
        if (found) {
            return m.group(1);
        }
        Log.e(TAG, "Couldn't find a version in filename: " + filename);
        return null;
    }

    /**
     * Only two numeric parts are captured: "bpsemi_1.3.2" yields "1.3".
     */
    public static String getBLEModuleVersion(String filename) {
        Pattern p = Pattern.compile(".*(bpsemi_|asian_rf_|luxon_|jing_xun_)(\\d+\\.\\d+)");
        Matcher m = p.matcher(filename);
        boolean found = m.find();
        if (found) {
            return m.group(2); // group(0) is the entire match
        }
        Log.e(TAG, "Couldn't find BLE module's version in filename: " + filename);
        return null;
    }

    /**
     * Compares dotted versions part by part as numbers, so "2.2.10" is above "2.2.6". A missing
     * part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int valueA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int valueB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (valueA != valueB) {
                return valueA < valueB ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Cache of the asset listing, filled on first lookup and refilled only while null or empty.
     */
    public static String[] FIRMWARES = null;

    /**
     * Search in assets/smartledrx/ if a fw update file exists for current product SKU
     * @param assetManager
     * @param iProductId product id, specfic to a product type (i.e: bulb, strip etc)
     * @param FWversion current firmware version
     * @return the filename of the target update file if available or null otherwise
     * @throws IOException
     */
    public static String findUpdateFile(AssetManager assetManager, int iProductId, String FWversion, String BLEModuleVersion) throws IOException {
        String filename = null;
        // An unknown product id gives a null SKU, which skips the search and returns null.
        String sku = SmartLEDRxSKU.getSKU(iProductId);
        Log.d(TAG, "Searching fw update for '" + sku + "' " + FWversion + " with BLE module: " + BLEModuleVersion);
        if (sku != null) {
            if (FIRMWARES == null || FIRMWARES.length == 0) {
                FIRMWARES = assetManager.list(SMARTLEDRX_FIRMWARE_FOLDER);
                Log.d(TAG, "-- Nb firmwares retrieved : " + FIRMWARES.length);
            }
            if (FIRMWARES.length == 0) {
                Log.d(TAG, "Not firmware file found for product SKU: " + sku);
            } else {
                // Because of the breaks, the first matching file in listing order wins.
                for (String file : FIRMWARES) {
                    if (file.startsWith(sku)) {
                        String BLEModule = getBLEModuleVersion(file);
                        String fw = getFirmwareVersion(file);
                        boolean snapshot = isSnapshot(file);
                        // Files without both versions are skipped. The BLE module version must
                        // match exactly; firmware versions are ordered with compareVersions.
                        if (BLEModule != null && fw != null && BLEModule.compareTo(BLEModuleVersion) == 0) {
                            if (compareVersions(FWversion, fw) < 0) {
                                filename = file;
                                Log.d(TAG, "Found an update: " + filename);
                                break;
                            } else if (snapshot && compareVersions(FWversion, fw) == 0) {
                                filename = file;
                                Log.d(TAG, "Found an SNAPSHOT update: " + filename);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // For example, id 0x13 is logged as "0x0013".
            Log.d(TAG, "Couldn't find a product SKU for product Id: " + String.format("0x%04X", iProductId));
        }
        return filename;
    }

    /**
     * @brief get the target FW update file
     * @param assetManager
     * @param iProductId
     * @param FWversion
     * @param BLEModuleVersion
     * @return InputStream containing the FW update image, ready to be pushed to a SML or null if no update available
     * @throws IOException
     */
    public static InputStream getFwUpdate(AssetManager assetManager, int iProductId, String FWversion, String BLEModuleVersion) throws IOException {
        InputStream is = null;
        String file = findUpdateFile(assetManager, iProductId, FWversion, BLEModuleVersion);
        // The returned stream is open; the caller must close it.
        if (file != null) {
            is = assetManager.open(SMARTLEDRX_FIRMWARE_FOLDER + "/" + file);
        }
        return is;
    }

    /**
     * @brief check if a FW update is available
     * @param assetManager
     * @param iProductId
     * @param FWversion
     * @param BLEModuleVersion
     * @return true if and update is available or false otherwise
     * @throws IOException
     */
    public static boolean isUpdateAvailable(AssetManager assetManager, int iProductId, String FWversion, String BLEModuleVersion) throws IOException {
        // Runs the same search as getFwUpdate without opening the file.
        return (findUpdateFile(assetManager, iProductId, FWversion, BLEModuleVersion) != null);
    }

    public static int getBuildNumber() {
        return BuildConfig.SMARTLEDRX_BUILD_NUMBER;
    }

    public static String getBuildBranch() {
        return BuildConfig.SMARTLEDRX_BUILD_BRANCH;
    }

    public static String getVersion() {
        return BuildConfig.SMARTLEDRX_VERSION;
    }

    public static String getVersionFull() {
        return BuildConfig.SMARTLEDRX_VERSION_FULL;
    }

}
