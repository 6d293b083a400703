/*
 * Starts the messaging service with a message whose href names a locally stored device, then
 * checks the notification it posts. Tapping it should open SmartControlActivity with
 * DeviceControlActivity on top, and the device screen should carry the device's uuid and display
 * name.
 */
package com.melmelio.smart.control.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.cloud.ParseRest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AwoxFirebaseMessagingServiceTest {

    @Test
    public void aDeviceMessageIsNotifiedAndOpensTheDeviceOverTheMainScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ParseRest.signIn("fcm" + System.nanoTime() + "@example.com", null);
        ContentValues device = new ContentValues();
        // Must equal the part of href after "device_", so the service can find this row and read
        // its displayName.
        device.put("uuid", "0a0b0c0d");
        device.put("friendlyName", "Plug");
        device.put("modelName", "SMPWBm10FR");
        device.put("displayName", "Kettle plug");
        DatabaseHelper.getInstance(app).insert("devices", device);

        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("source", "l4h")
                .putExtra("href", "device_0a0b0c0d").putExtra("message", "Kettle plug switched on")
                .putExtra("timestamp", "2026-12-17T07:00:00.000Z");
        // create() followed by startCommand delivers the message on the test thread, so the
        // notification is read right after without waiting.
        Robolectric.buildService(AwoxFirebaseMessagingService.class, message).create().startCommand(0, 1);

        // The notification is expected under id 1.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The PendingIntent's saved intents in launch order: index 0 is the main screen
        // underneath, and index 1 is the device screen opened over it.
        List<Intent> opens = Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        assertEquals(SmartControlActivity.class.getName(), opens.get(0).getComponent().getClassName());
        assertEquals(DeviceControlActivity.class.getName(), opens.get(1).getComponent().getClassName());
        // Both extras are joined into one string so a single assertion checks them.
        assertEquals("0a0b0c0d Kettle plug", opens.get(1).getStringExtra("device_uuid") + " " + opens.get(1).getStringExtra("device_name"));
    }
}
