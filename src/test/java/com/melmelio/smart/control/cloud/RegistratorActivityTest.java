/*
 * Takes a new user through sign-up from the login screen against the local Parse server. It checks
 * the link-sent alert, then that the server holds the user with twelve LightingFavorite rows and a
 * Preferences row with the newsletter opt-in set. Next it hands the registration result back to
 * the login screen by hand and checks that logging in before the mail link is followed is refused.
 * openFromLogin, shownAlert and message are shared with the other tests in this package.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistratorActivityTest {

    /**
     * Fills the login fields, clicks create account and follows the started activity into
     * RegistratorActivity, then fills both name fields so only the sign-up click remains.
     */
    static RegistratorActivity openFromLogin(LoginActivity login, String email) {
        login.mEmailAddress.getEditText().setText(email);
        login.mPassword.getEditText().setText("password1");
        login.findViewById(R.id.create_account).performClick();
        RegistratorActivity registrator = (RegistratorActivity) AppRun.follow(login);
        registrator.mFirstName.getEditText().setText("Ann");
        registrator.mLastName.getEditText().setText("Lee");
        return registrator;
    }

    /** The alert dialog showing last, or null. */
    static AlertDialog shownAlert() {
        // Scans every dialog shown so far and keeps the last one still showing, so alerts
        // dismissed in earlier steps are skipped; null means no alert is up.
        AlertDialog alert = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                alert = (AlertDialog) dialog;
            }
        }
        return alert;
    }

    static String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signingUpStoresTheUserWithFavouritesAndPreferencesAndLoginWaitsForTheMailLink() throws Exception {
        final String email = "reg" + System.nanoTime() + "@example.com";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegistratorActivity registrator = openFromLogin(login, email.toUpperCase());
        registrator.mNewsletter.setChecked(true);
        registrator.findViewById(R.id.sig_up).performClick();

        assertTrue(AppRun.waitFor(() -> shownAlert() != null, 20000));
        assertEquals(registrator.getString(R.string.link_sent, email), message(shownAlert()));
        final String id = ParseRest.find("_User", new JSONObject().put("username", email)).getJSONObject(0).getString("objectId");
        // Polled rather than read once, since the favourites may still be arriving when the alert
        // shows; exactly 12 are expected.
        assertTrue(AppRun.waitFor(() -> ParseRest.find("LightingFavorite", new JSONObject().put("owner", ParseRest.user(id))).length() == 12, 20000));
        JSONObject preferences = ParseRest.find("Preferences", new JSONObject().put("owner", ParseRest.user(id))).getJSONObject(0);
        assertTrue(preferences.getBoolean("newsletter_opt_in"));

        shownAlert().dismiss();
        // Dismissing the alert is expected to finish the registration screen.
        assertTrue(AppRun.waitFor(registrator::isFinishing, 1000));
        // Robolectric does not pass activity results between activities, so the result the
        // registration screen set is delivered to the login screen here.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(registrator).getResultIntent());
        // The login field now holds the lower-cased address that came back in the result.
        assertEquals(email, login.mEmailAddress.getEditText().getText().toString());

        login.findViewById(R.id.log_in).performClick();
        assertTrue(AppRun.waitFor(() -> shownAlert() != null, 20000));
        assertEquals(login.getString(R.string.link_not_verified), message(shownAlert()));
    }
}
