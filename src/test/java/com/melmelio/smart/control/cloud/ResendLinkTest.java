/*
 * Exercises resending the verification link from the login screen in three cases. An unverified
 * user gets the link-sent alert and a second verifyEmail mail. Once the server marks the user
 * verified, the app answers with the already-validated toast. An unknown address gets the
 * no-account toast.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResendLinkTest {

    @Test
    public void theLinkIsSentAgainUntilTheAccountIsVerifiedAndNeverToAnUnknownAddress() throws Exception {
        String email = "resend" + System.nanoTime() + "@example.com";
        // The user is created by REST with the master key and left unverified. The mail sent on
        // creation plus the resent one make the count of 2 awaited below.
        ParseRest.call("POST", "users", new JSONObject().put("username", email).put("email", email).put("password", "password1"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ForgottenPasswordTest.askFromDialog(login, R.id.validation_email, email);

        assertTrue(AppRun.waitFor(() -> RegistratorActivityTest.shownAlert() != null, 20000));
        assertEquals(login.getString(R.string.link_sent, email), RegistratorActivityTest.message(RegistratorActivityTest.shownAlert()));
        assertTrue(AppRun.waitFor(() -> ForgottenPasswordTest.mails("verifyEmail", email) == 2, 5000));

        // Sets emailVerified on the server directly, so the next request meets an already verified
        // account.
        ParseRest.call("PUT", "users/" + ParseRest.find("_User", new JSONObject().put("email", email)).getJSONObject(0).getString("objectId"),
                new JSONObject().put("emailVerified", true));
        ForgottenPasswordTest.askFromDialog(login, R.id.validation_email, email);
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(login.getString(R.string.popup_account_already_validated), ShadowToast.getTextOfLatestToast());

        // Clears the already-validated toast, so the next wait cannot pass on that old toast.
        ShadowToast.reset();
        // Prefixing "nobody" gives an address that no user has.
        ForgottenPasswordTest.askFromDialog(login, R.id.validation_email, "nobody" + email);
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(login.getString(R.string.popup_no_account), ShadowToast.getTextOfLatestToast());
    }
}
