/*
 * Decides whether mesh mode is on and manages the 16-bit mesh addresses of devices stored in the
 * "devices" table. Each lookup opens a cursor through the DatabaseHelper singleton, rebuilds
 * lightweight Device objects from uuid, friendlyName and modelName so DeviceUtils can classify
 * them, then closes the cursor and the helper. Both activateMesh variants write their decision
 * into the DeviceManager singleton and reset the manager only when the enabled flag changes. Mesh
 * ids start from a value derived from the MAC address and are probed against the table until a
 * free one is found; getMeshId also stores it, createMeshId does not.
 */
package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;

import java.util.ArrayList;
import java.util.List;

public class MeshUtils {

    /**
     * In auto mode (pref_auto_mesh, default true), mesh turns on once at least four mesh devices
     * are stored, with RCU sensors not counted: 3 devices gives off and 4 gives on. Otherwise the
     * manual pref_enable_mesh flag, default false, decides. Both flags come from the default
     * shared preferences.
     */
    public static boolean activateMesh(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean oldSetting = DeviceManager.getInstance().isMeshEnabled();

        boolean bAutoMesh = prefs.getBoolean("pref_auto_mesh", true);

        if (bAutoMesh) {
            int nbSpotlight = MeshUtils.getMeshDevicesCount(context, false);
            DeviceManager.getInstance().setMeshEnabled(nbSpotlight >= 4);
        } else {
            DeviceManager.getInstance().setMeshEnabled(prefs.getBoolean("pref_enable_mesh", false));
        }

        // The manager is reset only when the flag flips; an unchanged setting leaves it as it is.
        if (oldSetting != DeviceManager.getInstance().isMeshEnabled())
            DeviceManager.getInstance().reset();

        return DeviceManager.getInstance().isMeshEnabled();
    }

    /**
     * Looks up the device whose stored address matches addr written in decimal. It returns that
     * device with its MAC normalised by HardwareUtils, or null when no row matches. addr is
     * unboxed, so it must not be null.
     */
    public static Device getDeviceFromMeshId(Context context, Short addr) {
        Device dev = null;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        String[] columns = new String[]{"uuid", "friendlyName", "modelName", "macAddress"};

        SelectionBuilder builder = new SelectionBuilder().where("address LIKE ?", Short.toString(addr));

        Cursor cursor = dbHelper.query("devices", columns, builder.getSelection(),
                builder.getSelectionArgs(), null);

        // Because of the break, the loop runs at most once, so only the first matching row is
        // used.
        while (cursor.moveToFirst()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            dev = new Device(uuid, name, modelName);
            dev.hardwareAddress = HardwareUtils.getMACAddressInStandardFormat(cursor.getString(cursor.getColumnIndex("macAddress")));
            break;
        }

        cursor.close();

        dbHelper.close();

        return dev;
    }

    /**
     * Returns false when no row matches the uuid; otherwise it classifies the first matching row
     * with DeviceUtils.isMeshDevice.
     */
    public static boolean isMeshDeviceFromUuid(Context context, String uuid) {
        boolean isMesh = false;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] columns = new String[]{"uuid", "friendlyName", "modelName"};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", uuid);

        Cursor cursor = dbHelper.query("devices", columns, builder.getSelection(),
                        builder.getSelectionArgs(), null);

        while (cursor.moveToFirst()) {
            String qUuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            Device tmpDev = new Device(qUuid, name, modelName);
            isMesh = DeviceUtils.isMeshDevice(tmpDev);
            break;
        }

        cursor.close();

        dbHelper.close();

