/*
 * Updates an SMP-B16-FR plug from the update screen through RevogiService. It checks that the
 * RevogiPlug object ends up holding the whole firmware_smart_plug resource and version 2.0, and
 * that the screen shows completion. The plug is attached to the Bluetooth device of the app's
 * controller before the screen is built. The service is created from the intent the screen
 * started, and only then is the connection reported on the plug's GATT.
 */
package com.melmelio.smart.control.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import standin.RevogiPlug;

@RunWith(RobolectricTestRunner.class)
public class RevogiServiceTest {

    @Test
    public void aPlugUpdateStartedOnTheUpdateScreenEndsOnTheNewFirmware() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
        String mac = "C8:0F:10:00:00:09";
        Device device = new Device(HardwareUtils.getUuid(mac), "SMP-B16-FR", "SMP-B16-FR", mac, null, -60, null, null);
        RevogiPlug plug = new RevogiPlug().attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());

        GenericOTAActivity screen = Robolectric.buildActivity(GenericOTAActivity.class,
                GenericOTAActivity.getPlugUpdate(app, device, FirmwareInfo.get(app, device))).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        // Robolectric records a service start without running it, so the service is created and
        // started from the recorded intent.
        Robolectric.buildService(RevogiService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The connection is reported only after the service has started and the looper has run, so
        // the service is in place to receive it.
        shadowOf(plug.gatt).notifyConnection(mac);
        // Moving the main looper on by CONNECTION_DELAY runs the work the service posted with that
        // delay once it connected.
        ShadowLooper.idleMainLooper(RevogiService.CONNECTION_DELAY, TimeUnit.MILLISECONDS);

        InputStream image = app.getResources().openRawResource(R.raw.firmware_smart_plug);
        // The expected image is the raw resource as a whole, not one entry of an archive as in the
        // DFU update.
        byte[] expected = new byte[image.available()];
        image.read(expected);
        assertArrayEquals(expected, plug.firmware);
        assertEquals("2.0", plug.version);
        assertEquals(app.getString(R.string.firmware_update_completed), ((TextView) screen.findViewById(R.id.update_state)).getText().toString());
    }
}
