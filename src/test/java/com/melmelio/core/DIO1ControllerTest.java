/*
 * Pairs a newly made DIO1 plug device through the first Wi-Fi DIO1 bridge the manager knows,
 * checks that the success callback ran and that the plug is stored under uuid DIO1A3F2, then
 * unpairs it twice: once with the bridge set emptied, once with it restored. After each
 * asynchronous step the main looper is idled so queued callbacks run before the assertions. setUp
 * starts the gateware, and tearDown nulls the Bluetooth adapter and the scanner and manager
 * singletons so the next test builds fresh ones.
 */
package com.melmelio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DIO1_Plug;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.Gateware;

/**
 * A DIO1 plug in pairing mode is paired through the DIO bridge of the gateware stand-in
 * (standin.Gateware), as the install wizard does, then unpaired, as the device settings do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DIO1ControllerTest
{
    @Before
    public void setUp()
    {
        AppRun.startGateware();
    }

    @After
    public void tearDown()
    {
        com.melmelio.bluetooth.BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aPlugIsPairedThroughTheBridgeAndUnpaired() throws Exception
    {
        final List<String> results = new ArrayList<>();
        Device plug = DeviceDescriptor.getDeviceDescriptor(DIO1_Plug.MODEL_NAME).getNewDevice();
        // The cast throws ClassCastException unless the manager hands out a DIO1Controller for
        // this model.
        DIO1Controller wizard = (DIO1Controller) DeviceManager.getInstance().getController(plug, true);
        // next() throws NoSuchElementException on an empty set, so the gateware started in setUp
        // must already have announced at least one DIO1 bridge.
        wizard.setMasterBridge(DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next());
        wizard.pairWithDIOBridge(new DIOPairingListener() {
            @Override public void onPairingSuccess() { results.add("paired"); }
            @Override public void onPairingError(String message) { results.add(message); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback must have run, the success one; an error would add its message here
        // instead.
        assertEquals("[paired]", results.toString());
        // The gateware keeps the paired plug under "L4HDIO1_" followed by this uuid, the key
        // checked at 83 and 88.
        Device paired = DeviceManager.getInstance().getDeviceByUUID("DIO1A3F2");
        assertEquals(DIO1_Plug.MODEL_NAME, paired.modelName);

        DIO1Controller settings = (DIO1Controller) DeviceManager.getInstance().getController(paired, false);
        // with no bridge known yet, the unpairing is given up and the plug stays paired
        List<Device> bridges = new ArrayList<>(DeviceManager.getInstance().getBridgeWifiDIO1Set());
        // The set is copied before it is cleared so it can be put back at 84.
        DeviceManager.getInstance().getBridgeWifiDIO1Set().clear();
        settings.unpairFromDIOBridge();
        // Checked without idling the looper: the unpairing ended at once and left the gateware
        // record.
        assertNotNull(Gateware.device("L4HDIO1_DIO1A3F2"));
        DeviceManager.getInstance().getBridgeWifiDIO1Set().addAll(bridges);

        settings.unpairFromDIOBridge();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Gateware.device("L4HDIO1_DIO1A3F2"));
        // After the unpairing, the bridge's third link holds an empty "p" array.
        assertEquals(0, Gateware.device("L4HDIO1_5CCF7F0A0B10").getJSONArray("links").getJSONObject(2).getJSONArray("p").length());
        // The scanner no longer returns a gateware device for the plug's key.
        assertNull(DeviceScanner.getInstance().getGatewareDevicesByKey("DIO1A3F2"));
    }
}
