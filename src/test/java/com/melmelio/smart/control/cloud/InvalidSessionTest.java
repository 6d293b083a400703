/*
 * Revokes a signed-in user's session directly on the server, then hands NetworkChangeReceiver a
 * connectivity-restored broadcast. The app is expected to notice the dead session: the Parse user
 * is cleared, automatic sync is turned off for the account, and SplashScreenActivity is started.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melmelio.core.db.HomeContract;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.NetworkChangeReceiver;
import com.melmelio.smart.control.SplashScreenActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvalidSessionTest {

    @Test
    public void aSyncOnNetworkReturnWithARevokedSessionLogsOut() throws Exception {
        String email = "session" + System.nanoTime() + "@example.com";
        String token = ParseRest.signIn(email, null).getSessionToken();
        Robolectric.buildActivity(AccountActivity.class).setup();
        // The DELETE below needs the session's objectId, not its token, so the session is first
        // found by token with the master key.
        String session = ParseRest.find("_Session", new JSONObject().put("sessionToken", token)).getJSONObject(0).getString("objectId");
        ParseRest.call("DELETE", "sessions/" + session, null);
        // Clears earlier starts, so the only activity queued afterwards is the one started by the
        // logout.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // EXTRA_NO_CONNECTIVITY set to false marks the network as available again.
        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));

        // Waiting for the started activity before the other checks keeps them from running before
        // the logout has finished.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        assertNull(ParseUser.getCurrentUser());
        assertFalse(ContentResolver.getSyncAutomatically(new Account(email, "com.melmelio"), HomeContract.AUTHORITY));
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
