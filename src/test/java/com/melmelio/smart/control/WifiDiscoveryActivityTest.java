package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.devices.DeviceDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Gateware;

/**
 * A Wi-Fi bulb in smart-config mode is found by ESPTouch discovery, which the gateware stand-in
 * (standin.Gateware) runs as the gateway would.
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
    public void aWifiBulbIsFoundByESPTouchDiscovery() throws Exception
    {
        WifiDiscoveryActivity activity = Robolectric.buildActivity(WifiDiscoveryActivity.class).setup().get();
        activity.continueDiscovery("secret");
        shadowOf(Looper.getMainLooper()).idle();
        // the finder answers "sleep" after a second on its timer thread
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        WifiDiscoveryResultsFragment results = (WifiDiscoveryResultsFragment) activity.mFragment;
        assertEquals(1, results.results_list_adapter.getItemCount());
        assertEquals("ESMLw-c9-E27", DeviceManager.getInstance().getDeviceByUUID("5CCF7F0A0B20").modelName);
        assertEquals("secret", activity.getEspTouchFinder().getWifiDiscoveryParametersJSON().getJSONObject("etouch")
                .getString("password"));
        assertEquals("Wi-Fi bulb", Gateware.device("L4HLight_5CCF7F0A0B20").getString("n"));
    }
}
