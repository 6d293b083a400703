/*
 * Logs a user in, stores a room, then logs out from the account screen opened through the drawer
 * cover. It checks that the Parse user and automatic sync are gone, then hands the account
 * screen's result back to the home screen. The home screen must then finish, start the splash
 * screen and leave the rooms table empty.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.SplashScreenActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountLogOutTest {

    @Test
    public void loggingOutFromTheDrawerWipesTheHomeAndRestartsFromTheSplash() throws Exception {
        String email = "logout" + System.nanoTime() + "@example.com";
        ParseRest.signIn(email, null);
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues room = new ContentValues();
        room.put("name", "Office");
        // A room is stored first so the later row count shows that logging out wiped the home.
        db.insert("rooms", room);
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission request
        home.findViewById(R.id.cover).performClick();
        // AppRun.follow builds the activity that the cover click started, here the account screen.
        Activity account = AppRun.follow(home);
        assertTrue(account instanceof AccountActivity);

        account.findViewById(R.id.log_out).performClick();
        assertTrue(AppRun.waitFor(account::isFinishing, 20000));
        assertNull(ParseUser.getCurrentUser());
        // Automatic sync is checked for the user's account under the app's account type.
        assertFalse(ContentResolver.getSyncAutomatically(new Account(email, "com.melmelio"), HomeContract.AUTHORITY));
        // Robolectric does not deliver results between activities, so the account screen's result
        // is handed to the home screen by hand.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(account).getResultIntent());
        assertTrue(home.isFinishing());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, db.query("rooms", null, null, null, null).getCount());
    }
}
