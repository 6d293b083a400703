package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.RoomUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingsActivityTest {

    private static final String MAC = "A4:C1:38:12:34:56";
    /**
     * MESH_ID is the node the phone connects to; BEHIND_ID is a second node that can be reached
     * only through it.
     */
    private static final short MESH_ID = 0x0102, BEHIND_ID = 0x0103;

    @Test
    public void aNewGroupKeepsTheCheckedLampsAndBothJoinItOnTheMeshTheOneBehindToo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = "groups" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        ParseUser.logIn(email, "password1");
        // Only the Bluetooth permissions are granted here, with no location permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123456");
        row.put("friendlyName", "home1234");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        row.put("macAddress", MAC);
        row.put("room", "Kitchen");
        // createNewRoom returns the id of the new room, which is stored in roomUuid so both lamps
        // belong to that room.
        row.put("roomUuid", RoomUtils.createNewRoom(app, db, "Kitchen"));
        db.insert("devices", row);
        // A second lamp, out of the phone's range, behind the first on the mesh
        row.put("uuid", "A4C138123457");
        row.put("displayName", "Nook lamp");
        row.put("macAddress", "a4:c1:38:12:34:57");
        row.put("address", Short.toString(BEHIND_ID));
        db.insert("devices", row);
        // The lamp in range, on the home mesh, its controller logged in
        MeshLight light = new MeshLight(MAC, "home1234", "pw123456", MESH_ID, BEHIND_ID);
        Device lamp = new Device("A4C138123456", "home1234", "SMLm-c9", MAC, null, -60, null, new byte[]{0x00, 0x13}, MESH_ID);
        lamp.setLinkedByScan(true);
        TelinkMeshController controller = (TelinkMeshController) lamp.openController();
        light.attach(controller.getBluetoothDevice());
        // mesh on in the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_mesh", false).putBoolean("pref_enable_mesh", true).commit();
        DeviceManager.getInstance().setMeshEnabled(true);
        DeviceManager.getInstance().putDevice(MAC, lamp);
        DeviceManager.getInstance().putControllerToDeviceMap(lamp, controller);
        // The controller connects, the looper idles, the GATT connection is played, and the looper
        // idles again, so the controller has logged in before the screen opens.
        controller.connect();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(light.gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();

        // the groups tab's "add"
        GroupItem group = new GroupItem(UUID.randomUUID().toString(), "SmartGROUP", null, GroupUtils.getFreeGroupId(app), 0);
        Intent intent = new Intent(app, GroupSettingsActivity.class).putExtra("group_item", group);
        GroupSettingsActivity screen = Robolectric.buildActivity(GroupSettingsActivity.class, intent).setup().get();
        screen.mDisplayName.getEditText().setText("Evening");
        RecyclerView list = screen.findViewById(android.R.id.list);
        // rows: the header, the room, the lamps
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.line).performClick();
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.line).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        // idleFor moves the looper clock forward 2 s, so posted work, delayed work included, can
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Both nodes must hold the group id, the one behind the lamp in range included.
        assertTrue(light.node(MESH_ID).groups.contains(group.groupId) && light.node(BEHIND_ID).groups.contains(group.groupId));
        assertTrue(screen.isFinishing());
        Cursor cursor = db.query("groups", new String[]{"displayName", "address"}, "uuid = ?", new String[]{group.uuid}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Evening", cursor.getString(0));
        assertEquals(group.groupId, cursor.getInt(1));
        cursor.close();
        Cursor members = db.query("devices_groups", new String[]{"device_uuid"}, "group_uuid = ?", new String[]{group.uuid}, null);
        assertTrue(members.moveToFirst());
        // Both checked lamps are stored as members, the one out of range too.
        assertEquals(2, members.getCount());
        members.close();
    }
}
