/*
 * Signs up a verified account whose address ends in a long domain ending, signs in through the
 * login form, and expects the main screen within 30 s.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityLongDomainTest {

    @Test
    public void anAddressWithALongDomainEndingSignsIn() throws Exception {
        // The ".photography" ending checks that sign-in accepts domain endings far longer than two
        // or three letters.
        String email = "login" + System.nanoTime() + "@studio.photography";
        AppRun.signUpVerified(email, "password1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.mEmailAddress.getEditText().setText(email);
        login.mPassword.getEditText().setText("password1");
        login.findViewById(R.id.log_in).performClick();
        assertTrue(AppRun.reach(login, SmartControlActivity.class, 30000) instanceof SmartControlActivity);
    }
}
