package com.melmelio.smart.control.switches;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ShadowGatewareManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.AwoxSwitch;

/**
 * A smart switch opened from the switches list: its pairing tab writes the lights it drives to the switch, and save
 * keeps them there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGatewareManager.class, instrumentedPackages = {"com.melmelio.gateware", "com.melmelio.jawGateware"})
public class SwitchSettingsActivityTest {

    private static final String MAC = "A4:C1:38:00:00:20";
    private static final String LIGHT = "A4:C1:38:00:00:21";
    private final AwoxSwitch awoxSwitch = new AwoxSwitch();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothManagerCompat.mBluetoothAdapter = null;
        BluetoothLeScannerCompat.sInstance = null;
        BluetoothGattManager.sInstance = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
        shadowOf(BluetoothManagerCompat.getAdapter(app)).setEnabled(true);
    }

    @Test
    public void checkingALightWritesItsAddressToTheSwitchAndSaveKeepsIt() {
        ContentValues light = new ContentValues();
        light.put("uuid", HardwareUtils.getUuid(LIGHT));
        light.put("friendlyName", "Bulb");
        light.put("modelName", "SML-c9");
        light.put("displayName", "Hall light");
        light.put("room", "Hall");
        light.put("macAddress", LIGHT);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("devices", light);
        Device device = new Device(HardwareUtils.getUuid(MAC), "SMS-M", "SMS-M", MAC, null, -60, null, null);
        awoxSwitch.attach(((BluetoothDeviceController) DeviceManager.getInstance().getController(device, false)).getBluetoothDevice());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwitchSettingsActivity.class).putExtra("device", device);
        SwitchSettingsActivity activity = Robolectric.buildActivity(SwitchSettingsActivity.class, intent).setup().get();
        shadowOf(awoxSwitch.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Rows: the description, the room, the light
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        byte[] group = new byte[48];
        System.arraycopy(HardwareUtils.getAddress(LIGHT), 0, group, 0, 6);
        assertArrayEquals(group, awoxSwitch.values.get(AwoxSwitch.characteristic(1)));

        shadowOf(activity).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The save command goes out WRITE_DELAY after the confirmation; its write closes the screen
        ShadowLooper.idleMainLooper(SwitchSettingsActivity.WRITE_DELAY, TimeUnit.MILLISECONDS);
        assertArrayEquals(group, awoxSwitch.saved.get(AwoxSwitch.characteristic(1)));
        assertTrue(activity.isFinishing());
    }
}
