/*
 * Checks that the selection text and arguments from SelectionBuilder, run through a real in-memory
 * SQLite query, pick exactly the rows that every clause allows.
 */
package com.melmelio.core.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectionBuilderTest
{
    @Test
    public void selectsTheRowsItsClausesAndArgumentsName()
    {
        // create(null) opens an in-memory database, so each run starts with no tables and no rows.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE devices (_id INTEGER PRIMARY KEY, uuid TEXT, deleted INTEGER)");
        db.execSQL("INSERT INTO devices VALUES (1, 'a1', 0), (2, 'a2', 1), (3, 'b3', 0), (4, 'a4', 0)");

        // Trace: the id list keeps rows 1, 2 and 4, and uuid LIKE 'a%' keeps all three. The test
        // expects the null clause and its argument to add nothing. deleted == 0 then drops row 2,
        // which leaves 1 and 4 in _id order.
        SelectionBuilder builder = new SelectionBuilder().where(new long[]{1, 2, 4})
                .where("uuid LIKE ?", "a%").where(null, "ignored").where("deleted == 0");
        Cursor cursor = db.query("devices", new String[]{"_id"}, builder.getSelection(),
                builder.getSelectionArgs(), null, null, "_id");

        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1, cursor.getLong(0));
        cursor.moveToNext();
        assertEquals(4, cursor.getLong(0));
        cursor.close();
    }
}
