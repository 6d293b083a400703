/*
 * Checks that the home data reaches the wearable data layer. With a signed-in user and
 * SmartControlActivity open, the test inserts a room, a device, a group and a device-group link
 * into the local database, which is expected to enqueue WearableJobIntentService. It confirms the
 * job is pending, runs the job's work on its own thread, and reads the "/home" DataMap held by
 * Watch to check the device, group and preference fields. Watch.Client and Watch.DataLayer take
 * the place of the wearable classes through the @Config shadows.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.SmartControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Watch.Client.class, Watch.DataLayer.class})
public class WearableJobIntentServiceTest {

    @Test
    public void aHomeChangeOnTheMainScreenSendsTheHomeToTheWatch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ParseRest.signIn("wear" + System.nanoTime() + "@example.com", null);
        Robolectric.buildActivity(SmartControlActivity.class).setup();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        ContentValues values = new ContentValues();
        values.put("displayName", "Office");
        // Room address 32770; the device below names its room only by displayName "Office", yet
        // the sent device carries 32770 as roomAddress.
        values.put("address", 32770);
        db.insert("rooms", values);
        values = new ContentValues();
        values.put("uuid", "light-1");
        values.put("macAddress", "A4C138123456");
        values.put("friendlyName", "SMLm-c9");
        values.put("modelName", "SMLm-c9");
        values.put("displayName", "Desk lamp");
        values.put("room", "Office");
        db.insert("devices", values);
        values = new ContentValues();
        values.put("uuid", "group-1");
        values.put("displayName", "Lamps");
        values.put("address", 32771);
        db.insert("groups", values);
        values = new ContentValues();
        // Links light-1 to group-1; this row becomes the group's deviceUuids list in the sent
        // data.
        values.put("device_uuid", "light-1");
        values.put("group_uuid", "group-1");
        db.insert("devices_groups", values);
        // Lets work posted to the main thread by the inserts run, including the enqueue checked
        // below.
        ShadowLooper.idleMainLooper();

        // The platform's part: the job scheduler runs the enqueued work on a background thread
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(WearableJobIntentService.class.getName(),
                scheduler.getPendingJob(WearableJobIntentService.JOB_ID).getService().getClassName());
        final WearableJobIntentService service = Robolectric.setupService(WearableJobIntentService.class);
        // join waits at most 20 s; if the work has not finished by then, the checks below read
        // whatever Watch holds at that moment.
        Thread job = new Thread(() -> service.onHandleWork(new Intent(app, WearableJobIntentService.class)));
        job.start();
        job.join(20000);

        // Watch.items holds the DataMaps keyed by data path.
        DataMap home = Watch.items.get("/home");
        DataMap device = home.getDataMapArrayList("devices").get(0);
        assertEquals("Desk lamp", device.getString("displayName"));
        assertEquals(32770, device.getInt("roomAddress"));
        DataMap group = home.getDataMapArrayList("groups").get(0);
        assertEquals(32771, group.getInt("groupAddress"));
        assertEquals(Arrays.asList("light-1"), group.getStringArrayList("deviceUuids"));
        // The test stores no preference, so this checks the value sent when none is set.
        assertEquals(false, home.getBoolean("pref_enable_mesh"));
    }
}
