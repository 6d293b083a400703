package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.smart.control.lights.SchedulePlugFragment;
import com.melmelio.smart.control.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.MeshLight;

/**
 * A mesh plug (PlugMeshFR on the mesh stand-in) opened as the devices list does: its consumption
 * tabs read the power drawn and the hourly and daily series through TelinkMeshController, and its
 * schedule tab opens the calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshPlugScreenTest
{
    private static final String MAC = "A4:C1:38:12:34:57";
    private final MeshLight plug = new MeshLight(MAC, "home1234", "pw123456", (short) 0x0105);

    @Test
    public void theGaugeAndTheHistoryShowThePlugsConsumptionItsSchedulesAreReadAndTheProgramRowOpensTheCalendar() throws Exception
    {
        plug.node(0x0105).consumption = 23500;
        plug.node(0x0105).hourly[23] = 125;
        plug.node(0x0105).hourly[0] = 40;
        plug.node(0x0105).daily[29] = 1500;
        plug.node(0x0105).daily[23] = 150;
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        Device device = new Device(HardwareUtils.getUuid(MAC), "home1234", "ESMP-Bm10-FR", MAC, null, -60, null,
                new byte[]{0x00, 0x62}, (short) 0x0105);
        device.scanRecord = plug.scanRecord(0x6200);
        plug.attach(((TelinkMeshController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());
        DeviceItem item = new DeviceItem(device);
        item.displayName = "Heater";
        ActivityController<DeviceControlActivity> screen = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(app, DeviceControlActivity.class).putExtra("item", item)).setup();
        DeviceControlActivity activity = screen.get();
        ShadowLooper.idleMainLooper();
        shadowOf(plug.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        assertEquals(23.5f, ((PowerConsumptionMeter) activity.findViewById(R.id.speedometer)).getActualConsumption(), 0.001f);
        // The schedules tab reads the presence simulator and the 7 schedules, none set on the plug
        SchedulePlugFragment schedules = fragment(activity, SchedulePlugFragment.class);
        assertTrue(AppRun.waitFor(() -> schedules.mReadSchedules && schedules.meshScheduleSet.scheduleMap.size() == 7, 5000));
        ConsumptionHistoryFragment history = fragment(activity, ConsumptionHistoryFragment.class);
        // tenths of Wh, the newest hour last
        assertEquals(12.5f, history.consumptionHourlyData.getLast(), 0.001f);
        assertEquals(4.0f, history.consumptionHourlyData.getFirst(), 0.001f);
        // the totals are the bars' sums, whatever number of range packets brought them
        assertEquals(activity.getString(R.string.format_consumption_24h, "16.5 Wh"), history.mTotalConsumptionLabel.getText().toString());
        history.mTabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // daily readings are doubled: (1500 + 150) * 2
        assertEquals(activity.getString(R.string.format_consumption_7d, "3.3 kWh"), history.mTotalConsumptionLabel.getText().toString());

        // The schedule tab's Program row opens the calendar with its seven programs
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        RecyclerView rows = (RecyclerView) schedules.getView().findViewById(android.R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(SchedulePlugFragment.PROGRAM_ROW_INDEX).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, schedules.calendarDialogFragment.getCalendarFragment().mRecyclerView.getAdapter().getItemCount());

        // A program open, the screen is recreated as after the process ended: the program, whose schedule is not kept,
        // closes, and the restored calendar hears the schedules read again without a crash
        RecyclerView programs = schedules.calendarDialogFragment.getCalendarFragment().mRecyclerView;
        programs.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        SchedulePlugDialogFragment.mSchedule = null;
        screen.recreate();
        shadowOf(plug.gatt).notifyConnection(MAC);
        SchedulePlugFragment restored = fragment(screen.get(), SchedulePlugFragment.class);
        assertTrue(AppRun.waitFor(() -> restored.mReadSchedules, 5000));
    }

    private static <T extends Fragment> T fragment(DeviceControlActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
