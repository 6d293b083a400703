/*
 * Seeds the favorites table with built-in light presets the first time it is found empty. init
 * counts the existing rows and, only when there are none, inserts four white-temperature presets
 * and eight color presets through initInsert. initInsert maps each Favorite field to the column of
 * the same name.
 */
package com.melmelio.smart.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;

public class FavoritesHelper {
    public static void init(Context context) {
        // The database comes from the application context, while the context passed in is used
        // only to resolve the localized preset names.
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor cursor = helper.getReadableDatabase().query("favorites", null, null, null, null, null, null);

        // Any row at all skips seeding, so calling init on every start does not duplicate presets;
        // the fixed UUIDs give each preset the same id on every install.
        if (cursor.getCount() == 0) {
            initInsert(helper, Favorite.fromWhiteTemperature("7a2dc8b2-18eb-4b18-ab8a-af5733b3a028", context.getString(R.string.warm), 100, 90));
            initInsert(helper, Favorite.fromWhiteTemperature("1f7e20fd-9519-47b1-8d6f-af37f4669bc2", context.getString(R.string.cosy), 80, 70));
            initInsert(helper, Favorite.fromWhiteTemperature("a6ae03de-b78a-4d43-a51d-36a9e825449c", context.getString(R.string.neutral), 20, 70));
            initInsert(helper, Favorite.fromWhiteTemperature("e833c76f-e801-4854-b148-79c08f29dfaf", context.getString(R.string.cold), 0, 90));

            // Colors are ARGB ints with full alpha 0xFF; for example, 0xFFFF0033 has red FF, green
            // 00 and blue 33.
            initInsert(helper, Favorite.fromColor("fec32670-3dc5-42c2-95fd-d7dcd8bfc48f", context.getString(R.string.passion), 0xFFFF0033, 100));
            initInsert(helper, Favorite.fromColor("9df25df5-3ad9-46f0-a4d1-5b891a63a741", context.getString(R.string.joy), 0xFFFF5E05, 100));
            initInsert(helper, Favorite.fromColor("738e5562-3a58-40b2-8f9d-9db8cf167c28", context.getString(R.string.party), 0xFFFFDB04, 100));
            initInsert(helper, Favorite.fromColor("c334b037-348b-4fdc-a599-36a7d47bfe2b", context.getString(R.string.nature), 0xFF6FFF10, 100));
            initInsert(helper, Favorite.fromColor("2d2572b9-d66c-4cd8-85af-263506aa2fe1", context.getString(R.string.travel), 0xFF45FFE9, 100));
            initInsert(helper, Favorite.fromColor("9f23acf8-2827-4444-9079-bb9f63468525", context.getString(R.string.dream), 0xFF100DFF, 100));
            initInsert(helper, Favorite.fromColor("d8e0c6d7-5e40-4948-9881-cd39849c6259", context.getString(R.string.romance), 0xFFFF2C92, 100));
            initInsert(helper, Favorite.fromColor("0531b02f-32d8-4666-8757-33441df9843c", context.getString(R.string.purity), 0xFFFFFFFF, 100));
        }

        cursor.close();
        // The cursor is closed before the helper, because it reads through the helper's database.
        helper.close();
    }

    public static void initInsert(DatabaseHelper helper, Favorite favorite) {
        ContentValues values = new ContentValues();
        // Every column is written for every preset whatever its light mode, so unused fields keep
        // whatever values the Favorite factory left in them.
        values.put("uuid", favorite.uuid);
        values.put("name", favorite.name);
        values.put("lightMode", favorite.lightMode);
        values.put("whiteTemperature", favorite.whiteTemperature);
        values.put("whiteBrightness", favorite.whiteBrightness);
        values.put("color", favorite.color);
        values.put("colorBrightness", favorite.colorBrightness);
        helper.insert("favorites", values);
    }
}
