/*
 * Drives a RevogiSmartPlugController under Robolectric against a RevogiPlug attached to the
 * controller's Bluetooth device. setUp opens the controller from a Device and registers a listener
 * that keeps the first value of each read. It then connects, idling the main looper after connect
 * and again after the GATT connection notice so the queued callbacks run. The tests compare the
 * bytes the plug holds with what the controller wrote, and the values the controller reports when
 * it reads them back.
 */
package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RevogiPlug;

/** The Revogi plug's schedule and consumption series, through the controller and the plug stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RevogiSmartPlugControllerTest {

    /**
     * Used both to derive the Device's UUID and to answer the GATT connection notice, so the two
     * must match.
     */
    private static final String MAC = "C8:0F:10:00:00:08";
    private final RevogiPlug plug = new RevogiPlug();
    /**
     * Holds values[0] of each onRead in arrival order; the consumption test compares the whole
     * list, so order matters.
     */
    private final List<Object> reads = new ArrayList<>();
    private RevogiSmartPlugController controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        AppRun.freshBluetooth(app);
        // The cast assumes the AWOXPLUG model opens a RevogiSmartPlugController; the RSSI is -60
        // and the other fields are null.
        controller = (RevogiSmartPlugController) new Device(HardwareUtils.getUuid(MAC), "AWOXPLUG", "AWOXPLUG", MAC, null, -60, null, null).openController();
        controller.registerDeviceListener(new DeviceController.DeviceListener() {
            public void onChange(DeviceController c, String property, Object... values) { }
            public void onConnected(DeviceController c) { }
            public void onDisconnected(DeviceController c, int... status) { }
            public void onMtuChanged(int mtu, int status) { }
            public void onRead(DeviceController c, String property, Object... values) { reads.add(values[0]); }
            public void onWrite(DeviceController c, String property, Object... values) { }
        });
        // Attached before connect so that the connection attempt reaches this plug.
        plug.attach(controller.getBluetoothDevice());
        controller.connect();
        // The first idle runs the connect request. The connection notice on the plug's GATT shadow
        // and the second idle then let the controller finish connecting.
        ShadowLooper.idleMainLooper();
        shadowOf(plug.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aScheduleWrittenInChunksIsReadBackRuleByRule() {
        boolean[] days = {true, false, true, false, false, false, true};
        ArrayList<AutoActivationRule> rules = new ArrayList<>();
        rules.add(new AutoActivationRule("Morning", new Hour(7, 30), null, days, true));
        controller.write("plug_schedule", rules);
        ShadowLooper.idleMainLooper();
        // Slot 1: used, name, days with active in bit 7, on 07:30, off unset; slots 2-5 empty
        byte[] slot = new byte[22];
        slot[0] = 1;
        System.arraycopy("Morning".getBytes(), 0, slot, 1, 7);
        // 0xC5 is 1100 0101: bit 7 is the active flag, and bits 0, 2 and 6 match the true entries
        // at indexes 0, 2 and 6 of days.
        slot[17] = (byte) 0xC5;
        slot[18] = 7;
        slot[19] = 30;
        // Both off bytes are 0xFF because hourOff is null; the read below turns them back into
        // null.
        slot[20] = slot[21] = (byte) 0xFF;
        // Only the first 22 bytes, slot 1, are compared with the expected slot.
        assertArrayEquals(slot, Arrays.copyOf(plug.schedule, 22));

        controller.read("plug_schedule");
        ShadowLooper.idleMainLooper();
        // The last read delivered the whole rule list; its first entry comes from slot 1.
        AutoActivationRule rule = ((List<AutoActivationRule>) reads.get(reads.size() - 1)).get(0);
        assertEquals("Morning", rule.name);
        assertEquals(7, rule.hourOn.hourOfDay);
        assertEquals(30, rule.hourOn.minute);
        assertNull(rule.hourOff);
        assertArrayEquals(days, rule.daysOfWeek);
    }

    @Test
    public void consumptionSeriesAreBigEndianShortsByHourAndIntsByDay() {
        // -2 checks that hourly values are read as signed shorts. 70000 does not fit in a short,
        // so daily values must be ints.
        plug.hourly = new short[]{1, 300, -2};
        plug.daily = new int[]{70000};
        controller.read("power_consumption_hourly");
        controller.read("power_consumption_daily");
        ShadowLooper.idleMainLooper();
        // reads holds one list per read, hourly before daily, because both reads were queued in
        // that order and ran on the single idle.
        assertEquals(Arrays.asList(Arrays.asList(1, 300, -2), Arrays.asList(70000)), reads);
    }
}
