/*
 * TimerTask that waits for an L4H cloud connection, then unprovisions the device, deletes it from
 * the database and from DeviceManager, and closes the settings activity. Each run increments the
 * activity's try counter. Without a connection it retries on a new Timer after
 * DURATION_BETWEEN_TRY ms, and after MAX_RETRY_COUNT tries it shows an alert instead.
 */
package com.melmelio.smart.control;

import android.support.v7.app.AlertDialog;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.gateware.GatewareManager;

import java.util.Timer;
import java.util.TimerTask;

public class L4HUnprovisioner extends TimerTask {

	public GatewareControllerInterface deviceController;
	public Device device;
	public DeviceSettingsActivity activity;
	public static int DURATION_BETWEEN_TRY = 1000;
	public static int MAX_RETRY_COUNT = 10;
	
	public L4HUnprovisioner(GatewareControllerInterface deviceController, DeviceSettingsActivity parentActivity) {
		super();
		this.deviceController = deviceController;
		this.device = deviceController.getDevice();
		this.activity = parentActivity;
	}
	
	@Override
	public void run() {
		
		// The count is kept in the activity, so it carries across the new instance created for
		// each retry.
		activity.setUnprovisionTryCount(activity.getUnprovisionTryCount() + 1);
		
		GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
		
		if (gatewareManager != null && gatewareManager.isL4HCloudConnected()) {
			deviceController.unprovision(activity);
			// For mesh devices, any delayed mesh operation pending for the uuid is also removed.
			if (DeviceUtils.isMeshDevice(device)) {
				DelayedMeshOperationManager.removeOperation(activity.getApplicationContext(), device.uuid);
			}
			DevicesDbHelper.removeDevice(activity.getDbHelper(), device);
			DeviceManager.getInstance().remove(device, true);
			activity.finish();
		}
		
		else if (activity.getUnprovisionTryCount() >= MAX_RETRY_COUNT) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
					.setMessage(activity.getApplicationContext().getString(R.string.unprovision_cloud_not_connected))
					.setPositiveButton(android.R.string.ok, null)
					.show();
					// Reset on the UI thread after the alert is shown, so a later unprovision
					// attempt starts again from zero.
					activity.setUnprovisionTryCount(0);
				}
			});
		}
		else
		{
			// With the defaults, tries 1 to 9 each wait 1000 ms and try 10 shows the alert. The
			// finally block stops each single-use Timer's thread even if the run throws.
			final L4HUnprovisioner unprovisioner = new L4HUnprovisioner(deviceController, activity);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						unprovisioner.run();
					} finally {
						timer.cancel();
					}
				}
			}, DURATION_BETWEEN_TRY);
		}
		
	}

}
