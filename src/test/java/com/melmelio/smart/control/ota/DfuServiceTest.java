/*
 * Runs a firmware update of an SMS-M switch from the update screen, through the Nordic DFU
 * service, until it completes. It then checks that the DfuTarget received exactly the
 * application.bin entry of the firmware_smart_pebble archive. The test grants the Bluetooth
 * permissions, resets the shared adapter and attaches the target to the remote device for the MAC.
 * It then clicks Start and builds the service from the intent the screen started. Next it polls
 * the state label until the completed text appears. Last, it checks that the progress notification
 * used the "dfu" channel.
 */
package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.DfuTarget;

/**
 * The shadow keeps ZIP entry names as they are on a phone. The library's internal package is
 * listed as instrumented because Robolectric only applies shadows to instrumented classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class DfuServiceTest {

    @Test
    public void aSwitchUpdateStartedOnTheUpdateScreenRunsTheNordicDfuToItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Clearing the adapter field makes getAdapter obtain it again for this test's application,
        // after the permissions are granted.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);
        String mac = "D0:5F:B8:00:00:31";
        DfuTarget target = new DfuTarget(mac).attach(adapter.getRemoteDevice(mac));
        Device device = new Device(HardwareUtils.getUuid(mac), "SMS-M", "SMS-M", mac, null, -60, null, null);

        GenericOTAActivity screen = Robolectric.buildActivity(GenericOTAActivity.class,
                GenericOTAActivity.getNordicUpdate(app, device, FirmwareInfo.get(app, device), R.raw.firmware_smart_pebble)).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        // The click only asks for DfuService to be started. Robolectric records that request, so
        // the service is created from the recorded intent and started by hand.
        Robolectric.buildService(DfuService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        TextView state = (TextView) screen.findViewById(R.id.update_state);
        String completed = app.getString(R.string.dfu_completed);
        // Up to 300 rounds of 50 ms, about 15 s, let the library's threads work and the main
        // looper deliver state updates. A timeout falls through to the assertion below.
        for (int i = 0; i < 300 && !completed.equals(state.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        ZipInputStream zip = new ZipInputStream(app.getResources().openRawResource(R.raw.firmware_smart_pebble));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Only the application.bin entry is copied, in pieces of up to 512 bytes. Every other
        // entry in the archive is skipped.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.getName().equals("application.bin")) {
                byte[] buffer = new byte[512];
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    image.write(buffer, 0, n);
                }
            }
        }
        assertEquals(completed, state.getText().toString());
        assertArrayEquals(image.toByteArray(), target.firmware);
        // The progress notification went to the library's channel
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("dfu"));
        // Calling get(0) requires at least one notification to have been posted during the update.
        assertEquals("dfu", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }
}
