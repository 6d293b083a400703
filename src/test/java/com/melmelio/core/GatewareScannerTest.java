/*
 * Starts a gateware scan in setUp and collects every announced device by uuid. The test then looks
 * up a known light, connects its controller and writes power_state 1. It checks that the value
 * reached the gateware record and that the scanner's LightDevice reports it as on. Each
 * asynchronous step is followed by idling the main looper, and tearDown resets the Bluetooth
 * adapter and the scanner and manager singletons.
 */
package com.melmelio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import standin.Gateware;

/**
 * The gateware runs against its stand-in (standin.Gateware, set up for every test by
 * robolectric.properties), which announces the devices of stubs/devices/gateware-devices.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewareScannerTest
{
    /**
     * Keyed by uuid, so a device announced twice keeps only its latest object.
     */
    final Map<String, Device> scanned = new HashMap<>();
    DeviceScanner scanner;

    @Before
    public void setUp()
    {
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();
        // Both singletons are reset before getInstance so they are built after the application and
        // descriptor map are set up.
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        scanner = DeviceScanner.getInstance();
        scanner.registerOnScanListener(new DeviceScanner.OnScanListener() {
            @Override public void onScan(DeviceScanner s, Device device) { scanned.put(device.uuid, device); }
            @Override public void onScanStarted(DeviceScanner s) {}
            @Override public void onScanFinished(DeviceScanner s) {}
        });
        // Scanning and idling here fills scanned before any test body runs.
        scanner.startGatewareScan();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown()
    {
        // other tests' singletons start from scratch
        com.melmelio.bluetooth.BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aGatewayLightIsFoundAndSwitchedOn() throws Exception
    {
        Device device = scanned.get("5CCF7F0A0B0C");
        assertEquals("ESMLw-c9-E27", device.modelName);
        assertEquals("Desk lamp", device.friendlyName);

        DeviceController controller = DeviceManager.getInstance().getController(device, false);
        controller.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // power_state is written as the int 1; 219 checks it as link 1's value on the gateware
        // record, and 221 checks it as SwitchBinaryState.On.
        controller.write("power_state", 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Gateware.device("L4HLight_5CCF7F0A0B0C").getJSONArray("links").getJSONObject(1).getInt("value"));
        LightDevice light = (LightDevice) scanner.getGatewareDevicesByKey("5CCF7F0A0B0C");
        assertEquals(SwitchBinaryState.On, light.getPowerState());
        assertTrue(light.supportColorRGB());
    }
}
