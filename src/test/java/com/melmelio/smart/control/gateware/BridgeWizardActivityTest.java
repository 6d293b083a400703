/*
 * Runs the bridge-adding flow end to end against Gateware. The gateware scanner lists one bridge,
 * and clicking it starts BridgeWizardActivity. Next stays disabled until the bridge's link button
 * is pressed; after that the bridge is stored as a device and its lamp is offered on
 * DeviceScannerActivity. setUp and tearDown reset static singletons, so no state carries over
 * between tests in the same JVM.
 */
package com.melmelio.smart.control.gateware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.DeviceScannerActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.Gateware;

/**
 * Adding a Hue bridge that the gateware stand-in (standin.Gateware) announces. (The manifest's
 * SmartControlApplication doesn't start under tests yet: a plain Application.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeWizardActivityTest
{
    @Before
    public void setUp()
    {
        // The static context is assigned by hand, so code reading SmartControlApplication.context
        // sees the test application.
        SmartControlApplication.context = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes the next getInstance build a helper for this test's
        // application.
        DatabaseHelper.sInstance = null;
        // Gateware is started before the scanner screen opens, so the bridge is there to be found.
        AppRun.startGateware();
    }

    @After
    public void tearDown()
    {
        // The Bluetooth adapter, scanner and device manager are static, so they are cleared for
        // the next test to build its own.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aBridgeFoundIsAddedOnceItsLinkButtonIsPressed() throws Exception
    {
        GatewareScannerActivity scanner = Robolectric.buildActivity(GatewareScannerActivity.class).setup().get();
        RecyclerView list = scanner.findViewById(android.R.id.list);
        // Measuring and laying out at 480x800 makes the RecyclerView bind its rows; without a
        // layout, getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();

        // Robolectric records the started intent but does not launch it, so the wizard is built
        // from that intent.
        BridgeWizardActivity wizard = Robolectric.buildActivity(BridgeWizardActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Next stays disabled while the bridge waits for its link button.
        assertFalse(wizard.mNext.isEnabled());
        assertTrue(AppRun.texts(wizard).contains(wizard.getString(R.string.wizard_bridge_press_link_button)));

        Gateware.pressLinkButton("Hue_001788fffe4a0b00");
        // Moves the main looper clock on by two seconds, so delayed work that notices the press
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(wizard.mNext.isEnabled());
        // Gateware also reports the bridge's first link as connected.
        assertEquals("connected", Gateware.device("Hue_001788fffe4a0b00").getJSONArray("links").getJSONObject(0).getString("status"));
        wizard.mNext.performClick();

        // The bridge is stored under its gateware name without the prefix that Gateware puts
        // before the uuid.
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query("devices",
                new String[]{"modelName"}, "uuid = ?", new String[]{"001788fffe4a0b00"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("HueBridge", cursor.getString(0));
        cursor.close();

        // its lamp is offered on the add screen
        DeviceScannerActivity add = Robolectric.buildActivity(DeviceScannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The lamp's uuid must appear among the items of the add screen's adapter.
        assertTrue(add.mAdapter.getItems().stream().anyMatch(device -> "001788fffe4a0b01".equals(device.uuid)));
    }
}
