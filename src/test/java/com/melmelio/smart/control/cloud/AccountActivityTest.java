/*
 * Signs a new user in on the Parse server, opens the account screen and checks that it shows the
 * stored first name. It then saves new names and a newsletter opt-in and reads both back from the
 * server. The Preferences row is polled for up to 20 s because it may be written after the
 * activity has finished.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void savedNamesAndNewsletterChoiceReachTheServer() throws Exception {
        String email = "account" + System.nanoTime() + "@example.com";
        // Passing null adds no extra fields to the new user, and the returned object id identifies
        // the Preferences owner below.
        final String id = ParseRest.signIn(email, null).getObjectId();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("Ann", account.mFirstName.getEditText().getText().toString());
        account.mFirstName.getEditText().setText("Bea");
        account.mLastName.getEditText().setText("Moss");
        account.mNewsletter.setChecked(true);
        shadowOf(account).clickMenuItem(R.id.menu_save);

        assertTrue(AppRun.waitFor(account::isFinishing, 20000));
        JSONObject user = ParseRest.find("_User", new JSONObject().put("email", email)).getJSONObject(0);
        assertEquals("Bea Moss", user.getString("firstName") + " " + user.getString("lastName"));
        assertTrue(AppRun.waitFor(() -> {
            JSONArray preferences = ParseRest.find("Preferences", new JSONObject().put("owner", ParseRest.user(id)));
            // The check passes only when exactly one Preferences row exists and it carries the
            // opt-in.
            return preferences.length() == 1 && preferences.getJSONObject(0).getBoolean("newsletter_opt_in");
        }, 20000));
    }
}
