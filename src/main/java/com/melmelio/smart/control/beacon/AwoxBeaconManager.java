/*
 * Reacts to the beacon library's region-entry callback by scanning for a home-mesh device and
 * briefly connecting to it. When a mesh password is stored, didEnterRegion starts a
 * BeaconBluetoothScanner. On the first device whose manufacturer data passes the check, the scan
 * stops and a TelinkMeshController is opened, registered with this listener and connected.
 * onConnected releases it 500 ms later, and onDisconnected drops it. mController is the state
 * these share, holding at most the one controller in use.
 */
package com.melmelio.smart.control.beacon;

import android.content.Context;
import android.os.Handler;

import com.melmelio.core.DeviceController;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.smart.control.common.Log;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

public class AwoxBeaconManager implements BootstrapNotifier, DeviceController.DeviceListener {

    public Context mContext;
    /**
     * The controller of the current connection attempt, or null. It is set in onScan, and release
     * or onDisconnected clear it only when they are handed this same object.
     */
    public TelinkMeshController mController;

    public AwoxBeaconManager(Context context) {
        mContext = context;
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void didEnterRegion(final Region region) {
        // Nothing is scanned unless the stored credentials hold a mesh password.
        if(CredentialsUtils.getCredentials(mContext).get("MESH_PASSWORD")!= null) {
            new BeaconBluetoothScanner(mContext) {
                @Override
                public void onScan(Device device) {
                    // (byte) -1 is type 0xFF, the Bluetooth advertising type for
                    // manufacturer-specific data; the result is null when the record has none.
                    AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) -1);
                    // Only a 30-byte manufacturer block with bit 0x08 of byte 13 clear leads to a
                    // connection; any other device only stops the scan.
                    if (packet != null && (packet.length == 30 ) && (packet.data[13] & 0x08) == 0) {
                        // A controller left from an earlier entry is let go before it is replaced.
                        release(mController);
                        DeviceController controller = device.openController();
                        // A BluefiController is not used directly: the mesh controller it hands
                        // back is kept instead, and any other controller is cast to
                        // TelinkMeshController.
                        if (controller instanceof BluefiController) {
                            mController = ((BluefiController) controller).getMeshDeviceController();
                        } else {
                            mController = (TelinkMeshController) controller;
                        }

                        // The scan stops at the first device seen, so each region entry connects
                        // at most once.
                        stopScan();
                        if(mController != null) {
                            // Registering before connect lets onConnected and onDisconnected for
                            // this controller reach this class.
                            mController.registerDeviceListener(AwoxBeaconManager.this);
                            mController.connect();
                        } else {
                            Log.e(this, " controller is null for device "+device.modelName+" "+device.hardwareAddress);
                        }

                    } else {
                        Log.e(this, device.hardwareAddress+" is up to date !");
                        stopScan();
                    }
                }
            }.startScan();
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }

    @Override
    public void didExitRegion(Region region) {
        Log.e(this, "Left region "+region);
    }

    @Override
    public void onDisconnected(DeviceController controller, int... reasons) {
        Log.e(this, "Mesh network is on time !");
        // The attempt is over and the link already closed: only the controller that reports it is
        // let go, not a newer one.
        controller.unregisterDeviceListener(AwoxBeaconManager.this);
        if (controller == mController) {
            mController = null;
        }
    }

    @Override
    public void onChange(DeviceController controller, String path, Object... values) {

    }

    @Override
    public void onRead(DeviceController controller, String path, Object... values) {

    }

    @Override
    public void onWrite(DeviceController controller, String path, Object... values) {
        Log.e(this, "write "+path);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onConnected(final DeviceController controller) {
        // new Handler() binds to the looper of the thread calling onConnected; the link is held
        // open 500 ms and then released.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                release(controller);
            }
        }, 500);
    }

    /**
     * Unregisters this listener from the controller, disconnects it, and forgets it when it is
     * mController. The listener goes first, so the disconnection is not reported back here.
     */
    private void release(DeviceController controller) {
        if (controller == null) {
            return;
        }
        if (controller == mController) {
            mController = null;
        }
        controller.unregisterDeviceListener(AwoxBeaconManager.this);
        controller.disconnect();
    }
}
