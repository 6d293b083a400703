/*
 * Seeds the rating library's install date and launch count, then makes three writes on a light
 * before the main screen opens and expects no rating prompt for a full second. After one more
 * write and a pause and resume of the screen, the prompt text must appear within 3 s.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest
{
    @Test
    public void theMainScreenOffersTheRatingFromTheThirdConfirmedSwitching() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Installed 10 days ago and launched 5 times: the rating library's own conditions hold
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 10L * 24 * 3600 * 1000)
                .putInt("android_rate_launch_times", 5).commit();
        DeviceController light = new Device("A4C138123456", "home1234", "SMLm-c9").openController();
        light.onWrite("power_state", 1);
        light.onWrite("power_state", 0);
        light.onWrite("color", 0xFF336699);
        // Idling runs whatever the writes posted to the main looper before the screen is built.
        ShadowLooper.idleMainLooper();

        ActivityController<SmartControlActivity> main = Robolectric.buildActivity(SmartControlActivity.class).setup();
        String prompt = app.getString(R.string.snackbar_rate_app);
        // With assertFalse, the prompt must stay absent for the whole 1 s wait, not just at one
        // instant.
        assertFalse(AppRun.waitFor(() -> AppRun.texts(main.get()).contains(prompt), 1000));

        light.onWrite("scenes", 2);
        ShadowLooper.idleMainLooper();
        // Pausing and resuming takes the screen through resume again, after the new write has been
        // recorded.
        main.pause().resume();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(main.get()).contains(prompt), 3000));
    }
}
