/*
 * Keeps groups and their device links in the local database. The devices_groups table pairs
 * device_uuid with group_uuid, and the groups table holds each group's uuid, displayName, image
 * and address. Most methods find a group through devices_groups, then load the groups row and,
 * where needed, the linked devices rows. getFreeGroupId also checks the rooms table, so the
 * address it returns appears in neither table. Each method obtains a DatabaseHelper and closes it
 * before returning, and all rows are matched with LIKE on a bound value.
 */
package com.melmelio.core.util;

import app.feature.CommonHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GroupUtils
{
    /**
     * Hands the group linked to pOldUuid to pData by adding a link for pData and rewriting the
     * group row. Returns the group's address, or 0 when no group row is found.
     */
    public static int addDeviceInControllerGroup(Context pContext, Device pData, String pOldUuid)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);
        final String string = "";

        // GET GROUP UUID ASSOCIATED TO THE OLD DEVICE ID
        SelectionBuilder builder = new SelectionBuilder();
        builder.where("device_uuid" + " LIKE ?", pOldUuid);

        Cursor cursor = databaseHelper.query("devices_groups", new String[]
        {
                "device_uuid", "group_uuid"
        }, builder.getSelection(), builder.getSelectionArgs(), null);

        String groupUuid = string;
        GroupItem groupItem = null;

        // Only the first link row is read, so a device linked to several groups passes on just one
        // of them.
        if (cursor.moveToNext())
        {
            groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));

        }
        cursor.close();

        // GET GROUP DETAILS WITH GROUP UUID
        builder = new SelectionBuilder();
        builder.where("uuid" + " LIKE ?", groupUuid);

        cursor = databaseHelper.query("groups", new String[]
        {
                "uuid",
                "displayName",
                "image",
                "address"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        int address = 0;

        // If several rows match, the last one sets both groupItem and address.
        while (cursor.moveToNext())
        {
            groupItem = new GroupItem(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")), 0);

            address = groupItem.groupId;

        }

        cursor.close();

        if (groupItem != null)
        {
            // UPDATE GROUP TO CHANGE OLD DEVICE ID TO NEW DEVICE ID

            ContentValues groupValues = new ContentValues();
            groupValues.put("uuid", groupItem.uuid);
            groupValues.put("displayName", groupItem.displayName);
            groupValues.put("image", groupItem.image);
            groupValues.put("address", Integer.valueOf(groupItem.groupId));

            ContentValues valuesGroupDevice = new ContentValues();
            valuesGroupDevice.put("device_uuid", pData.uuid);
            valuesGroupDevice.put("group_uuid", groupItem.uuid);

            // The link row for the old uuid is left in place, so afterwards both uuids are linked
            // to the group.
            databaseHelper.insert("devices_groups", valuesGroupDevice);

            // Update-then-insert acts as an upsert: the row was just read, so the update normally
            // matches, and the insert runs only when nothing matched.
            int updateCount = databaseHelper.update("groups", groupValues, "uuid" + " LIKE ?",
                    new String[]
                    {
                        groupItem.uuid
                    });

            if (updateCount == 0)
            {
                databaseHelper.insert("groups", groupValues);
            }

        }

        databaseHelper.close();
        return address;

    }

    /**
     * Schedules a delayed mesh operation for each device in the group that
     * DeviceUtils.isMeshDevice accepts. Non-mesh devices and link rows with no devices row are
     * skipped.
     */
    public static void addOperationsForGroup(Context pContext, GroupItem pData)
    {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);

        ArrayList<String> devicesUuid = new ArrayList<String>();

        SelectionBuilder builder = new SelectionBuilder();
        builder.where("group_uuid" + " LIKE ?", pData.uuid);

        Cursor cursor = databaseHelper.query("devices_groups", new String[]
        {
            "device_uuid"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        // The uuids are collected and this cursor is closed before the per-device queries run.
        while (cursor.moveToNext())
        {
            devicesUuid.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
        }
        cursor.close();

        for (String deviceUuid : devicesUuid)
        {
            builder = new SelectionBuilder();
            builder.where("uuid" + " LIKE ?", deviceUuid);

            cursor = databaseHelper.query("devices", new String[]
            {
                    "uuid", "friendlyName", "modelName",
            }, builder.getSelection(), builder.getSelectionArgs(), null);

            while (cursor.moveToNext())
            {
                Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("friendlyName")),
                        cursor.getString(cursor.getColumnIndex("modelName")));

                if (DeviceUtils.isMeshDevice(device))
                {
                    DelayedMeshOperationManager.addOperation(pContext, device.uuid);
                }
            }

            cursor.close();
        }
        databaseHelper.close();

    }

    /**
     * Creates a group under a new random uuid with the given address, names it after the device's
     * displayName, and links only that device to it.
     */
    public static void createControllerGroup(Context pContext, Device pData, int pAddress)
    {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);

        final String groupUuid = UUID.randomUUID().toString();

        SelectionBuilder builder = new SelectionBuilder();
        builder.where("uuid" + " LIKE ?", pData.uuid);

        Cursor cursor = databaseHelper.query("devices", new String[]
        {
            "displayName"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        String displayName = "";

        // If the device row is missing, the name stays empty; if there are several rows, the last
        // one wins.
        while (cursor.moveToNext())
        {
            displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        }

        cursor.close();

        GroupItem groupItem = new GroupItem(groupUuid, displayName, null, pAddress, 0);

        ContentValues groupValues = new ContentValues();
        groupValues.put("uuid", groupItem.uuid);
        groupValues.put("displayName", groupItem.displayName);
        groupValues.put("image", groupItem.image);
        // The address is stored as decimal text here, and getGroupsByDevice reads it back with
        // getString and Integer.valueOf.
        groupValues.put("address", String.valueOf(groupItem.groupId));

        groupItem.deviceItems.add(new DeviceItem(pData));

        // The uuid is fresh, so the update normally matches nothing and the insert creates the
        // row.
        int updateCount = databaseHelper.update("groups", groupValues, "uuid" + " LIKE ?", new String[]
        {
            groupItem.uuid
        });

        if (updateCount == 0)
        {
            databaseHelper.insert("groups", groupValues);
        }

        builder = new SelectionBuilder();
        builder.where("group_uuid" + " LIKE ?", groupItem.uuid);

        // Existing links for this uuid are cleared first, so the link rows end up matching
        // deviceItems exactly.
        databaseHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

        for (DeviceItem deviceItem : groupItem.deviceItems)
        {
            ContentValues valuesGroupDevice = new ContentValues();
            valuesGroupDevice.put("device_uuid", deviceItem.device.uuid);
            valuesGroupDevice.put("group_uuid", groupItem.uuid);

            databaseHelper.insert("devices_groups", valuesGroupDevice);
        }

        databaseHelper.close();

    }

    /**
     * Returns the group linked to pData with all its member devices, each given a meshId from
     * MeshUtils.getMeshId. Returns null, after logging an error, when no group row is found.
     */
    public static GroupItem getControllerGroup(Context pContext, Device pData)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);

        final String string = "";

        // GET GROUP UUID ASSOCIATED TO THE DEVICE
        SelectionBuilder builder = new SelectionBuilder();
        builder.where("device_uuid" + " LIKE ?", pData.uuid);

        Cursor cursor = databaseHelper.query("devices_groups", new String[]
        {
            "group_uuid"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        String groupUuid = string;

        // If there are several link rows, the last group_uuid read is used.
        while (cursor.moveToNext())
        {
            groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
        }

        cursor.close();

        // GET DEVICES INCLUDED IN THE GROUP
        ArrayList<String> devicesUuid = new ArrayList<String>();
        builder = new SelectionBuilder();
        builder.where("group_uuid" + " LIKE ?", groupUuid);

        cursor = databaseHelper.query("devices_groups", new String[]
        {
            "device_uuid"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext())
        {
            devicesUuid.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
        }
        cursor.close();

        // GET GROUP DETAILS WITH GROUP UUID
        builder = new SelectionBuilder();
        builder.where("uuid" + " LIKE ?", groupUuid);

        cursor = databaseHelper.query("groups", new String[]
        {
                "uuid",
                "displayName",
                "image",
                "address"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        GroupItem groupItem = null;

        while (cursor.moveToNext())
        {
            groupItem = new GroupItem(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")), 0);

        }

        cursor.close();

        // Members are loaded only once the group row exists, and a member uuid with no devices row
        // is left out.
        if (groupItem != null)
        {
            for (String deviceUuid : devicesUuid)
            {
                builder = new SelectionBuilder();
                builder.where("uuid" + " LIKE ?", deviceUuid);

                cursor = databaseHelper.query("devices", new String[]
                {
                        "uuid", "friendlyName", "modelName",
                        "macAddress", "address"
                }, builder.getSelection(), builder.getSelectionArgs(), null);

                while (cursor.moveToNext())
                {
                    Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("friendlyName")),
                            cursor.getString(cursor.getColumnIndex("modelName")));
                    device.meshId = MeshUtils.getMeshId(pContext, cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("macAddress")),
                            cursor.getString(cursor.getColumnIndex("address")));
                    groupItem.deviceItems.add(new DeviceItem(device));
                }

                cursor.close();
            }
        }
        else
        {
            Log.e("GroupUtils", CommonHelper.concatWithObject("getControllerGroup() groupItem is null for device ", pData));
        }

        databaseHelper.close();
        return groupItem;
    }

    /**
     * Returns an address at or above 32768 that no groups or rooms row uses; the loop ends only
     * when one check pass finds no match in either table.
     */
    public static int getFreeGroupId(Context pContext)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);

        int startRange = 32768;

        while (true)
        {
            boolean isFreeGroupAddress = true;

            SelectionBuilder builder = new SelectionBuilder();
            builder.where("address" + " LIKE ?", Integer.toString(startRange));

            Cursor cursor = databaseHelper.query("groups", new String[]
            {
                "address"

            }, builder.getSelection(), builder.getSelectionArgs(), null);

            // Each matching row bumps the candidate, and the next pass checks groups again. For
            // example, with 32768 in groups and 32769 in rooms, three passes give 32770. Duplicate
            // rows bump once per row and can skip a value.
            while (cursor.moveToNext())
            {
                isFreeGroupAddress = false;

                startRange++;

            }
            cursor.close();

            if (isFreeGroupAddress)
            {
                builder = new SelectionBuilder();
                builder.where("address" + " LIKE ?", Integer.toString(startRange));

                cursor = databaseHelper.query("rooms", new String[]
                {
                    "address"

                }, builder.getSelection(), builder.getSelectionArgs(), null);

                while (cursor.moveToNext())
                {
                    isFreeGroupAddress = false;

                    startRange++;

                }
                cursor.close();

                if (isFreeGroupAddress)
                {
                    break;
                }
            }

        }

        databaseHelper.close();
        return startRange;
    }

    /**
     * Returns one address per link row, so a duplicated link gives a duplicated address. The
     * helper comes from the application context, not from pContext.
     */
    public static List<Integer> getGroupsByDevice(Context pContext,  Device pData)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        List<String> groupsUuid = new ArrayList<>();
        List<Integer> groupsIds = new ArrayList<>();
        SelectionBuilder builder = new SelectionBuilder();
        builder.where("device_uuid" + " LIKE ?", pData.uuid);

        Cursor cursor = databaseHelper.query("devices_groups", new String[]
        {
            "group_uuid"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext())
        {
            groupsUuid.add(cursor.getString(cursor.getColumnIndex("group_uuid")));

        }
        cursor.close();

        for (String uuid : groupsUuid)
        {
            builder = new SelectionBuilder();
            builder.where("uuid" + " LIKE ?", uuid);

            cursor = databaseHelper.query("groups", new String[]
            {
                "address"

            }, builder.getSelection(), builder.getSelectionArgs(), null);

            while (cursor.moveToNext())
            {
                // Integer.valueOf throws NumberFormatException unless the address is stored as
                // decimal text.
                groupsIds.add(Integer.valueOf(cursor.getString(cursor.getColumnIndex("address"))));
            }
            cursor.close();
        }

        databaseHelper.close();
        return groupsIds;
    }

    /**
     * Counts the distinct, still-existing groups linked to the device, and deletes link rows whose
     * group has no groups row along the way.
     */
    public static int getGroupsCount(Context pContext, DeviceItem pData)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);
        ArrayList<String> groupUuidList = new ArrayList<String>();

        SelectionBuilder builder = new SelectionBuilder();
        builder.where("device_uuid" + " LIKE ?", pData.device.uuid);

        Cursor cursor = databaseHelper.query("devices_groups", new String[]
        {
            "group_uuid"

        }, builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext())
        {
            String groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));

            if (isGroupInApp(pContext, groupUuid))
            {
                if (!groupUuidList.contains(groupUuid))
                {
                    groupUuidList.add(groupUuid);
                }
            }
            else
            {
                builder = new SelectionBuilder();
                builder.where("group_uuid" + " LIKE ?", groupUuid);
                // This deletes by group_uuid alone, so it removes the missing group's links for
                // every device, not just this one.
                databaseHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());
            }

        }

        cursor.close();

        databaseHelper.close();
        return groupUuidList.size();
    }

    /**
     * True when at least one groups row matches pGroupUuid.
     */
    public static boolean isGroupInApp(Context pContext, String pGroupUuid)
    {
        boolean isInApp = false;

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(pContext);

        SelectionBuilder builder = new SelectionBuilder();
        builder.where("uuid" + " LIKE ?", pGroupUuid);

        Cursor cursor = databaseHelper.query("groups", null, builder.getSelection(), builder.getSelectionArgs(), null);

        if (cursor.moveToFirst())
        {
            isInApp = true;
        }

        cursor.close();
        databaseHelper.close();

        return isInApp;
    }

}
