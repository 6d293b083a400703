/*
 * Each test stores the bridge row locally, starts the gateware scan and connects the bridge
 * controller, then opens GatewareActivity and drives its action mode. store and stored write and
 * look up rows of the local devices table, and bridgeStatus reads the status of the bridge's first
 * link from Gateware. Whether the link button was pressed before connectBridge decides the status:
 * a pressed bridge can be deleted with its lamp, while one left at "presslinkbutton" opens the
 * wizard with press_link set.
 */
package com.melmelio.smart.control.gateware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Gateware;

/**
 * The bridges screen (opened from settings) over the Hue bridge of the gateware stand-in
 * (standin.Gateware): a linked bridge is removed with its lamp; one waiting for its link button
 * is selected at once and offers the link action. (A plain Application, as in
 * BridgeWizardActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewareActivityTest
{
    /**
     * Local uuid of the bridge; Gateware knows it under the same uuid with a prefix added, as
     * bridgeStatus shows.
     */
    static final String BRIDGE = "001788fffe4a0b00";
    static final String LAMP = "001788fffe4a0b01";
    /**
     * Rebuilt in each setUp after the helper singleton is cleared.
     */
    DatabaseHelper db;

    @Before
    public void setUp()
    {
        // The application singleton, descriptor map and static context are set before any of the
        // singletons below are rebuilt.
        SingletonApplication.INSTANCE.init(RuntimeEnvironment.getApplication());
        DeviceDescriptor.initDescriptorMap();
        SmartControlApplication.context = RuntimeEnvironment.getApplication();
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        // Clearing the instance makes getInstance on the next line build a new helper bound to
        // this test's application.
        DatabaseHelper.sInstance = null;
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Only the bridge is stored here; the lamp row is added by the test that needs it.
        store(BRIDGE, "HueBridge");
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

    void store(String uuid, String modelName)
    {
        // uuid doubles as friendlyName and the model name as displayName, which is enough for the
        // rows these tests read.
        ContentValues row = new ContentValues();
        row.put("uuid", uuid);
        row.put("friendlyName", uuid);
        row.put("modelName", modelName);
        row.put("displayName", modelName);
        db.insert("devices", row);
    }

    /**
     * True when a devices row with this uuid exists; the cursor is closed before returning.
     */
    boolean stored(String uuid)
    {
        Cursor cursor = db.query("devices", new String[]{"uuid"}, "uuid = ?", new String[]{uuid}, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    void connectBridge()
    {
        // Resolves the bridge by uuid through DeviceManager, so BRIDGE must already be known to
        // it, then connects its controller and idles the looper so the connection's callbacks run.
        DeviceManager.getInstance().getController(DeviceManager.getInstance().getDeviceByUUID(BRIDGE), false).connect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String bridgeStatus() throws Exception
    {
        // Throws if Gateware has no such device or the device has no links.
        return Gateware.device("Hue_" + BRIDGE).getJSONArray("links").getJSONObject(0).getString("status");
    }

    @Test
    public void aLinkedBridgeIsRemovedWithItsLamp() throws Exception
    {
        Gateware.pressLinkButton("Hue_" + BRIDGE);
        connectBridge();
        // The lamp's modelName comes from DeviceManager, which only knows LAMP after
        // connectBridge; storing it lets the test check that deletion removes it too.
        store(LAMP, DeviceManager.getInstance().getDeviceByUUID(LAMP).modelName);

        GatewareActivity activity = Robolectric.buildActivity(GatewareActivity.class).setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        // A long click opens the action mode; a linked bridge offers no link item.
        list.getChildAt(0).performLongClick();
        assertNull(activity.mActionMode.getMenu().findItem(R.id.link));
        activity.mActionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(stored(BRIDGE));
        assertFalse(stored(LAMP));
        // Removing the bridge also leaves its gateware link "notconnected".
        assertEquals("notconnected", bridgeStatus());
    }

    @Test
    public void aBridgeWaitingForItsLinkButtonOffersTheLink() throws Exception
    {
        // Without a link-button press, the connection stays at "presslinkbutton".
        connectBridge();
        assertEquals("presslinkbutton", bridgeStatus());

        GatewareActivity activity = Robolectric.buildActivity(GatewareActivity.class).setup().get();
        // The waiting bridge is selected as soon as the screen opens, so the action mode exists
        // without any click.
        assertTrue(activity.mAdapter.isSelected());
        activity.mActionMode.getMenu().performIdentifierAction(R.id.link, 0);

        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(BridgeWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard is asked to start at the link-button step through the press_link extra.
        assertTrue(wizard.getBooleanExtra("press_link", false));
    }
}