        return isMesh;
    }

    /**
     * Scans every row of the devices table. A device counts once when it is a mesh device, or when
     * it is an RCU device and includeRcuSensors is true.
     */
    public static int getMeshDevicesCount(Context context, boolean includeRcuSensors) {
        int nbMesh = 0;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        String[] columns = new String[]{"uuid", "friendlyName", "modelName"};

        Cursor cursor = dbHelper.query("devices", columns, null, null, null);

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            Device device = new Device(uuid, name, modelName);

            if (DeviceUtils.isMeshDevice(device) || (DeviceUtils.isRCUDevice(device) && includeRcuSensors))
                nbMesh++;
        }

        cursor.close();

        dbHelper.close();

        return nbMesh;
    }

    /**
     * Index 0 always holds the room address, which is 0 when the device has no room or its room
     * name is not found in the rooms table (see RoomUtils.getRoomAddress). The device's group ids
     * follow it.
     */
    public static List<Integer> getMeshGroups(Context context, Device device) {
        List<Integer> addressList = new ArrayList<>();

        // The first added address in the list is the device room
        String roomName = RoomUtils.getRoomName(context, device);
        addressList.add(RoomUtils.getRoomAddress(context, roomName));

        addressList.addAll(GroupUtils.getGroupsByDevice(context, device));

        return addressList;
    }

    /**
     * With no original address, the MAC-derived id is probed until it is free and then written
     * into the device's row, found by uuid. For example, if 0x7FFE is taken, the increment reaches
     * 0x7FFF and probing restarts at 1. With an original address, the string is parsed as a
     * decimal short and returned without touching the table; a non-numeric or out-of-range string
     * throws NumberFormatException.
     */
    public static short getMeshId(Context context, String uuid, String macAddress, String originalRoomAddress) {
        int numAddress;

        if (TextUtils.isEmpty(originalRoomAddress)) {
            numAddress = HardwareUtils.getMeshId(macAddress);
            boolean bAddressExist = true;
            while (bAddressExist) {
                bAddressExist = isMeshIdExist(context, (short) numAddress);

                if (bAddressExist) {
                    // 0x7FFF is never used, wrap around to 1
                    if (numAddress == 0x7FFF || ++numAddress == 0x7FFF)
                        numAddress = 1;
                    else
                        numAddress = (short) numAddress;
                }
            }

            // The address is stored as a short, the same value isMeshIdExist compares against.
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

            ContentValues cv = new ContentValues();
            cv.put("address", (short) numAddress);

            SelectionBuilder builder = new SelectionBuilder().where("uuid = ?", uuid);
            dbHelper.update("devices", cv, builder.getSelection(), builder.getSelectionArgs());

            dbHelper.close();
        } else {
            // We reassign the old address
            numAddress = Short.parseShort(originalRoomAddress);
        }
        return (short) numAddress;
    }

    /**
     * True when any device row has this address, compared as its decimal string.
     */
    public static boolean isMeshIdExist(Context context, short addr) {
        boolean addressExist;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] columns = new String[]{ "uuid" };
        SelectionBuilder builder = new SelectionBuilder().where("address = ?", String.valueOf(addr));
        Cursor cursor = dbHelper.query("devices", columns, builder.getSelection(),
                builder.getSelectionArgs(), null);
        addressExist = (cursor.getCount() != 0);

        cursor.close();

        dbHelper.close();

        return addressExist;
    }

    /**
     * Uses the same probing and wrap to 1 as getMeshId, but nothing is written, so the returned id
     * stays free in the table until the caller stores it.
     */
    public static short createMeshId(Context context, String macAddress) {
        int numAddress = HardwareUtils.getMeshId(macAddress);

        boolean bAddressExist = true;
        while (bAddressExist){
            bAddressExist = isMeshIdExist(context, (short) numAddress);

            if (bAddressExist) {
                // 0x7FFF is never used, wrap around to 1
                if (numAddress == 0x7FFF || ++numAddress == 0x7FFF)
                    numAddress = 1;
                else
                    numAddress = (short) numAddress;
            }
        }

        return (short) numAddress;
    }

    /**
     * Makes the same decision as activateMesh(Context), but reads its flags from the
     * Mesh.PREFS_NAME preferences file and takes the mesh count from the caller instead of
     * querying the database.
     */
    public static boolean activateMesh(Context context, int nbMesh) {
        SharedPreferences prefs = context.getSharedPreferences(Mesh.PREFS_NAME, 0);
        final boolean oldSetting = DeviceManager.getInstance().isMeshEnabled();

        boolean bAutoMesh = prefs.getBoolean("pref_auto_mesh", true);

        if (bAutoMesh) {
            DeviceManager.getInstance().setMeshEnabled(nbMesh >= 4);
        } else {
            DeviceManager.getInstance().setMeshEnabled(prefs.getBoolean("pref_enable_mesh", false));
        }

        final boolean newSetting = DeviceManager.getInstance().isMeshEnabled();

        if (oldSetting != newSetting)
            DeviceManager.getInstance().reset();

        return DeviceManager.getInstance().isMeshEnabled();
    }

    /**
     * The argument must be exactly 8 characters long. The first two are dropped and the other six
     * become a lowercase, colon-separated suffix, e.g. "00A1B2C3" gives "a1:b2:c3". Null or any
     * other length returns false.
     */
    public static boolean isKnownMeshNetwork(Context context, String macAddress) {

        if (macAddress != null && macAddress.length() == 8) {
            String mac =    macAddress.substring(2, 4).toLowerCase() + ":" +
                    macAddress.substring(4, 6).toLowerCase() + ":" +
                    macAddress.substring(6, 8).toLowerCase();

            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            String[] mColumns = new String[]{ "macAddress" };
            // Only rows whose modelName matches one of these five patterns are checked.
            SelectionBuilder  mBuilder = new SelectionBuilder().where("modelName LIKE ? OR " +
                            "modelName LIKE ? OR " +
                            "modelName LIKE ? OR " +
                            "modelName LIKE ?OR " +
                            "modelName LIKE ?",
                    "RCUm", "ERCUm", "SCH-D",
                    "SMS-M",  "ERCU-Wm");

            Cursor cunit = dbHelper.query("devices", mColumns, mBuilder.getSelection(),
                    mBuilder.getSelectionArgs(), null);
            boolean found = false;
            // Returns true at the first non-null stored MAC that ends with the suffix; rows with a
            // null MAC are skipped.
            while (cunit.moveToNext()) {
                if (cunit.getString(
                        cunit.getColumnIndex("macAddress")) != null &&
                        cunit.getString(
                                cunit.getColumnIndex("macAddress")
                        ).endsWith(mac)) {
                    found = true;
                    break;
                }
            }
            cunit.close();

            dbHelper.close();

            return found;
        } else
            return false;
    }
}
