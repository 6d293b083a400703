/*
 * Builds an advertisement by hand, with flags, the local name home1234 and manufacturer-specific
 * data, and adds it as a scan result to a shadow adapter. A BLE scan is then started with a
 * listener. After idling the main looper for the flush delay, exactly one Device must be reported.
 * The test checks the device's model, name, address, uuid, firmware version and power state, and
 * that it gets a MeshController. The stored mesh name is set to the same home1234 that the device
 * advertises.
 */
package com.melmelio.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothScannerTest
{
    @Test
    public void anAdvertisingMeshLightOfTheHomeNetworkBecomesADevice() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        // All four singletons are reset so the adapter and scanner are bound to this test's
        // application.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // The stored mesh name equals the local name advertised at 287 and set on the remote
        // device at 292.
        app.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("mesh_name", "home1234").commit();
        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(app);
        shadowOf(adapter).setEnabled(true);

        // Vendor 60 01, MAC A4:C1:38:12:34:56 reversed, product id 0x0013, firmware 2.2.10, powered on
        byte[] msd = {0x60, 0x01, 0x56, 0x34, 0x12, 0x38, (byte) 0xC1, (byte) 0xA4, 0x13, 0x00, 2, 2, 10, 0x01, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising structure is a length byte followed by a type byte and data: flags
        // (type 0x01, length 2), then the complete local name (type 0x09); length 9 counts the
        // type byte plus the 8 name bytes.
        record.write(new byte[]{2, 0x01, 0x06, 9, 0x09});
        record.write("home1234".getBytes());
        // The length is 21: the 20 data bytes plus the 0xFF manufacturer-specific type byte.
        record.write(msd.length + 1);
        record.write(0xFF);
        record.write(msd);
        BluetoothDevice bleDevice = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(bleDevice).setName("home1234");
        // The result has RSSI -60 and timestamp 0, and is returned by the shadow scanner once the
        // scan starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(bleDevice, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0));

        final List<Device> found = new ArrayList<>();
        DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.registerOnScanListener(new DeviceScanner.OnScanListener() {
            public void onScan(DeviceScanner s, Device device) { found.add(device); }
            public void onScanFinished(DeviceScanner s) { }
            public void onScanStarted(DeviceScanner s) { }
        });
        scanner.startBLEScan();
        // Idling for FLUSH_DELAY milliseconds lets the scanner's delayed flush deliver the device
        // to the listener.
        ShadowLooper.idleMainLooper(BluetoothScanner.FLUSH_DELAY, TimeUnit.MILLISECONDS);

        assertEquals(1, found.size());
        Device device = found.get(0);
        // The device's timer is cancelled so nothing it schedules runs after the test.
        device.mTimer.cancel();
        assertEquals("SMLm-c9", device.modelName);
        assertEquals("home1234", device.friendlyName);
        // The address comes from the reversed bytes in the manufacturer data, not from
        // 11:22:33:44:55:66; the uuid at 312 is the same address without colons.
        assertEquals("A4:C1:38:12:34:56", device.getBleAddress());
        assertEquals("A4C138123456", device.uuid);
        // The firmware bytes 2, 2, 10 are joined with dots into "2.2.10".
        assertEquals("2.2.10", DeviceUtils.getFirmwareVersion(device));
        // The 0x01 byte after the firmware is read back as power state 1 from the 0xFF structure's
        // data.
        assertEquals(1, ManufacturerSpecificData.getPowerState(AdvertisingPacket.from(device.scanRecord, (byte) 0xFF).data, 0));
        assertTrue(device.getController() instanceof MeshController);
    }
}
