/*
 * Turns the beacon library's non-beacon LE scan results into Device objects for the home mesh.
 * startScan installs this object as the BeaconManager's non-beacon callback after DELAY ms, on the
 * main thread. Each advertisement then arrives in onScan(BluetoothDevice, int, byte[]), which
 * reads the local name and the product id. Only devices whose name equals the stored home mesh
 * name and that are not switches are passed on, through onScan(Device). stopScan cancels a pending
 * install and removes the callback.
 */
package com.melmelio.smart.control.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.common.model.Scanner;

import java.io.UnsupportedEncodingException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BeaconBluetoothScanner implements Scanner<Device>, NonBeaconLeScanCallback {


    public static final String TAG = "BeaconBluetoothScanner";
    public static final long DELAY = 3000;
    /**
     * Bound to the main looper, so the callback is installed on the main thread whatever thread
     * calls startScan.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    public String mHomeMeshNetworkName;
    public BeaconManager mBaconManager;

    public BeaconBluetoothScanner(Context context) {
        // Read once here; a mesh name changed later is not seen by this scanner.
        mHomeMeshNetworkName = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", "");
        mBaconManager = BeaconManager.getInstanceForApplication(context);
    }

    @Override
    public boolean startScan() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBaconManager.setNonBeaconLeScanCallback(BeaconBluetoothScanner.this);
            }
        }, DELAY);
        // Returns false regardless; scanning only begins once the delayed task runs.
        return false;
    }

    @Override
    public boolean stopScan() {
        // Dropping every pending message matters when stop comes within DELAY of start: otherwise
        // the callback would still be installed afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mBaconManager.setNonBeaconLeScanCallback(null);
        return false;
    }


    /**
     * The product id gives the model name and the mesh id is read from the same scan record; the
     * fifth Device argument is passed as null.
     */
    private Device createDevice(byte[] football, byte[] scanRecord, String networkName, String address, String uuid, int rssi) {
        return new Device(uuid, networkName, Device.getModelNameFromProductId(football), address, null, rssi, scanRecord, football, AdvertisingPacket.getMeshId(scanRecord));
    }

    @Override
    public void onNonBeaconLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        onScan(device, rssi, scanRecord);
    }

    public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        // Stays two zero bytes when there is no manufacturer-specific data or the record is null.
        byte[] productId = new byte[2];
        String networkName = null;
        if (scanRecord != null) {

            AdvertisingPacket manufacturerSpecificData = AdvertisingPacket.from(scanRecord, (byte) -1);

            // Type 9 is the Bluetooth complete local name, decoded below as UTF-8.
            AdvertisingPacket btName = AdvertisingPacket.from(scanRecord, (byte) 9);
            byte[] btNameData = btName != null ? btName.data : null;
            if (btNameData != null) {
                try {
                    networkName = new String(btNameData, "UTF-8");
                } catch (UnsupportedEncodingException ue) {
                }
            }

            if (manufacturerSpecificData != null) {
                productId = ManufacturerSpecificData.getProductId(manufacturerSpecificData.data, new byte[]{0, 0});
            }
        }

        if (networkName == null) {
            // Advertisements without a name are dropped before any Device is built.
            return;
        }
        // Check against the home network name
        if(networkName.equals(mHomeMeshNetworkName)) {
            String address = device.getAddress();
            Device deviceM = createDevice(productId, scanRecord, networkName, address, HardwareUtils.getUuid(address), rssi);
            // Switch devices are filtered out and never reach onScan(Device).
            if (!DeviceUtils.isSwitch(deviceM)) {
                onScan(deviceM);
            }
        }
    }

}
