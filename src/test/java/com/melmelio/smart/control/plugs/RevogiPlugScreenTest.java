/*
 * Opens DeviceControlActivity for a Revogi plug the way the devices list does, with a RevogiPlug
 * object answering its Bluetooth connection, and checks the consumption meter, the power switch
 * and the calendar tab. setUp resets Bluetooth through AppRun.freshBluetooth before each test. The
 * test fills the plug's consumption and schedule before calling open(), which attaches the plug,
 * builds the activity, reports the connection and drains the main looper. Only after that do the
 * screen's views hold the plug's values. The meter, the power_state button and the rule list are
 * then read or clicked in turn.
 */
package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.RevogiPlug;

/**
 * A Revogi plug opened from the devices list: its tabs work on the plug through RevogiSmartPlugController.
 */
@RunWith(RobolectricTestRunner.class)
public class RevogiPlugScreenTest {

    /**
     * Used both to derive the device uuid and as the address reported connected in open(), so the
     * two must stay the same.
     */
    private static final String MAC = "C8:0F:10:00:00:07";
    private final RevogiPlug plug = new RevogiPlug();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before each test, so each test starts from the Bluetooth state
        // AppRun.freshBluetooth sets up and not from the previous test's.
        AppRun.freshBluetooth(app);
    }

    /** Opens the plug's screen as the devices list does, connected to the stand-in. */
    private DeviceControlActivity open() {
        Device device = new Device(HardwareUtils.getUuid(MAC), "AWOXPLUG", "AWOXPLUG", MAC, null, -60, null, null);
        // The plug takes over the BluetoothDevice of the controller DeviceManager returns for this
        // device, before the activity exists, so the screen's connection reaches the plug.
        plug.attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());
        DeviceItem item = new DeviceItem(device);
        item.displayName = "Kettle";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra("item", item).putExtra("hide_disco_mode", true);
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        // The connection is reported only after setup; idling the main looper then runs the posted
        // callbacks, so the tabs have read the plug before open() returns.
        shadowOf(plug.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theTabsShowTheConsumptionSwitchThePlugAndListItsRules() {
        // The meter later shows this as 52.3, i.e. the raw value divided by 1000.
        plug.consumption = 52300;
        // Slot 1: used, "Morning", Monday and Wednesday with active in bit 7, on 07:30, off 23:05
        plug.schedule[0] = 1;
        // Bytes 1 to 7 of the slot hold the name; byte 0 is the used flag set just above.
        System.arraycopy("Morning".getBytes(), 0, plug.schedule, 1, 7);
        plug.schedule[17] = (byte) 0x8A;
        // Bytes 18 and 19 are the on hour and minute, 20 and 21 the off hour and minute.
        plug.schedule[18] = 7;
        plug.schedule[19] = 30;
        plug.schedule[20] = 23;
        plug.schedule[21] = 5;
        DeviceControlActivity activity = open();
        PowerConsumptionMeter meter = (PowerConsumptionMeter) activity.findViewById(R.id.speedometer);
        // Float comparison, so a tolerance of 0.001 is allowed.
        assertEquals(52.3f, meter.getActualConsumption(), 0.001f);

        activity.findViewById(R.id.power_state).performClick();
        ShadowLooper.idleMainLooper();
        // The click switched the plug on, and plug.frames records each request it got, so the last
        // one is checked against the expected frame.
        assertEquals(1, plug.power);
        // The request as framed: 0F, length 3+n, command 03, id 00, data, checksum 03+1+01, FF FF
        assertArrayEquals(new byte[]{0x0F, 6, 0x03, 0, 1, 0, 0, 0x05, (byte) 0xFF, (byte) 0xFF}, plug.frames.get(plug.frames.size() - 1));

        // The calendar tab
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only slot 0 is marked used, so exactly one rule group is listed.
        assertEquals(1, adapter.getGroupCount());

        View rule = adapter.getGroupView(0, false, null, list);
        assertEquals("Morning", ((TextView) rule.findViewById(R.id.alarm_name_label)).getText().toString());
        // Hours and minutes are shown with two digits: 7 and 30 give "07:30", 23 and 5 give
        // "23:05".
        assertEquals("07:30", ((TextView) rule.findViewById(R.id.val_power_on)).getText().toString());
        assertEquals("23:05", ((TextView) rule.findViewById(R.id.val_power_off)).getText().toString());
        // The first child of the rule holds the day toggles; with 0x8A, day_1 is activated and
        // day_2 is not.
        View days = adapter.getChildView(0, 0, true, null, list);
        assertEquals(true, days.findViewById(R.id.day_1).isActivated());
        assertEquals(false, days.findViewById(R.id.day_2).isActivated());
    }
}
