/*
 * Checks that the beacon monitor connects to the home mesh once when the region is entered and
 * lets the connection go shortly after. BlePhone turns on the BLE system feature before the app
 * starts, since the beacon library stays off without it. The test takes the single
 * AwoxBeaconManager notifier, reports a region entry, advances the looper by the scanner's delay
 * and feeds it one mesh advertisement. It then completes the GATT connection and checks that the
 * controller is released 500 ms after the login.
 */
package com.melmelio.smart.control.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.SmartControlApplication;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.MeshLight;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = AwoxBeaconManagerTest.BlePhone.class)
public class AwoxBeaconManagerTest
{
    /** The app on a phone with Bluetooth LE (Robolectric's has none, and the beacon library then stays off). */
    public static class BlePhone extends SmartControlApplication
    {
        @Override
        public void onCreate()
        {
            // The feature is set before super.onCreate so it is already present while the app
            // starts up.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.onCreate();
        }
    }

    private static final String MAC = "A4:C1:38:12:34:56";
    /**
     * Mesh name and password match the credentials setUp installs, so the light accepts the app's
     * login.
     */
    private final MeshLight light = new MeshLight(MAC, "home1234", "pw123456", (short) 0x0102);

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        app.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("mesh_name", "home1234").commit();
    }

    @Test
    public void enteringTheRegionConnectsToTheHomeMeshOnceThenLetsGo() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Pending main-thread work from app startup runs before the monitoring notifiers are read.
        ShadowLooper.idleMainLooper();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        List<AwoxBeaconManager> notifiers = new ArrayList<>();
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifiers.add((AwoxBeaconManager) notifier);
        }
        // Exactly one notifier is registered, and it must be the app's AwoxBeaconManager.
        assertEquals(1, notifiers.size());
        AwoxBeaconManager notifier = notifiers.get(0);

        // The beacon library reports the region entry; 3 s later the home mesh's advertisements are taken
        notifier.didEnterRegion(new Region(app.getPackageName(), null, null, null));
        // Advertisements are only taken after BeaconBluetoothScanner.DELAY, so the looper is
        // advanced by that much first.
        ShadowLooper.idleMainLooper(BeaconBluetoothScanner.DELAY, TimeUnit.MILLISECONDS);
        BluetoothDevice device = BluetoothManagerCompat.getAdapter(app).getRemoteDevice(MAC);
        light.attach(device);
        beacons.getNonBeaconLeScanCallback().onNonBeaconLeScan(device, -60, advertisement("home1234"));
        // The non-beacon callback is gone once the first matching advertisement is taken, which is
        // what keeps the connection to one.
        assertNull(beacons.getNonBeaconLeScanCallback());
        assertTrue(AppRun.waitFor(() -> light.gatt != null, 3000));
        shadowOf(light.gatt).notifyConnection(MAC);
        assertTrue(AppRun.waitFor(() -> !light.commands.isEmpty(), 3000));
        TelinkMeshController controller = notifier.mController;
        assertTrue(controller.isConnected());

        // 500 ms after the login the connection is let go
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(notifier.mController);
        assertFalse(controller.isConnected());
    }

    /** A mesh light's long advertisement (29-byte manufacturer data) under the local name. */
    static byte[] advertisement(String name) throws Exception
    {
        // Only the bytes set below are non-zero; the other bytes of the 29 stay zero.
        byte[] msd = new byte[29];
        msd[0] = 0x60;
        msd[1] = 0x01;
        msd[2] = 0x13;
        msd[11] = 0x02;
        msd[12] = 0x01;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The name element's length is the name's length plus 1 for the type byte, for example 9
        // for home1234.
        record.write(new byte[]{2, 0x01, 0x06, (byte) (name.length() + 1), 0x09});
        record.write(name.getBytes());
        // 29 bytes of data plus the 0xFF type byte give a length of 30.
        record.write(msd.length + 1);
        record.write(0xFF);
        record.write(msd);
        // A zero length byte closes the record after the manufacturer data.
        record.write(0);
        return record.toByteArray();
    }
}
