/*
 * Places a home light nearby, opens the "Rescue a Smart Pebble" preference from Settings, and
 * builds the rescue screen that its click starts. After the scan flush delay the start button must
 * be enabled. Tapping it and reporting the GATT connection must make the light's last command a
 * MISC_2 command whose data begins with the rescue-pebble code and RESCUE_PEBBLE_DURATION. Once
 * that many seconds pass, the progress bar reads 100 and the latest dialog shows the finished
 * message.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.bluetooth.BluetoothScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.Protocol;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.MeshLight;

/** Settings, "Rescue a Smart Pebble": a light of the home found nearby is told to rescue the pebble for 15 s. */
@RunWith(RobolectricTestRunner.class)
public class RescuePebbleActivityTest {

    /**
     * One address serves the light, its database row through HardwareUtils.getUuid, and the
     * adapter's remote device.
     */
    private static final String MAC = "A4:C1:38:00:00:22";

    @Before
    public void setUp() throws Exception {
        FirmwareRun.setUp();
    }

    @Test
    public void aLightOfTheHomeFoundNearbyRescuesThePebble() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MeshLight light = new MeshLight(MAC, "home1234", "pw123456", (short) 0x22);
        // The row's network name "home1234" matches the name the light was created with, which
        // makes it a light of the home.
        DatabaseHelper.getInstance(app).insert("devices", FirmwareRun.row(new Device(HardwareUtils.getUuid(MAC), "home1234", "SMLm-c9"), "Desk lamp", "2.2.5"));
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        BluetoothDevice ble = adapter.getRemoteDevice(MAC);
        light.attach(ble).advertise(adapter, ble, 0x0013);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference rescue = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container)).findPreference("rescue_pebble");
        // Calling the click listener directly, as a tap would, makes Settings start the rescue
        // screen; Robolectric records that start instead of launching it.
        rescue.getOnPreferenceClickListener().onPreferenceClick(rescue);
        // The recorded intent is used to build the real rescue screen.
        RescuePebbleActivity screen = Robolectric.buildActivity(RescuePebbleActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Scan results are flushed only after FLUSH_DELAY, so the looper is advanced by that much
        // before the button is checked.
        ShadowLooper.idleMainLooper(BluetoothScanner.FLUSH_DELAY, TimeUnit.MILLISECONDS);
        assertTrue(screen.mStartRescuePebble.isEnabled());

        screen.mStartRescuePebble.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(light.gatt).notifyConnection(MAC);
        // One second lets the rescue command be written after the connection.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Only the last command the light received is checked.
        byte[] command = light.commands.get(light.commands.size() - 1);
        assertEquals(Protocol.COMMAND_MISC_2, Protocol.getCommand(command));
        // copyOf keeps the first two data bytes, so any bytes after the code and the duration are
        // ignored.
        assertArrayEquals(new byte[]{Protocol.EXTENDED_COMMAND_RESCUE_PEBBLE, RescuePebbleActivity.RESCUE_PEBBLE_DURATION},
                Arrays.copyOf(Protocol.getData(command), 2));

        // Advancing by RESCUE_PEBBLE_DURATION seconds, the same value sent in the command, brings
        // the progress to its end.
        ShadowLooper.idleMainLooper(RescuePebbleActivity.RESCUE_PEBBLE_DURATION, TimeUnit.SECONDS);
        assertEquals(100, screen.mProgressBar.getProgress());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.rescue_pebble_finished), message.getText().toString());
    }
}
