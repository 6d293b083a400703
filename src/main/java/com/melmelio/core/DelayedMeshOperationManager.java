/*
 * Keeps a process-wide set of mesh device uuids that await an operation, mirrored to
 * SharedPreferences so it survives restarts. setOperations must run first. On the first run it
 * clears the old preference file, fills the set with every mesh device from the devices table and
 * sets the migration flag; later runs load the saved set. addOperation and removeOperation change
 * the set and rewrite the whole stored copy, while clearOperations empties only memory.
 */
package com.melmelio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.HashSet;
import java.util.Set;

public class DelayedMeshOperationManager {
    public static final String PREFS_NAME = DelayedMeshOperationManager.class.getName();
    public static final String PREF_KEY_OPERATIONS = "operations";
    public static final String PREF_KEY_OPERATIONS_MIGRATION = "operations_migration";

    /**
     * Old references
     */
    public static final String PREFS_NAME_OLD_OPERATIONS = "com.melmelio.core.DelayedMeshOperationManager$Operation";

    /**
     * Shared static state; every method reads or changes this one set.
     */
    public static Set<String> mUuids = new HashSet<>();

    public static void setOperations(Context context) {
        boolean migration = context.getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_KEY_OPERATIONS_MIGRATION, false);
        if (!migration) {
            // Remove old references
            context.getSharedPreferences(PREFS_NAME_OLD_OPERATIONS, 0).edit().clear().apply();
            // Add uuids for all mesh devices
            addOperationForAllDevices(context);
            // Update flag
            context.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_KEY_OPERATIONS_MIGRATION, true).apply();
        } else {
            // Load the stored device uuids
            final Set<String> sets = context.getSharedPreferences(PREFS_NAME, 0).getStringSet(PREF_KEY_OPERATIONS, null);
            // addAll merges the stored uuids into whatever is already in memory rather than
            // replacing it.
            if (null != sets) mUuids.addAll(sets);
        }
    }

    /**
     * Add mesh device uuid to the pending list
     *
     * @param uuid    the device uuid
     */
    public static void addOperation(Context context, String uuid) {
        if (!mUuids.contains(uuid)) {
            mUuids.add(uuid);
            // A separate copy is stored, so the preference editor never holds the live static set.
            final Set<String> sets = new HashSet<>();
            sets.addAll(mUuids);
            context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(PREF_KEY_OPERATIONS, sets).apply();
        }
    }

    /**
     * Add mesh devices uuid to the pending list
     */
    public static void addOperationForAllDevices(Context context) {
        // Starts from an empty set, so only uuids of mesh devices found in the table remain
        // afterwards.
        mUuids.clear();

        final String[] projection = new String[]{
                "uuid",
                "friendlyName",
                "modelName"
        };

        // Null selection arguments read every row; the sort order has no effect on the resulting
        // set.
        Cursor cursor = DatabaseHelper.getInstance(context).query(
                "devices",
                projection,
                null,
                null,
                "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC"
        );

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

            String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            Device device = new Device(uuid, friendlyName, modelName);

            // Only devices that DeviceUtils reports as mesh are kept; the Device object is built
            // just for this test.
            if (DeviceUtils.isMeshDevice(device)) {
                mUuids.add(device.uuid);
            }
        }
        cursor.close();

        DatabaseHelper.getInstance(context).close();

        final Set<String> sets = new HashSet<>();
        sets.addAll(mUuids);
        context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(PREF_KEY_OPERATIONS, sets).apply();
    }

    /**
     * Check mesh device uuid to confirm last operation
     *
     * @param uuid the device uuid
     */
    public static boolean checkOperation(String uuid) {
        return mUuids.contains(uuid);
    }

    /**
     * Remove mesh device uuid from the pending list
     *
     * @param uuid    the device uuid
     */
    public static void removeOperation(Context context, String uuid) {
        if (mUuids.contains(uuid)) {
            mUuids.remove(uuid);
            final Set<String> sets = new HashSet<>();
            sets.addAll(mUuids);
            context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(PREF_KEY_OPERATIONS, sets).apply();
        }
    }

    /**
     * Clear the pending uuids list
     */
    public static void clearOperations() {
        // Stored preferences are left untouched, so once migration has run, a later setOperations
        // loads the saved uuids again.
        mUuids.clear();
    }
}
