/*
 * One-shot TimerTask that, when run, ensures the current Parse user is provisioned on L4H and
 * connected to the L4H cloud through the Gateware manager, and reports the result to an optional
 * listener. schedule sets the scanner's has-checked-provision flag before queuing the task, and
 * cancel and several failure paths clear it again. A failed cloud connect queues a new checker on
 * the same Timer, because a TimerTask instance cannot be scheduled twice.
 */
package com.melmelio.smart.control;

import app.feature.CommonHelper;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class L4HConnectionChecker extends TimerTask {

	public Timer taskTimer;
	public String cloudAccountType;
	/**
	 * Delay in milliseconds before a new check when a cloud connect fails.
	 */
	public static int DELAY_BETWEEN_CHECK = 5000;
	public L4HConnectionListener listener;
	
	public L4HConnectionChecker(String cloudAccountType, Timer taskTimer) {
		super();
		this.cloudAccountType = cloudAccountType;
		this.taskTimer = taskTimer;
	}
	
	public L4HConnectionChecker(String cloudAccountType, Timer taskTimer, L4HConnectionListener listener) {
		super();
		this.cloudAccountType = cloudAccountType;
		this.taskTimer = taskTimer;
		this.listener = listener;
	}

	@Override
	public boolean cancel() {
		// Clears the flag that schedule set, so a later check can be started.
		DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
		return super.cancel();
	}

	@Override
	public void run() {
		GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
		// Without a started Gateware manager, the run ends without telling the listener anything.
		if (gatewareManager == null) {
			Log.e(L4HConnectionChecker.class.getName(), "Cannot provision or connect user on L4H => gateware is null");
			return;
		}
		
		if (!gatewareManager.isStarted()) {
			Log.e(L4HConnectionChecker.class.getName(), "Cannot provision or connect user on L4H => gateware is not started");
			return;
		}
		
		if (ParseUser.getCurrentUser() == null) {
			Log.e(L4HConnectionChecker.class.getName(), "Cannot check L4H connection => Parse user is null");
			DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
			return;
		}
		
		// The session token of the current Parse user is sent with both the provisioning request
		// and the connect request.
		final String sessionToken = ParseUser.getCurrentUser().getSessionToken();
		
		// Provisioning and connect are both started in the same run, and the connect below does
		// not wait for the provisioning callback.
		if (!gatewareManager.isL4HProvisioned()) {
			gatewareManager.handleL4HProvisioningAction(sessionToken, cloudAccountType, new GWListener() {

				@Override
				public void onSuccess(JSONObject response) {
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					Log.e(getClass().getName(), CommonHelper.concatStrings("provisionL4H() MQTT ERROR : ", errorMsg));
					DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
				}
			});
		}
		
		// If already connected, success is reported at once; otherwise the listener hears from the
		// connect callback.
		if (!gatewareManager.isL4HCloudConnected()) {
			gatewareManager.handleL4HCloudConnectAction(sessionToken, cloudAccountType, new GWListener() {
				
				@Override
				public void onSuccess(JSONObject response) {
					if (listener != null) {
						listener.onConnectedToL4H();
					}
				}
				
				@Override
				public void onError(int errorCode, String errorMsg) {
					Log.e(getClass().getName(), CommonHelper.concatStrings("handleL4HCloudConnectAction () L4H CLOUD CONNECT ERROR  : ", errorMsg));
					if (listener != null) {
						listener.onL4HConnectionError(errorMsg);
					}
					DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false); // reschedule a check
					// A connect error schedules a fresh checker on the same Timer after 5000 ms. This
					// repeats for as long as errors continue.
					try {
						new L4HConnectionChecker(cloudAccountType, taskTimer, listener).schedule(taskTimer, DELAY_BETWEEN_CHECK);
					} catch (IllegalStateException e) {
						// the owner cancelled the timer (onPause): no retry, a later check may be scheduled
						DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
					}
				}
			});
		}
		else {
			if (listener != null) {
				listener.onConnectedToL4H();
			}
		}
	}
	
	/**
	 * Call once per instance. The flag is set before queuing, so a cancelled Timer throws
	 * IllegalStateException while the flag is still true, and the connect error handler above
	 * resets it.
	 */
	public void schedule(Timer taskTimer, int delayInMilliseconds) {
		DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(true);
		taskTimer.schedule(this, delayInMilliseconds);
	}
}
