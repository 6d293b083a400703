/*
 * Signs up and verifies an address, then registers the same address again from the login screen.
 * It expects the account-already-exists toast within 20 seconds.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistratorTakenEmailTest {

    @Test
    public void aTakenEmailIsRefused() throws Exception {
        String email = "taken" + System.nanoTime() + "@example.com";
        // The user has to exist on the server before the sign-up click, so the second sign-up is
        // refused.
        AppRun.signUpVerified(email, "password1");
        RegistratorActivity registrator = RegistratorActivityTest.openFromLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), email);
        registrator.findViewById(R.id.sig_up).performClick();

        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        assertEquals(registrator.getString(R.string.popup_account_already_exists), ShadowToast.getTextOfLatestToast());
    }
}
