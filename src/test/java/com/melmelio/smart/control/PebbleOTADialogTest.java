/*
 * Drives the update of a switch on firmware 1.3.0 from the update pop-up: the row tap, the GATT
 * connection, then FirmwareRun.runDfu into the target at the next address. Afterwards
 * PebbleOTADialog's preferences must hold the switch's uuid. A scan result and a fresh connection
 * then let the dialog write the home mesh name and password back to the switch. After that the
 * uuid is gone and the dialog's finish button closes the pop-up. The Config shadows the archive
 * input stream and instruments the DFU library's internal package so that library runs under
 * Robolectric.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.ota.ShadowArchiveInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import standin.AwoxSwitch;
import standin.DfuTarget;

/** A smart switch offered by the update pop-up: the Nordic DFU, then (firmware before 1.4) the pebble dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class PebbleOTADialogTest {

    @Before
    public void setUp() throws Exception {
        FirmwareRun.setUp();
    }

    @Test
    public void aSwitchOnOldFirmwareUpdatedFromThePopUpRunsTheDfuThenGetsTheHomeMeshBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String mac = "D0:5F:B8:00:00:40";
        AwoxSwitch awoxSwitch = new AwoxSwitch().attach(BluetoothManagerCompat.getAdapter(app).getRemoteDevice(mac));
        // In its bootloader the switch answers at its address plus one
        DfuTarget target = new DfuTarget("D0:5F:B8:00:00:41").attach(BluetoothManagerCompat.getAdapter(app).getRemoteDevice("D0:5F:B8:00:00:41"));
        // Its advertisement gives firmware 1.3.0
        byte[] record = {14, (byte) 0xFF, 0x60, 0x01, 0x40, 0x00, 0x00, (byte) 0xB8, 0x5F, (byte) 0xD0, 0, 0, 1, 3, 0};
        Device device = new Device(HardwareUtils.getUuid(mac), "SMS-M", "SMS-M", mac, null, -60, record, null, (short) 0, true, false, false);
        // The stored row gives the same version, 1.3.0, as the advertisement record.
        DatabaseHelper.getInstance(app).insert("devices", FirmwareRun.row(device, "Switch", "1.3.0"));

        HashMap<Device, String> devices = new HashMap<>();
        devices.put(device, "Hall switch");
        // The map travels in the DEVICES extra; HashMap is Serializable, so it can pass through
        // the Intent.
        UpdatePopUpActivity popUp = Robolectric.buildActivity(UpdatePopUpActivity.class,
                new Intent(app, UpdatePopUpActivity.class).putExtra("DEVICES", devices)).setup().get();
        // Idling lets the list bind its rows before a view holder is looked up; position 2 is the
        // switch's row, after the header and room rows.
        ShadowLooper.idleMainLooper();
        popUp.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The connection is reported only after the tap, once the app has begun connecting to the
        // switch.
        shadowOf(awoxSwitch.gatt).notifyConnection(mac);
        // runDfu carries the update into target, the switch as it answers in its bootloader.
        ShadowLooper.idleMainLooper();        FirmwareRun.runDfu(popUp, target);

        // Firmware before 1.4 forgets the mesh: the pebble dialog waits for the switch and gives it the home mesh again
        assertTrue(app.getSharedPreferences(PebbleOTADialog.PREF_NAME, Context.MODE_PRIVATE).contains(device.uuid));
        // The scan result shows the switch to the app again after its restart, which the pebble
        // dialog waits for before reconnecting.
        DeviceScanner.getInstance().onScan(device);
        ShadowLooper.idleMainLooper();
        shadowOf(awoxSwitch.gatt).notifyConnection(mac);
        // Advancing 14 s lets the dialog's delayed steps run through to writing the mesh
        // credentials.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals("home1234", awoxSwitch.meshName);
        assertEquals("pw123456", awoxSwitch.meshPassword);
        // The uuid is removed once the mesh is restored, so the saved entry does not outlive the
        // rescue.
        assertFalse(app.getSharedPreferences(PebbleOTADialog.PREF_NAME, Context.MODE_PRIVATE).contains(device.uuid));
        View finish = ShadowDialog.getLatestDialog().findViewById(R.id.finish);
        assertEquals(View.VISIBLE, finish.getVisibility());
        // Finish must also end the pop-up, which isFinishing confirms after the looper idles.
        finish.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(popUp.isFinishing());
    }
}
