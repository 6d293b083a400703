package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.bluetooth.BluetoothScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DIO1_Mock_Device;
import com.melmelio.core.model.devices.DIO1_Plug;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BluefiSensor;
import standin.Gateware;
import standin.SoftApDevice;

/**
 * A Wi-Fi bulb in smart-config mode is found by ESPTouch discovery and provisioned by the device
 * wizard, both run by the gateware stand-in (standin.Gateware) as the gateway would, for a
 * signed-in user (local Parse server).
 */
@RunWith(RobolectricTestRunner.class)

public class WifiDiscoveryActivityTest
{
    @Before
    public void setUp()
    {
        // Robolectric gives each test a new application, so the app's static context is pointed at
        // this test's instance.
        SmartControlApplication.context = RuntimeEnvironment.getApplication();
        // Nulling these static instances keeps database and Bluetooth objects built during an
        // earlier test out of this one.
        DatabaseHelper.sInstance = null;
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        AppRun.startGateware();
        System.setProperty("internet.check_url", "http://127.0.0.1:1337/parse/health");   // the local Parse server
    }

    @After
    public void tearDown() throws Exception
    {
        // Every test signs a new user up, so the Parse session is reset before the next test.
        AppRun.resetParse();
        BluetoothManagerCompat.mBluetoothAdapter = null;
        // setUp does not clear these two singletons, so they are dropped here after activities in
        // the test have used them.
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aSensorFoundByTheSensorScannerIsProvisionedOverBLEAndStored() throws Exception
    {
        // Signing up comes first because a later assertion compares the id sent to the sensor with
        // ParseUser.getCurrentUser().
        signUp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);
        BluefiSensor sensor = new BluefiSensor("SSns-M", "5C:CF:7F:0A:0B:30");
        // an open network: a password can't be saved while StringUtils has no key (README)
        sensor.networks.put("Home", "").put("Neighbour", "other");
        BluetoothDevice ble = adapter.getRemoteDevice("24:0A:C4:00:00:30");
        // The sensor is bound to the remote device whose address the app connects to; advertising
        // puts it into the shadow scanner's results.
        sensor.attach(ble).advertise(adapter, ble, 0x0422);

        SensorScannerActivity scanner = Robolectric.buildActivity(SensorScannerActivity.class).setup().get();
        // Advancing the main looper by FLUSH_DELAY lets the delayed delivery of scan results reach
        // the adapter before its items are counted.
        ShadowLooper.idleMainLooper(BluetoothScanner.FLUSH_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(1, scanner.mAdapter.getItemCount());
        // RecyclerView creates no child views until it is measured and laid out, so without this
        // getChildAt(0) returns null.
        scanner.mRecyclerView.measure(0, 0);
        scanner.mRecyclerView.layout(0, 0, 1000, 1000);
        scanner.mRecyclerView.getChildAt(0).performClick();

        // Robolectric records the started intent instead of launching it, so the wizard is built
        // from that intent by hand.
        Intent intent = shadowOf(scanner).getNextStartedActivityForResult().intent;
        final DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(sensor.gatt).notifyConnection(ble.getAddress());
        // Four clicks pass the connection, photo, name and room pages; each waits up to 5 s for
        // Next to become enabled.
        for (int page = 0; page < 4; page++) {   // connection, photo, name, room: then the Wi-Fi list
            assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 5000));
            wizard.mNext.performClick();
        }
        final RecyclerView networks = wizard.wifiSelectionFragment.mRecyclerViewWifis;
        // The sensor offered two networks, so the list must show exactly 2 rows before one is
        // picked.
        assertTrue(AppRun.waitFor(() -> networks.getAdapter().getItemCount() == 2, 5000));
        networks.measure(0, 0);
        networks.layout(0, 0, 1000, 1000);
        // Only laid-out children are scanned; the 1000-pixel layout gives both rows a view, and
        // only the Home row is clicked.
        for (int i = 0; i < networks.getChildCount(); i++) {
            if (((TextView) networks.getChildAt(i).findViewById(R.id.text_view)).getText().toString().equals("Home")) {
                networks.getChildAt(i).performClick();
            }
        }
        wizard.mNext.performClick();   // network chosen
        assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 5000));
        wizard.mNext.performClick();   // password: the gateway provisions it through the app
        // Provisioning runs through the gateway, so this wait is 10 s instead of 5.
        assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 10000));
        assertEquals("Home", sensor.joinedSsid);
        // The credentials pushed to the sensor must carry the signed-in user's object id under
        // user_info.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), sensor.credentials.getJSONObject("user_info").getString("userid"));
        assertEquals("Motion sensor", Gateware.device("L4HSensor_5CCF7F0A0B30").getString("n"));
        wizard.mNext.performClick();   // congratulations: stored

        // The stored row is looked up by uuid, which is the sensor's MAC address without colons.
        Cursor row = DatabaseHelper.getInstance(app).query("devices", new String[]{"modelName"}, "uuid = ?",
                new String[]{"5CCF7F0A0B30"}, null);
        assertTrue(row.moveToFirst());
        assertEquals("SSns-M", row.getString(0));
        row.close();
    }

    @Test
    public void aWifiBulbInAccessPointModeGetsTheNetworkOnItsAccessPointAndIsListed() throws Exception
    {
        signUp();
        SoftApDevice bulb = new SoftApDevice("5CCF7F0A0B20").start();
        System.setProperty("softap.base_url", bulb.baseUrl());
        DhcpInfo dhcp = new DhcpInfo();   // the phone on the device's access point (here: this machine)
        // DhcpInfo keeps addresses as ints, so the phone's address and netmask are set as int
        // values.
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try {
            WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get();
            // The calls follow the order the screens would make them: target network, access-point
            // mode, password, the bulb's access point, then provisioning.
            activity.setTargetWifiSSID("Home");
            activity.prepareWifiAccessPointMode();
            activity.continueDiscovery("secret");
            activity.setTargetAwoxAccessPoint("Awoxconfig-0B20");
            activity.startProvisioningAccessPoint();
            // mFragment is the results fragment only after provisioning has started, so the cast
            // comes after that call.
            final WifiDiscoveryResultsAccessPointFragment results = (WifiDiscoveryResultsAccessPointFragment) activity.mFragment;
            assertTrue(AppRun.waitFor(() -> results.results_list_adapter.getItemCount() == 1, 5000));
            assertEquals("secret", bulb.config.getString("password"));
            assertEquals("Home", bulb.config.getString("ssid"));
            results.results_list.measure(0, 0);
            results.results_list.layout(0, 0, 1000, 1000);
            results.results_list.getChildAt(0).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("5CCF7F0A0B20", ((Device) intent.getParcelableExtra("device")).uuid);
        } finally {
            System.clearProperty("softap.base_url");
            bulb.stop();
        }
    }

    @Test
    public void aDIO1PlugChosenAfterAColourLightNotInPairingModeIsPairedThroughTheBridgeAndStored() throws Exception
    {
        signUp();
        ActivityController<DeviceScannerActivity> add = Robolectric.buildActivity(DeviceScannerActivity.class).setup();
        // The colour light is not in pairing mode, so its wizard is expected to stop on a step
        // label that contains 408.
        final ActivityController<DeviceWizardActivity> failed = dio1Wizard(add.get(), R.id.add_light_dio1_color_color);
        final TextView step = (TextView) failed.get().findViewById(R.id.step_label_text_view);
        assertTrue(AppRun.waitFor(() -> step.getText().toString().contains("408"), 5000));
        // Back then the full pause, stop and destroy sequence closes the failed wizard as a user
        // leaving it would.
        failed.get().onBackPressed();
        failed.pause().stop().destroy();
        // the closed wizard's pairing step no longer hears the scans
        assertFalse(DeviceScanner.getInstance().mListeners.contains(failed.get().dio1ProvisioningFragment));
        // Pausing and resuming brings the add screen back to the foreground before its list is
        // clicked again.
        add.pause().resume();   // back on the add screen

        // The plug goes through the same path, and this time Next enables once the bridge has
        // paired it.
        final DeviceWizardActivity wizard = dio1Wizard(add.get(), R.id.add_plug_dio1).get();
        assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 5000));
        wizard.mNext.performClick();   // congratulations: stored

        // The DIO1 plug is stored under uuid DIO1A3F2 with the plug's model name.
        Cursor row = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query("devices",
                new String[]{"modelName"}, "uuid = ?", new String[]{"DIO1A3F2"}, null);
        assertTrue(row.moveToFirst());
        assertEquals(DIO1_Plug.MODEL_NAME, row.getString(0));
        row.close();
    }

    /** The DIO1 product of the add screen, then this product and the wizard pages up to the bridge's pairing. */
    private static ActivityController<DeviceWizardActivity> dio1Wizard(DeviceScannerActivity add, int product) throws Exception
    {
        // The list is laid out so its rows have views that can be inspected and clicked.
        add.mRecyclerView.measure(0, 0);
        add.mRecyclerView.layout(0, 0, 1000, 1000);
        for (int i = 0; i < add.mRecyclerView.getChildCount(); i++) {
            // The row is matched through its view holder's device model name, and every row with
            // the DIO1 model is clicked.
            if (((DeviceScannerAdapter.DeviceViewHolder) add.mRecyclerView.getChildViewHolder(add.mRecyclerView.getChildAt(i)))
                    .device.modelName.equals(DIO1_Mock_Device.MODEL_NAME)) {
                add.mRecyclerView.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(add).getNextStartedActivityForResult().intent;
        final ActivityController<DeviceWizardActivity> controller = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup();
        final DeviceWizardActivity wizard = controller.get();
        ShadowLooper.idleMainLooper();
        // The product view id selects which DIO1 product the wizard pairs, a colour light or a
        // plug.
        wizard.findViewById(product).performClick();
        for (int page = 0; page < 4; page++) {   // connection, photo, name, room: then the bridge pairs it
            assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 5000));
            wizard.mNext.performClick();
        }
        // The controller is returned, not just the activity, so the caller can drive the wizard's
        // lifecycle afterwards.
        return controller;
    }

    private static void signUp() throws Exception
    {
        ParseUser user = new ParseUser();
        // nanoTime makes each username new, so repeated runs against the same Parse server never
        // hit an existing account.
        user.setUsername("wifi" + System.nanoTime() + "@example.com");
        user.setEmail(user.getUsername());
        user.setPassword("password1");
        user.signUp();
    }

    @Test
    public void aWifiBulbFoundByESPTouchDiscoveryIsProvisionedByTheWizardAndStored() throws Exception
    {
        signUp();
        WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get();
        // the instructions fill the screen under the toolbar but for the snackbar's margin
        assertEquals(activity.root_layout.getHeight() - activity.root_layout.getPaddingBottom(), activity.fragment_container.getHeight());
        // The button leads from the instructions to the credentials fragment once the main looper
        // has run.
        activity.findViewById(R.id.continue_discovery_button).performClick();
        ShadowLooper.idleMainLooper();
        // an open network: a password can't be saved while StringUtils has no key (README)
        ((WifiDiscoveryCredentialsFragment) activity.mFragment).wifi_discovery_continue.performClick();   // the internet check, then the discovery
        // mFragment switches to the results fragment only after the internet check succeeds and
        // discovery starts.
        assertTrue(AppRun.waitFor(() -> activity.mFragment instanceof WifiDiscoveryResultsFragment, 5000));
        // the finder answers "sleep" after a second on its timer thread
        final WifiDiscoveryResultsFragment results = (WifiDiscoveryResultsFragment) activity.mFragment;
        assertTrue(AppRun.waitFor(() -> results.results_list_adapter.getItemCount() == 1, 5000));
        // The gateway has registered the discovered bulb under this id with the name Wi-Fi bulb.
        assertEquals("Wi-Fi bulb", Gateware.device("L4HLight_5CCF7F0A0B20").getString("n"));
        results.results_list.measure(0, 0);
        results.results_list.layout(0, 0, 1000, 1000);
        results.results_list.getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        final DeviceWizardActivity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup().get();
        for (int page = 0; page < 4; page++) {   // connection, photo, name, room: then the gateway provisions it
            assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 5000));
            wizard.mNext.performClick();
        }
        // After the room page the gateway provisions the bulb, which may take up to 10 s before
        // Next enables.
        assertTrue(AppRun.waitFor(() -> wizard.mNext.isEnabled(), 10000));
        wizard.mNext.performClick();   // congratulations: stored

        Cursor row = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query("devices",
                new String[]{"modelName", "macAddress"}, "uuid = ?", new String[]{"5CCF7F0A0B20"}, null);
        assertTrue(row.moveToFirst());
        assertEquals("ESMLw-c9-E27", row.getString(0));
        assertEquals("5C:CF:7F:0A:0B:20", row.getString(1));
        row.close();
    }
}
