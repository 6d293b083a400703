/*
 * Defines the table and column names shared by the SQLite schema in HomeDbHelper and by its
 * queries. Each table is a public class that holds TABLE_NAME and inherits its column-name
 * constants from package-private interfaces. The five synced tables (devices, groups, favorites,
 * settings and rooms) also take SyncColumns' flags and BaseColumns' _id. The devices_groups link
 * table has only its two uuid columns.
 */
package com.melmelio.core.db;

import android.provider.BaseColumns;

import com.melmelio.core.ConfigHelper;

public class HomeContract
{

    /**
     * Copied from ConfigHelper so callers can reach the authority through the contract.
     */
    public static final String AUTHORITY = ConfigHelper.AUTORITY;

    /**
     * Shared by every synced table; HomeDbHelper creates all three as INTEGER NOT NULL DEFAULT 0
     * and writes the booleans as 0 or 1.
     */
    interface SyncColumns
    {
        String DELETED = "deleted"; // boolean

        String DIRTY = "dirty"; // boolean

        /**
         * A value of 0 marks a row that no sync has stamped; HomeDbHelper.delete removes such rows
         * outright and only flags the others as deleted.
         */
        String UPDATED_AT = "updated_at";
    }

    interface DevicesColumns
    {
        /**
         * Declared TEXT UNIQUE in the devices table; HomeDbHelper.insert looks up this column to
         * turn a repeated device insert into an update.
         */
        String UUID = "uuid"; // String

        String FRIENDLY_NAME = "friendlyName"; // String

        String MODEL_NAME = "modelName"; // String

        String DISPLAY_NAME = "displayName"; // String

        String ROOM = "room"; // String

        String ROOM_UUID = "roomUuid"; // String

        String IMAGE = "image"; // String

        String VERSION = "version"; // String

        String MAC_ADDRESS = "macAddress"; //String

        String ADDRESS = "address"; // String

        String HARDWARE_VERSION = "hardwareVersion"; //String

        /**
         * Created with DEFAULT 1, so a device inserted without this value counts as syncable.
         */
        String SYNCABLE = "syncable"; // boolean

    }

    public static class Devices implements DevicesColumns, SyncColumns, BaseColumns
    {

        public static final String TABLE_NAME = "devices";
    }

    interface GroupsColumns
    {
        String UUID = "uuid"; // String

        String DISPLAY_NAME = "displayName"; // String

        String IMAGE = "image"; // String

        String ADDRESS = "address"; // String

    }

    interface DevicesGroupsColumns
    {
        /**
         * Link rows refer to devices and groups by uuid text rather than by _id, and the table has
         * no unique constraint, so the same pair can be stored twice.
         */
        String DEVICE_UUID = "device_uuid";

        String GROUP_UUID = "group_uuid";
    }

    public static class Groups implements GroupsColumns, SyncColumns, BaseColumns
    {

        public static final String TABLE_NAME = "groups";
    }

    /**
     * Implements neither BaseColumns nor SyncColumns, which matches a table with no _id and no
     * sync flags; HomeDbHelper writes it without dirty/deleted handling.
     */
    public static class DevicesGroups implements DevicesGroupsColumns
    {

        public static final String TABLE_NAME = "devices_groups";
    }

    interface FavoritesColumns
    {

        String NAME = "name";

        String UUID = "uuid"; /// UUID

        String LIGHT_MODE = "lightMode";

        String WHITE_TEMPERATURE = "whiteTemperature";

        String WHITE_BRIGHTNESS = "whiteBrightness";

        String COLOR = "color";

        String COLOR_BRIGHTNESS = "colorBrightness";

    }

    public static class Favorites implements FavoritesColumns, SyncColumns, BaseColumns
    {

        public static final String TABLE_NAME = "favorites";
    }

    interface PreferencesColumns
    {

        String NEWS_LETTER_OPT_IN = "newsletter_opt_in";

    }

    /**
     * Its TABLE_NAME is settings, not preferences, and its key column object_id is written as a
     * literal in HomeDbHelper rather than declared here.
     */
    public static class Preferences implements PreferencesColumns, SyncColumns, BaseColumns
    {

        public static final String TABLE_NAME = "settings";
    }

    interface RoomsColumns
    {

        String UUID = "uuid"; // String

        String DISPLAY_NAME = "displayName"; // String

        String IMAGE = "image"; // String

        String ADDRESS = "address"; // String

        String TYPE = "type"; // String

    }

    public static class Rooms implements RoomsColumns, SyncColumns, BaseColumns
    {

        public static final String TABLE_NAME = "rooms";
    }
}
