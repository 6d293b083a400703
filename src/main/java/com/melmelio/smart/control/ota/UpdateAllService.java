/*
 * Updates a list of devices one at a time by starting MeshOTAService or RevogiService for each
 * device and waiting for its completed or aborted broadcast. mCount is the cursor into mDevices.
 * mService holds the intent of the running update so that it can be stopped before the next one
 * starts or when this service is destroyed. The start and finish of the whole run are broadcast on
 * FILTER under NOTIF_PROGRESS.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateAllService extends Service {

    public static final String FILTER = UpdateAllService.class.getName();
    public static final String EXTRA_DEVICES = "DEVICES";

    public static final String NOTIF_PROGRESS = "PROGRESS";
    public static final String PROGRESS_STARTED = "PROGRESS_STARTED";
    public static final String PROGRESS_FINISHED = "PROGRESS_FINISHED";

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int notifCode = intent.getIntExtra("STATE", 0);
            // Both services use the same values for completed and aborted, so one check covers
            // broadcasts from either filter; the next update begins 2000 ms later whatever the
            // outcome.
            if (notifCode == MeshOTAService.PROGRESS_COMPLETED || notifCode == MeshOTAService.PROGRESS_ABORTED) {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The wait runs on mTimer's thread; the next update starts on the main
                        // thread through mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startNextUpdate();
                            }
                        });
                    }
                };
                mTimer.schedule(task, 2000);
            }
        }
    };

    private final Handler mHandler = new Handler();
    private final Timer mTimer = new Timer();
    public List<Device> mDevices;
    public Intent mService;
    public int mCount;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notif = new Intent(FILTER);
        notif.putExtra(NOTIF_PROGRESS, PROGRESS_STARTED);
        sendBroadcast(notif);

        // One receiver is registered for each service's action.
        registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
        registerReceiver(mReceiver, new IntentFilter(RevogiService.FILTER));
        mCount = 0;
        mDevices = intent.getParcelableArrayListExtra(EXTRA_DEVICES);
        startNextUpdate();

        return START_NOT_STICKY;
    }

    /**
     * Returns the first scanned device at or after mCount and moves mCount to it; unscanned
     * devices are passed over, and null means the list is exhausted.
     */
    private Device getNextAvailableDevice() {
        for (int i = mCount; i < mDevices.size(); i++) {
            Device device = mDevices.get(i);
            if (device.isScanned()) {
                mCount = i;
                return device;
            }
        }
        return null;
    }

    private void startNextUpdate() {
        // Stops the previous update's service, whose onDestroy disconnects its controller.
        if (mService != null)
            stopService(mService);
        Device nextDevice = getNextAvailableDevice();
        if (nextDevice == null) {
            // Over
            Intent notif = new Intent(FILTER);
            notif.putExtra(NOTIF_PROGRESS, PROGRESS_FINISHED);
            sendBroadcast(notif);
            stopSelf();
        } else {
            // Mesh and RCU devices go to MeshOTAService and plugs go to RevogiService; any other
            // device is skipped by advancing mCount and recursing.
            if (!DeviceUtils.isMeshDevice(nextDevice) && !DeviceUtils.isRCUDevice(nextDevice))
            {
                if (DeviceUtils.isPlug(nextDevice.modelName))
                    mService = new Intent(this, RevogiService.class);
                else {
                    mService = null;
                    mCount++;
                    startNextUpdate();
                    return;
                }
            }
            else
                mService = new Intent(this, MeshOTAService.class);

            FirmwareInfo firmware = FirmwareInfo.get(this, nextDevice);
            // The extra keys from MeshOTAService are the same strings that RevogiService reads.
            mService.putExtra(MeshOTAService.EXTRA_DEVICE, nextDevice);
            // Mesh devices always get -1, so MeshOTAService looks up the image from device data;
            // other devices get the FirmwareInfo resource id, or -1 if none is found.
            mService.putExtra(MeshOTAService.EXTRA_FILE_RES_ID, !DeviceUtils.isMeshDevice(nextDevice) && firmware != null ? firmware.resId : -1);
            startService(mService);
            // Moves past the device just started, so the next search begins after it.
            mCount++;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops listening, drops the pending 2000 ms wait and any posted start, and stops the
        // running update.
        unregisterReceiver(mReceiver);
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        if (mService != null)
            stopService(mService);
    }

    @Override
    public
    @Nullable
    IBinder onBind(Intent intent) {
        return null;
    }
}
