/*
 * Creates a user on the Parse server whose email is made unique with nanoTime, and gives it a
 * Garden room, a device pointing at that room, and a mesh credential. Locally it stores a device,
 * an Office room with an image file, a group and a group membership. Starting SmartControlActivity
 * must upload the local rows and, after an explicit request, download the remote device and then
 * the credential into the mesh preferences. A last sync run directly on its own thread must bring
 * a server-side rename into the local database. Each wait allows up to 30000 ms.
 */
package com.melmelio.core.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.cloud.ParseRest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    @Test
    public void theMainScreenSyncsTheHomeBothWays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each run a new owner, so the owner-filtered queries below
        // never see records from earlier runs.
        JSONObject owner = ParseRest.user(ParseRest.signIn("sync" + System.nanoTime() + "@example.com", null).getObjectId());
        JSONObject garden = ParseRest.call("POST", "classes/Room", new JSONObject().put("uuid", "room-1")
                .put("displayName", "Garden").put("address", "5").put("type", 1).put("owner", owner));
        // typedRoom points at the Garden room's objectId; 447 expects the downloaded row's
        // roomUuid to be that room's uuid, room-1.
        JSONObject remote = ParseRest.call("POST", "classes/Device", new JSONObject().put("uuid", "dev-remote").put("friendlyName", "Bulb")
                .put("modelName", "ESMLFm-w6-G80").put("displayName", "Porch").put("room", "Garden").put("address", "7").put("macAddress", "A4:C1:38:00:00:07")
                .put("typedRoom", new JSONObject().put("__type", "Pointer").put("className", "Room").put("objectId", garden.getString("objectId")))
                .put("syncable", true).put("owner", owner));
        ParseRest.call("POST", "classes/Credential", new JSONObject().put("service", "mesh").put("client_id", "home-mesh")
                .put("access_token", "secret").put("refresh_token", "0123456789abcdef").put("owner", owner));

        try (FileOutputStream photo = app.openFileOutput("desk.png", Context.MODE_PRIVATE)) {
            // Writes the decoded bytes to desk.png in the app's files, the file that the room
            // image at 419 refers to.
            photo.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        ContentValues device = new ContentValues();
        device.put("uuid", "dev-local");
        device.put("friendlyName", "Bulb");
        device.put("modelName", "ESMLFm-w6-G80");
        device.put("displayName", "Desk");
        device.put("macAddress", "A4:C1:38:00:00:01");
        device.put("room", "Office");
        db.insert("devices", device);
        ContentValues room = new ContentValues();
        room.put("uuid", "room-local");
        room.put("displayName", "Office");
        room.put("address", "1");
        // A file URI for the local image; 436 expects it to reach the server as a Parse object of
        // type File.
        room.put("image", Uri.fromFile(app.getFileStreamPath("desk.png")).toString());
        db.insert("rooms", room);
        ContentValues group = new ContentValues();
        group.put("uuid", "grp-1");
        group.put("displayName", "Office");
        group.put("address", "32769");
        db.insert("groups", group);
        ContentValues member = new ContentValues();
        member.put("device_uuid", "dev-local");
        member.put("group_uuid", "grp-1");
        db.insert("devices_groups", member);

        // setup takes the activity through create, start and resume; the uploads checked below
        // follow from it.
        Robolectric.buildActivity(SmartControlActivity.class).setup();

        // The first Group row for the owner is taken as the sign that the upload has gone through.
        assertTrue(AppRun.waitFor(() -> ParseRest.find("Group", new JSONObject().put("owner", owner)).length() == 1, 30000));
        assertEquals(1, ParseRest.find("Device", new JSONObject().put("owner", owner).put("uuid", "dev-local")).length());
        JSONObject office = ParseRest.find("Room", new JSONObject().put("owner", owner).put("uuid", "room-local")).getJSONObject(0);
        assertEquals("File", office.getJSONObject("image").getString("__type"));
        JSONObject parseGroup = ParseRest.find("Group", new JSONObject().put("owner", owner)).getJSONObject(0);
        // $relatedTo returns the Device rows held in the group's devices relation, so 440 checks
        // that the membership was uploaded too.
        JSONArray members = ParseRest.find("Device", new JSONObject().put("$relatedTo", new JSONObject().put("key", "devices")
                .put("object", new JSONObject().put("__type", "Pointer").put("className", "Group").put("objectId", parseGroup.getString("objectId")))));
        assertEquals("dev-local", members.getJSONObject(0).getString("uuid"));
        // AppRun runs only the latest of the requests made meanwhile, here the upload ones of the
        // main screen's own writes, which came after its download request.
        SyncAdapter.requestSync(app, false, null);
        assertTrue(AppRun.waitFor(() -> db.query("devices", null, "uuid = ?", new String[] {"dev-remote"}, null).getCount() == 1, 30000));
        Cursor porch = db.query("devices", new String[] {"displayName", "roomUuid"}, "uuid = ?", new String[] {"dev-remote"}, null);
        assertTrue(porch.moveToFirst());
        // Joining both columns checks the display name and the room uuid in one assertion.
        assertEquals("Porch room-1", porch.getString(0) + " " + porch.getString(1));
        // the credentials are synced after the home, on the same thread
        assertTrue(AppRun.waitFor(() -> "home-mesh".equals(app.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", null)), 30000));

        // A sync runs whole on the sync adapter's own thread, the main thread left idle
        ParseRest.call("PUT", "classes/Device/" + remote.getString("objectId"), new JSONObject().put("displayName", "Patio"));
        Thread sync = new Thread(() -> new SyncAdapter(app, true, false).onPerformSync(null, new Bundle(), HomeContract.AUTHORITY, null, new SyncResult()));
        sync.start();
        // join waits at most 30000 ms; the query below reads whatever the sync had written by
        // then.
        sync.join(30000);
        Cursor patio = db.query("devices", new String[] {"displayName"}, "uuid = ?", new String[] {"dev-remote"}, null);
        assertTrue(patio.moveToFirst());
        assertEquals("Patio", patio.getString(0));
    }
}
