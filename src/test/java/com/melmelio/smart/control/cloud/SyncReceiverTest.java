/*
 * Feeds Parse push broadcasts to the app and checks how it reacts. A Room "create" push makes the
 * app pull a room that exists only on the server into the local rooms table. A User "removal" push
 * signs the user out, empties the local rooms and restarts the app at SplashScreenActivity.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.SplashScreenActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {

    /**
     * Builds the broadcast that Parse push delivery uses: the payload is a JSON string under
     * "com.parse.Data" with model and eventType keys, and setPackage keeps the intent inside the
     * app.
     */
    static void push(String model, String eventType) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("model", model).put("eventType", eventType).toString()));
    }

    @Test
    public void aPushSyncsItsClassAndAUserRemovalLogsOut() throws Exception {
        // An owner pointer to the newly signed-in user, so the room posted below belongs to that
        // user on the server.
        JSONObject owner = ParseRest.user(ParseRest.signIn("push" + System.nanoTime() + "@example.com", null).getObjectId());
        Robolectric.buildActivity(AccountActivity.class).setup();
        // The room is written only on the server; the local table has no copy until the push
        // triggers a sync.
        ParseRest.call("POST", "classes/Room", new JSONObject().put("uuid", "room-9").put("displayName", "Attic")
                .put("address", "9").put("type", 1).put("owner", owner));
        final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

        push("Room", "create");
        assertTrue(AppRun.waitFor(() -> db.query("rooms", null, "uuid = ?", new String[] {"room-9"}, null).getCount() == 1, 20000));

        // Clears earlier starts, so the activity awaited below can only be the restart caused by
        // the removal push.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("User", "removal");
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        assertNull(ParseUser.getCurrentUser());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // No rooms remain locally, so the removal also wiped the data synced above.
        assertEquals(0, db.query("rooms", null, null, null, null).getCount());
    }
}
