/*
 * Connects two home lights on firmware 2.2.5 and 2.2.4, opens the update-all screen for both and
 * starts it, then runs UpdateAllService by hand. For each light it waits for the next started
 * service, checks that it is MeshOTAService and runs it, so the updates happen one after the
 * other. At the end both lights hold complete firmware, the screen has stopped and shown a dialog,
 * its result lists both uuids in order, and the second light's stored version is 2.2.6.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.ota.UpdateAllService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class UpdateAllActivityTest {

    @Before
    public void setUp() throws Exception {
        FirmwareRun.setUp();
    }

    @Test
    public void updateAllUpdatesTwoLightsOneAfterTheOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MeshLight first = new MeshLight("A4:C1:38:00:00:31", "home1234", "pw123456", (short) 0x31);
        MeshLight second = new MeshLight("A4:C1:38:00:00:32", "home1234", "pw123456", (short) 0x32);
        Device desk = FirmwareRun.connect(first, "2.2.5");
        Device hall = FirmwareRun.connect(second, "2.2.4");
        HashMap<Device, String> devices = new HashMap<>();
        devices.put(desk, "Desk lamp");
        devices.put(hall, "Hall lamp");
        UpdateAllActivity screen = Robolectric.buildActivity(UpdateAllActivity.class,
                new Intent(app, UpdateAllActivity.class).putExtra("DEVICES", devices)).setup().get();
        ShadowLooper.idleMainLooper();

        screen.findViewById(R.id.start_all_updates).performClick();
        // Robolectric records started services without running them, so FirmwareRun.runService
        // runs each one from its recorded intent.
        FirmwareRun.runService(UpdateAllService.class, shadowOf(app).getNextStartedService());
        // Each light's update; the next one starts 2 s after the previous one ended
        for (MeshLight light : Arrays.asList(first, second)) {
            Intent update = null;
            // Polls up to 100 times at 50 ms intervals, about 5 s, which covers the 2 s gap; the
            // sleep lets real time pass while idleMainLooper runs posted tasks.
            for (int i = 0; i < 100 && update == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                update = shadowOf(app).getNextStartedService();
            }
            assertEquals(MeshOTAService.class.getName(), update.getComponent().getClassName());
            FirmwareRun.runService(MeshOTAService.class, update);
        }

        assertTrue(first.firmwareComplete && second.firmwareComplete);
        assertTrue(AppRun.waitFor(() -> !screen.mStarted && ShadowDialog.getLatestDialog() != null, 5000));
        // The UPDATES extra must list desk before hall, the order in which they were updated.
        assertEquals(Arrays.asList(desk.uuid, hall.uuid), shadowOf(screen).getResultIntent().getStringArrayListExtra("UPDATES"));
        // Only hall's version is read back; it must move from 2.2.4 to 2.2.6.
        assertEquals("2.2.6", DevicesDbHelper.getFirmwareVersionOfDevice(hall.uuid));
    }
}
