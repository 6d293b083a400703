/*
 * Exercises DeviceSettingsActivity for several kinds of device: each test seeds a row in the
 * devices table, builds the screen with the device as its "device" extra, works its views, dialogs
 * and menu, then checks the table, the state of a MeshLight or RevogiPlug, or the intent the
 * screen started. setUp points the singleton application at this test's Application and clears the
 * static singletons, so each test gets its own database helper, adapter, scanner and device
 * manager. Bluetooth tests grant permissions and enable the shadow adapter before asking
 * DeviceManager for a controller, then attach the fake device to that controller's BluetoothDevice
 * and report its connection only after the screen exists.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.RoomUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.MeshLight;
import standin.RevogiPlug;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceSettingsActivityTest {

    @Before
    public void setUp() {
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();
        // Each getInstance after this builds a new object against the current application, so no
        // database, adapter or controller carries over from a previous test.
        DatabaseHelper.sInstance = null;
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aLampWithoutRoomIsRenamedAndPutInARoomAndAnEmptyNameIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // createNewRoom returns the new room's id; the saved row's roomUuid must equal it.
        String kitchen = RoomUtils.createNewRoom(app, db, "Kitchen");
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123456");
        row.put("friendlyName", "home1234");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        row.put("macAddress", "A4:C1:38:12:34:56");
        // The row has no room column set, which is the case the test name describes.
        db.insert("devices", row);
        // what the devices list hands to the settings on a long tap
        Intent intent = new Intent(app, DeviceSettingsActivity.class).putExtra("device", DevicesDbHelper.getDevices(db, true).get(0));
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        assertEquals("Lamp", screen.mDisplayName.getEditText().getText().toString());

        // With an empty name, saving must put the display_name_required text on the name's layout
        // and leave the screen open.
        screen.mDisplayName.getEditText().setText("");
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertEquals(app.getString(R.string.display_name_required), screen.mDisplayName.getError().toString());
        assertFalse(screen.isFinishing());

        screen.mDisplayName.getEditText().setText("Desk lamp");
        // The room is entered by name only; the save has to resolve it to the room created above,
        // so both the room name and its id end up in the row.
        screen.mRoom.getEditText().setText("Kitchen");
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        // Columns are asked for in the order displayName, room, roomUuid, which the getString
        // indices 0 to 2 follow.
        Cursor cursor = db.query("devices", new String[]{"displayName", "room", "roomUuid"}, "uuid = ?", new String[]{"A4C138123456"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Desk lamp", cursor.getString(0));
        assertEquals("Kitchen", cursor.getString(1));
        assertEquals(kitchen, cursor.getString(2));
        cursor.close();
        // A successful save ends the screen with RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPlugIsSwitchedResetAndSavedWithItsLedOffFromItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the shadow adapter turned on before any controller is
        // requested from the device manager.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
        ContentValues row = new ContentValues();
        row.put("uuid", "C80F10000009");
        row.put("modelName", "AWOXPLUG");
        row.put("displayName", "Kettle");
        // The table row supplies the name "Kettle"; the save later writes it to the plug even
        // though the test never edits it.
        DatabaseHelper.getInstance(app).insert("devices", row);
        Device device = new Device("C80F10000009", "AWOXPLUG", "AWOXPLUG", "C8:0F:10:00:00:09", null, -60, null, null);
        device.setLinkedByScan(true);
        RevogiPlug plug = new RevogiPlug();
        // getController must return a Bluetooth controller for this model or the cast fails; the
        // plug is attached to the same BluetoothDevice so the commands the screen sends reach it
        // and its fields can be asserted.
        plug.attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("device", device)).setup().get();
        // The connection is reported only after the screen is built, and idling delivers the
        // callbacks so the screen can fill its switches.
        shadowOf(plug.gatt).notifyConnection("C8:0F:10:00:00:09");
        ShadowLooper.idleMainLooper();
        assertTrue(screen.mLedState.isChecked());   // read from the plug

        // One tap on the power switch must leave power at 1 on the plug.
        screen.mPowerState.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, plug.power);

        // The reset goes through a confirmation dialog; only its positive button sends it, after
        // which power reads 0.
        screen.mResetPlug.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, plug.power);

        // The LED switch starts checked, so one tap turns it off; the save must then write led
        // false and the unchanged name.
        screen.mLedState.performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        ShadowLooper.idleMainLooper();
        assertFalse(plug.led);
        assertEquals("Kettle", plug.name);
    }

    @Test
    public void aMeshPlugShowsItsLedAndARenameKeepsItOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
        // These credentials match the name and password given to the MeshLight below.
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123457");
        row.put("modelName", "ESMP-Bm10-FR");
        row.put("displayName", "Fan plug");
        DatabaseHelper.getInstance(app).insert("devices", row);
        // The same short value is given to the MeshLight and to the Device, and node(0x0105) reads
        // the plug's state back under it at the end.
        MeshLight plug = new MeshLight("A4:C1:38:12:34:57", "home1234", "pw123456", (short) 0x0105);
        Device device = new Device("A4C138123457", "home1234", "ESMP-Bm10-FR", "A4:C1:38:12:34:57", null, -60, null,
                new byte[]{0x00, 0x62}, (short) 0x0105);
        // The scan record comes from the MeshLight itself, so the device and the fake plug
        // describe the same node.
        device.scanRecord = plug.scanRecord(0x6200);
        device.setLinkedByScan(true);
        // This model must get a TelinkMeshController or the cast fails.
        plug.attach(((TelinkMeshController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("device", device)).setup().get();
        shadowOf(plug.gatt).notifyConnection("A4:C1:38:12:34:57");
        ShadowLooper.idleMainLooper();
        assertTrue(screen.mLedState.isChecked());   // the plug's LED is on

        screen.mDisplayName.getEditText().setText("Desk fan");
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        ShadowLooper.idleMainLooper();
        // Only the name changed, so after the save the node's LED must still be 1.
        assertEquals(1, plug.node(0x0105).led);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTakenThroughTheFileProviderIsSavedAsTheDeviceImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registering an activity for ACTION_IMAGE_CAPTURE makes the capture intent resolve, so
        // the screen has a camera to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        ContentValues row = new ContentValues();
        row.put("uuid", "A4C138123457");
        row.put("modelName", "SMLm-c9");
        row.put("displayName", "Lamp");
        db.insert("devices", row);
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("device", DevicesDbHelper.getDevices(db, true).get(0))).setup().get();

        screen.findViewById(R.id.cover_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 0, 0);   // take a photo
        // The capture intent is taken from the for-result queue so the same intent can be handed
        // back to receiveResult below.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's FileProvider authority, which also lets the test
        // open it for writing through the content resolver.
        assertEquals("com.melmelio.smart.control.fileprovider", photo.getAuthority());
        // the camera writes its picture where it was asked to
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, app.getContentResolver().openOutputStream(photo));
        // The result carries no data, so the screen has to read the picture from the URI it chose
        // itself.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        // waitFor idles the main looper and polls mValues about every 50 ms for up to 5 seconds,
        // since the image value may appear only after the result is handled.
        assertTrue(AppRun.waitFor(() -> screen.mValues.getAsString("image") != null, 5000));
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        Cursor cursor = db.query("devices", new String[]{"image"}, "uuid = ?", new String[]{"A4C138123457"}, null);
        assertTrue(cursor.moveToFirst());
        // The stored image is a URI string; reading one byte from it checks that it opens and is
        // not empty.
        assertTrue(app.getContentResolver().openInputStream(Uri.parse(cursor.getString(0))).read() >= 0);
        cursor.close();
    }

    @Test
    public void aWifiBulbChangesItsAccessPointInTheWifiDiscovery() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("uuid", "5CCF7F0A0B20");
        row.put("modelName", "ESMLw-c9-E27");
        row.put("displayName", "Wi-Fi bulb");
        DatabaseHelper.getInstance(app).insert("devices", row);
        // The bulb is built directly, with no Bluetooth setup, because the test only checks which
        // screen the button starts.
        Device bulb = new Device("5CCF7F0A0B20", "Wi-Fi bulb", "ESMLw-c9-E27", "5C:CF:7F:0A:0B:20", null, -60, null, null);
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("device", bulb)).setup().get();

        screen.changeWifiAPS.performClick();
        // The first intent the screen started must target WifiDiscoveryActivity and carry the
        // bulb's uuid.
        Intent discovery = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
        assertEquals("5CCF7F0A0B20", discovery.getStringExtra(WifiDiscoveryActivity.INTENT_PARAM_DEVICE_UUID));
    }

    @Test
    public void aProvisionedWifiPlugChangesItsAccessPointInTheWizard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);
        ContentValues row = new ContentValues();
        row.put("uuid", "5CCF7F0A0B30");
        row.put("modelName", "SMPWBm10FR");
        row.put("displayName", "Heater plug");
        DatabaseHelper.getInstance(app).insert("devices", row);
        // the plug advertises its model, product id 0067, its address and (byte 13, bit 0) that it is provisioned
        byte[] record = {2, 0x01, 0x06, 11, 0x09, 'S', 'M', 'P', 'W', 'B', 'm', '1', '0', 'F', 'R', 15, (byte) 0xFF,
                0x60, 0x01, 0x00, 0x67, 0x5C, (byte) 0xCF, 0x7F, 0x0A, 0x0B, 0x30, 0, 0, 0, 1};
        // The Bluetooth address differs from the table uuid in its last byte, so finding the plug
        // by 5CCF7F0A0B30 below relies on the address carried in the record.
        BluetoothDevice ble = adapter.getRemoteDevice("5C:CF:7F:0A:0B:31");
        shadowOf(ble).setName("SMPWBm10FR");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(ble, ScanRecord.parseFromBytes(record), -60, 0));
        // The scan runs on the fresh scanner; idling one second of looper time delivers the queued
        // scan result before the lookup.
        DeviceScanner.getInstance().startBLEScan();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The device handed to the screen is the one the scan produced, so it carries the record
        // with the provisioned bit.
        Device plug = DeviceManager.getInstance().getDeviceByUUID("5CCF7F0A0B30");
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("device", plug)).setup().get();

        // For a provisioned plug the button first asks for confirmation; after the positive button
        // the screen must start DeviceWizardActivity with reprovisioning set.
        screen.changeWifiAPS.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent wizard = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("reprovisioning", false));
    }
}
