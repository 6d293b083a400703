package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Gateware;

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
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();
        SmartControlApplication.context = RuntimeEnvironment.getApplication();
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        DatabaseHelper.sInstance = null;
        DeviceScanner.getInstance().startGatewareScan();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown()
    {
        BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aWifiBulbFoundByESPTouchDiscoveryIsProvisionedByTheWizardAndStored() throws Exception
    {
        ParseUser user = new ParseUser();
        user.setUsername("wifi" + System.nanoTime() + "@example.com");
        user.setEmail(user.getUsername());
        user.setPassword("password1");
        user.signUp();
        WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get();
        activity.continueDiscovery("secret");
        // the finder answers "sleep" after a second on its timer thread
        final WifiDiscoveryResultsFragment results = (WifiDiscoveryResultsFragment) activity.mFragment;
        assertTrue(AppRun.waitFor(() -> results.results_list_adapter.getItemCount() == 1, 5000));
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
