/*
 * Stores the single newsletter opt-in flag in the settings table as 1 or 0. isNewsletterChecked
 * reads the flag and inserts a default unchecked row when the table does not hold exactly one row.
 * update rewrites the flag with no where clause, so it applies to every row.
 */
package com.melmelio.smart.control.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.melmelio.core.db.DatabaseHelper;

public class PreferencesHelper {
    public static boolean isNewsletterChecked(DatabaseHelper helper) {
        boolean success = false;
        // A default row is inserted when the settings table does not hold exactly one row
        boolean migrate = true;

        Cursor cursor = helper.query("settings", new String[] { "newsletter_opt_in" }, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            // Only a stored 1 counts as checked; 0 or any other value gives false.
            success = (cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) == 1);
            migrate = false;
        }

        cursor.close();

        if (migrate) {
            insert(helper, false);
        }

        return success;
    }

    public static void insert(DatabaseHelper helper, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("newsletter_opt_in", checked ? 1 : 0);
        helper.insert("settings", values);
    }

    public static void update(DatabaseHelper helper, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("newsletter_opt_in", checked ? 1 : 0);
        helper.update("settings", values, null, null);
    }
}
