/*
 * Signs up with one password and signs in with another, expecting the invalid email/password toast
 * and no move to the main screen.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityWrongPasswordTest {

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        String email = "wrong" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.mEmailAddress.getEditText().setText(email);
        login.mPassword.getEditText().setText("password2");
        login.findViewById(R.id.log_in).performClick();

        // Waiting for any toast first keeps the equality check below from reading null while
        // sign-in is still pending.
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(login.getString(R.string.popup_invalid_email_password), ShadowToast.getTextOfLatestToast());
        // reach returns the starting screen when the main screen is not reached within 500 ms, so
        // identity with login shows the sign-in stayed put.
        assertTrue(AppRun.reach(login, SmartControlActivity.class, 500) == login);
    }
}
