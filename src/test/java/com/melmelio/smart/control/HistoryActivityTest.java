package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.Sensor;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Gateware;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @After
    public void tearDown() {
        // The singletons are cleared after the test, so the next test does not reuse this test's
        // gateway scanner.
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aMotionSensorsStateAndHistoryAreShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = "history" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        ParseUser.logIn(email, "password1");
        // The singletons are cleared again before the scan, so it starts from a new scanner and
        // manager.
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        DeviceScanner.getInstance().startGatewareScan();
        shadowOf(Looper.getMainLooper()).idle();
        // the sensor trips twice while the gateway watches
        Gateware.setState("L4HSensor_5CCF7F0A0B0E", "oic.r.sensor.motion", new JSONObject().put("value", true));
        Gateware.setState("L4HSensor_5CCF7F0A0B0E", "oic.r.sensor.motion", new JSONObject().put("value", false));
        Gateware.setState("L4HSensor_5CCF7F0A0B0E", "oic.r.sensor.motion", new JSONObject().put("value", true));
        shadowOf(Looper.getMainLooper()).idle();

        // what the sensors list hands over on a tap
        Device sensor = DeviceManager.getInstance().getScannedDevicebyUUID("5CCF7F0A0B0E");
        Intent intent = new Intent(app, HistoryActivity.class).putExtra("device", sensor)
                .putExtra("device_name", "Hall sensor").putExtra("current_state", "").putExtra("device_uuid", sensor.uuid);
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Sensor labels = (Sensor) sensor.getDeviceDescriptor();
        assertEquals(labels.getLabelForState(true), ((TextView) screen.findViewById(R.id.current_state)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.items_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Index 1 is the false entry in the middle of true, false, true, whichever way the list is
        // ordered.
        assertEquals(labels.getLabelForState(false), screen.historyFragment.historyItems.get(1).getValue());

        // Opened before the gateway is ready, the screen checks again later and then loads on the UI thread
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        HistoryActivity.DELAY_FOR_CLOUD_INIT = 2000;
        long opened = System.currentTimeMillis();
        HistoryActivity later = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        // The gateway's cloud resource must become ready within 1500 ms, which is before the
        // screen's 2000 ms recheck.
        assertTrue(AppRun.waitFor(() -> DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() != null
                && DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudResourceReady(), 1500));
        // The sleep lasts until 2500 ms after opening, 500 ms past the recheck, so the recheck has
        // run and neither the connecting nor the loading flag is still set.
        Thread.sleep(opened + 2500 - System.currentTimeMillis());
        assertFalse(later.connectingToL4HCloud || later.historyFragment.historyLoading);
        RecyclerView laterList = later.findViewById(R.id.items_list);
        // The rows are loaded on the UI thread after the recheck, so the test waits up to 5 s for
        // all three.
        assertTrue(AppRun.waitFor(() -> laterList.getAdapter().getItemCount() == 3, 5000));
    }
}
