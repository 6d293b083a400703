/*
 * Drives a firmware update from SwitchSettingsActivity for an SMS-M switch. The switch's
 * advertisement record reports firmware 1.3.0. The firmware_update menu item is picked and
 * confirmed. FirmwareRun.runDfu then runs the Nordic DFU against a DfuTarget at a second address.
 * Finally the test checks that PebbleOTADialog's preferences map the device uuid to the switch's
 * MAC. The Config swaps in ShadowArchiveInputStream and instruments the Nordic DFU internal
 * package, so the DFU code runs under the shadows.
 */
package com.melmelio.smart.control.switches;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.FirmwareRun;
import com.melmelio.smart.control.PebbleOTADialog;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ota.ShadowArchiveInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AwoxSwitch;
import standin.DfuTarget;

/** Firmware update from the switch's settings: the switch enters its bootloader, the Nordic DFU runs there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class SwitchFirmwareUpdateTest {

    @Test
    public void theUpdateFromTheSettingsRunsTheDfuAtTheBootloaderAddressAndThenThePebbleDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both Bluetooth permissions, so the app's Bluetooth calls are allowed under
        // Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Clearing the static cached adapter makes getAdapter obtain it again for this
        // application.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);
        String mac = "D0:5F:B8:00:00:50";
        // From here on the switch answers GATT connections to its MAC.
        AwoxSwitch awoxSwitch = new AwoxSwitch().attach(adapter.getRemoteDevice(mac));
        // The DFU target's address differs from the switch's only in the last byte, 0x50 becoming
        // 0x51.
        DfuTarget target = new DfuTarget("D0:5F:B8:00:00:51").attach(adapter.getRemoteDevice("D0:5F:B8:00:00:51"));
        // Its advertisement gives firmware 1.3.0
        byte[] record = {14, (byte) 0xFF, 0x60, 0x01, 0x50, 0x00, 0x00, (byte) 0xB8, 0x5F, (byte) 0xD0, 0, 0, 1, 3, 0};
        Device device = new Device(HardwareUtils.getUuid(mac), "SMS-M", "SMS-M", mac, null, -60, record, null, (short) 0, true, false, false);

        SwitchSettingsActivity settings = Robolectric.buildActivity(SwitchSettingsActivity.class,
                new Intent(app, SwitchSettingsActivity.class).putExtra("device", device)).setup().get();
        // The connection is reported and the looper drained before the menu is used, so the
        // settings screen is connected when the update starts.
        shadowOf(awoxSwitch.gatt).notifyConnection(mac);
        ShadowLooper.idleMainLooper();
        // The menu opens a confirmation dialog; its positive button starts the update.
        shadowOf(settings).clickMenuItem(R.id.firmware_update);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        FirmwareRun.runDfu(settings, target);
        // The preference is keyed by the device uuid and must hold the switch's MAC, not the
        // target's.
        assertEquals(mac, app.getSharedPreferences(PebbleOTADialog.PREF_NAME, Context.MODE_PRIVATE).getString(device.uuid, null));
    }
}
