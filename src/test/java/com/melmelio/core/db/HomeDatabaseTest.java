/*
 * Runs two tests against a fresh DatabaseHelper built in setUp. The first stores a room, a device
 * in it and a controller group, then reads back the device, the group, its mesh id and its mesh
 * group addresses. It also checks which tables announced changes by broadcast. The second deletes
 * a synced row and an unsynced row: the synced one must remain with its deleted flag set, the
 * unsynced one must be gone, and storing the synced one again must make it exist. storeDevice is
 * public static because other tests fill the database with it too.
 */
package com.melmelio.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeDatabaseTest
{
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        // Nulling the singleton makes each test open its helper against the current Robolectric
        // application.
        DatabaseHelper.sInstance = null;
        db = DatabaseHelper.getInstance(app);
    }

    /** Stores a device row the way the install wizard does. */
    public static void storeDevice(DatabaseHelper db, String uuid, String model, String mac, String room)
    {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("friendlyName", "light " + uuid);
        values.put("displayName", "Lamp " + uuid);
        values.put("modelName", model);
        values.put("macAddress", mac);
        values.put("room", room);
        db.insert("devices", values);
    }

    @Test
    public void storesADeviceInARoomAndAGroupAndReadsThemBack()
    {
        // The returned uuid is compared at 542 with a lookup by "kitchen" in lower case, so the
        // lookup must ignore case.
        String roomUuid = RoomUtils.createNewRoom(app, db, "Kitchen");
        storeDevice(db, "A4C1380A0B0C", "SMLm-c9", "A4:C1:38:0A:0B:0C", "Kitchen");
        Device device = new Device("A4C1380A0B0C", "light", "SMLm-c9");
        GroupUtils.createControllerGroup(app, device, GroupUtils.getFreeGroupId(app));

        List<Device> devices = DevicesDbHelper.getDevices(db, true);
        assertEquals(1, devices.size());
        assertEquals("SMLm-c9", devices.get(0).modelName);
        assertEquals("A4:C1:38:0A:0B:0C", devices.get(0).hardwareAddress);
        GroupItem group = GroupUtils.getControllerGroup(app, device);
        // The group takes the stored row's displayName ("Lamp " plus uuid), not the name given to
        // the Device at 529.
        assertEquals("Lamp A4C1380A0B0C", group.displayName);
        assertEquals(1, group.deviceItems.size());
        // The mesh id is the last two address bytes plus one: 0x0B0C is 2828, so the expected id
        // is 2829.
        assertEquals(0x0B0C + 1, group.deviceItems.get(0).device.meshId);
        // room first, then the groups: what the mesh controller writes into the lamp
        assertEquals(Arrays.asList(0x8000, 0x8001), MeshUtils.getMeshGroups(app, device));
        assertEquals(roomUuid, RoomUtils.getRoomUuid(app, "kitchen"));

        Set<String> changed = new HashSet<>();
        // Collects the table names carried by every data-changed broadcast; all four tables
        // written above must appear.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (DatabaseHelper.ACTION_DATA_CHANGED.equals(intent.getAction())) {
                changed.add(intent.getStringExtra(DatabaseHelper.KEY_TABLE_NAME));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("rooms", "devices", "groups", "devices_groups")), changed);
    }

    @Test
    public void deletingHidesSyncedRowsAndDropsUnsyncedOnes()
    {
        storeDevice(db, "SYNCED", "SMLm-c9", null, null);
        storeDevice(db, "LOCAL", "SMLm-c9", null, null);
        ContentValues synced = new ContentValues();
        synced.put("updated_at", 1000);
        // A non-null updated_at is what makes this row count as synced in the checks below.
        db.update("devices", synced, "uuid = ?", new String[]{"SYNCED"}, true);

        DevicesDbHelper.removeDevice(db, new Device("SYNCED"));
        DevicesDbHelper.removeDevice(db, new Device("LOCAL"));

        // Neither deleted row is listed or reported as existing any more.
        assertEquals(0, DevicesDbHelper.getDevices(db, true).size());
        assertFalse(DevicesDbHelper.isDeviceExist(db, new Device("SYNCED")));
        // This query also sees the hidden rows: only SYNCED is left, with deleted set to 1, while
        // LOCAL was removed outright.
        Cursor all = db.query("devices", new String[]{"uuid", "deleted"}, null, null, null, true);
        assertEquals(1, all.getCount());
        all.moveToFirst();
        assertEquals("SYNCED", all.getString(0));
        assertEquals(1, all.getInt(1));
        all.close();

        // storing it again brings the row back
        storeDevice(db, "SYNCED", "SMLm-c9", null, null);
        assertTrue(DevicesDbHelper.isDeviceExist(db, new Device("SYNCED")));
    }
}
