/*
 * Owns the home.db SQLite database and wraps reads and writes so that the synced tables follow a
 * soft-delete scheme. onCreate and the step-by-step onUpgrade path build the six tables named in
 * HomeContract. insert, update and delete on the five synced tables set the dirty and deleted
 * flags, and query hides rows whose deleted flag is set. After each write, notifyChange broadcasts
 * ACTION_DATA_CHANGED with the table name and, on the synced paths, asks SyncAdapter to sync the
 * matching object type. Passing ignoreSync true, or writing devices_groups, skips the flags, the
 * filter and the sync request.
 */
package com.melmelio.core.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.HomeContract.Devices;
import com.melmelio.core.db.HomeContract.DevicesColumns;
import com.melmelio.core.db.HomeContract.DevicesGroups;
import com.melmelio.core.db.HomeContract.DevicesGroupsColumns;
import com.melmelio.core.db.HomeContract.Favorites;
import com.melmelio.core.db.HomeContract.FavoritesColumns;
import com.melmelio.core.db.HomeContract.Groups;
import com.melmelio.core.db.HomeContract.GroupsColumns;
import com.melmelio.core.db.HomeContract.Preferences;
import com.melmelio.core.db.HomeContract.PreferencesColumns;
import com.melmelio.core.db.HomeContract.Rooms;
import com.melmelio.core.db.HomeContract.RoomsColumns;
import com.melmelio.core.db.HomeContract.SyncColumns;
import com.melmelio.core.util.MeshUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class HomeDbHelper extends SQLiteOpenHelper
{

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each increase
     * needs a matching oldVersion step there and a matching change in onCreate.
     */
    public static final int DATABASE_VERSION = 10;

    public static final String DATABASE_NAME = "home.db";

    /**
     * Used by notifyChange to send broadcasts, to call MeshUtils and to request syncs, so it must
     * stay valid for as long as this helper writes.
     */
    public Context mContext;

    /**
     * Broadcast after every insert, update and delete made through this helper (unless DEMO_MODE
     * is on); listeners read the changed table from the KEY_TABLE_NAME extra.
     */
    public static final String ACTION_DATA_CHANGED = "com.melmelio.smart.control.action.DATA_CHANGED";

    public static final String KEY_TABLE_NAME = "TABLE_NAME";

    @Deprecated
    public HomeDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        super.onConfigure(db);

        db.execSQL("PRAGMA foreign_keys = ON");
    }

    /**
     * Builds the version-10 schema directly, which fresh installs use and which the oldVersion < 2
     * upgrade branch reuses after dropping everything.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The column list and its order must match the devicesNew table in the version-10 upgrade
        // step, because that step copies rows by position; incomingCall and incomingSms exist only
        // as literals and have no HomeContract constant.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + Devices.TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY," +
                        DevicesColumns.UUID + " TEXT UNIQUE,"
                        + DevicesColumns.FRIENDLY_NAME + " TEXT,"
                        + DevicesColumns.MODEL_NAME + " TEXT,"
                        + DevicesColumns.DISPLAY_NAME + " TEXT,"
                        + DevicesColumns.ROOM + " TEXT,"
                        + DevicesColumns.IMAGE + " TEXT,"
                        + DevicesColumns.VERSION + " TEXT,"
                        + "incomingCall INTEGER,"
                        + "incomingSms INTEGER,"
                        + DevicesColumns.SYNCABLE + " INTEGER NOT NULL DEFAULT 1,"
                        + DevicesColumns.MAC_ADDRESS + " TEXT,"
                        + DevicesColumns.ROOM_UUID + " TEXT,"
                        + SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                        + SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                        + SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
                        + DevicesColumns.ADDRESS + " TEXT,"
                        + DevicesColumns.HARDWARE_VERSION + " TEXT" +
                        ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + Groups.TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                GroupsColumns.UUID + " TEXT UNIQUE," +
                GroupsColumns.DISPLAY_NAME + " TEXT," +
                GroupsColumns.IMAGE + " TEXT," +
                GroupsColumns.ADDRESS + " TEXT," +
                SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0," +
                SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0," +
                SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0" +
                ")");

        // Has no _id, no sync columns and no foreign keys, so deleting a device or group leaves
        // its link rows in place unless they are removed separately.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DevicesGroups.TABLE_NAME + " (" +
                DevicesGroupsColumns.DEVICE_UUID + " TEXT NOT NULL," +
                DevicesGroupsColumns.GROUP_UUID + " TEXT NOT NULL" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + Favorites.TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," + "" +
                FavoritesColumns.UUID + " TEXT UNIQUE,"
                + FavoritesColumns.NAME + " TEXT,"
                + FavoritesColumns.LIGHT_MODE + " INTEGER,"
                + FavoritesColumns.WHITE_TEMPERATURE + " INTEGER NOT NULL DEFAULT 0,"
                + FavoritesColumns.WHITE_BRIGHTNESS + " INTEGER NOT NULL DEFAULT 0,"
                + FavoritesColumns.COLOR + " INTEGER NOT NULL DEFAULT 0,"
                + FavoritesColumns.COLOR_BRIGHTNESS + " INTEGER NOT NULL DEFAULT 0,"
                + SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                + SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                + SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0" +
                ")");

        // object_id is the only unique key of this table, and only this literal declares it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Preferences.TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                "object_id" + " TEXT UNIQUE," +
                PreferencesColumns.NEWS_LETTER_OPT_IN + " INTEGER," +
                SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0," +
                SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0," +
                SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + Rooms.TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                RoomsColumns.UUID + " TEXT UNIQUE," +
                RoomsColumns.DISPLAY_NAME + " TEXT," +
                RoomsColumns.IMAGE + " TEXT," +
                RoomsColumns.ADDRESS + " TEXT," +
                RoomsColumns.TYPE + " TEXT," +
                SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0," +
                SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0," +
                SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0" +
                ")");
    }

    /**
     * Branches on oldVersion only: a database older than 2 is rebuilt from scratch, and otherwise
     * each later step runs in turn. For example, oldVersion 7 runs the < 8, < 9 and < 10 steps and
     * no others. newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops all six tables and then calls onCreate, which already produces the full current
        // schema, so none of the incremental steps in the else branch apply here.
        if (oldVersion < 2) {
            try {
                try {
                    db.beginTransaction();
                    db.execSQL("DROP TABLE IF EXISTS " + Rooms.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + Preferences.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + Favorites.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + DevicesGroups.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + Groups.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + Devices.TABLE_NAME);
                    db.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
            }
            // Ends the transaction that the try block began; if setTransactionSuccessful was not
            // reached, the drops are rolled back, and onCreate still runs afterwards.
            db.endTransaction();
            onCreate(db);
        } else {
            // Each step has its own transaction, so a failure rolls back only that step and its
            // exception leaves onUpgrade; steps that already succeeded stay applied.
            if (oldVersion < 3) {
                db.beginTransaction();
                try {
                    // ALTER TABLE ADD COLUMN appends the new column at the end of the table, so
                    // the physical column order of an upgraded devices table differs from the
                    // order onCreate uses.
                    db.execSQL("ALTER TABLE " + Devices.TABLE_NAME + " ADD COLUMN " + DevicesColumns.VERSION + " TEXT");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (oldVersion < 4) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE " + Groups.TABLE_NAME + " ADD COLUMN " + GroupsColumns.ADDRESS + " TEXT");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (oldVersion < 5) {
                db.beginTransaction();
                try {

                    db.execSQL("ALTER TABLE " + Devices.TABLE_NAME + " ADD COLUMN " + DevicesColumns.MAC_ADDRESS + " TEXT");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Uses the same definition as onCreate, so an upgraded settings table matches a
            // freshly created one.
            if (oldVersion < 6) {
                db.beginTransaction();
                try {
                    db.execSQL("CREATE TABLE " + Preferences.TABLE_NAME + " (" +
                            BaseColumns._ID + " INTEGER PRIMARY KEY," +
                            "object_id" + " TEXT UNIQUE," +
                            PreferencesColumns.NEWS_LETTER_OPT_IN + " INTEGER," +
                            SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0," +
                            SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0," +
                            SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0" +
                            ")");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (oldVersion < 7) {
                db.beginTransaction();
                try {
                    // Adds the room link column to devices and creates the rooms table in one
                    // transaction, so both happen or neither does.
                    db.execSQL("ALTER TABLE " + Devices.TABLE_NAME + " ADD COLUMN " + DevicesColumns.ROOM_UUID + " TEXT");
                    db.execSQL("CREATE TABLE " + Rooms.TABLE_NAME + " (" +
                            BaseColumns._ID + " INTEGER PRIMARY KEY," +
                            RoomsColumns.UUID + " TEXT UNIQUE," +
                            RoomsColumns.DISPLAY_NAME + " TEXT," +
                            RoomsColumns.IMAGE + " TEXT," +
                            RoomsColumns.ADDRESS + " TEXT," +
                            RoomsColumns.TYPE + " TEXT," +
                            SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0," +
                            SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0," +
                            SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0" +
                            ")");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (oldVersion < 8) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE " + Devices.TABLE_NAME + " ADD COLUMN " + DevicesColumns.ADDRESS + " TEXT");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (oldVersion < 9) {
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE " + Devices.TABLE_NAME + " ADD COLUMN " + DevicesColumns.HARDWARE_VERSION + " TEXT");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Rebuilds devices in the onCreate column order by creating devicesNew, copying every
            // row, dropping the old table and renaming the copy. The copy names all 18 columns
            // explicitly, so each one must already exist in the old table, and the SELECT order
            // must line up with devicesNew's columns, because INSERT without a column list fills
            // them by position. All four statements share one transaction, so a failure leaves the
            // old devices table untouched.
            if (oldVersion < 10) {
                db.beginTransaction();
                try {
                    // Create temporary table with new schema
                    db.execSQL(
                            "CREATE TABLE devicesNew (" +
                                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                                    DevicesColumns.UUID + " TEXT UNIQUE,"
                                    + DevicesColumns.FRIENDLY_NAME + " TEXT,"
                                    + DevicesColumns.MODEL_NAME + " TEXT,"
                                    + DevicesColumns.DISPLAY_NAME + " TEXT,"
                                    + DevicesColumns.ROOM + " TEXT,"
                                    + DevicesColumns.IMAGE + " TEXT,"
                                    + DevicesColumns.VERSION + " TEXT,"
                                    + "incomingCall INTEGER,"
                                    + "incomingSms INTEGER,"
                                    + DevicesColumns.SYNCABLE + " INTEGER NOT NULL DEFAULT 1,"
                                    + DevicesColumns.MAC_ADDRESS + " TEXT,"
                                    + DevicesColumns.ROOM_UUID + " TEXT,"
                                    + SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                                    + SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                                    + SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
                                    + DevicesColumns.ADDRESS + " TEXT,"
                                    + DevicesColumns.HARDWARE_VERSION + " TEXT" +
                                    ")");

                    // Copy the data
                    db.execSQL("INSERT INTO devicesNew SELECT _id, uuid, friendlyName, modelName, displayName, room, " +
                            "image, version, incomingCall, incomingSms, syncable, macAddress, roomUuid, updated_at, " +
                            "dirty, deleted, address, hardwareVersion " +
                            "FROM devices");

                    // Remove the old table
                    db.execSQL("DROP TABLE devices");

                    // Change the table name to the correct one
                    db.execSQL("ALTER TABLE devicesNew RENAME TO devices");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * True for the five tables that carry updated_at, dirty and deleted; devices_groups and any
     * other name return false and take the plain paths. table must not be null, because equals is
     * called on it.
     */
    private boolean hasSyncColumns(String table)
    {
        return table.equals(Devices.TABLE_NAME) || table.equals(Groups.TABLE_NAME)
                || table.equals(Favorites.TABLE_NAME)
                || table.equals(Preferences.TABLE_NAME)
                || table.equals(Rooms.TABLE_NAME);
    }

    /**
     * Called after every write through this helper; when ConfigHelper.DEMO_MODE is set it does
     * nothing at all, so no broadcast and no sync request are made.
     */
    private void notifyChange(String table, boolean enableSync)
    {
        if (!ConfigHelper.DEMO_MODE) {
            // Only changes to devices trigger MeshUtils.activateMesh, and this happens whether or
            // not sync is requested.
            if (table.equals(Devices.TABLE_NAME)) {
                MeshUtils.activateMesh(mContext);
            }

            // The broadcast is sent even when the write changed zero rows, because callers pass
            // only the sync decision and not the row count.
            Intent i = new Intent(ACTION_DATA_CHANGED);
            i.putExtra(KEY_TABLE_NAME, table);
            mContext.sendBroadcast(i);

            if (enableSync) {
                // Maps table names to the object type passed to SyncAdapter; groups and
                // devices_groups both map to Group, and an unmatched table leaves the type null.
                String objectType = null;
                if (table.equals(HomeContract.Devices.TABLE_NAME)) {
                    objectType = "Device";
                } else if (table.equals(HomeContract.Groups.TABLE_NAME)
                        || table.equals(HomeContract.DevicesGroups.TABLE_NAME)) {
                    objectType = "Group";
                } else if (table.equals(HomeContract.Rooms.TABLE_NAME)) {
                    objectType = "Room";
                } else if (table.equals(HomeContract.Favorites.TABLE_NAME)) {
                    objectType = "LightingFavorite";
                } else if (table.equals(HomeContract.Preferences.TABLE_NAME)) {
                    objectType = "Preferences";
                }
                SyncAdapter.requestSync(mContext, true, objectType);
            }
        }
    }

    /**
     * Same as the four-argument delete with ignoreSync false, so synced tables get soft deletion.
     */
    public int delete(String table, String whereClause, String whereArgs[])
    {
        return delete(table, whereClause, whereArgs, false);
    }

    /**
     * Returned by query when the synced-path query throws, so callers get a cursor instead of an
     * exception. It reports zero rows and zero columns, and every move returns false, so a
     * moveToFirst or moveToNext loop over it does nothing; getters return 0, false, null or empty
     * arrays, and close and the observer methods do nothing.
     */
    class EmptyCursor implements Cursor
    {

        public EmptyCursor()
        {
        }

        @Override
        public void close()
        {
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
        {
        }

        @Override
        public void deactivate()
        {
        }

        @Override
        public byte[] getBlob(int columnIndex)
        {
            return new byte[0];
        }

        @Override
        public int getColumnCount()
        {
            return 0;
        }

        @Override
        public int getColumnIndex(String columnName)
        {
            return 0;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName)
                throws IllegalArgumentException
        {
            return 0;
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            return null;
        }

        @Override
        public String[] getColumnNames()
        {
            return new String[0];
        }

        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public double getDouble(int columnIndex)
        {
            return 0;
        }

        @Override
        public Bundle getExtras()
        {
            return null;
        }

        @Override
        public float getFloat(int columnIndex)
        {
            return 0;
        }

        @Override
        public int getInt(int columnIndex)
        {
            return 0;
        }

        @Override
        public long getLong(int columnIndex)
        {
            return 0;
        }

        @Override
        public Uri getNotificationUri()
        {
            return null;
        }

        @Override
        public int getPosition()
        {
            return 0;
        }

        @Override
        public short getShort(int columnIndex)
        {
            return 0;
        }

        @Override
        public String getString(int columnIndex)
        {
            return null;
        }

        @Override
        public int getType(int columnIndex)
        {
            return 0;
        }

        @Override
        public boolean getWantsAllOnMoveCalls()
        {
            return false;
        }

        @Override
        public boolean isAfterLast()
        {
            return false;
        }

        @Override
        public boolean isBeforeFirst()
        {
            return false;
        }

        @Override
        public boolean isClosed()
        {
            return false;
        }

        @Override
        public boolean isFirst()
        {
            return false;
        }

        @Override
        public boolean isLast()
        {
            return false;
        }

        @Override
        public boolean isNull(int columnIndex)
        {
            return false;
        }

        @Override
        public boolean move(int offset)
        {
            return false;
        }

        @Override
        public boolean moveToFirst()
        {
            return false;
        }

        @Override
        public boolean moveToLast()
        {
            return false;
        }

        @Override
        public boolean moveToNext()
        {
            return false;
        }

        @Override
        public boolean moveToPosition(int position)
        {
            return false;
        }

        @Override
        public boolean moveToPrevious()
        {
            return false;
        }

        @Override
        public void registerContentObserver(ContentObserver observer)
        {
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        @Override
        public boolean requery()
        {
            return false;
        }

        @Override
        public Bundle respond(Bundle extras)
        {
            return null;
        }

        @Override
        public void setExtras(Bundle extras)
        {
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri)
        {
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer)
        {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }

    }

    /**
     * Returns the number of rows affected: rows removed outright plus rows flagged as deleted.
     */
    public int delete(String table, String whereClause, String whereArgs[], boolean ignoreSync)
    {
        // The plain path removes rows physically and broadcasts without a sync request.
        if (ignoreSync || !hasSyncColumns(table)) {
            final SQLiteDatabase dbWrite = getWritableDatabase();
            int rows = dbWrite.delete(table, whereClause, whereArgs);
            notifyChange(table, false);
            return rows;
        } else {
            // Rows that match the caller's clause and still have updated_at 0 are removed
            // outright. The caller's arguments come first in the builder, so placeholder order is
            // kept.
            SelectionBuilder builder = new SelectionBuilder().where(whereClause, whereArgs).where(SyncColumns.UPDATED_AT + " == 0");
            final SQLiteDatabase dbWrite = getWritableDatabase();
            int rows = dbWrite.delete(table, builder.getSelection(), builder.getSelectionArgs());
            // The other matching rows are kept, with deleted set and dirty cleared, so query hides
            // them. This update reuses the caller's clause unchanged, but the rows with updated_at
            // 0 are already gone by then. For example, three matching rows with one unstamped give
            // 1 deleted plus 2 flagged, which returns 3.
            ContentValues values = new ContentValues();
            values.put(SyncColumns.DIRTY, false);
            values.put(SyncColumns.DELETED, true);
            rows += getWritableDatabase().update(table, values, whereClause, whereArgs);
            // A sync is requested only when at least one row was removed or flagged.
            notifyChange(table, rows > 0);
            return rows;
        }
    }

    /**
     * Defaults ignoreSync to false, so soft-deleted rows are filtered out on synced tables.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String orderBy)
    {
        return query(table, columns, selection, selectionArgs, orderBy, false);
    }

    /**
     * Passes no selection, yet on synced tables the deleted == 0 condition still applies, so
     * flagged rows stay hidden.
     */
    public Cursor queryForAll(String table, String[] columns, String orderBy)
    {
        return query(table, columns, null, null, orderBy, false);
    }

    /**
     * On the plain path, SQLite errors propagate to the caller; only the synced path below catches
     * them.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String orderBy, boolean ignoreSync)
    {
        if (ignoreSync || !hasSyncColumns(table)) {
            final SQLiteDatabase dbRead = getReadableDatabase();
            return dbRead.query(table, columns, selection, selectionArgs, null,
                    null, orderBy);
        } else {
            try {
                // The caller's selection is wrapped in parentheses and ANDed with the deleted
                // filter, so an OR in the caller's clause cannot bypass it; a null selection
                // leaves only the filter.
                SelectionBuilder builder = new SelectionBuilder().where(selection, selectionArgs).where(SyncColumns.DELETED + " == 0");

                final SQLiteDatabase dbRead = getReadableDatabase();
                return dbRead.query(table, columns, builder.getSelection(), builder.getSelectionArgs(), null,
                        null, orderBy);
            } catch (SQLiteException | IllegalArgumentException e) {
                // Logs the table and projection to Crashlytics, and the next line also records a
                // non-fatal exception with a fixed message, so the failure appears in crash
                // reports even though the method returns normally.
                Crashlytics.log(Log.ERROR, "HomeDbHelper.query()", "SQL Exception = " + e.getMessage() + " table = " + table + " projection = " + Arrays.toString(columns));
                Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_HomeDbHelper_query"));
                e.printStackTrace();
                return new EmptyCursor();
            }
        }
    }

    /**
     * Defaults ignoreSync to false, so updates to synced tables mark rows dirty.
     */
    public int update(String table, ContentValues values, String selection, String[] selectionArgs)
    {
        return update(table, values, selection, selectionArgs, false);
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs,
            boolean ignoreSync)
    {
        // The plain path writes the values as given and broadcasts without a sync request.
        if (ignoreSync || !hasSyncColumns(table)) {
            final SQLiteDatabase dbWrite = getWritableDatabase();
            int rows = dbWrite.update(table, values, selection, selectionArgs);
            notifyChange(table, false);
            return rows;
        } else {
            // Puts dirty 1 and deleted 0 into the caller's ContentValues, so the map passed in is
            // changed and an update also restores a soft-deleted row.
            values.put(SyncColumns.DIRTY, true);
            values.put(SyncColumns.DELETED, false);
            final SQLiteDatabase dbWrite = getWritableDatabase();
            int rows = dbWrite.update(table, values, selection, selectionArgs);
            // A sync is requested only when at least one row matched.
            notifyChange(table, rows > 0);
            return rows;
        }
    }

    /**
     * Inserts a row. For devices, an existing row with the same uuid is updated instead.
     */
    public long insert(String table, ContentValues values)
    {
        // For devices, the value passed in values under uuid decides between inserting and
        // updating. The return value is a row id when a row is inserted and a row count when rows
        // are updated, so callers cannot treat it as one kind of value.
        if (table.equals(Devices.TABLE_NAME)) {
            // The local variable macAddress holds the uuid value from values; if values has no
            // uuid, the argument is null.
            String macAddress = values.getAsString(DevicesColumns.UUID);
            String[] projection = {DevicesColumns.MAC_ADDRESS};
            String selection = DevicesColumns.UUID + " = ?";
            String[] selectionArgs = {macAddress};

            final SQLiteDatabase dbRead = getReadableDatabase();
            // Reads through the raw database without the deleted filter, so a soft-deleted device
            // with this uuid is found and revived by the update branch instead of hitting the
            // UNIQUE constraint.
            Cursor c = dbRead.query(table, projection, selection, selectionArgs, null, null, null);
            long result;
            if (c.getCount() == 0) {
                result = insert(table, values, false);
            } else {
                // Sets the same flags the synced update path sets, then updates by uuid and
                // requests a sync even if no column actually changed.
                values.put(SyncColumns.DIRTY, true);
                values.put(SyncColumns.DELETED, false);
                final SQLiteDatabase dbWrite = getWritableDatabase();
                result = dbWrite.update(table, values, selection, selectionArgs);
                notifyChange(table, true);
            }
            // Closed on both branches before returning; an exception thrown inside either branch
            // would skip this close.
            c.close();
            return result;
        } else {
            return insert(table, values, false);
        }
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row (for
     * example a duplicate uuid), and notifyChange still runs in that case.
     */
    public long insert(String table, ContentValues values, boolean ignoreSync)
    {
        if (ignoreSync || !hasSyncColumns(table)) {
            final SQLiteDatabase dbWrite = getWritableDatabase();
            long rows = dbWrite.insert(table, null, values);
            notifyChange(table, false);
            return rows;
        } else {
            final SQLiteDatabase dbWrite = getWritableDatabase();
            // New rows on synced tables start with dirty 1 and deleted 0; updated_at keeps its
            // column default of 0 unless values sets it, so deleting them before a sync removes
            // them outright.
            values.put(SyncColumns.DIRTY, true);
            values.put(SyncColumns.DELETED, false);
            long rows = dbWrite.insert(table, null, values);
            // Requests a sync without checking whether the insert succeeded.
            notifyChange(table, true);
            return rows;
        }
    }

    /**
     * Returns the named column of the first row whose uuid matches, or null when nothing matches
     * or the query failed and gave an EmptyCursor.
     */
    public String getAttributeValueAsString(String table, String attributeName, String deviceUuid)
    {
        String result = null;
        String[] projections = {attributeName};
        // Matches with LIKE, so % and _ in deviceUuid act as wildcards and ASCII letters compare
        // case-insensitively under SQLite's default LIKE.
        SelectionBuilder builder = new SelectionBuilder().where(HomeContract.DevicesColumns.UUID + " LIKE ?", deviceUuid);
        // Goes through the synced query path, so on synced tables soft-deleted rows are skipped.
        Cursor c = query(table, projections, builder.getSelection(), builder.getSelectionArgs(), null);
        if (c.moveToFirst()) {
            result = c.getString(c.getColumnIndex(attributeName));
        }
        c.close();
        return result;
    }

    /**
     * Empties all six tables with plain DELETE in one transaction, so either all are cleared or
     * none. It bypasses the sync flags, sends no broadcast and requests no sync.
     */
    public void clear()
    {
        final SQLiteDatabase dbWrite = getWritableDatabase();
        dbWrite.beginTransaction();
        try {
            dbWrite.execSQL("DELETE FROM " + Devices.TABLE_NAME);
            dbWrite.execSQL("DELETE FROM " + Groups.TABLE_NAME);
            dbWrite.execSQL("DELETE FROM " + DevicesGroups.TABLE_NAME);
            dbWrite.execSQL("DELETE FROM " + Favorites.TABLE_NAME);
            dbWrite.execSQL("DELETE FROM " + Preferences.TABLE_NAME);
            dbWrite.execSQL("DELETE FROM " + Rooms.TABLE_NAME);
            dbWrite.setTransactionSuccessful();
        } finally {
            dbWrite.endTransaction();
        }
    }
}
