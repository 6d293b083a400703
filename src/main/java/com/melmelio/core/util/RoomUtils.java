/*
 * Reads and writes rooms in the "rooms" table and links them to rows of the "devices" table. Rooms
 * are looked up by displayName with a LIKE match, and three of the getters keep the last matching
 * row when several match. Each method that queries takes the DatabaseHelper singleton and closes
 * its cursor and then the helper; createNewRoom instead uses the helper passed in by the caller
 * and leaves it open. getRoomName returns a device's stored room name, which getRoomAddress then
 * turns into that room's address, as MeshUtils.getMeshGroups does.
 */
package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RoomUtils {

    /**
     * Returns null and writes nothing when text is null. Otherwise it builds a room with a random
     * uuid, a free group id from GroupUtils, no image and default type 14, picks the type from the
     * name and stores the room. It returns the new uuid.
     */
    public static String createNewRoom(Context context, DatabaseHelper dbHelper, String text) {
        String uuid = null;
        GroupItem newRoom = null;

        if (text != null) {
            newRoom = new GroupItem(UUID.randomUUID().toString(), text, null, GroupUtils.getFreeGroupId(context), 14);

            // We need to use the room type corresponding to the right needed icon
            // We then create lists for each room type and we make a regex compare with the name of
            // the new room
            List<String> suggestions = new ArrayList<>();
            suggestions.addAll(Arrays.asList(context.getResources().getStringArray(R.array.room_suggestions)));

            int roomType = 1;

            // The type is the 1-based position of the first suggestion found in the lowercased
            // name, so a match on the third suggestion gives type 3. Without a match the type
            // stays 14. Each suggestion is placed inside a regular expression, so its characters
            // are read as regex syntax.
            for (String roomSuggestion : suggestions) {
                if(text.toLowerCase().matches(".*" + roomSuggestion.toLowerCase() + ".*" )) {
                    newRoom.type = roomType;
                    break;
                }
                roomType++;
            }

            // A match on the fifteenth suggestion is mapped to type 14.
            if (newRoom.type == 15)
                newRoom.type--; // exact same icon for Outdoor it is the same as Other


            ContentValues values = new ContentValues();
            values.put("uuid", newRoom.uuid);
            values.put("displayName", newRoom.displayName);
            values.put("image", newRoom.image);
            values.put("address", newRoom.groupId);
            values.put("type", newRoom.type);

            String selection = "uuid LIKE ?";
            String[] selectionArgs = {newRoom.uuid};

            // The uuid was just generated at random, so the update normally affects no row and the
            // insert then runs.
            int update = dbHelper.update("rooms", values, selection, selectionArgs);

            if (update == 0)
                dbHelper.insert("rooms", values);
        }

        if (newRoom != null)
            uuid = newRoom.uuid;

        return uuid;
    }

    /**
     * Counts devices whose roomUuid matches the item's uuid. Legacy bridge devices are never
     * counted, and switches count only when includeRcuController is true.
     */
    public static int getNumberOfDevicesInRoom(Context context, GroupItem item, boolean includeRcuController) {
        int nb = 0;

        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] columns = new String[]{"uuid", "friendlyName", "modelName"};

        SelectionBuilder builder = new SelectionBuilder().where("roomUuid LIKE ?", item.uuid);

        final Cursor cursor = dbHelper.query("devices", columns, builder.getSelection(),
                builder.getSelectionArgs(), null);

        while(cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            Device dev = new Device(uuid, name, modelName);

            if ((!includeRcuController && DeviceUtils.isSwitch(dev)) || DeviceUtils.isLegacyBridgeDevice(dev))
                continue;

            nb++;
        }

        cursor.close();

        dbHelper.close();

        return nb;
    }

    /**
     * name is a LIKE pattern, so % and _ in it act as wildcards. Returns null when nothing
     * matches; when several rows match, the last row read wins.
     */
    public static GroupItem getRoomFromName(Context context, String name) {
        GroupItem item = null;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        String[] columns = new String[]{
                "uuid",
                "displayName",
                "image",
                "address",
                "type"
        };

        SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", name);

        Cursor cursor = dbHelper.query("rooms", columns, builder.getSelection(),
                builder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            item = new GroupItem(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")),
                    cursor.getInt(cursor.getColumnIndex("type"))
            );
        }

        cursor.close();

        dbHelper.close();

        return item;
    }

    /**
     * Returns null for a null name, in which case no query runs, or when no room matches.
     * Otherwise the last matching row's uuid is returned.
     */
    public static String getRoomUuid(Context context, String name) {
        String uuid = null;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        String[] columns = new String[]{"uuid"};

        if (name != null) {
            SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", name);

            Cursor cursor = dbHelper.query("rooms", columns, builder.getSelection(),
                    builder.getSelectionArgs(), null);

            while (cursor.moveToNext()) {
                uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            }

            cursor.close();

            dbHelper.close();
        }

        return uuid;
    }
    
    /**
     * True when no room's displayName matches roomName; any matching row makes it false.
     */
    public static boolean isFreeRoomName(Context context, String roomName) {
        boolean free = true;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        String[] columns = new String[0];
        SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", roomName);

        Cursor cursor = dbHelper.query("rooms", columns, builder.getSelection(),
                builder.getSelectionArgs(), null);
        while(cursor.moveToNext())
            free = false;
        cursor.close();
        
        dbHelper.close();

        return free;
    }

    /**
     * Returns 0 when name is null or no room matches, and callers such as MeshUtils.getMeshGroups
     * receive that 0 as the room address. When several rooms match, the last one read wins.
     */
    public static int getRoomAddress(Context context, String name) {
        int address = 0;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());

        // The name can be null here
        if (name != null) {
            String[] columns = new String[]{"address"};
            SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", name);

            Cursor cursor = dbHelper.query("rooms", columns, builder.getSelection(),
                    builder.getSelectionArgs(), null);

            while (cursor.moveToNext()) {
                address = cursor.getInt(cursor.getColumnIndex(("address")));
            }

            cursor.close();

            dbHelper.close();
        }

        return address;
    }

    /**
     * The flag lives in its own preferences file and reads false until room_migration has been
     * stored as true.
     */
    public static boolean isMigrationDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", 0);

        return prefs.getBoolean("room_migration", false);
    }

    /**
     * Logs and returns null for a null device. The helper comes from the application singleton's
     * context, not from an argument, and only the first row's room column is read, so a device
     * with no row gives null.
     */
    public static String getRoomName(Context context, Device device) {
        String roomName = null;

        if (device == null) {
            Log.e("RoomUtil", "getRoomName() device is null");
            return roomName;
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        String[] columns = new String[]{"room"};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

        Cursor cursor = dbHelper.query("devices", columns, builder.getSelection(),
                builder.getSelectionArgs(), null);

        if (cursor.moveToFirst()) {
            roomName = cursor.getString(cursor.getColumnIndex("room"));
        }

        cursor.close();

        dbHelper.close();

        return roomName;
    }
}
