/*
 * Connects a home light on 2.2.5, which must have an update, and opens the update pop-up for it.
 * Tapping its row starts GenericOTAActivity for a result, and a second tap must start no other
 * screen of that kind. The OTA screen's start button then runs MeshOTAService. The light must have
 * received the whole 2.2.6 image from the app assets. Dismissing the end dialog finishes that
 * screen with RESULT_OK, and feeding the result back to the pop-up must store 2.2.6 and finish the
 * pop-up.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.util.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class UpdatePopUpActivityTest {

    @Before
    public void setUp() throws Exception {
        FirmwareRun.setUp();
    }

    @Test
    public void aMeshLightUpdateOfferedByThePopUpRunsToItsEndOnTheLight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MeshLight light = new MeshLight("A4:C1:38:00:00:21", "home1234", "pw123456", (short) 0x21);
        Device device = FirmwareRun.connect(light, "2.2.5");
        assertTrue(DeviceUtils.isUpdateAvailable(device));

        HashMap<Device, String> devices = new HashMap<>();
        devices.put(device, "Desk lamp");
        UpdatePopUpActivity popUp = Robolectric.buildActivity(UpdatePopUpActivity.class,
                new Intent(app, UpdatePopUpActivity.class).putExtra("DEVICES", devices)).setup().get();
        ShadowLooper.idleMainLooper();
        // Header, room, then the light's row
        popUp.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Taken right after the first tap, so the loop below sees only what the second tap
        // started.
        ShadowActivity.IntentForResult update = shadowOf(popUp).getNextStartedActivityForResult();
        // a second tap while the update runs starts none
        popUp.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Drains every other recorded start; none may target the same screen as the first update.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(popUp).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(update.intent.getComponent(), next.intent.getComponent());
        }
        GenericOTAActivity screen = Robolectric.buildActivity(GenericOTAActivity.class, update.intent).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        FirmwareRun.runService(MeshOTAService.class, shadowOf(screen).getNextStartedService());

        InputStream image = app.getAssets().open("smartledrx/SMLm_C9_SmartLEDRx_2.2.6_bpsemi_1.1.bin");
        // available() on the asset stream sizes the expected image.
        byte[] expected = new byte[image.available()];
        image.read(expected);
        assertTrue(light.firmwareComplete);
        // The light's received bytes are cut to the image length, so only that prefix is compared.
        assertArrayEquals(expected, Arrays.copyOf(light.firmware.toByteArray(), expected.length));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Screens built separately do not pass results to each other, so the OTA screen's result
        // is handed to the pop-up by hand with the original update intent.
        shadowOf(popUp).receiveResult(update.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("2.2.6", DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid));
        assertTrue(popUp.isFinishing());
    }
}
