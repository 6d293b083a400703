package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.bluetooth.BluetoothScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;

import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.ConnexionStateFragment;
import com.melmelio.smart.control.installwizard.DiscoverMeshLightFragment;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;
import com.melmelio.smart.control.installwizard.ImageFragment;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.smart.control.installwizard.WelcomeFragment;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AwoxSwitch;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class DeviceWizardActivityTest
{
    /**
     * The devices table keys this light by the same hex without colons, "A4C138123456", as the
     * query further down uses.
     */
    private static final String MAC = "A4:C1:38:12:34:56";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The static singletons are cleared before each test, so every test builds new ones
        // against its own application and adapter rather than reusing objects from an earlier
        // test.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // The adapter is fetched only after mBluetoothAdapter was cleared, so this is the adapter
        // of the current run; it is switched on because scanning and connecting later run against
        // it.
        adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);
        // A signed-in user with the home mesh credentials
        ParseUser user = new ParseUser();
        // nanoTime makes the username unique, so signUp does not meet an account left by another
        // test run.
        user.setUsername("wizard" + System.nanoTime() + "@example.com");
        user.setEmail(user.getUsername());
        user.setPassword("password1");
        user.signUp();
        // These are the values the tests compare against later: the network name and switch mesh
        // name "home1234" and the switch mesh password "pw123456".
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
    }

    @After
    public void tearDown() throws Exception
    {
        AppRun.resetParse();
    }

    @Test
    public void aMeshLightFoundByTheScannerIsPairedByTheWizardAndStored() throws Exception
    {
        // The light starts on the factory password under the name "unpaired", so "home1234" can
        // only reach networkName through the wizard's pairing.
        MeshLight light = new MeshLight(MAC, "unpaired", TelinkMeshController.FACTORY_MESH_PASSWORD, (short) 0x0102);
        BluetoothDevice ble = adapter.getRemoteDevice(MAC);
        light.attach(ble).advertise(adapter, ble, 0x0013);

        DeviceScannerActivity scanner = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        // Idling for FLUSH_DELAY lets the scanner hand its buffered results to the list before the
        // count is checked.
        ShadowLooper.idleMainLooper(BluetoothScanner.FLUSH_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(1, scanner.mAdapter.getItemCount());
        // The RecyclerView has no window to lay it out, so measure and layout are called by hand;
        // without them getChildAt(0) would return no row to click.
        scanner.mRecyclerView.measure(0, 0);
        scanner.mRecyclerView.layout(0, 0, 1000, 1000);
        scanner.mRecyclerView.getChildAt(0).performClick();

        Intent intent = shadowOf(scanner).getNextStartedActivityForResult().intent;
        DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(wizard.mNext.isEnabled());
        wizard.mNext.performClick();   // connection
        wizard.mNext.performClick();   // photo
        wizard.mNext.performClick();   // name
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((EditText) wizard.findViewById(R.id.room)).setText("Kitchen");
        wizard.mNext.performClick();   // room: groups, address, network
        ShadowLooper.idleMainLooper();

        assertEquals("home1234", light.networkName);
        // The devices row is looked up by uuid; its address column holds the node's mesh id as a
        // decimal string, so a meshId of 0x0102 would read "258".
        Cursor row = DatabaseHelper.getInstance(app).query("devices", new String[]{"modelName", "room", "address"}, "uuid = ?",
                new String[]{"A4C138123456"}, null);
        assertTrue(row.moveToFirst());
        assertEquals("Kitchen", row.getString(1));
        assertEquals(String.valueOf(light.nodes.get(0).meshId), row.getString(2));
        wizard.mNext.performClick();   // congratulations: its old firmware forces the update pop-up
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the dialog must open UpdatePopUpActivity and also finish the wizard.
        assertEquals(UpdatePopUpActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aSwitchFoundByTheSwitchScannerGetsTheHomeMeshFromTheWizard() throws Exception
    {
        BluetoothDevice ble = adapter.getRemoteDevice("A4:C1:38:00:00:30");
        // The advertised version 1.4 keeps the firmware-update pop-up from being forced for this
        // switch.
        AwoxSwitch.advertise(adapter, ble, "SMS-M", 1, 4);   // 1.4: no forced update
        AwoxSwitch awoxSwitch = new AwoxSwitch().attach(ble);

        SwitchScannerActivity scanner = Robolectric.buildActivity(SwitchScannerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(BluetoothScanner.FLUSH_DELAY, TimeUnit.MILLISECONDS);
        ListView list = (ListView) scanner.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);

        Intent intent = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(DeviceWizardActivity.class.getName(), intent.getComponent().getClassName());
        // The Device handed to the wizard carries the MAC without colons as its uuid.
        assertEquals("A4C138000030", ((Device) intent.getParcelableExtra("device")).uuid);

        DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(awoxSwitch.gatt).notifyConnection(ble.getAddress());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        wizard.mNext.performClick();   // connection
        wizard.mNext.performClick();   // photo
        ((EditText) wizard.findViewById(R.id.display_name_text_view)).setText("Bedside switch");
        wizard.mNext.performClick();   // name: the lights page comes next
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((EditText) wizard.findViewById(R.id.room)).setText("Bedroom");
        wizard.mNext.performClick();   // room: the home mesh goes to the switch
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The switch is given the home mesh name and password from the credentials set in setUp.
        assertEquals("home1234", awoxSwitch.meshName);
        assertEquals("pw123456", awoxSwitch.meshPassword);
        assertTrue(wizard.getCurrentFragment() instanceof DiscoverMeshLightFragment);
        // the room page's 5 s fallback must not move on or store the switch again
        Thread.sleep(6000);
        ShadowLooper.idleMainLooper();
        assertTrue(wizard.getCurrentFragment() instanceof DiscoverMeshLightFragment);
        // Exactly one row for the switch's uuid proves the fallback did not store the switch a
        // second time.
        Cursor rows = DatabaseHelper.getInstance(app).query("devices", new String[]{"uuid"}, "uuid = ?", new String[]{"A4C138000030"}, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void aRemoteIsWelcomedAndThenLooksForItsLightsBeforeTheEnd()
    {
        // A remote built by hand, with no scan, is given straight to the wizard.
        Device remote = new Device("A4C138654321", "home1234", "RCUm", "A4:C1:38:65:43:21", null, -60, null,
                new byte[]{0x00, 0x20}, (short) 7);
        // EXTRA_WELCOME is what puts WelcomeFragment in front of the other pages.
        Intent intent = new Intent(app, DeviceWizardActivity.class).putExtra(DeviceWizardActivity.EXTRA_DEVICE, remote)
                .putExtra(DeviceWizardActivity.EXTRA_WELCOME, true);
        DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup().get();

        List<Class<?>> steps = new ArrayList<>();
        // The pages are read straight from the pager's adapter without swiping;
        // FragmentPagerAdapter.getItem creates each page's fragment, so their classes give the
        // page order.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) wizard.mPager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            steps.add(pages.getItem(i).getClass());
        }
        assertEquals(Arrays.<Class<?>>asList(WelcomeFragment.class, ConnexionStateFragment.class, ImageFragment.class,
                DisplayNameFragment.class, RoomFragment.class, DiscoverMeshLightFragment.class, CongratulationsFragment.class), steps);
        // On the first page, the welcome, the Next button reads the wizard_continue text.
        assertEquals(wizard.getString(R.string.wizard_continue), wizard.mNext.getText().toString());
    }
}
