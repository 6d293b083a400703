/*
 * Opens a group of one Revogi plug in DeviceControlActivity and checks its consumption tab against
 * the RevogiPlug object's readings. The plug is attached to the Bluetooth device of the app's
 * controller for an AWOXPLUG, and the group holds that device's item. Once the plug's GATT reports
 * the connection and the main looper runs, the labels show the current power and the 24-hour
 * total.
 */
package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.RevogiPlug;

/**
 * A group of Revogi plugs opened from the groups list gets the legacy consumption tab: the power drawn
 * ("power_consumption") and the last 24 hours, read through RevogiSmartPlugController.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionLegacyFragmentTest {

    private static final String MAC = "C8:0F:10:00:00:08";

    @Test
    public void aPlugGroupShowsItsPowerAndItsLast24Hours() {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
        RevogiPlug plug = new RevogiPlug();
        // The label below shows 52300 as 52.3, so the reading is displayed divided by 1000.
        plug.consumption = 52300;
        // Only the last of the 24 hourly slots is non-zero, so the 24-hour total is that one
        // value.
        plug.hourly = new short[24];
        plug.hourly[23] = 300;
        Device device = new Device(HardwareUtils.getUuid(MAC), "AWOXPLUG", "AWOXPLUG", MAC, null, -60, null, null);
        plug.attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());
        GroupItem group = new GroupItem("group-1", "Kitchen plugs", null, 1, 0);
        group.deviceItems.add(new DeviceItem(device));
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(app, DeviceControlActivity.class).putExtra("item", group)).setup().get();
        // The connection is reported after the screen is set up. Idling the looper then runs the
        // screen's reads and updates the labels.
        shadowOf(plug.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        assertEquals("Consumption: 52.3", ((TextView) activity.findViewById(R.id.instant_consumption_label)).getText().toString());
        // The 300 in the last hour is shown as 300.0 Wh, with one decimal.
        assertEquals("Last 24 hours: 300.0 Wh", ((TextView) activity.findViewById(R.id.total_consumption_label)).getText().toString());
    }
}
