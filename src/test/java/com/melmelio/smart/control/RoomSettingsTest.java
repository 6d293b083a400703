/*
 * Runs with the plain Application, sets up the singletons by hand, and creates a Kitchen room
 * holding one lamp row. saveRoom opens the room's settings screen as the rooms list would, marks
 * the lamp synced, types a name and saves; lamp reads back the lamp's room name and dirty flag.
 * The tests check the rooms list row and its add action. They also check that saving an unchanged
 * name leaves the lamp clean while a rename moves the new name onto the lamp and marks it dirty,
 * and that a name already taken by another room is refused with an error on the field.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.RoomUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomSettingsTest {

    private Application app;
    private DatabaseHelper db;
    private String kitchen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the bare Application set in Config, the app singleton and the descriptor map are
        // initialized here by hand.
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        // Clearing sInstance makes getInstance build a new helper bound to this test's
        // application.
        DatabaseHelper.sInstance = null;
        db = DatabaseHelper.getInstance(app);
        // createNewRoom returns the new room's uuid, which is kept for the lamp row and for the
        // room lookups.
        kitchen = RoomUtils.createNewRoom(app, db, "Kitchen");
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123456");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        row.put("macAddress", "A4:C1:38:12:34:56");
        row.put("room", "Kitchen");
        row.put("roomUuid", kitchen);
        db.insert("devices", row);
    }

    /** Opens the room as the rooms list does, types the name and saves, then lets 3 s pass. */
    private GroupSettingsActivity saveRoom(String name) {
        // Address and type come from the stored room row, so the GroupItem carries the same values
        // the list would pass.
        Cursor cursor = db.query("rooms", new String[]{"address", "type"}, "uuid = ?", new String[]{kitchen}, null);
        cursor.moveToFirst();
        GroupItem room = new GroupItem(kitchen, "Kitchen", null, cursor.getInt(0), cursor.getInt(1));
        cursor.close();
        Intent intent = new Intent(app, GroupSettingsActivity.class).putExtra("group_item", room);
        GroupSettingsActivity screen = Robolectric.buildActivity(GroupSettingsActivity.class, intent).setup().get();
        // the lamp as the last sync left it
        ContentValues synced = new ContentValues();
        synced.put("dirty", false);
        // A null where clause clears dirty on every device row after the screen opens and before
        // saving, so any dirty flag seen afterwards comes only from this save.
        db.update("devices", synced, null, null, true);
        screen.mDisplayName.getEditText().setText(name);
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        // Main-looper tasks due within the next 4 s run here, so the save's delayed work is done
        // before the caller reads the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return screen;
    }

    private String[] lamp() {
        Cursor cursor = db.query("devices", new String[]{"room", "dirty"}, "uuid = ?", new String[]{"A4C138123456"}, null);
        cursor.moveToFirst();
        // Both columns are read as strings; the boolean dirty value is stored as an integer, so it
        // reads back as "0" or "1".
        String[] lamp = {cursor.getString(0), cursor.getString(1)};
        cursor.close();
        return lamp;
    }

    @Test
    public void theRoomsListShowsEachRoomWithItsDevicesAndAddOpensANewRoom() {
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class).setup().get();
        RecyclerView list = rooms.findViewById(android.R.id.list);
        // Position 0 is Kitchen, the only room setUp creates.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Kitchen", ((TextView) row.findViewById(R.id.text_view)).getText().toString());
        // "1 device" comes from the single lamp row placed in Kitchen.
        assertEquals("1 device", ((TextView) row.findViewById(R.id.text_devices)).getText().toString());

        shadowOf(rooms).clickMenuItem(R.id.add);
        Intent next = shadowOf(rooms).getNextStartedActivity();
        assertEquals(GroupSettingsActivity.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra defaults to false, so this passes only if the add action set new_room to
        // true.
        assertTrue(next.getBooleanExtra("new_room", false));
    }

    @Test
    public void renamingARoomRenamesItOnItsDevicesAndSavingItUnchangedLeavesThemAlone() {
        // Saving the same name finishes the screen and must leave dirty at "0".
        assertTrue(saveRoom("Kitchen").isFinishing());
        assertEquals("0", lamp()[1]);

        // After the rename, the lamp's room column must show the new name and dirty must be "1".
        saveRoom("Cooking");
        assertEquals("Cooking", lamp()[0]);
        assertEquals("1", lamp()[1]);
    }

    @Test
    public void aRoomCannotTakeTheNameOfAnother() {
        RoomUtils.createNewRoom(app, db, "Garage");
        // Garage already exists, so saving Kitchen as Garage must keep the screen open and show
        // the error.
        GroupSettingsActivity screen = saveRoom("Garage");

        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.room_already_exists, "Garage"), screen.mDisplayName.getError().toString());
    }
}
