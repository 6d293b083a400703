/*
 * Starts FirebaseInstanceIDService with an instance-id event for a signed-in user. It then polls
 * the local server until exactly one _Installation row has the current token as deviceToken, and
 * checks that its user pointer is that user.
 */
package com.melmelio.smart.control.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.cloud.ParseRest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {

    @Test
    public void aNewTokenIsSavedOnTheUsersInstallation() throws Exception {
        final String id = ParseRest.signIn("token" + System.nanoTime() + "@example.com", null).getObjectId();
        Robolectric.buildService(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        // Built once and reused both for polling and for the final read, so both queries match the
        // same token.
        final JSONObject where = new JSONObject().put("deviceToken", FirebaseInstanceId.getInstance().getToken());
        assertTrue(AppRun.waitFor(() -> ParseRest.find("_Installation", where).length() == 1, 20000));
        assertEquals(id, ParseRest.find("_Installation", where).getJSONObject(0).getJSONObject("user").getString("objectId"));
    }
}
