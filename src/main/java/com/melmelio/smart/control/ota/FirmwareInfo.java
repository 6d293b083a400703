/*
 * Loads the firmware images bundled with the app and picks the one that fits a device.
 * get(Context) builds one FirmwareInfo per index from five parallel resource arrays, turning each
 * release-note key into text through a static cache that every call shares. get(Context, Device)
 * rebuilds that list on each call and returns the first entry that matches the device's model
 * name, its hardware version (for RCU devices) or the end of its name (for plugs). compare orders
 * dotted version strings numerically, part by part.
 */
package com.melmelio.smart.control.ota;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("JavaDoc")
public class FirmwareInfo {

    /**
     * Raw resource of the firmware image, read from firmware_res_ids; it is 0 when that array
     * entry is not a resource reference, because 0 is the default passed to getResourceId.
     */
    @RawRes
    public final int resId;
    @NonNull
    public final String modelName;
    @NonNull
    public final String version;
    @NonNull
    public final String releaseNote;
    /**
     * Used for matching only when the device is an RCU; other devices are matched on model name
     * alone.
     */
    @NonNull
    public final String hardwareVersion;

    public FirmwareInfo(@RawRes int resId, @NonNull String modelName, @NonNull String version, @NonNull String releaseNote,
                         @NonNull String hardwareVersion) {
        this.resId = resId;
        this.modelName = modelName;
        this.version = version;
        this.releaseNote = releaseNote;
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Compare two dotted version strings, part by part.
     * Missing or non-numeric parts count as 0.
     *
     * @return -1, 0 or 1; 0 as well if one of the versions is null
     */
    public static int compare(String version1, String version2) {
        // Parts are compared at the same index until one side is larger, so "1.10" against "1.9"
        // gives 1 (10 > 9), and "1.2" against "1.2.0" gives 0 because the missing third part
        // counts as 0.
        if (version2 != null && version1 != null) {
            String[] parts1 = version1.split("\\.");
            String[] parts2 = version2.split("\\.");
            for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
                int value1 = 0;
                try {
                    value1 = Integer.parseInt(parts1[i]);
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                }
                int value2 = 0;
                try {
                    value2 = Integer.parseInt(parts2[i]);
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                }
                if (value1 < value2) {
                    return -1;
                }
                if (value1 > value2) {
                    return 1;
                }
            }
        }
        return 0;
    }

    @NonNull
    public static FirmwareInfo[] get(Context context) {
    	// The cache is created on first use and kept for the life of the process, so each
    	// release-note key is resolved only once across all calls.
    	if (mTrads == null)
		mTrads = new HashMap<>();
        Resources resources = context.getResources();
        TypedArray typedArray = resources.obtainTypedArray(R.array.firmware_res_ids);
        String[] modelName = resources.getStringArray(R.array.firmware_model_names);
        String[] version = resources.getStringArray(R.array.firmware_versions);
        String[] releaseNote = resources.getStringArray(R.array.firmware_release_notes);
        String[] hardwareVersion = resources.getStringArray(R.array.hardware_versions);
        // The count is the length of the shortest array, so with lengths 4, 4, 3, 4, 4 only the
        // first three entries are built and the rest are ignored.
        FirmwareInfo[] firmwareInfos = new FirmwareInfo[min(typedArray.length(), modelName.length, version.length, releaseNote.length,
                hardwareVersion.length)];
        for (int i = 0; i < firmwareInfos.length; i++) {
            String releaseNoteString;
            if (mTrads.containsKey(releaseNote[i]))
			releaseNoteString = mTrads.get(releaseNote[i]);
		else {
			// The release-notes array holds keys rather than text; StringUtils.getResString turns
			// each key into the string that is stored.
			releaseNoteString = StringUtils.getResString(context, releaseNote[i]);
			mTrads.put(releaseNote[i], releaseNoteString);
		}

            firmwareInfos[i] = new FirmwareInfo(typedArray.getResourceId(i, 0), modelName[i], version[i], releaseNoteString, hardwareVersion[i]);
        }
        // The TypedArray is recycled only after every getResourceId call, since it must not be
        // read once recycled.
        typedArray.recycle();
        return firmwareInfos;
    }

    /**
     * Returns Integer.MAX_VALUE when called with no values.
     */
    public static int min(int... values) {
        int min = Integer.MAX_VALUE;
        for (int i : values) {
            min = Math.min(min, i);
        }
        return min;
    }

    /**
     * Get the firmware info for a given device
     *
     * @param context The current Context
     * @param device  The device
     * @return The firmware info or null if not found in the APK
     */
    @Nullable
    public static FirmwareInfo get(Context context, Device device) {
        // Entries are checked in array order and the first match wins.
        for (FirmwareInfo firmwareInfo : FirmwareInfo.get(context)) {
            if (DeviceUtils.isRCUDevice(device)) {
                String modelName = firmwareInfo.modelName;
                // we need RCUs identified by hardwareVersion rather than firmwareVersion
                if (!firmwareInfo.hardwareVersion.equals(device.hardwareVersion) || !modelName.equals(device.modelName))
                    continue;
                return firmwareInfo;
            } else {
                // The exact model-name test and the plug suffix test run on the same entry before
                // moving on, so a plug can match an earlier entry through its suffix even when a
                // later entry has its exact model name.
                if (firmwareInfo.modelName.equals(device.modelName)) {
				return firmwareInfo;
			} else if (DeviceUtils.isPlug(device.modelName)) {
				// plugs match on the last three characters of their model name
				String plugModel = device.modelName.substring(device.modelName.length() - 3, device.modelName.length());
				if (firmwareInfo.modelName.contains(plugModel)) {
					return firmwareInfo;
				}
			}
            }
        }
        return null;
    }

	/**
	 * Release-note key to resolved text, filled lazily by get(Context) and shared by every caller.
	 */
	public static Map<String, String> mTrads;
}
