/*
 * Starts the splash screen and follows it for up to 10 s, expecting to land on the login screen
 * with its sign-in button visible.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void theLauncherLeadsToTheLoginScreen() throws Exception {
        // reach returns the screen it ends on; if it stays on the splash screen, the instanceof
        // check fails.
        Activity screen = AppRun.reach(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class, 10000);

        assertTrue(screen instanceof LoginActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.log_in).getVisibility());
    }
}
