/*
 * Sets up a signed-in user, the home mesh credentials and a stored lamp row. The same lamp then
 * advertises under another network name with the factory mesh password, as after a reset by hand.
 * After 11 s on the main screen, the latest dialog is the unpaired-lamp offer. Tapping keep and
 * reporting the GATT connection must put the lamp back on the home network and close the dialog.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.support.v7.app.AlertDialog;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.util.CredentialsUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.MeshLight;

/** A lamp of the home that was reset by hand shows up unpaired in the devices list, which offers to keep it. */
@RunWith(RobolectricTestRunner.class)
public class UnpairedMeshDialogTest
{
    @Test
    public void aLampResetByHandIsKeptAndJoinsTheHomeMeshAgain() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        // Bluetooth is turned on in the shadow adapter so the main screen finds it enabled.
        shadowOf(adapter).setEnabled(true);
        ParseUser user = new ParseUser();   // signed in, as the main screen expects
        user.setUsername("unpaired" + System.nanoTime() + "@example.com");
        user.setPassword("password1");
        // signUp is synchronous and leaves this user as the current Parse user.
        user.signUp();
        // The mesh name and password given here are the values the lamp must hold at the end.
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123456");
        // The stored row carries the home name while the light below advertises "unpaired", which
        // is how the lamp appears reset.
        row.put("friendlyName", "home1234");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        row.put("room", "Kitchen");
        row.put("macAddress", "A4:C1:38:12:34:56");
        DatabaseHelper.getInstance(app).insert("devices", row);
        MeshLight light = new MeshLight("A4:C1:38:12:34:56", "unpaired", TelinkMeshController.FACTORY_MESH_PASSWORD, (short) 0x0102);
        BluetoothDevice ble = adapter.getRemoteDevice("A4:C1:38:12:34:56");
        light.attach(ble).advertise(adapter, ble, 0x0013);

        SmartControlActivity main = Robolectric.buildActivity(SmartControlActivity.class).setup().get();
        // Eleven seconds lets scanning find the lamp and the dialog open.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.add_or_keep_btn).performClick();   // keep
        ShadowLooper.idleMainLooper();
        shadowOf(light.gatt).notifyConnection("A4:C1:38:12:34:56");
        // One second lets the credential writes go out after the connection.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("home1234", light.networkName);
        assertFalse(dialog.isShowing());
    }
}
