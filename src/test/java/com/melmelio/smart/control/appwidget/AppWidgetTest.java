package com.melmelio.smart.control.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeDatabaseTest;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.PowerStatePreferences;
import com.melmelio.smart.control.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import standin.MeshLight;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.ShadowJobWork.class)
public class AppWidgetTest
{
    private static final String MAC = "A4:C1:38:12:34:56";
    private static final short MESH_ID = 0x0102;
    /**
     * The light is created with the same mesh name and password that setUp installs as
     * credentials.
     */
    private final MeshLight light = new MeshLight(MAC, "home1234", "pw123456", MESH_ID);

    /** The platform's JobScheduler keeps the work it is handed; Robolectric's drops it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        /**
         * The list is static and shared across tests, so setUp clears it before each one.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item)
        {
            // The intent is kept before delegating, so the shadow's normal scheduling result is
            // still returned.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        DatabaseHelper.sInstance = null;
        ShadowJobWork.work.clear();
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        app.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("mesh_name", "home1234").commit();
    }

    @Test
    public void onSwitchesTheChosenMeshLightOn() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The device's uuid is the MAC address without colons, and its list label later reads Lamp
        // A4C138123456.
        HomeDatabaseTest.storeDevice(DatabaseHelper.getInstance(app), "A4C138123456", "SMLm-c9", MAC, "Kitchen");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The id returned for the new widget is passed to the configure screen through
        // EXTRA_APPWIDGET_ID.
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget);

        // The configure screen: name the widget, tick the light, save
        AppWidgetActivity settings = Robolectric.buildActivity(AppWidgetActivity.class,
                new Intent(app, AppWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        settings.mDisplayName.getEditText().setText("Living room");
        RecyclerView list = settings.findViewById(android.R.id.list);
        list.measure(0, 0);
        // A 2000-pixel-tall layout gives the list's rows views so the lamp's row can be found by
        // its label.
        list.layout(0, 0, 1000, 2000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_view);
            if (text != null && "Lamp A4C138123456".equals(text.getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        row.findViewById(R.id.line).performClick();
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Running the main looper lets the saved settings reach the widget's views before the
        // title is read.
        ShadowLooper.idleMainLooper();
        TextView title = widgets.getViewFor(widgetId).findViewById(R.id.button_settings);
        assertEquals("Living room", title.getText().toString());

        // The light is off and advertises; On runs the widget's job, which finds it and switches it on
        light.node(MESH_ID).power = 0;
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);
        light.attach(adapter.getRemoteDevice(MAC));
        shadowOf(adapter.getRemoteDevice(MAC)).setName("home1234");
        byte[] msd = {0x60, 0x01, 0x56, 0x34, 0x12, 0x38, (byte) 0xC1, (byte) 0xA4, 0x13, 0x00, 2, 0x02, 0x01, 0x00, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising element is a length byte, a type byte and data, with the length
        // counting the type byte: 9 covers the 8 characters of home1234 plus its type.
        record.write(new byte[]{2, 0x01, 0x06, 9, 0x09});
        record.write("home1234".getBytes());
        // 20 bytes of manufacturer data plus the 0xFF type byte give a length of 21.
        record.write(msd.length + 1);
        record.write(0xFF);
        record.write(msd);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(MAC),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, 0));

        widgets.getViewFor(widgetId).findViewById(R.id.button_on).performClick();
        AppRun.waitFor(() -> !ShadowJobWork.work.isEmpty(), 2000);
        // Robolectric does not run the job itself, so the service is set up and the recorded
        // intent is handed to it directly.
        final AppWidgetJobService job = Robolectric.setupService(AppWidgetJobService.class);
        final Intent work = ShadowJobWork.work.get(0);
        // The work runs on its own thread so the test thread stays free to announce the GATT
        // connection while the job waits for it.
        Thread worker = new Thread(() -> job.onHandleWork(work));
        worker.start();
        assertTrue(AppRun.waitFor(() -> light.gatt != null, 5000));
        shadowOf(light.gatt).notifyConnection(MAC);
        assertTrue(AppRun.waitFor(() -> light.node(MESH_ID).power == 1, 4000));
        // The saved power state is keyed by the device's uuid; -1 would mean nothing was stored.
        assertEquals(1, app.getSharedPreferences(PowerStatePreferences.PREFS_NAME, 0).getInt("A4C138123456", -1));
        // The worker is interrupted and joined so it does not outlive the test.
        worker.interrupt();
        worker.join();
    }
}
