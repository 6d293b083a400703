/*
 * Drives the login screen's forgotten-password dialog against the local Parse server, then checks
 * both the confirmation alert and the mail the server logged. askFromDialog and mails are also
 * used by ResendLinkTest for the validation-link dialog.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordTest {

    /** Clicks a login screen button that opens the e-mail dialog, then the dialog's OK. */
    static void askFromDialog(LoginActivity login, int button, String email) {
        login.mEmailAddress.getEditText().setText(email);
        login.findViewById(button).performClick();
        // Idling the main looper lets the fragment transaction that shows the dialog run; without
        // it getFragments() could still be empty.
        ShadowLooper.idleMainLooper();
        // Takes the first fragment, so the dialog must be the only fragment on the login screen at
        // this point.
        CustomDialogFragment dialog = (CustomDialogFragment) login.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** How many mails of this kind the local server wrote to the address. */
    static int mails(String kind, String email) throws Exception {
        int count = 0;
        // Each line of mails.jsonl is one JSON object, and the path is relative to the working
        // directory. A line counts only when both "to" and "kind" match exactly; optString returns
        // an empty string for a missing key, so incomplete entries never match.
        for (String line : Files.readAllLines(Paths.get("target/parse-server/mails.jsonl"))) {
            JSONObject mail = new JSONObject(line);
            count += email.equals(mail.optString("to")) && kind.equals(mail.optString("kind")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aResetMailIsSentToAKnownAddress() throws Exception {
        String email = "reset" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        askFromDialog(login, R.id.forgot_password, email);

        assertTrue(AppRun.waitFor(() -> RegistratorActivityTest.shownAlert() != null, 20000));
        assertEquals(login.getString(R.string.reset_sent), RegistratorActivityTest.message(RegistratorActivityTest.shownAlert()));
        // Exactly one passwordReset mail to this fresh address shows the request reached the
        // server once.
        assertEquals(1, mails("passwordReset", email));
    }
}
