/*
 * Stores one device row, signs in a verified account through the login form, and expects the main
 * screen to list that device by its display name.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.melmelio.core.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signingInWithAVerifiedAccountShowsTheMainScreenWithTheStoredDevices() throws Exception {
        String email = "login" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        // Only the display name "Desk lamp" is asserted; the other columns fill out the row the
        // main screen reads.
        ContentValues device = new ContentValues();
        device.put("uuid", "0a0b0c0d");
        device.put("friendlyName", "Bulb");
        device.put("modelName", "ESMLFm-w6-G80");
        device.put("displayName", "Desk lamp");
        device.put("room", "Office");
        device.put("macAddress", "A4:C1:38:00:00:01");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("devices", device);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.mEmailAddress.getEditText().setText(email);
        login.mPassword.getEditText().setText("password1");
        login.findViewById(R.id.log_in).performClick();
        // reach returns the screen it ends on, or the login screen itself if the main screen is
        // not reached in 30 s, so the instanceof check below catches a timeout.
        final Activity screen = AppRun.reach(login, SmartControlActivity.class, 30000);

        assertTrue(screen instanceof SmartControlActivity);
        // The device list may fill after the screen starts, so its texts are polled for up to 5 s.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(screen).contains("Desk lamp"), 5000));
    }
}
