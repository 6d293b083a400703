/*
 * Signs a new user up on the local Parse server and logs in, puts a mesh lamp and its connected
 * controller into the device manager, then deletes the lamp from DeviceSettingsActivity. It checks
 * that the light's last command is the kick-out, that the lamp's row has left the devices table
 * and that the screen is finishing.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.Protocol;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.MeshLight;

/** Deleting a device from its settings (the long tap's screen). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsDeleteTest {

    @Test
    public void aConnectedMeshLampIsKickedOutOfTheMeshAndItsRowGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime makes the address new on each run, since signUpVerified throws unless the
        // server answers the sign-up with HTTP 201.
        String email = "delete" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        // logIn blocks until the server answers and makes this user the current Parse user before
        // the screen is built.
        ParseUser.logIn(email, "password1");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123456");
        row.put("friendlyName", "home1234");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        row.put("macAddress", "A4:C1:38:12:34:56");
        db.insert("devices", row);
        // the lamp in range on the home mesh, its controller logged in
        MeshLight light = new MeshLight("A4:C1:38:12:34:56", "home1234", "pw123456", (short) 0x0102);
        Device lamp = new Device("A4C138123456", "home1234", "SMLm-c9", "A4:C1:38:12:34:56", null, -60, null, new byte[]{0x00, 0x13}, (short) 0x0102);
        lamp.setLinkedByScan(true);
        TelinkMeshController controller = (TelinkMeshController) lamp.openController();
        light.attach(controller.getBluetoothDevice());
        // Mesh is switched on with auto mesh off, both in the preferences and in the device
        // manager.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_mesh", false).putBoolean("pref_enable_mesh", true).commit();
        DeviceManager.getInstance().setMeshEnabled(true);
        // The device manager is given both the lamp and its already opened controller.
        DeviceManager.getInstance().putDevice("A4:C1:38:12:34:56", lamp);
        DeviceManager.getInstance().putControllerToDeviceMap(lamp, controller);
        // The looper is idled after connect and again after the connection is reported, so the
        // controller's queued steps run before the settings screen opens.
        controller.connect();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(light.gatt).notifyConnection("A4:C1:38:12:34:56");
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = new Intent(app, DeviceSettingsActivity.class).putExtra("device", lamp);
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advancing the looper clock by one second lets the delete's delayed steps run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The byte at index 7 of the light's last received command is checked, so the kick-out
        // must be the last thing written to the light during the delete.
        assertEquals(Protocol.COMMAND_KICK_OUT, light.lastCommand()[7]);
        Cursor cursor = db.query("devices", new String[]{"uuid"}, "uuid = ?", new String[]{"A4C138123456"}, null);
        // No row may remain for the lamp's uuid once the delete has run.
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertTrue(screen.isFinishing());
    }
}
