/*
 * Static helpers that read, check and remove device rows through DatabaseHelper's non-forced
 * methods, so rows flagged deleted are skipped and removals follow its soft-delete rules. The
 * deprecated overloads take a HomeDbHelper and issue the same calls on it. getDevices turns each
 * row into a Device or BluefiDevice, while the version lookups fetch the shared DatabaseHelper
 * from the application context themselves and read one column of the first matching row.
 */
package com.melmelio.core.db;

import android.content.Context;
import android.database.Cursor;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class DevicesDbHelper {
    /*******************************
     *          Devices
     *******************************/
    /***
     * @deprecated
     */
    @Deprecated
    public static List<Device> getDevices(HomeDbHelper dbHelper, boolean all) {
        // Same logic as the DatabaseHelper overload of getDevices, run against a HomeDbHelper.
        List<Device> devices = new ArrayList<>();

        Cursor cursor = dbHelper.query("devices",
                new String[] { "uuid", "friendlyName", "modelName", "macAddress", "version" }, null, null,
                "room" + " COLLATE NOCASE ASC, "
                        + "displayName" + " COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            Device device;
            String model = cursor.getString(cursor
                    .getColumnIndex("modelName"));
            DeviceDescriptor deviceInfo = DeviceDescriptor.getDeviceDescriptor(model);

            if (deviceInfo != null && deviceInfo.isBluefiDevice) {
                device = new BluefiDevice(
                        cursor.getString(cursor
                                .getColumnIndex("uuid")),
                        cursor.getString(cursor
                                .getColumnIndex("friendlyName")),
                        model);
            } else {
                device = new Device(
                        cursor.getString(cursor
                                .getColumnIndex("uuid")),
                        cursor.getString(cursor
                                .getColumnIndex("friendlyName")),
                        model);
            }
            device.hardwareAddress = cursor
                    .getString(cursor
                            .getColumnIndex("macAddress"));
            device.firmwareVersion = cursor
                    .getString(cursor
                            .getColumnIndex("version"));

            if (all) {
                devices.add(device);
            } else if (!DeviceUtils.isSwitch(device)) {
                devices.add(device);
            }
        }
        cursor.close();

        return devices;
    }

    /**
     * Returns the version column of the first non-deleted device whose uuid matches by LIKE, or
     * null when none matches or the query failed.
     */
    public static String getFirmwareVersionOfDevice (final String deviceUuid) {
        String firmwareVersion;
        Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(applicationContext);
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", deviceUuid);
        Cursor cursor = dbHelper.query("devices", null, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

        // A freshly returned cursor sits before its first row, where isLast is false, so
        // moveToNext decides whether a row exists; EmptyCursor answers false to both.
        boolean islast = cursor.isLast();
        if (!islast && cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex ("version");
            firmwareVersion = cursor.getString (columnIndex);
        } else {
            firmwareVersion = null;
        }
        cursor.close();
        // DatabaseHelper.close does nothing, so the shared connection stays open for other
        // callers.
        dbHelper.close ();
        return firmwareVersion;
    }

    /**
     * Same lookup as getFirmwareVersionOfDevice, for the hardwareVersion column that onUpgrade
     * adds at version 9.
     */
    public static String getHardwareVersionOfDevice (final String deviceUuid) {
        String hardwareVersion;
        Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(applicationContext);
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", deviceUuid);
        Cursor cursor = dbHelper.query("devices", null, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

        boolean islast = cursor.isLast();
        if (!islast && cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex ("hardwareVersion");
            hardwareVersion = cursor.getString (columnIndex);
        } else {
            hardwareVersion = null;
        }
        cursor.close();
        dbHelper.close ();
        return hardwareVersion;
    }

    /***
     * @deprecated
     */
    @Deprecated
    public static boolean isDeviceExist(HomeDbHelper dbHelper, Device device) {
        // A null device counts as absent.
        if (device == null) {
            return false;
        }
        String[] projection = {};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = null;
        boolean retValue = false;
        try {
            cursor = dbHelper.query("devices",
                projection, builder.getSelection(),
                builder.getSelectionArgs(), null);

            if (cursor.getCount() != 0) {
                retValue = true;
            }
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retValue;
    }

    /**
     * True when a non-deleted device row matches device.uuid by LIKE. A null device, or any
     * exception from the query, gives false; only getCount is read, so no columns are requested.
     */
    public static boolean isDeviceExist(DatabaseHelper dbHelper, Device device) {
        if (device == null) {
            return false;
        }
        String[] projection = {};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = null;
        boolean retValue = false;
        try {
            cursor = dbHelper.query("devices",
                    projection, builder.getSelection(),
                    builder.getSelectionArgs(), null);

            if (cursor.getCount() != 0) {
                retValue = true;
            }
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retValue;
    }

    /***
     * @deprecated
     */
    @Deprecated
    public static void removeDevice(HomeDbHelper dbHelper, Device device) {
        SelectionBuilder builderDeviceGroup = new SelectionBuilder().where("device_uuid LIKE ?",
                device.uuid);
        dbHelper.delete("devices_groups", builderDeviceGroup.getSelection(),
                builderDeviceGroup.getSelectionArgs());

        SelectionBuilder deviceBuilder = new SelectionBuilder().where("uuid LIKE ?",
                device.uuid);
        dbHelper.delete("devices", deviceBuilder.getSelection(),
                deviceBuilder.getSelectionArgs());
    }

    /**
     * Deletes the device's group links first, then the device row. devices_groups has no sync
     * columns, so links are removed outright with no sync request; the devices delete soft-deletes
     * a synced row, activates the mesh and requests a Device sync when a row was affected. device
     * must be non-null, as its uuid is read at once.
     */
    public static void removeDevice(DatabaseHelper dbHelper, Device device) {
        SelectionBuilder builderDeviceGroup = new SelectionBuilder().where("device_uuid LIKE ?",
                device.uuid);
        dbHelper.delete("devices_groups", builderDeviceGroup.getSelection(),
                builderDeviceGroup.getSelectionArgs());

        SelectionBuilder deviceBuilder = new SelectionBuilder().where("uuid LIKE ?",
                device.uuid);
        dbHelper.delete("devices", deviceBuilder.getSelection(),
                deviceBuilder.getSelectionArgs());
    }

    /**
     * Loads non-deleted devices sorted case-insensitively by room, then displayName. With all
     * false, devices for which DeviceUtils.isSwitch is true are left out.
     */
    public static List<Device> getDevices(DatabaseHelper dbHelper, boolean all) {
        List<Device> devices = new ArrayList<>();

        Cursor cursor = dbHelper.query("devices",
            new String[] { "uuid", "friendlyName", "modelName", "macAddress", "version" }, null, null,
            "room" + " COLLATE NOCASE ASC, "
                + "displayName" + " COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            Device device;
            String model = cursor.getString(cursor
                .getColumnIndex("modelName"));
            DeviceDescriptor deviceInfo = DeviceDescriptor.getDeviceDescriptor(model);

            // When getDeviceDescriptor returns null or the descriptor is not marked
            // isBluefiDevice, a plain Device is built.
            if (deviceInfo != null && deviceInfo.isBluefiDevice) {
                device = new BluefiDevice(
                    cursor.getString(cursor
                        .getColumnIndex("uuid")),
                    cursor.getString(cursor
                        .getColumnIndex("friendlyName")),
                    model);
            } else {
                device = new Device(
                    cursor.getString(cursor
                        .getColumnIndex("uuid")),
                    cursor.getString(cursor
                        .getColumnIndex("friendlyName")),
                    model);
            }
            // macAddress and version are copied after construction; room and displayName only
            // steer the sort and are not read.
            device.hardwareAddress = cursor
                .getString(cursor
                    .getColumnIndex("macAddress"));
            device.firmwareVersion = cursor
                .getString(cursor
                    .getColumnIndex("version"));

            if (all) {
                devices.add(device);
            } else if (!DeviceUtils.isSwitch(device)) {
                devices.add(device);
            }
        }
        cursor.close();

        return devices;
    }
}
