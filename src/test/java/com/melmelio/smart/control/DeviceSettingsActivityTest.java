package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.util.RoomUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGatewareManager.class, instrumentedPackages = {"com.melmelio.gateware", "com.melmelio.jawGateware"})
public class DeviceSettingsActivityTest {

    @Test
    public void aLampWithoutRoomIsRenamedAndPutInARoomAndAnEmptyNameIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = "settings" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        ParseUser.logIn(email, "password1");
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        String kitchen = RoomUtils.createNewRoom(app, db, "Kitchen");
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123456");
        row.put("friendlyName", "home1234");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        row.put("macAddress", "A4:C1:38:12:34:56");
        db.insert("devices", row);
        // what the devices list hands to the settings on a long tap
        Intent intent = new Intent(app, DeviceSettingsActivity.class).putExtra("device", DevicesDbHelper.getDevices(db, true).get(0));
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        assertEquals("Lamp", screen.mDisplayName.getEditText().getText().toString());

        screen.mDisplayName.getEditText().setText("");
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertEquals(app.getString(R.string.display_name_required), screen.mDisplayName.getError().toString());
        assertFalse(screen.isFinishing());

        screen.mDisplayName.getEditText().setText("Desk lamp");
        screen.mRoom.getEditText().setText("Kitchen");
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        Cursor cursor = db.query("devices", new String[]{"displayName", "room", "roomUuid"}, "uuid = ?", new String[]{"A4C138123456"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Desk lamp", cursor.getString(0));
        assertEquals("Kitchen", cursor.getString(1));
        assertEquals(kitchen, cursor.getString(2));
        cursor.close();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
