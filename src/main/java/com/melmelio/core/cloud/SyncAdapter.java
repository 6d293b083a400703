package com.melmelio.core.cloud;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Define a sync adapter for the Data Synchronization mechanism.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * These names serve both as the Parse class names queried below and as the values accepted in
     * the SYNC_EXTRA_PARSE_CLASS extra. CLASS_USER only makes requestSync send a broadcast instead
     * of a sync.
     */
    public static final String   CLASS_ROOM             = "Room";
    public static final String   CLASS_DEVICE           = "Device";
    public static final String   CLASS_GROUP            = "Group";
    public static final String   CLASS_CREDENTIAL       = "Credential";
    public static final String   CLASS_LIGHTING_FAVORITE       = "LightingFavorite";
    public static final String   CLASS_PREFERENCES       = "Preferences";
    public static final String   CLASS_USER             = "User";
    public static final String   ACTION_SYNC_FINISHED    = "com.melmelio.smart.control.action.SYNC_FINISHED";

    public DatabaseHelper    mHelper;

    public static final String SYNC_EXTRA_PARSE_CLASS = "parseClass";
    public              Context mContext;

    /**
     * This flag is set after the first successful credential save and checked before every later
     * credential upload by this instance.
     */
    public boolean credentialsUploaded = false;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        // The helper is a shared instance obtained with the application context.
        mHelper = DatabaseHelper.getInstance(getContext().getApplicationContext());
    }

    /*
     * Specify the code you want to run in the sync adapter. The entire
     * sync adapter runs in a background thread, so you don't have to set
     * up your own background processing.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Get the Parse current user.
        ParseUser user = ParseUser.getCurrentUser();

        // Without a current Parse user the sync does nothing.
        if (user != null) {
            onPerformSync(user, extras);
        }
    }

    /**
     * Update the local Home Controller database according to an input list of parseObjects (Rooms).
     *
     * @param parseRooms
     */
    final void onDownloadRooms(List<ParseObject> parseRooms) {
        // Iterate through the remote rooms
        for (ParseObject parseRoom : parseRooms) {
            // Get the date of the local room (if it exists)
            String[] mainProjection = new String[] {"updated_at"};
            SelectionBuilder mainBuilder = new SelectionBuilder().where("uuid LIKE ?", parseRoom.getString("uuid"));
            Cursor cursor = mHelper.query("rooms", mainProjection, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), null, true);

            // If the local room exists.
            if (cursor.moveToFirst()) {
                int localColumnIndex = cursor.getColumnIndex("updated_at");
                long localUpdatedTimeMillis = cursor.getLong(localColumnIndex);
                long remoteUpdatedTimeMillis = parseRoom.getUpdatedAt().getTime();
                // If the remote object as been updated since the last log (we have the same UpdatedAt date in the local DB).
                if (remoteUpdatedTimeMillis != localUpdatedTimeMillis) {
                    // Update the value in db for the synced fields.
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseRoom.getString("uuid"));
                    values.put("displayName", parseRoom.getString("displayName"));
                    put(values, "image", parseRoom.getParseFile("image"));
                    values.put("address", parseRoom.getString("address"));
                    values.put("type", parseRoom.getInt("type"));
                    values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                    // A download clears dirty and deleted, so pending local edits to this room are
                    // replaced by the remote values.
                    values.put("dirty", false);
                    values.put("deleted", false);
                    // Update the object in the local DB.
                    mHelper.update("rooms", values, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), true);
                }
            } else {
                // Add the new item to the local DB.
                ContentValues values = new ContentValues();
                // Update the value in db for the synced fields.
                values.put("uuid", parseRoom.getString("uuid"));
                values.put("displayName", parseRoom.getString("displayName"));
                put(values, "image", parseRoom.getParseFile("image"));
                values.put("address", parseRoom.getString("address"));
                values.put("type", parseRoom.getInt("type"));
                values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);
                // Insert the object in the local DB.
                mHelper.insert("rooms", values, true);
            }

            cursor.close();
        }

        // Remove from the local database rooms that have been deleted remotely before the last sync.
        SelectionBuilder builder = new SelectionBuilder();
        // Rows with updated_at 0 have never reached the cloud, so this first clause keeps them.
        // Each remote uuid then adds one exclusion. With an empty remote list only this clause
        // remains, and every room synced before is deleted locally.
        builder = builder.where("updated_at != 0", new String[] {});
        for (ParseObject parseRoom : parseRooms) {
            builder = builder.where("uuid NOT LIKE ?", parseRoom.getString("uuid"));
        }
        // Delete the rows that match the selection from the DB.
        mHelper.delete("rooms", builder.getSelection(), builder.getSelectionArgs(), true);
    }


    /**
     * Update the local Home Controller database according to an input list of parseObjects (Devices).
     *
     * @param parseDevices
     */
    final void onDownloadDevices(List<ParseObject> parseDevices) {
        // Save every remote devices of the current user im the list.
        List<String> recentDevices = new ArrayList<>();

        // Iterate through the remote devices
        for (ParseObject parseDevice : parseDevices) {
            // Recents devices.
            recentDevices.add(parseDevice.getString("uuid"));

            // Get the date of the local device (if it exists)
            String[] mainProjection = new String[] {"updated_at", "roomUuid"};
            SelectionBuilder mainBuilder = new SelectionBuilder().where("uuid LIKE ?", parseDevice.getString("uuid"));
            Cursor cursor = mHelper.query("devices", mainProjection, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), null, true);

            // If the local device exists.
            if (cursor.moveToFirst()) {
                int localColumnIndex = cursor.getColumnIndex("updated_at");
                long localUpdatedTimeMillis = cursor.getLong(localColumnIndex);
                // Besides a changed timestamp, every device is reprocessed until
                // RoomUtils.isMigrationDone returns true, so room resolution also runs on
                // unchanged devices during that period.
                long remoteUpdatedTimeMillis = parseDevice.getUpdatedAt().getTime();
                // If the remote object as been updated since the last log (we have the same UpdatedAt date in the local DB).
                if (remoteUpdatedTimeMillis != localUpdatedTimeMillis || !RoomUtils.isMigrationDone(getContext())) {
                    // Update the value in db for the synced fields.
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseDevice.getString("uuid"));
                    values.put("friendlyName", parseDevice.getString("friendlyName"));
                    values.put("modelName", parseDevice.getString("modelName"));
                    values.put("displayName", parseDevice.getString("displayName"));
                    values.put("room", parseDevice.getString("room"));
                    put(values, "image", parseDevice.getParseFile("image"));
                    values.put("syncable", parseDevice.getBoolean("syncable"));
                    values.put("version", parseDevice.getString("version"));
                    values.put("macAddress", parseDevice.getString("macAddress"));
                    values.put("address", parseDevice.getString("address"));
                    // hardwareVersion is written only when non-empty, so a blank remote value
                    // never erases a known local one.
                    String hardwareVersion = parseDevice.getString("hardwareVersion");
                    if (!TextUtils.isEmpty(hardwareVersion)) {
                        values.put("hardwareVersion", hardwareVersion);
                    }

                    boolean oldRoomUuidInOtherThanEmpty = false;
                    boolean isDirty = false;
                    Device tmpDevice = new Device(parseDevice.getString("uuid"), parseDevice.getString("friendlyName"), parseDevice.getString("modelName"));

                    // A legacy bridge gets no room. roomUuid was never put, so the update leaves
                    // the stored column as it is, and oldRoomUuidInOtherThanEmpty stays false, so
                    // no mesh operation is queued.
                    if (DeviceUtils.isLegacyBridgeDevice(tmpDevice)) {
                        // If we are dealing with the legacy bridge device we must set the roomUUID to none.
                        values.remove("roomUuid");
                    } else {
                        // The typed room is used only when its displayName still equals the
                        // device's room string. Otherwise the room is looked up locally by that
                        // name or created, and the row is marked dirty so the result is uploaded.
                        // fetchIfNeeded may go to the network and throws ParseException on
                        // failure.
                        try {
                            //If parse has typed room, check if the data is the same as local one.
                            if (parseDevice.getParseObject("typedRoom") != null
                                    && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                                //Data is the same so can use the one from remote.
                                values.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                            } else {
                                String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                                //We assign the new room UUID found.
                                if (roomUuid != null) {
                                    values.put("roomUuid", roomUuid);
                                } else {
                                    //No old room matching, we need to create a room in our list with defaults values.
                                    values.put("roomUuid", RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room")));
                                }
                                //Migration item, not fetched value.
                                isDirty = true;
                            }

                            // The previous roomUuid comes from the local row read above. A
                            // different value, or no old value at all, means the device left its
                            // old room's groups, so a mesh operation is queued after the update.
                            String cursorRoomUuid = cursor.getString(cursor.getColumnIndex("roomUuid"));
                            if (cursorRoomUuid == null) {
                                // Priority 6 is android.util.Log.ERROR. Apart from being reported,
                                // a null old roomUuid is handled like a room change.
                                Crashlytics.log(android.util.Log.ERROR, "SyncAdapter.onDownloadDevices()", "cursorRoomUUID IS NULL : device name = " + values.getAsString("displayName") + " MAC adresse = " + values.getAsString("macAddress") + " room UUID = " + values.getAsString("roomUuid"));
                                Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_CURSOR_ROOM_ID"));
                                oldRoomUuidInOtherThanEmpty = true;
                            } else if (!cursorRoomUuid.equals(values.getAsString("roomUuid"))) {
                                //The old matching room uuid does not match the one we will assign to the local device, we need to remove
                                //this device from its old associated groups.
                                oldRoomUuidInOtherThanEmpty = true;
                            }
                        } catch (ParseException e) {
                            // OBJECT_NOT_FOUND marks the row dirty, so the next upload rewrites or
                            // removes typedRoom. Any other error leaves roomUuid out of the values
                            // and the row clean.
                            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                //Migration due to invalid ParseObject requested.
                                isDirty = true;
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }

                    values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                    // A dirty flag raised by the room resolution is stored together with the
                    // remote updated_at. The next upload therefore passes the equality check and
                    // pushes the resolved roomUuid as typedRoom.
                    values.put("dirty", isDirty);
                    values.put("deleted", false);

                    // Update the object in the local DB.
                    mHelper.update("devices", values, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), true);

                    //Update groups so direct control can be done.
                    if (oldRoomUuidInOtherThanEmpty) {
                        // The Device is built from the values just written, because the cursor
                        // holds only updated_at and roomUuid.
                        Device device = new Device(values.getAsString("uuid"), values.getAsString("friendlyName"), values.getAsString("modelName"));
                        if (DeviceUtils.isMeshDevice(device)) {
                            DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                        }
                    }
                }
            } else {
                // Add the new item to the local DB.
                ContentValues values = new ContentValues();
                // Update the value in db for the synced fields.
                values.put("uuid", parseDevice.getString("uuid"));
                values.put("friendlyName", parseDevice.getString("friendlyName"));
                values.put("modelName", parseDevice.getString("modelName"));
                values.put("displayName", parseDevice.getString("displayName"));
                values.put("room", parseDevice.getString("room"));
                put(values, "image", parseDevice.getParseFile("image"));
                values.put("syncable", parseDevice.getBoolean("syncable"));
                values.put("version", parseDevice.getString("version"));
                values.put("macAddress", parseDevice.getString("macAddress"));
                values.put("address", parseDevice.getString("address"));
                String hardwareVersion = parseDevice.getString("hardwareVersion");
                if (!TextUtils.isEmpty(hardwareVersion)) {
                    values.put("hardwareVersion", hardwareVersion);
                }

                boolean isDirty = false;
                Device tmpDevice = new Device(parseDevice.getString("uuid"), parseDevice.getString("friendlyName"), parseDevice.getString("modelName"));

                // roomUuid is likewise left out of the inserted row for a legacy bridge.
                if (DeviceUtils.isLegacyBridgeDevice(tmpDevice)) {
                    // If we are dealing with the legacy bridge device we must set the roomUUID to none.
                    values.remove("roomUuid");
                } else {
                    try {
                        //If parse has typed room, check if the data is the same as local one.
                        if (parseDevice.getParseObject("typedRoom") != null
                                && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                            //Data is the same so can use the one from remote.
                            values.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                        } else {
                            String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                            //We assign the new room UUID found.
                            if (roomUuid != null) {
                                values.put("roomUuid", roomUuid);
                            } else {
                                //No old room matching, we need to create a room in our list with defaults values.
                                values.put("roomUuid", RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room")));
                            }
                            //Migration item, not fetched value.
                            isDirty = true;
                        }
                    } catch (ParseException e) {
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            isDirty = true;
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
                values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                values.put("dirty", isDirty);
                values.put("deleted", false);
                // Insert the object in the local DB.
                mHelper.insert("devices", values, true);

                // A newly inserted mesh device always gets a pending operation, whatever its room.
                Device device = new Device(values.getAsString("uuid"), values.getAsString("friendlyName"), values.getAsString("modelName"));
                if (DeviceUtils.isMeshDevice(device)) {
                    DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                }
            }

            cursor.close();
        }

        // Remove from the local database devices that have been deleted remotely before the last sync.
        SelectionBuilder builder = new SelectionBuilder();
        // The rule is the same as for rooms: unsynced rows (updated_at 0) survive, and with no
        // remote devices every synced device row goes. The matching rows are read first so their
        // mesh operations can be dropped before the rows disappear.
        builder = builder.where("updated_at != 0", new String[] {});
        for (String deviceUuid : recentDevices) {
            builder = builder.where("uuid NOT LIKE ?", deviceUuid);
        }
        // This query must run before the delete below, which uses the same selection; afterwards
        // the mesh devices to drop could no longer be found.
        Cursor cursor = mHelper.query("devices", new String[]{"uuid", "friendlyName", "modelName"}, builder.getSelection(), builder.getSelectionArgs(), null, true);
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("friendlyName")), cursor.getString(cursor.getColumnIndex("modelName")));
            if (DeviceUtils.isMeshDevice(device)) {
                DelayedMeshOperationManager.removeOperation(mContext, device.uuid);
            }
        }
        cursor.close();

        // Delete the rows that match the selection from the DB.
        mHelper.delete("devices", builder.getSelection(), builder.getSelectionArgs(), true);
    }

    /**
     * Mirrors the remote groups locally, rebuilds their device links from each group's devices
     * relation, and queues mesh operations for devices whose group membership changed.
     */
    final void onDownloadGroups(List<ParseObject> parseGroups) {
        // Save every remote Groups of the current user im the list.
        List<String> recentGroups = new ArrayList<>();

        // Iterate through the remote Groups
        for (ParseObject parseGroup : parseGroups) {
            // Recents Groups.
            recentGroups.add(parseGroup.getString("uuid"));

            // Get the date of the local Group (if it exists)
            String[] mainProjection = new String[] {"updated_at"};
            SelectionBuilder mainBuilder = new SelectionBuilder().where("uuid LIKE ?", parseGroup.getString("uuid"));
            Cursor cursor = mHelper.query("groups", mainProjection, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), null, true);

            // If the local Group exists.
            if (cursor.moveToFirst()) {
                int localColumnIndex = cursor.getColumnIndex("updated_at");
                long localUpdatedTimeMillis = cursor.getLong(localColumnIndex);
                long remoteUpdatedTimeMillis = parseGroup.getUpdatedAt().getTime();
                // If the remote object as been updated since the last log (we have the same UpdatedAt date in the local DB).
                if (remoteUpdatedTimeMillis != localUpdatedTimeMillis) {
                    // Update the value in db for the synced fields.
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseGroup.getString("uuid"));
                    values.put("displayName", parseGroup.getString("displayName"));
                    put(values, "image", parseGroup.getParseFile("image"));

                    // An address of null, empty or "0" counts as missing. A free local id is then
                    // assigned, and the group is marked dirty so the new address is uploaded. Any
                    // other string is stored exactly as the cloud has it.
                    boolean isDirty = false;
                    //If Address exists from cloud, simply save it, otherwise create a new local one.
                    if (parseGroup.getString("address") != null
                            && !parseGroup.getString("address").equals("")
                            && !parseGroup.getString("address").equals("0")) {
                        values.put("address", parseGroup.getString("address"));
                    } else {
                        //Group address is null or empty in cloud, it need to be migrated to have a local address.
                        isDirty = true;
                        values.put("address", GroupUtils.getFreeGroupId(mContext));
                    }

                    // Update the relationship between Groups and Devices.
                    List<String> recentDevices = new ArrayList<>();
                    // oldDevices is read before the links are deleted, so the change in membership
                    // can be worked out afterwards.
                    List<String> oldDevices = new ArrayList<>();
                    SelectionBuilder builder = new SelectionBuilder();
                    builder = builder.where("group_uuid LIKE ?", parseGroup.getString("uuid"));
                    Cursor cursorRelation = mHelper.query("devices_groups", new String[]{"device_uuid"}, builder.getSelection(), builder.getSelectionArgs(), null, true);
                    while (cursorRelation.moveToNext()) {
                        oldDevices.add(cursorRelation.getString(cursorRelation.getColumnIndex("device_uuid")));
                    }
                    // All links of this group are replaced by the remote relation once it is read.
                    // If the relation query fails, the local links stay and updated_at keeps its
                    // old time, so the next sync reads the relation again.
                    cursorRelation.close();

                    // For each device found on the Parse remote database, add a new relation in the local database.
                    ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                    ParseQuery<ParseObject> query = relation.getQuery();
                    try {
                        List<ParseObject> parseDevices = query.find();
                        // Remove all the affiliated devices on the local Database.
                        mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs(), true);
                        for (ParseObject parseDevice : parseDevices) {
                            ContentValues relationValues = new ContentValues();
                            // fetchIfNeeded loads the device data when the relation returned only
                            // a reference, and it can block on the network.
                            String deviceUuid = parseDevice.fetchIfNeeded().getString("uuid");
                            recentDevices.add(deviceUuid);
                            // Add the Group and his device to the local DB.
                            relationValues.put("device_uuid", deviceUuid);
                            relationValues.put("group_uuid", parseGroup.getString("uuid"));
                            mHelper.insert("devices_groups", relationValues, true);
                        }
                        values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    values.put("dirty", isDirty);
                    values.put("deleted", false);

                    // Update the object in the local DB.
                    mHelper.update("groups", values, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), true);

                    // Only devices whose membership changed are queued, namely those that left the
                    // group and those that joined it.
                    if (isDirty || !oldDevices.containsAll(recentDevices) || !recentDevices.containsAll(oldDevices)) {
                        // Add operations to the pending operations pool for the old devices.
                        for (String deviceUuid : oldDevices) {
                            if (!recentDevices.contains(deviceUuid) && MeshUtils.isMeshDeviceFromUuid(mContext, deviceUuid)) {
                                DelayedMeshOperationManager.addOperation(mContext, deviceUuid);
                            }
                        }

                        // Add operations to the pending operations pool for the new devices.
                        for (String deviceUuid : recentDevices) {
                            if (!oldDevices.contains(deviceUuid) && MeshUtils.isMeshDeviceFromUuid(mContext, deviceUuid)) {
                                DelayedMeshOperationManager.addOperation(mContext, deviceUuid);
                            }
                        }
                    }
                }
            } else {
                // Add the new item to the local DB.
                ContentValues values = new ContentValues();
                // Update the value in db for the synced fields.
                values.put("uuid", parseGroup.getString("uuid"));
                values.put("displayName", parseGroup.getString("displayName"));
                put(values, "image", parseGroup.getParseFile("image"));

                // The address rule is the same as for an existing group: null, empty or "0" gets a
                // free local id and a dirty flag.
                boolean isDirty = false;
                //If Address exists from cloud, simply save it, otherwise create a new local one.
                if (parseGroup.getString("address") != null
                        && !parseGroup.getString("address").equals("")
                        && !parseGroup.getString("address").equals("0")) {
                    values.put("address", parseGroup.getString("address"));
                } else {
                    //Group address is null or empty in cloud, it need to be migrated to have a local address.
                    isDirty = true;
                    values.put("address", GroupUtils.getFreeGroupId(mContext));
                }

                // Update the relationship between Groups and Devices.
                SelectionBuilder builder = new SelectionBuilder();
                builder = builder.where("group_uuid LIKE ?", parseGroup.getString("uuid"));
                // Links left from earlier for this uuid are cleared before the remote ones are
                // inserted.
                mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs(), true);
                // For each device found on the Parse remote database, add a new relation in the local database.
                ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                ParseQuery<ParseObject> query = relation.getQuery();
                try {
                    List<ParseObject> parseDevices = query.find();
                    for (ParseObject parseDevice : parseDevices) {
                        ContentValues relationValues = new ContentValues();
                        String deviceUuid = parseDevice.fetchIfNeeded().getString("uuid");
                        // Add the Group and his device to the local DB.
                        relationValues.put("device_uuid", deviceUuid);
                        relationValues.put("group_uuid", parseGroup.getString("uuid"));
                        mHelper.insert("devices_groups", relationValues, true);
                    }
                    // Left at 0 when the relation cannot be read, so the next sync reads it again.
                    values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                values.put("dirty", isDirty);
                values.put("deleted", false);
                // Insert the object in the local DB.
                mHelper.insert("groups", values, true);

                //Add currently known devices in group to operations pool to add the group to mesh side.
                GroupUtils.addOperationsForGroup(mContext, new GroupItem(parseGroup.getString("uuid"), parseGroup.getString("displayName"), null, values.getAsInteger("address"), 0));
            }

            cursor.close();
        }

        // Remove from the local database Groups that have been deleted remotely before the last sync.
        SelectionBuilder builder = new SelectionBuilder();
        // Unsynced local groups (updated_at 0) are kept. For each synced group missing remotely,
        // its device links are read and its mesh devices queued before the links and the group row
        // are deleted, since after deletion the membership is gone.
        builder = builder.where("updated_at != 0", new String[] {});
        for (String groupUuid : recentGroups) {
            builder = builder.where("uuid NOT LIKE ?", groupUuid);
        }
        Cursor cursor = mHelper.query("groups", new String[]{"uuid", "displayName", "address"}, builder.getSelection(), builder.getSelectionArgs(), null, true);
        while (cursor.moveToNext()) {
            SelectionBuilder groupsDevicesBuilder = new SelectionBuilder();
            groupsDevicesBuilder = groupsDevicesBuilder.where("group_uuid LIKE ?", cursor.getString(cursor.getColumnIndex("uuid")));
            Cursor cursor2 = mHelper.query("devices_groups", new String[]{"device_uuid"}, groupsDevicesBuilder.getSelection(), groupsDevicesBuilder.getSelectionArgs(), null, true);
            while (cursor2.moveToNext()) {
                String deviceUuid = cursor2.getString(cursor2.getColumnIndex("device_uuid"));
                if (MeshUtils.isMeshDeviceFromUuid(mContext, deviceUuid)) {
                    // Add operation to the pending operations pool to delete the group for the selected device.
                    DelayedMeshOperationManager.addOperation(mContext, deviceUuid);
                }
            }
            cursor2.close();
            // Delete the rows that match the selection from the DB of device/groups relationship.
            mHelper.delete("devices_groups", groupsDevicesBuilder.getSelection(), groupsDevicesBuilder.getSelectionArgs(), true);
        }
        cursor.close();

        // Delete the rows that match the selection from the DB.
        mHelper.delete("groups", builder.getSelection(), builder.getSelectionArgs(), true);
    }

    /**
     * Add / Update or Delete on the remote database the Parse objects.
     *
     * @param parseRooms
     */
    final void onUploadRooms(List<ParseObject> parseRooms, ParseUser parseUser) {
        // Extract the fresh, modified or deleted rooms from the local database.
        String[] mainProjection = new String[] {"uuid", "displayName", "image", "address", "type", "updated_at", "dirty", "deleted"};

        // Select the columns for the non-synchronized items.
        SelectionBuilder builder = new SelectionBuilder();
        builder = builder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});

        //Query all local elements and process them.
        Cursor cursor = mHelper.query("rooms", mainProjection, builder.getSelection(), builder.getSelectionArgs(), null, true);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            // Item never synchronized with the cloud.
            if (updatedAt == 0) {
                // Create the remote object if it does not exist yet.
                ParseObject parseRoom = findParseObject(parseRooms, uuid);
                // A row with updated_at 0 whose uuid already exists remotely is not uploaded. The
                // next download sees 0 differ from the remote time and replaces the row with the
                // remote values.
                if (parseRoom == null) {
                    parseRoom = new ParseObject(CLASS_ROOM);
                    // User who owns the room.
                    parseRoom.put("owner", parseUser);
                    // Put all the infos.
                    parseRoom.put("uuid", uuid);
                    parseRoom.put("displayName", displayName);
                    put(parseRoom, "image", image);
                    parseRoom.put("address", address);
                    parseRoom.put("type", type);

                    try {
                        parseRoom.save();
                        // Adding the saved object keeps the in-memory list in step, so a later row
                        // with the same uuid in this pass finds it instead of creating a second
                        // remote object.
                        parseRooms.add(parseRoom);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                        mHelper.update("rooms", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Find the remote Room to update the information.
                ParseObject parseRoom = findParseObject(parseRooms, uuid);
                // This upload rule is shared by every class here: a local change is sent only
                // while the remote updatedAt still equals the stored updated_at. If the object
                // changed remotely since, neither delete nor update is sent. A two-way sync has
                // already replaced the row in its download step, and an upload-only sync leaves
                // the row flagged for a later run.
                if (parseRoom != null) {
                    // If the local modification date is the same from the Parse one, the object need to be uploaded on the remote server. (Not affected by any remote modification)
                    if (parseRoom.getUpdatedAt().getTime() == updatedAt) {
                        // Flag to execute a delete on the parse remote cloud object.
                        if (deleted) {
                            // Delete action.
                            try {
                                // The local row is removed only after the remote delete succeeds.
                                // On failure the row keeps its deleted flag and is tried again on
                                // the next sync.
                                parseRoom.delete();
                                SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                mHelper.delete("rooms", updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //Flag to signal that an update on the remote cloud object need to be perform.
                            if (dirty) {
                                // Put all the infos.
                                parseRoom.put("uuid", uuid);
                                parseRoom.put("displayName", displayName);
                                put(parseRoom, "image", image);
                                parseRoom.put("address", address);
                                parseRoom.put("type", type);

                                // User who owns the room.
                                parseRoom.put("owner", parseUser);

                                try {
                                    parseRoom.save();
                                    ContentValues values = new ContentValues();
                                    values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                                    values.put("dirty", false);
                                    values.put("deleted", false);
                                    // Update the room in the local db.
                                    SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                    mHelper.update("rooms", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }


    /**
     * Add / Update or Delete on the remote database the Parse objects.
     *
     * @param parseDevices
     */
    final void onUploadDevices(List<ParseObject> parseDevices, ParseUser parseUser) {
        // Extract the fresh, modified or deleted devices from the local database.
        String[] mainProjection = new String[] {"uuid", "friendlyName", "modelName", "displayName", "room", "image", "syncable", "version",
                "macAddress", "roomUuid", "address", "hardwareVersion", "updated_at", "dirty", "deleted"};

        // Select the columns for the non-synchronized items.
        SelectionBuilder builder = new SelectionBuilder();
        builder = builder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});

        //Query all local elements and process them.
        Cursor cursor = mHelper.query("devices", mainProjection, builder.getSelection(), builder.getSelectionArgs(), null, true);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String room = cursor.getString(cursor.getColumnIndex("room"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            boolean syncable = cursor.getInt(cursor.getColumnIndex("syncable")) != 0;
            String version = cursor.getString(cursor.getColumnIndex("version"));
            String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
            String roomUUID = cursor.getString(cursor.getColumnIndex("roomUuid"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            // Item never synchronized with the cloud.
            if (updatedAt == 0) {
                // Create the remote object if it does not exist yet.
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                if (parseDevice == null) {
                    parseDevice = new ParseObject(CLASS_DEVICE);
                    // Put all the infos.
                    parseDevice.put("uuid", uuid);
                    parseDevice.put("friendlyName", friendlyName);
                    parseDevice.put("modelName", modelName);
                    parseDevice.put("displayName", displayName);
                    if (room != null) {
                        parseDevice.put("room", room);
                    } else {
                        parseDevice.remove("room");
                    }
                    // A null address is sent as an empty string, and null room, version and
                    // macAddress remove the field. A null hardwareVersion leaves the remote value
                    // as it is.
                    parseDevice.put("address", address != null ? address : "");
                    if (hardwareVersion != null) {
                        parseDevice.put("hardwareVersion", hardwareVersion);
                    }
                    put(parseDevice, "image", image);
                    parseDevice.put("syncable", syncable);
                    if (version != null) {
                        parseDevice.put("version", version);
                    } else {
                        parseDevice.remove("version");
                    }
                    if (macAddress != null) {
                        parseDevice.put("macAddress", macAddress);
                    } else {
                        parseDevice.remove("macAddress");
                    }


                    boolean needBackgroundUploadForMigration = false;
                    Device tmpDevice = new Device(uuid, friendlyName, modelName);

                    if (DeviceUtils.isLegacyBridgeDevice(tmpDevice)) {
                        // If we are dealing with the legacy bridge device we must set the roomUUID to none.
                        parseDevice.remove("typedRoom");
                    } else {
                        try {
                            // typedRoom points to the first server room with this uuid. With no
                            // local roomUuid or no such room, the field is removed and the device
                            // flagged for migration.
                            if (roomUUID != null && !new ParseQuery<>(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().isEmpty()) {
                                parseDevice.put("typedRoom", new ParseQuery<>(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().get(0));
                            } else {
                                parseDevice.remove("typedRoom");
                                needBackgroundUploadForMigration = true;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // User who owns the device.
                    parseDevice.put("owner", parseUser);

                    try {
                        parseDevice.save();
                        // The list is kept in step with the server, as for rooms.
                        parseDevices.add(parseDevice);
                        ContentValues values = new ContentValues();
                        // When no remote room could be linked, the stored time is the local clock
                        // instead of the server time. The two then differ, so the next download
                        // takes the update branch and resolves the room again. Until then, uploads
                        // skip this device because the equality check fails.
                        values.put("updated_at", needBackgroundUploadForMigration ? System.currentTimeMillis() : parseDevice.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                        mHelper.update("devices", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Find the remote parse device to update the information.
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                // The equality rule is the same as for rooms, and a device without a remote match
                // is left untouched.
                if (parseDevice != null) {
                    // If the local modification date is the same from the Parse one, the object need to be uploaded on the remote server. (Not affected by any remote modification)
                    if (parseDevice.getUpdatedAt().getTime() == updatedAt) {
                        // Flag to execute a delete on the parse remote cloud object.
                        if (deleted) {
                            // Delete action.
                            try {
                                parseDevice.delete();
                                SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                mHelper.delete("devices", updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //Flag to signal that an update on the remote cloud object need to be perform.
                            if (dirty) {
                                // Put all the infos.
                                parseDevice.put("uuid", uuid);
                                parseDevice.put("friendlyName", friendlyName);
                                parseDevice.put("modelName", modelName);
                                parseDevice.put("displayName", displayName);
                                if (room != null) {
                                    parseDevice.put("room", room);
                                } else {
                                    parseDevice.remove("room");
                                }
                                parseDevice.put("address", address != null ? address : "");
                                if (hardwareVersion != null) {
                                    parseDevice.put("hardwareVersion", hardwareVersion);
                                }
                                put(parseDevice, "image", image);
                                parseDevice.put("syncable", syncable);
                                if (version != null) {
                                    parseDevice.put("version", version);
                                } else {
                                    parseDevice.remove("version");
                                }
                                if (macAddress != null) {
                                    parseDevice.put("macAddress", macAddress);
                                } else {
                                    parseDevice.remove("macAddress");
                                }

                                boolean needBackgroundUploadForMigration = false;
                                Device tmpDevice = new Device(uuid, friendlyName, modelName);

                                if (DeviceUtils.isLegacyBridgeDevice(tmpDevice)) {
                                    // If we are dealing with the legacy bridge device we must set the roomUUID to none.
                                    parseDevice.remove("typedRoom");
                                } else {
                                    try {
                                        if (roomUUID != null && !new ParseQuery<>(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().isEmpty()) {
                                            parseDevice.put("typedRoom", new ParseQuery<>(CLASS_ROOM).whereEqualTo("uuid", roomUUID).find().get(0));
                                        } else {
                                            parseDevice.remove("typedRoom");
                                            needBackgroundUploadForMigration = true;
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // User who owns the device.
                                parseDevice.put("owner", parseUser);

                                try {
                                    parseDevice.save();
                                    ContentValues values = new ContentValues();
                                    values.put("updated_at", needBackgroundUploadForMigration ? System.currentTimeMillis() : parseDevice.getUpdatedAt().getTime());
                                    values.put("dirty", false);
                                    values.put("deleted", false);

                                    // Update the device in the local db.
                                    SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                    mHelper.update("devices", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * parseDevices must be the user's current remote devices, because they decide which devices
     * the relation may contain.
     */
    final void onUploadGroups(List<ParseObject> parseGroups, List<ParseObject> parseDevices, ParseUser parseUser) {
        // Extract the fresh, modified or deleted groups from the local database.
        String[] mainProjection = new String[] {"uuid", "displayName", "image", "address", "updated_at", "dirty", "deleted"};
        // Select the columns for the non-synchronized items.
        SelectionBuilder builder = new SelectionBuilder();
        builder = builder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});

        //Query all local elements and process them.
        Cursor cursor = mHelper.query("groups", mainProjection, builder.getSelection(), builder.getSelectionArgs(), null, true);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            // A group without an address gets a free local id before upload. That id is only sent
            // to the cloud and is not written back to the local row.
            if (address == null) {
                address = String.valueOf(GroupUtils.getFreeGroupId(mContext));
            }
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            // Item never synchronized with the cloud.
            if (updatedAt == 0) {
                // Create the remote object if it does not exist yet.
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                if (parseGroup == null) {
                    parseGroup = new ParseObject(CLASS_GROUP);
                    // Put all the infos.
                    parseGroup.put("uuid", uuid);
                    parseGroup.put("displayName", displayName);
                    put(parseGroup, "image", image);
                    parseGroup.put("address", address);

                    // Remove and Add all the extraction from the local SQLite database to the cloud database.
                    ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                    // Read all the devices expected to be in the group.
                    for (ParseObject currentParseDevice : parseDevices) {
                        // An empty projection is enough here because the query only checks whether
                        // the device is linked to this group locally. Every remote device of the
                        // user is either added to or removed from the relation, so the remote
                        // relation mirrors the local links. Links to devices absent from
                        // parseDevices are not sent.
                        SelectionBuilder deviceBuilder = new SelectionBuilder();
                        deviceBuilder = deviceBuilder.where("device_uuid LIKE ? AND group_uuid LIKE ?", currentParseDevice.getString("uuid"), uuid);
                        Cursor rCursor = mHelper.query("devices_groups", new String[] {}, deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), null, true);

                        if (rCursor.moveToFirst()) {
                            relation.add(currentParseDevice);
                        } else {
                            relation.remove(currentParseDevice);
                        }

                        rCursor.close();
                    }

                    // User who owns the group.
                    parseGroup.put("owner", parseUser);

                    try {
                        parseGroup.save();
                        // The list is kept in step with the server, as for rooms.
                        parseGroups.add(parseGroup);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                        mHelper.update("groups", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Find the remote Group to update the information.
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                // The equality rule is the same as for rooms, and a group without a remote match
                // is left untouched.
                if (parseGroup != null) {
                    // If the local modification date is the same from the Parse one, the object need to be uploaded on the remote server. (Not affected by any remote modification)
                    if (parseGroup.getUpdatedAt().getTime() == updatedAt) {
                        // Flag to execute a delete on the parse remote cloud object.
                        if (deleted) {
                            // Delete action.
                            try {
                                parseGroup.delete();
                                SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                mHelper.delete("groups", updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //Flag to signal that an update on the remote cloud object need to be perform.
                            if (dirty) {
                                // Put all the infos.
                                parseGroup.put("uuid", uuid);
                                parseGroup.put("displayName", displayName);
                                put(parseGroup, "image", image);

                                // Update the group address.
                                parseGroup.put("address", address);

                                // Remove and Add all the extraction from the local SQLite database to the cloud database.
                                ParseRelation<ParseObject> relation = parseGroup.getRelation("devices");
                                // Read all the devices expected to be in the group.
                                for (ParseObject currentParseDevice : parseDevices) {
                                    SelectionBuilder deviceBuilder = new SelectionBuilder();
                                    deviceBuilder = deviceBuilder.where("device_uuid LIKE ? AND group_uuid LIKE ?", currentParseDevice.getString("uuid"), uuid);
                                    Cursor rCursor = mHelper.query("devices_groups", new String[] {}, deviceBuilder.getSelection(), deviceBuilder.getSelectionArgs(), null, true);

                                    if (rCursor.moveToFirst()) {
                                        relation.add(currentParseDevice);
                                    } else {
                                        relation.remove(currentParseDevice);
                                    }

                                    rCursor.close();
                                }

                                // User who owns the group.
                                parseGroup.put("owner", parseUser);

                                try {
                                    parseGroup.save();
                                    ContentValues values = new ContentValues();
                                    values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                                    values.put("dirty", false);
                                    values.put("deleted", false);

                                    SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                    mHelper.update("groups", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                                } catch (ParseException e) {
                                    Log.e(SyncAdapter.class.getName(), "Parse exception when updating the group " + displayName + " : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Update the local Home Controller database according to an input list of parseObjects (Credentials).
     *
     * @param parseCredentials
     */
    private void onDownloadCredentials(List<ParseObject> parseCredentials) {
        // A null or empty remote list hands over to getCredentialsWithInit. Otherwise only the
        // first object whose service is mesh is applied.
        if (parseCredentials == null || parseCredentials.isEmpty()) {
            CredentialsUtils.getCredentialsWithInit(mContext);
        } else {
            for (ParseObject parseCredential : parseCredentials) {
                if ("mesh".equals(parseCredential.getString("service"))) {
                    // Supposedly the local db values are different than the remote one if we are in this sync method.
                    CredentialsUtils.overrideCredentials(mContext,
                            parseCredential.getString("client_id"),
                            parseCredential.getString("access_token"),
                            parseCredential.getString("refresh_token"));
                    break;
                }
            }
        }
    }

    /**
     * Add / Update on the the remote Parse Object the local infos.
     *
     * @param parseCredentials
     * @param parseUser
     */
    private void onUploadCredentials(List<ParseObject> parseCredentials, ParseUser parseUser) {
        // Extract mesh credentials from the local database.
        Map<String, String> credentials = CredentialsUtils.getCredentials(mContext);
        // Local MESH_NAME, MESH_PASSWORD and MESH_LTK are stored remotely as client_id,
        // access_token and refresh_token.
        String meshClientId = credentials.get("MESH_NAME");
        String meshAccessToken = credentials.get("MESH_PASSWORD");
        String meshRefreshToken = credentials.get("MESH_LTK");

        // If any data is null, exit now.
        if (meshClientId == null || meshAccessToken == null || meshRefreshToken == null) {
            return;
        }

        // Get the remote Parse Object.
        ParseObject parseCredential = null;
        // Only the first remote object whose service is mesh is reused; without one, a new object
        // is created.
        for (ParseObject currentParseCredential : parseCredentials) {
            if ("mesh".equals(currentParseCredential.getString("service"))) {
                parseCredential = currentParseCredential;
                break;
            }
        }

        // If no remote mesh credential exists, create a new parseObject.
        if (parseCredential == null) {
            // Create the Parse credentials object.
            parseCredential = new ParseObject(CLASS_CREDENTIAL);
        }

        // Local and remote Mesh credentials are the same do not proceed.
        if (parseCredential.getString("client_id") != null
                &&  parseCredential.getString("access_token") != null
                &&  parseCredential.getString("refresh_token") != null
                &&  meshClientId.equals(parseCredential.getString("client_id"))
                &&  meshAccessToken.equals(parseCredential.getString("access_token"))
                &&  meshRefreshToken.equals(parseCredential.getString("refresh_token"))) {
            // When the values are equal the save is skipped, and credentialsUploaded stays false.
            return;
        }

        //Need to update the remote object with local values.
        parseCredential.put("service", "mesh");
        parseCredential.put("client_id", meshClientId);
        parseCredential.put("access_token", meshAccessToken);
        parseCredential.put("refresh_token", meshRefreshToken);
        // expires is always written as 0.
        parseCredential.put("expires", 0);

        // User who owns the Credential.
        parseCredential.put("owner", parseUser);

        try {
            parseCredential.save();
            credentialsUploaded = true;
        } catch (ParseException e) {
            Log.e(SyncAdapter.class.getName(), "onUploadCredentials() ERROR = " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Synchronize all the Parse classes.
     */
    private void performAllSync(ParseUser parseUser, boolean upload) throws ParseException {
        // The four syncs run one after the other on this thread, each to its end.
        performMainSync(parseUser, upload);

        performCredentialSync(parseUser, upload);

        performFavoritesSync(parseUser, upload);

        performPreferencesSync(parseUser, upload);
    }


    /**
     * Perform a synchronisation of the device and the parseUser local database with the parse remote database.
     *
     * @param parseUser
     * @param upload
     * @throws ParseException
     */
    private void performDevicesSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Initial pull / push information between the parse database and the local database.
        ParseQuery<ParseObject> parseQuery = new ParseQuery<>(CLASS_DEVICE)
                .whereEqualTo("owner", parseUser);
        // When the list is null nothing is synced.
        find(parseQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseDevices, ParseException e) {
                if (parseDevices != null) {
                    // If we only push data to the cloud.
                    if (!upload) {
                        onDownloadDevices(parseDevices);
                    }
                    onUploadDevices(parseDevices, parseUser);
                }
            }
        });
    }


    /**
     * Perform synchronisation of the group and the parseUser local database with the parse remote database.
     *
     * @param parseUser
     * @param upload
     */
    private void performGroupsSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Get the List of the Parse devices.
        ParseQuery<ParseObject> parseDevicesQuery = new ParseQuery<>(CLASS_DEVICE)
                .whereEqualTo("owner", parseUser);
        // The devices fetched here are passed to the group upload to rebuild the relation.
        find(parseDevicesQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> parseDevices, ParseException e) {
                // Find the group list of the user.
                ParseQuery<ParseObject> parseGroupsQuery = new ParseQuery<>(CLASS_GROUP)
                        .whereEqualTo("owner", parseUser);
                find(parseGroupsQuery, new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseGroups, ParseException e) {
                        if (parseGroups != null && parseDevices != null) {
                            // If we only push data to the cloud.
                            if (!upload) {
                                onDownloadGroups(parseGroups);
                            }
                            onUploadGroups(parseGroups, parseDevices, parseUser);
                        }
                    }
                });
            }
        });
    }

    /**
     * Perform synchronisation of the rooms, devices and groups local database with the parse remote database.
     * @param parseUser - ParseUser logged in Parse service.
     * @param upload - True to specify upload only refresh.
     * @throws ParseException - Parse Exception kicked if data are invalid.
     */
    private void performMainSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Get the list of the parse rooms.
        ParseQuery<ParseObject> parseRoomsQuery = new ParseQuery<>(CLASS_ROOM).whereEqualTo("owner", parseUser);
        // Rooms go first because the device upload looks up rooms on the server by uuid to set
        // typedRoom. Devices go before groups because the group relation needs the remote device
        // objects.
        find(parseRoomsQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> parseRooms, ParseException e) {
                // Only this first query handles errors. An invalid session logs the user out, any
                // other error is reported, and in both cases the chain stops without the finished
                // broadcast.
                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "performMainSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(getContext());
                    } else {
                        String errorMessage = "performMainSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode();
                        Log.e(getClass().getName(), "performMainSync() " + errorMessage);

                        Crashlytics.log(android.util.Log.ERROR, "SyncAdapter.performMainSync()", errorMessage);
                        Crashlytics.logException(e);
                    }
                    return;
                }

                if (parseRooms != null) {
                    // If we only push data to the cloud.
                    if (!upload) {
                        onDownloadRooms(parseRooms);
                    }
                    onUploadRooms(parseRooms, parseUser);

                    // Get the List of the Parse devices.
                    ParseQuery<ParseObject> parseDevicesQuery = new ParseQuery<>(CLASS_DEVICE).whereEqualTo("owner", parseUser);
                    find(parseDevicesQuery, new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> parseDevices, ParseException e) {
                            // A null device list ends the chain without group sync and without
                            // ACTION_SYNC_FINISHED.
                            if (null != parseDevices) {
                                // If we only push data to the cloud.
                                if (!upload) {
                                    onDownloadDevices(parseDevices);
                                }
                                onUploadDevices(parseDevices, parseUser);

                                // Get the up to date list of the Parse devices.
                                ParseQuery<ParseObject> parseGroupsQuery = new ParseQuery<>(CLASS_DEVICE).whereEqualTo("owner", parseUser);
                                find(parseGroupsQuery, new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(final List<ParseObject> parseDevices, ParseException e) {
                                        if (null != parseDevices) {
                                            // Find the group list of the user.
                                            ParseQuery<ParseObject> parseGroupsQuery = new ParseQuery<>(CLASS_GROUP).whereEqualTo("owner", parseUser);
                                            find(parseGroupsQuery, new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> parseGroups, ParseException e) {
                                                    if (parseGroups != null) {
                                                        // If we only push data to the cloud.
                                                        if (!upload) {
                                                            onDownloadGroups(parseGroups);
                                                        }
                                                        onUploadGroups(parseGroups, parseDevices, parseUser);

                                                        // The room_migration flag is raised after a complete
                                                        // main sync that ran while RoomUtils.isMigrationDone
                                                        // was false.
                                                        if (!RoomUtils.isMigrationDone(getContext())) {
                                                            SharedPreferences mSettings = getContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE);
                                                            mSettings.edit().putBoolean("room_migration", true).apply();
                                                        }

                                                        // This broadcast is sent only when the whole room,
                                                        // device and group chain reached the groups step.
                                                        mContext.sendBroadcast(new Intent(ACTION_SYNC_FINISHED));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Perform a synchronisation of the rooms local database with the parse remote database.
     *
     * @param parseUser
     * @param upload
     * @throws ParseException
     */
    private void performRoomsSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Initial pull / push information between the parse database and the local database.
        ParseQuery<ParseObject> parseQuery = new ParseQuery<>(CLASS_ROOM).whereEqualTo("owner", parseUser);
        find(parseQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseRooms, ParseException e) {
                if (parseRooms != null) {
                    // If we only push data to the cloud.
                    if (!upload) {
                        onDownloadRooms(parseRooms);
                    }
                    onUploadRooms(parseRooms, parseUser);
                }
            }
        });
    }


    /**
     * Get all the parse credentials linked with the current user.
     * Correlate the local and the remote items and create or update the necessary items.
     *
     * @param parseUser
     * @param upload
     * @throws ParseException
     */
    private void performCredentialSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Get the list of the parse credentials.
        ParseQuery<ParseObject> parseQuery = new ParseQuery<>(CLASS_CREDENTIAL).whereEqualTo("owner", parseUser);
        find(parseQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseCredentials, ParseException e) {
                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "performCredentialSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(getContext());
                    } else {
                        String errorMessage = "performCredentialSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode();
                        Log.e(getClass().getName(), "performCredentialSync() " + errorMessage);

                        Crashlytics.log(android.util.Log.ERROR, "SyncAdapter.performCredentialSync()", errorMessage);
                        Crashlytics.logException(e);
                    }
                    return;
                }

                if (parseCredentials != null) {
                    if (!upload) {
                        onDownloadCredentials(parseCredentials);
                    }

                    // credentialsUploaded is set only after a successful save and is never reset
                    // in this class. Later syncs through this adapter instance therefore no longer
                    // upload credentials.
                    if (!credentialsUploaded) {
                        onUploadCredentials(parseCredentials, parseUser);
                    }
                } else {
                    Log.e(getClass().getName(), "performCredentialSync() parseCredential == null ");
                }
            }
        });
    }


    /**
     * Update the local settings according to the remote preferences.
     *
     * @param parsePreferences
     */
    private void onDownloadPreferences(List<ParseObject> parsePreferences) {
        // Each remote Preferences object is applied in turn against the same local row, so when
        // there are several, the last one whose time differs wins.
        for (ParseObject parsePreference : parsePreferences) {
            // Get the date of the local settings (if they exist)
            String[] mainProjection = new String[] {"updated_at"};
            // settings is read without a selection and only its first row is used, so the table is
            // treated as a single row. The update below, with an empty selection, writes every
            // row.
            Cursor cursor = mHelper.query("settings", mainProjection, null, null, null, true);

            if (cursor.moveToFirst()) {
                long localUpdatedTimeMillis = cursor.getLong(cursor.getColumnIndex("updated_at"));
                // If the remote object as been updated since the last sync.
                if (parsePreference.getUpdatedAt().getTime() != localUpdatedTimeMillis) {
                    ContentValues values = new ContentValues();
                    values.put("newsletter_opt_in", parsePreference.getBoolean("newsletter_opt_in"));
                    values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);
                    // Update the object in the local DB.
                    mHelper.update("settings", values, "", new String[0], true);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("newsletter_opt_in", parsePreference.getBoolean("newsletter_opt_in"));
                values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);
                // Insert the object in the local DB.
                mHelper.insert("settings", values, true);
            }
            cursor.close();
        }
    }


    /**
     * Add / Update the preferencies parse object remotely with the last data info of the local database.
     *
     * @param parseObjects
     * @param parseUser
     */
    public void onUploadPreferences(List<ParseObject> parseObjects, ParseUser parseUser) {
        // Extract the fresh, modified or deleted settings from the local database.
        String[] mainProjection = new String[] {"newsletter_opt_in", "updated_at", "dirty", "deleted"};
        // Select the columns for the non-synchronized items.
        SelectionBuilder builder = new SelectionBuilder();
        builder = builder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});

        Cursor cursor = mHelper.query("settings", mainProjection, builder.getSelection(), builder.getSelectionArgs(), null, true);

        // Only the first remote Preferences object is ever updated or deleted. A local row with
        // updated_at 0 uploads nothing when a remote object already exists.
        ParseObject parsePreference = null;
        if (!parseObjects.isEmpty()) {
            parsePreference = parseObjects.get(0);
        }

        while (cursor.moveToNext()) {
            boolean newsletterOptIn = cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) != 0;
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            // Item never synchronized with the cloud.
            if (updatedAt == 0) {
                // Create the remote object if it does not exist yet.
                if (parsePreference == null) {
                    parsePreference = new ParseObject(CLASS_PREFERENCES);
                    // Put all the infos.
                    parsePreference.put("newsletter_opt_in", newsletterOptIn);

                    // User who owns the preferences.
                    parsePreference.put("owner", parseUser);

                    try {
                        parsePreference.save();
                        // The list is kept in step so a later settings row in this pass finds the
                        // new object.
                        parseObjects.add(parsePreference);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        mHelper.update("settings", values, "", new String[0], true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // If the local modification date is the same from the Parse one, the object need to be uploaded on the remote server. (Not affected by any remote modification)
                if (parsePreference != null && parsePreference.getUpdatedAt().getTime() == updatedAt) {
                    // Flag to execute a delete on the parse remote cloud object.
                    if (deleted) {
                        // Delete action.
                        try {
                            parsePreference.delete();
                            // The local settings rows are removed only after the remote delete
                            // succeeded.
                            mHelper.delete("settings", "", new String[0], true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //Flag to signal that an update on the remote cloud object need to be perform.
                        if (dirty) {
                            // Put all the infos.
                            parsePreference.put("newsletter_opt_in", newsletterOptIn);

                            // User who owns the preferences.
                            parsePreference.put("owner", parseUser);

                            try {
                                parsePreference.save();
                                ContentValues values = new ContentValues();
                                values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                                values.put("dirty", false);
                                values.put("deleted", false);

                                // Update the object in the local DB.
                                mHelper.update("settings", values, "", new String[0], true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Perform preferences action on the cloud element.
     *
     * @param parseUser
     * @param upload
     * @throws ParseException
     */
    private void performPreferencesSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Find the preference list of the user.
        ParseQuery<ParseObject> parseFavoritesQuery = new ParseQuery<>(CLASS_PREFERENCES).whereEqualTo("owner", parseUser);
        find(parseFavoritesQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (parseObjects != null) {
                    // If we only push data to the cloud.
                    if (!upload) {
                        onDownloadPreferences(parseObjects);
                    }
                    onUploadPreferences(parseObjects, parseUser);
                }
            }
        });
    }


    /**
     * Add / Update the favorites parse object remotely with the last data info of the local database.
     *
     * @param parseObjects
     * @param parseUser
     */
    public void onUploadFavorites(List<ParseObject> parseObjects, ParseUser parseUser) {
        // Extract the fresh, modified or deleted favorites from the local database.
        String[] mainProjection = new String[] {"uuid", "name", "lightMode",
                "color", "colorBrightness", "whiteTemperature", "whiteBrightness", "updated_at", "dirty", "deleted"};
        // Select the columns for the non-synchronized items.
        SelectionBuilder builder = new SelectionBuilder();
        builder = builder.where("updated_at == 0 OR dirty != 0 OR deleted != 0", new String[]{});

        Cursor cursor = mHelper.query("favorites", mainProjection, builder.getSelection(), builder.getSelectionArgs(), null, true);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int lightMode = cursor.getInt(cursor.getColumnIndex("lightMode"));
            int color = cursor.getInt(cursor.getColumnIndex("color"));
            int colorBrightness = cursor.getInt(cursor.getColumnIndex("colorBrightness"));
            int whiteTemperature = cursor.getInt(cursor.getColumnIndex("whiteTemperature"));
            int whiteBrightness = cursor.getInt(cursor.getColumnIndex("whiteBrightness"));
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            // Item never synchronized with the cloud.
            if (updatedAt == 0) {
                // Create the remote object if it does not exist yet.
                ParseObject parseFavorite = findParseObject(parseObjects, uuid);
                if (parseFavorite == null) {
                    parseFavorite = new ParseObject(CLASS_LIGHTING_FAVORITE);
                    // Put all the infos.
                    parseFavorite.put("uuid", uuid);
                    parseFavorite.put("name", name);
                    parseFavorite.put("mode", lightMode);
                    // Color.colorToHSV gives hue from 0 to 360 and saturation and value from 0 to
                    // 1, so pure red 0xFFFF0000 becomes 0, 1, 1. Alpha is not carried over.
                    float[] hsvColor = new float[3];
                    Color.colorToHSV(color, hsvColor);
                    parseFavorite.put("hue", hsvColor[0]);
                    parseFavorite.put("saturation", hsvColor[1]);
                    parseFavorite.put("value", hsvColor[2]);
                    // Only one brightness is sent: lightMode 0 sends whiteBrightness, and any
                    // other mode sends colorBrightness. For example, mode 0 with white 80 and
                    // color 30 sends 80.
                    parseFavorite.put("temperature", whiteTemperature);

                    // Only the brightness of the current mode is synchronized.
                    parseFavorite.put("brightness", (lightMode == 0) ? whiteBrightness : colorBrightness);

                    // User who owns the favorite.
                    parseFavorite.put("owner", parseUser);

                    try {
                        parseFavorite.save();
                        // The list is kept in step with the server, as for rooms.
                        parseObjects.add(parseFavorite);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                        mHelper.update("favorites", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Find the remote favorite to update the information.
                ParseObject parseFavorite = findParseObject(parseObjects, uuid);
                // If the local modification date is the same from the Parse one, the object need to be uploaded on the remote server. (Not affected by any remote modification)
                if (parseFavorite != null && parseFavorite.getUpdatedAt().getTime() == updatedAt) {
                    // Flag to execute a delete on the parse remote cloud object.
                    if (deleted) {
                        // Delete action.
                        try {
                            parseFavorite.delete();
                            SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                            mHelper.delete("favorites", updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //Flag to signal that an update on the remote cloud object need to be perform.
                        if (dirty) {
                            // Put all the infos.
                            parseFavorite.put("uuid", uuid);
                            parseFavorite.put("name", name);
                            parseFavorite.put("mode", lightMode);
                            float[] hsvColor = new float[3];
                            Color.colorToHSV(color, hsvColor);
                            parseFavorite.put("hue", hsvColor[0]);
                            parseFavorite.put("saturation", hsvColor[1]);
                            parseFavorite.put("value", hsvColor[2]);
                            parseFavorite.put("temperature", whiteTemperature);

                            // Only the brightness of the current mode is synchronized.
                            parseFavorite.put("brightness", (lightMode == 0) ? whiteBrightness : colorBrightness);

                            // User who owns the favorite.
                            parseFavorite.put("owner", parseUser);

                            try {
                                parseFavorite.save();
                                ContentValues values = new ContentValues();
                                values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                                values.put("dirty", false);
                                values.put("deleted", false);

                                // Update the object in the local DB.
                                SelectionBuilder updateBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                                mHelper.update("favorites", values, updateBuilder.getSelection(), updateBuilder.getSelectionArgs(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Perform favorites action on the cloud element.
     *
     * @param parseUser
     * @param upload
     * @throws ParseException
     */
    private void performFavoritesSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        // Find the favorites list of the user.
        ParseQuery<ParseObject> parseFavoritesQuery = new ParseQuery<>(CLASS_LIGHTING_FAVORITE).whereEqualTo("owner", parseUser);
        find(parseFavoritesQuery, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseFavorites, ParseException e) {
                if (parseFavorites != null) {
                    // If we only push data to the cloud.
                    if (!upload) {
                        onDownloadFavorites(parseFavorites);
                    }
                    onUploadFavorites(parseFavorites, parseUser);
                }
            }
        });
    }

    /**
     * This is a linear search by uuid in which the first match wins and null means there is no
     * remote object. uuid must not be null.
     */
    private ParseObject findParseObject(List<ParseObject> parseObjects, String uuid) {
        for (ParseObject parseObject : parseObjects) {
            if (uuid.equals(parseObject.getString("uuid"))) {
                return parseObject;
            }
        }
        return null;
    }

    /**
     * Update the local Home Controller database according to an input list of parseObjects (Favorites).
     *
     * @param parseFavorites
     */
    private void onDownloadFavorites(List<ParseObject> parseFavorites) {
        // Save every remote favorites of the current user im the list.
        List<String> recentFavorites = new ArrayList<>();

        // Iterate through the remote favorites
        for (ParseObject parseFavorite : parseFavorites) {
            // Recents favorites.
            recentFavorites.add(parseFavorite.getString("uuid"));

            // Get the date of the local favorite (if it exists)
            String[] mainProjection = new String[] {"updated_at"};
            SelectionBuilder mainBuilder = new SelectionBuilder().where("uuid LIKE ?", parseFavorite.getString("uuid"));
            Cursor cursor = mHelper.query("favorites", mainProjection, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), null, true);

            // If the local favorite exists.
            if (cursor.moveToFirst()) {
                int localColumnIndex = cursor.getColumnIndex("updated_at");
                long localUpdatedTimeMillis = cursor.getLong(localColumnIndex);
                long remoteUpdatedTimeMillis = parseFavorite.getUpdatedAt().getTime();
                // If the remote object as been updated since the last log (we have the same UpdatedAt date in the local DB).
                if (remoteUpdatedTimeMillis != localUpdatedTimeMillis) {
                    // Update the value in db for the synced fields.
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseFavorite.getString("uuid"));
                    values.put("name", parseFavorite.getString("name"));
                    values.put("lightMode", parseFavorite.getInt("mode"));
                    // HSVToColor returns an opaque color, so hue 120, saturation 1 and value 1
                    // give 0xFF00FF00.
                    values.put("color", Color.HSVToColor(new float[] {parseFavorite.getNumber("hue").floatValue(),
                            parseFavorite.getNumber("saturation").floatValue(),
                            parseFavorite.getNumber("value").floatValue()}));
                    // The single remote brightness is stored for both color and white modes.
                    values.put("colorBrightness", parseFavorite.getInt("brightness"));
                    values.put("whiteTemperature", parseFavorite.getInt("temperature"));
                    values.put("whiteBrightness", parseFavorite.getInt("brightness"));
                    values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);

                    // Update the object in the local DB.
                    mHelper.update("favorites", values, mainBuilder.getSelection(), mainBuilder.getSelectionArgs(), true);
                }
            } else {
                // Add the new item to the local DB.
                ContentValues values = new ContentValues();
                // Update the value in db for the synced fields.
                values.put("uuid", parseFavorite.getString("uuid"));
                values.put("name", parseFavorite.getString("name"));
                values.put("lightMode", parseFavorite.getInt("mode"));
                values.put("color", Color.HSVToColor(new float[] {parseFavorite.getNumber("hue").floatValue(),
                        parseFavorite.getNumber("saturation").floatValue(),
                        parseFavorite.getNumber("value").floatValue()}));
                values.put("colorBrightness", parseFavorite.getInt("brightness"));
                values.put("whiteTemperature", parseFavorite.getInt("temperature"));
                values.put("whiteBrightness", parseFavorite.getInt("brightness"));
                values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);

                // Insert the object in the local DB.
                mHelper.insert("favorites", values, true);
            }

            cursor.close();
        }

        // Remove from the local database favorites that have been deleted remotely before the last sync.
        SelectionBuilder builder = new SelectionBuilder();
        // The selection is the same as for rooms: favorites with updated_at 0 are kept, and an
        // empty remote list removes every synced favorite.
        builder = builder.where("updated_at != 0", new String[] {});
        for (String favoriteUuid : recentFavorites) {
            builder = builder.where("uuid NOT LIKE ?", favoriteUuid);
        }
        // Delete the rows that match the selection from the DB.
        mHelper.delete("favorites", builder.getSelection(), builder.getSelectionArgs(), true);
    }

    /**
     * Get image file and add it as a parse file or remove the current one.
     *
     * @param parseObject
     * @param key
     * @param value
     */
    private void put(ParseObject parseObject, String key, String value) {
        // Remove the old file if necessary.
        parseObject.remove(key);

        // The key was removed first, so a null value clears the remote image, and a read or upload
        // failure also leaves the object without one.
        if (value != null) {
            Uri uri = Uri.parse(value);

            try {
                // openInputStream accepts content Uris as well as the file Uri written by the
                // ContentValues put below. The whole file is buffered in memory, 1024 bytes per
                // read.
                InputStream inputStream = getContext().getContentResolver().openInputStream(uri);

                if (inputStream != null) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    inputStream.close();

                    byte[] data = byteBuffer.toByteArray();
                    byteBuffer.close();

                    // The file is named after the Uri's last path segment and saved to the server
                    // before it is attached, so the object is never given an unsaved file.
                    ParseFile parseFile = new ParseFile(uri.getLastPathSegment(), data, null);
                    try {
                        parseFile.save();
                        parseObject.put(key, parseFile);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a remote image as a private local file and puts its file Uri string under key.
     */
    private void put(ContentValues values, String key, ParseFile value) {
        // The column is set to null first, so a remote object without an image clears the local
        // one, and a download or write failure also leaves it null.
        values.putNull(key);
        if (value != null) {
            // Write the file to the internal storage memory.
            try {
                // getData downloads the file synchronously.
                byte[] data = value.getData();
                String fileName = value.getName();

                FileOutputStream outputStream;
                try {
                    // The file is written to app-private storage under the remote file name, so a
                    // second file with the same name replaces the first.
                    outputStream = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                    outputStream.write(data);
                    outputStream.close();

                    // The stored value is a file Uri string, the form the upload put reads back
                    // through openInputStream.
                    Uri uri = Uri.fromFile(getContext().getFileStreamPath(fileName));
                    // Save the path of the file.
                    values.put(key, uri.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the parseClass extra; a null class runs every sync.
     */
    private void onPerformSync(ParseUser parseUser, Bundle extras) {
        try {
            String parseClass = extras.getString(SYNC_EXTRA_PARSE_CLASS);
            // Without the upload extra the sync is two-way: download first, then upload.
            boolean upload = extras.getBoolean("upload");

            // Create the local database/ remote database relationship.
            if (parseClass == null) {
                performAllSync(parseUser, upload);
            } else {
                // An upload of devices or groups always runs the full room, device and group chain
                // in upload mode. Group relations need the remote devices, and device typedRoom
                // needs the remote rooms.
                if (upload && (parseClass.equals(CLASS_DEVICE) || parseClass.equals(CLASS_GROUP))) {
                    performMainSync(parseUser, true);
                } else if (parseClass.equals(CLASS_ROOM)) {
                    performRoomsSync(parseUser, upload);
                } else if (parseClass.equals(CLASS_DEVICE)) {
                    performDevicesSync(parseUser, upload);
                } else if (parseClass.equals(CLASS_GROUP)) {
                    performGroupsSync(parseUser, upload);
                } else if (parseClass.equals(CLASS_CREDENTIAL)) {
                    performCredentialSync(parseUser, upload);
                } else if (parseClass.equals(CLASS_LIGHTING_FAVORITE)) {
                    performFavoritesSync(parseUser, upload);
                } else if (parseClass.equals(CLASS_PREFERENCES)) {
                    performPreferencesSync(parseUser, upload);
                } else {
                    // An unrecognised class name falls back to a full sync.
                    performAllSync(parseUser, upload);
                }
            }
        } catch (Exception e) {
            // The queries and their callbacks run on this thread, so exceptions thrown by either
            // end up here.
            e.printStackTrace();
        }
    }

    /**
     * Runs the query on the calling thread, the sync adapter's own, and hands its result or error
     * to the callback, so its saves, fetches and database writes run there too and not on the
     * main thread, where findInBackground delivers.
     */
    private static void find(ParseQuery<ParseObject> query, FindCallback<ParseObject> callback) {
        List<ParseObject> objects = null;
        ParseException error = null;
        try {
            objects = query.find();
        } catch (ParseException e) {
            error = e;
        }
        callback.done(objects, error);
    }

    public static void requestSync(Context context, boolean upload) {
        requestSync(context, upload, null);
    }

    public static void requestSync(final Context context, final boolean upload, final String parseClass) {
        //Do not perform request data sync if device in setup and/or in background.
        if (DeviceManager.getInstance().isWifiDeviceSetupRunning() || !LifecycleHandler.isAppInForeground) {
            return;
        }

        if (AccountUtils.mDeletedAccount) {
            return;
        }

        // Get the parse current user.
        ParseUser parseUser = ParseUser.getCurrentUser();

        //No user available, log out.
        if (parseUser == null) {
            // A missing Parse user is treated as a logged-out session.
            AccountUtils.logOut(context);
            return;
        }

        //Retrieve user info again in background.
        parseUser.fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // The user is refreshed before any sync. An invalid session token logs out and
                // other errors are reported; in both cases no sync is requested.
                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "requestSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(context);
                    } else {
                        String errorMessage = "requestSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode() + " parseClass = " + parseClass;

                        if (parseUser != null) {
                            errorMessage = errorMessage + " user object id = " + parseUser.getObjectId();
                        }

                        Log.e(getClass().getName(), "requestSync() " + errorMessage);

                        Crashlytics.log(android.util.Log.ERROR, "SyncAdapter.requestSync()", errorMessage);
                        Crashlytics.logException(e);
                    }
                    return;
                }

                // For the User class no sync runs. Instead, a DATA_CHANGED broadcast carries the
                // class name as TABLE_NAME.
                if (parseUser != null && parseClass != null && parseClass.equals(CLASS_USER)) {
                    // Notify that the user data changed instead of requesting a sync.
                    Intent intent = new Intent("com.melmelio.smart.control.action.DATA_CHANGED");
                    intent.putExtra("TABLE_NAME", parseClass);
                    context.sendBroadcast(intent);
                } else if (parseUser != null) {
                    AccountManager accountManager = AccountManager.getInstance(context);
                    Account[] accounts = accountManager.getAccountsByType(ConfigHelper.ACCOUNT_TYPE);

                    // If we find an account, then request the Sync adapter data transfer.
                    if (accounts.length == 0) {
                        Log.e(getClass().getName(), "requestSync() No account found in AccountManager for ACCOUNT_TYPE = " + ConfigHelper.ACCOUNT_TYPE);
                    } else {
                        //Request sync for all accounts.
                        for (Account account : accounts) {
                            // Pass the settings flags by inserting them in a bundle.
                            Bundle settingsBundle = new Bundle();
                            // Expedited asks the framework to start the sync right away. upload
                            // and parseClass travel in the extras and are read back in
                            // onPerformSync.
                            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            settingsBundle.putBoolean("upload", upload);
                            settingsBundle.putString(SYNC_EXTRA_PARSE_CLASS, parseClass);

                            // A sync is requested for every account of ConfigHelper.ACCOUNT_TYPE
                            // under HomeContract.AUTHORITY.
                            ContentResolver.requestSync(account, HomeContract.AUTHORITY, settingsBundle);
                        }
                    }
                }
            }
        });
    }
}
