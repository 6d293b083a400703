/*
 * Owns the app's SQLite database: it creates and migrates six tables and wraps insert, query,
 * update and delete so that most tables keep sync bookkeeping. For devices, groups, favorites,
 * settings and rooms, the plain methods set the dirty and deleted flags, hide rows flagged deleted
 * from queries and soft-delete rows that were already synced, while the overloads with force=true
 * leave rows as given. Writes made through these methods then call notifyChange, which broadcasts
 * the table name and can ask SyncAdapter to sync the matching cloud collection. One instance from
 * getInstance is shared, and its close() does nothing.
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
import android.util.Log;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.MeshUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

/**
 * SQLiteOpenHelper calls onConfigure, then onCreate for a new file or onUpgrade when the stored
 * version is below DATABASE_VERSION, the first time a readable or writable database is requested.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade with the stored version as oldVersion, so
	 * every new step there must be guarded by oldVersion below the new value.
	 */
	public static final int DATABASE_VERSION = 10;
	public static final String DATABASE_NAME = "home.db";
	public static final String KEY_TABLE_NAME = "TABLE_NAME";
	/**
	 * Broadcast action sent by notifyChange, carrying the changed table's name under
	 * KEY_TABLE_NAME.
	 */
	public static final String ACTION_DATA_CHANGED = "com.melmelio.smart.control.action.DATA_CHANGED";

	public Context mContext;
	/**
	 * Lazily built shared instance; getInstance is synchronized, so concurrent first calls create
	 * only one helper.
	 */
	public static DatabaseHelper sInstance = null;

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (null == sInstance) {
			// Keeping the application context rather than the caller's stops this long-lived
			// singleton from holding on to an activity.
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Runs on each opened connection before onCreate or onUpgrade, because SQLite leaves
		// foreign key enforcement off per connection by default.
		db.execSQL("PRAGMA foreign_keys = ON");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call this again on the version-below-2 path without failing
		// on tables that survived. The updated_at, dirty and deleted columns on five tables drive
		// the sync logic in the write methods; devices_groups has none, so its rows are always
		// removed outright.
		db.execSQL("CREATE TABLE IF NOT EXISTS devices"
				+ " (_id INTEGER PRIMARY KEY,uuid TEXT UNIQUE,friendlyName TEXT,modelName TEXT,displayName TEXT,room TEXT,image TEXT,version TEXT,incomingCall INTEGER,incomingSms INTEGER,syncable INTEGER NOT NULL DEFAULT 1,macAddress TEXT,roomUuid TEXT,updated_at INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0,address TEXT,hardwareVersion TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS groups"
				+ " (_id INTEGER PRIMARY KEY,uuid TEXT UNIQUE,displayName TEXT,image TEXT,address TEXT,updated_at INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS devices_groups"
				+ " (device_uuid TEXT NOT NULL,group_uuid TEXT NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS favorites"
				+ " (_id INTEGER PRIMARY KEY,uuid TEXT UNIQUE,name TEXT,lightMode INTEGER,whiteTemperature INTEGER NOT NULL DEFAULT 0,whiteBrightness INTEGER NOT NULL DEFAULT 0,color INTEGER NOT NULL DEFAULT 0,colorBrightness INTEGER NOT NULL DEFAULT 0,updated_at INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS settings"
				+ " (_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,newsletter_opt_in INTEGER,updated_at INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS rooms"
				+ " (_id INTEGER PRIMARY KEY,uuid TEXT UNIQUE,displayName TEXT,image TEXT,address TEXT,type TEXT,updated_at INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: each block runs when the stored version is older than the one it
		// introduces, so an upgrade from 7 runs the blocks for 8, 9 and 10 in that order.
		// Databases older than 2 are instead dropped and rebuilt.
		if (oldVersion < 2) {
			try {
				db.beginTransaction();

                db.execSQL("DROP TABLE IF EXISTS rooms");
                db.execSQL("DROP TABLE IF EXISTS settings");
                db.execSQL("DROP TABLE IF EXISTS favorites");
                db.execSQL("DROP TABLE IF EXISTS devices_groups");
                db.execSQL("DROP TABLE IF EXISTS groups");
                db.execSQL("DROP TABLE IF EXISTS devices");

				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			onCreate(db);

			// No need to continue, onCreate() has already created the tables to be up to date.
			return;
		}

		if (oldVersion < 3) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE devices ADD COLUMN "
						+ "version" + " TEXT");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 4) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE groups ADD COLUMN "
						+ "address" + " TEXT");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 5) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE devices ADD COLUMN "
						+ "macAddress" + " TEXT");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Unlike onCreate, this CREATE has no IF NOT EXISTS, so an existing settings table makes
		// it throw out of onUpgrade.
		if (oldVersion < 6) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE settings"
						+ " (_id INTEGER PRIMARY KEY,object_id TEXT UNIQUE,"
						+ "newsletter_opt_in INTEGER,"
                        + "updated_at INTEGER NOT NULL DEFAULT 0,"
                        + "dirty INTEGER NOT NULL DEFAULT 0,"
                        + "deleted INTEGER NOT NULL DEFAULT 0)");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 7) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE devices ADD COLUMN "
						+ "roomUuid" + " TEXT");

				db.execSQL("CREATE TABLE rooms"
						+ " (_id INTEGER PRIMARY KEY,uuid TEXT UNIQUE,displayName TEXT,"
						+ "image TEXT,address TEXT,type TEXT,"
                        + "updated_at INTEGER NOT NULL DEFAULT 0,"
                        + "dirty INTEGER NOT NULL DEFAULT 0,"
                        + "deleted INTEGER NOT NULL DEFAULT 0)");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 8) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE devices ADD COLUMN "
						+ "address" + " TEXT");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 9) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE devices ADD COLUMN "
						+ "hardwareVersion" + " TEXT");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		if (oldVersion < 10) {
			db.beginTransaction();
			try {
				// rebuild the devices table with the current schema
				db.execSQL("CREATE TABLE devicesNew (_id INTEGER PRIMARY KEY,uuid TEXT UNIQUE,friendlyName TEXT,modelName TEXT,displayName TEXT,room TEXT,image TEXT,version TEXT,incomingCall INTEGER,incomingSms INTEGER,syncable INTEGER NOT NULL DEFAULT 1,macAddress TEXT,roomUuid TEXT,updated_at INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0,address TEXT,hardwareVersion TEXT)");
				// Naming the columns in the SELECT puts each value in the column at the same
				// position in devicesNew, whatever order the old table had after the earlier ALTER
				// TABLE additions.
				db.execSQL("INSERT INTO devicesNew SELECT _id,uuid,friendlyName,modelName,displayName,room,image,version,incomingCall,incomingSms,syncable,macAddress,roomUuid,updated_at,dirty,deleted,address,hardwareVersion FROM devices");
				// Drop and rename share the transaction, so a failure before
				// setTransactionSuccessful leaves the original devices table in place.
				db.execSQL("DROP TABLE devices");
				db.execSQL("ALTER TABLE devicesNew RENAME TO devices");

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Removes every row from all six tables in one transaction, bypassing the soft-delete flags
	 * and notifyChange, so no broadcast or sync request follows.
	 */
	public void clear() {
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM devices");
			database.execSQL("DELETE FROM groups");
			database.execSQL("DELETE FROM devices_groups");
			database.execSQL("DELETE FROM favorites");
			database.execSQL("DELETE FROM settings");
			database.execSQL("DELETE FROM rooms");

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public synchronized void close() {
		// do not close
	}

	/**
	 * Names the tables that have updated_at, dirty and deleted columns; only these get the flag
	 * handling in the non-forced methods.
	 */
	private boolean hasSyncColumns(String tableName) {
		return tableName.equals("devices")
				|| tableName.equals("groups")
				|| tableName.equals("favorites")
				|| tableName.equals("settings")
				|| tableName.equals("rooms");
	}

	private void notifyChange(String tableName, boolean shouldRequestSync) {

		// In demo mode nothing is broadcast, the mesh is not activated and no sync is requested.
		if (!ConfigHelper.DEMO_MODE) {

            // activate the mesh when devices change
			if (tableName.equals("devices")) {
				MeshUtils.activateMesh(mContext);
			}

			// broadcast the change
			Intent intent = new Intent(ACTION_DATA_CHANGED);
			intent.putExtra(KEY_TABLE_NAME, tableName);
			mContext.sendBroadcast(intent);

			if (shouldRequestSync) {
				// Maps the table to the cloud collection to sync; devices_groups maps to Group as
				// well, and a table not listed leaves the name null, which is passed on as is.
				String collectionName = null;
				if (tableName.equals("devices")) {
					collectionName = "Device";
				} else if (tableName.equals("groups")
						|| tableName.equals("devices_groups")) {
					collectionName = "Group";
				} else if (tableName.equals("rooms")) {
					collectionName = "Room";
				} else if (tableName.equals("favorites")) {
					collectionName = "LightingFavorite";
				} else if (tableName.equals("settings")) {
					collectionName = "Preferences";
				}
				SyncAdapter.requestSync(mContext, true,	collectionName);
			}
		}
	}

	/*******************************
	 *          Methods
	 *******************************/
	public int delete(String table, String whereClause, String[] whereArgs) {
		// Non-forced delete, so synced rows in sync tables are flagged rather than removed, as the
		// four-argument overload describes.
		return delete(table, whereClause, whereArgs, false);
	}

	/**
	 * Returns column params of the first non-deleted row whose uuid matches, or null when none
	 * does. SQLite's LIKE ignores ASCII case and treats % and _ in uuid as wildcards. If query
	 * fails it returns EmptyCursor, whose moveToFirst is false, so the result is null.
	 */
	public String getAttributeValueAsString(String tableName, String params, String uuid) {
		String[] projection = new String[] { params };
		SelectionBuilder selectionBuilder = new SelectionBuilder()
				.where("uuid LIKE ?", uuid);
		Cursor cursor = query(tableName, projection,
				selectionBuilder.getSelection(),
				selectionBuilder.getSelectionArgs(), null);

		String value = null;
		if (cursor.moveToFirst()) {
			value = cursor.getString(cursor.getColumnIndex(params));
		}
		cursor.close();
		return value;
	}

	/**
	 * For devices this is an upsert keyed on uuid; the lookup goes to the database directly, so
	 * rows flagged deleted also count as existing.
	 */
	public long insert(String tableName, ContentValues cv) {
		long id;
		if (tableName.equals("devices")) {
			String[] params = new String[] { cv.getAsString("uuid") };
			Cursor cursor = getReadableDatabase().query(tableName,
					new String[] { "macAddress" },
					"uuid = ?", params, null, null, null);
			if (cursor.getCount() == 0) {
				id = insert(tableName, cv, false);
			} else {
				// already exists - update
				cv.put("dirty", true);
				cv.put("deleted", false);
				id = getWritableDatabase().update(tableName, cv,
						"uuid = ?", params);
				notifyChange(tableName, true);
			}
			cursor.close();
		} else {
			// Other tables go straight to the non-forced insert, where a duplicate uuid breaks the
			// UNIQUE constraint and SQLiteDatabase.insert returns -1.
			id = insert(tableName, cv, false);
		}
		return id;
	}

	public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(tableName, projection, selection, selectionArgs, sortOrder, false);
	}

	/**
	 * Same as query with no selection, so rows flagged deleted are still hidden for sync tables.
	 */
	public Cursor queryForAll(String tableName, String[] projection, String sortOrder) {
		return query(tableName, projection, null, null, sortOrder, false);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return update(table, values, whereClause, whereArgs, false);
	}

	/*******************************
	 *         Raw Methods
	 *******************************/
	public int delete(String table, String whereClause, String[] whereArgs, boolean force) {
		// Example: a where clause matching three rows, one with updated_at 0: the delete removes
		// that row, the update flags the other two, and 3 is returned.
		if (!force && hasSyncColumns(table)) {
			// rows never synced are deleted, the others are flagged as deleted
			SelectionBuilder selectionBuilder = new SelectionBuilder()
					.where(whereClause, whereArgs)
					.where("updated_at == 0");
			int count = getWritableDatabase().delete(table,
					selectionBuilder.getSelection(),
					selectionBuilder.getSelectionArgs());
			ContentValues cv = new ContentValues();
			cv.put("dirty", false);
			cv.put("deleted", true);
			// Reuses the caller's clause; the never-synced rows are already gone, so only synced
			// rows get flagged.
			count += getWritableDatabase().update(table, cv, whereClause, whereArgs);
			// A sync is requested only if some row was removed or flagged.
			notifyChange(table, count > 0);
			return count;
		} else {
			// Forced calls and tables without sync columns remove rows outright and broadcast
			// without a sync request.
			int count = getWritableDatabase().delete(table, whereClause, whereArgs);
			notifyChange(table, false);
			return count;
		}
	}

	public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean force) {
		if (!force && hasSyncColumns(tableName)) {
			try {
				// Adds deleted == 0 to the caller's selection so soft-deleted rows stay hidden; no
				// grouping is applied.
				SelectionBuilder selectionBuilder = new SelectionBuilder().where(selection, selectionArgs).where("deleted == 0");
				return getReadableDatabase().query(tableName, projection,
						selectionBuilder.getSelection(),
						selectionBuilder.getSelectionArgs(), null, null, sortOrder);
			} catch (SQLiteException | IllegalArgumentException e) {
				String message = "SQL Exception = " + e.getMessage() + " table = " + tableName + " projection = " + Arrays.toString(projection);
				Crashlytics.log(Log.ERROR, "HomeDbHelper.query()", message);
				// report an error in case this should not happen but return an empty cursor to prevent an application crash
				Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_HomeDbHelper_query"));
                e.printStackTrace();

				return new EmptyCursor();
			}
		} else {
			// Forced queries also return rows flagged deleted and have no error handler, so
			// failures reach the caller.
			return getReadableDatabase().query(tableName, projection,
					selection, selectionArgs, null, null, sortOrder);
		}
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs, boolean force) {
		if (!force && hasSyncColumns(table)) {
			// These puts change the caller's ContentValues and mark each updated row for upload
			// again, clearing any soft delete.
			values.put("dirty", true);
			values.put("deleted", false);
			int count = getWritableDatabase().update(table, values, whereClause, whereArgs);
			// notifyChange runs even when nothing matched, but the sync request only follows a
			// count above zero.
			notifyChange(table, count > 0);
			return count;
		} else {
			int count = getWritableDatabase().update(table, values, whereClause, whereArgs);
			notifyChange(table, false);
			return count;
		}
	}

	public long insert(String table, ContentValues values, boolean force) {
		if (!force && hasSyncColumns(table)) {
			// Mutates values as update does; the sync request is sent whatever id comes back,
			// including -1, which SQLiteDatabase.insert returns on failure.
			values.put("dirty", true);
			values.put("deleted", false);
			long id = getWritableDatabase().insert(table, null, values);
			notifyChange(table, true);
			return id;
		} else {
			// Forced inserts keep values as given and broadcast without requesting a sync.
			long id = getWritableDatabase().insert(table, null, values);
			notifyChange(table, false);
			return id;
		}
	}

	/**
	 * Empty cursor implementation that returns no rows (Null Object design pattern!).
	 */
	class EmptyCursor implements Cursor {
		public EmptyCursor() {}

		/**
		 * Row accessors return zero, false, null or an empty array, and close does nothing, so
		 * isClosed stays false. getColumnIndex returns 0 rather than -1, so lookups by name do not
		 * throw even though there are no columns.
		 */
		public int getCount() { return 0; }
		public int getPosition() { return 0; }
		public int getColumnIndex(String columnName) { return 0; }
		public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException { return 0; }
		public String[] getColumnNames() { return new String[0]; }
		public int getColumnCount() { return 0; }
		public boolean isNull(int columnIndex) { return false; }
		public boolean move(int offset) { return false; }
		public boolean moveToFirst() { return false; }
		public boolean moveToLast() { return false; }
		public boolean moveToNext() { return false; }
		public boolean moveToPosition(int position) { return false; }
		public boolean moveToPrevious() { return false; }
		public boolean isFirst() { return false; }
		public boolean isLast() { return false; }
		public boolean isBeforeFirst() { return false; }
		public boolean isAfterLast() { return false; }
		public short getShort(int columnIndex) { return 0; }
		public int getInt(int columnIndex) { return 0; }
		public long getLong(int columnIndex) { return 0; }
		public float getFloat(int columnIndex) { return 0.0f; }
		public double getDouble(int columnIndex) { return 0; }
		public void close() {}
		public byte[] getBlob(int columnIndex) { return new byte[0]; }
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {}
		public void deactivate() {}
		public int getType(int columnIndex) { return 0; }
		public boolean getWantsAllOnMoveCalls() { return false; }
		public String getColumnName(int columnIndex) { return null; }
		public Bundle getExtras() { return null; }
		public String getString(int columnIndex) { return null; }
		public boolean isClosed() { return false; }
		public void registerContentObserver(ContentObserver observer) {}
		public void registerDataSetObserver(DataSetObserver observer) {}
		public boolean requery() { return false; }
		public Bundle respond(Bundle extras) { return null; }
		public void setExtras(Bundle extras) {}
		public void setNotificationUri(ContentResolver cr, Uri uri) {}
		public Uri getNotificationUri() { return null; }
		public void unregisterContentObserver(ContentObserver observer) {}
		public void unregisterDataSetObserver(DataSetObserver observer) {}
	}
}
