/*
 * Drives Wi-Fi provisioning of a device through a gateware layer and hands plain device I/O to a
 * GatewareController built for the same device, so that reads, writes, connection status,
 * unprovisioning and listener registration all come from it. Provisioning starts once credentials
 * are stored: completeWifiProvisioning sends a START action and each reply names the next "action"
 * and a "step" number. On "sleep" it waits SLEEP_DURATION ms on a Timer, sends SLEEP_RESULT and
 * repeats until a reply says "done", whose parameters decide between reporting an error and
 * marking the device provisioned. The listener, ITERATION_COUNT and the flags are fields shared
 * between the caller's thread, gateware callbacks and Timer threads.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;
import android.os.Build;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ESPTouchController extends DeviceController implements GatewareControllerInterface, GatewareControllable
{
    public Device         device;
	public GatewareController gatewareController;
	public boolean            isProvisioned              = false;
	public WifiProvisioningListener listener;
    public boolean            isWaitingForWriteResult    = false;
    public boolean isWaiting;
    public boolean            isWifiListRunning          = false;
    public boolean            isWifiSetPending           = false;
    public boolean            isConnectedToWifi          = false;
    public boolean            doKeepRequestingWifiList   = false;
    public boolean            doCancelWifiSet            = false;
    public String             SSID;
    public JSONObject         provisioningCredentialsJSON;
	/**
	 * Static, so one value sets the wait before every SLEEP_RESULT in all instances; in
	 * milliseconds, as passed to Timer.schedule.
	 */
	public static long		   SLEEP_DURATION = 1000;
	/**
	 * Set to 0 when provisioning starts and raised by one for each successful reply to START or
	 * SLEEP_RESULT.
	 */
	public int 			   ITERATION_COUNT;

	/**
	 * Registers itself as the device's controller, then builds the GatewareController that most of
	 * the methods below hand their work to.
	 */
	public ESPTouchController(Device device) {
		super(device);
		this.device = device;
		device.setmController(this);
		this.gatewareController = new GatewareController(device);
	}

	@Override
	public Device getMasterBridgeDevice() {
		// This controller has no master bridge device.
		return null;
	}

	@Override
	public boolean isConnected() {
		return gatewareController.isConnected();
	}

	@Override
	public void connectInternal() {
		/* do nothing */
	}

	@Override
	public void disconnectInternal() {
		/* do nothing */
	}

	@Override
	public void unprovision(L4HUnprovisioningListener listener) {
		gatewareController.unprovision(listener);
	}

	@Override
	public void subscribeInternal(String routePath) {
		/* do nothing */
	}

	@Override
	public void unsubscribeInternal(String routePath) {
	 /* do nothing */
	}

	@Override
	public void readInternal(String routePath) {
		gatewareController.readInternal(routePath);
	}

	@Override
	public void writeInternal(String routePath, Object... args) {
		gatewareController.writeInternal(routePath,args);
	}

	@Override
	public Device getDevice() {
		return device;
	}

	/**
	 * The device is fixed by the constructor; this setter leaves it unchanged.
	 */
	public void setDevice(Device device) {}

	@Override
	public GatewareController getGatewareController() {
		return gatewareController;
	}

	/**
	 * Leaves the controller built in the constructor in place.
	 */
	@Override
	public void setGatewareController(GatewareController gatewareController) {}

	@Override
	public void registerDeviceListener(DeviceListener deviceListener) {
		super.registerDeviceListener(deviceListener);
		// Registered in both places so the listener gets events from this controller and from the
		// gateware controller.
		gatewareController.registerDeviceListener(deviceListener);
	}

	@Override
	public void unregisterDeviceListener(DeviceListener deviceListener) {
		super.unregisterDeviceListener(deviceListener);
		gatewareController.unregisterDeviceListener(deviceListener);
	}

	public boolean isProvisioned() {
		return isProvisioned;
	}

	@Override
	public void resetProvisioningListener() {
		// Later step and result callbacks check the field for null, so they go quiet after this;
		// START's error callback still uses the listener captured when the call began.
		this.listener = null;
	}

    public boolean isWifiSetPending() {
        return isWifiSetPending;
    }

	public boolean isWifiListRunning() {
		return isWifiListRunning;
	}

	public void setIsProvisioned(boolean isProvisioned) {
		this.isProvisioned = isProvisioned;
	}

	@Override
	public boolean isWifiConnected()
	{
		return gatewareController.isConnected();
	}

	public void setListener(WifiProvisioningListener listener) {
		this.listener = listener;
	}

	public L4HLANResource getProvisioningInfo() {
        // The cast throws ClassCastException if the gateware device is another IGWDevice
        // implementation.
        return ((GWDevice) gatewareController.getGatewareDevice()).getProvisioningInfo();
	}

    @Override
    public void setGatewareDevice(IGWDevice GWDevice) {
        gatewareController.setGatewareDevice(GWDevice);
        // The listener hears of reachability only if the device is reachable when it is set; later
        // changes are not reported here.
        if (listener != null && GWDevice.isReachable()) {
            listener.onDeviceReachable();
        }
    }

    public boolean shouldIgnoreDevice()
    {
        // True only when both the fixed address and the "local" route path match; calling equals
        // on the literals gives false, not an exception, for a null address or path.
        return ("192.168.97.1".equals(gatewareController.getGatewareDevice().getIpAddress())
                && "local".equals(gatewareController.getGatewareDevice().getRoutePath()));
    }

    public void setProvisioningCredentialsJSON(JSONObject provisioningCredentialsJSON)
    {
        this.provisioningCredentialsJSON = provisioningCredentialsJSON;
        // The credentials object must not be null here. optJSONObject gives null when "etouch" is
        // absent or not an object, and SSID then keeps its earlier value.
        JSONObject etouchJSONInfos = provisioningCredentialsJSON.optJSONObject("etouch");
        if (etouchJSONInfos != null)
        {
            this.SSID = etouchJSONInfos.optString("ssid");
        }
    }

    public JSONObject getProvisioningCredentialsJSON()
    {
        return provisioningCredentialsJSON;
    }

    @Override
    public void completeWifiProvisioning(final WifiProvisioningListener listener)
    {
        // The listener argument is used directly here and must not be null.
        if (provisioningCredentialsJSON == null)
        {
            Log.e(ESPTouchController.class.getName(),"completeWifiProvisioning() Cannot complete provisioning because provisioning credentials JSON is null ");
            listener.onWifiProvisioningError("Missing provisioning credentials infos");
            return;
        }

        L4HLANResource l4HLANResource = getProvisioningInfo();
        // Stored before the request so later step and result callbacks reach it.
        this.listener = listener;
        this.ITERATION_COUNT = 0;
        doKeepRequestingWifiList = true;
        doCancelWifiSet = false;

        // send command to write AWOXCONFIG to Gateware
        JSONObject payloadObj = new JSONObject();
        // A missing "cloud" or "user_info" throws here; the error is reported to the listener
        // and START is not sent.
        try
        {
            payloadObj.put("cloud", provisioningCredentialsJSON.getString("cloud"));
            // "csr_info" is optional and is copied only when it is a JSON object.
            JSONObject csrInfoJSONObject = provisioningCredentialsJSON.optJSONObject("csr_info");
            if (csrInfoJSONObject != null)
            {
                payloadObj.put("csr_info", csrInfoJSONObject);
            }
            payloadObj.put("user_info", provisioningCredentialsJSON.getJSONObject("user_info"));

            // "awoxconfig" is sent only when the gateware device carries provisioning info.
            if (l4HLANResource != null)
            {
                JSONObject awoxConfigJSON = new JSONObject();
                awoxConfigJSON.put("device_info", l4HLANResource.blob);
                payloadObj.put("awoxconfig", awoxConfigJSON);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            listener.onWifiProvisioningError("Missing provisioning credentials infos");
            return;
        }

        // The reply's "action" and "step" go to handleOnSuccessProvisioningAction, which may start
        // the sleep cycle.
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager()
                .handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(), payloadObj, new GWListener()
        {

            @Override
            public void onSuccess(JSONObject payloadObj) {
                handleOnSuccessProvisioningAction(payloadObj);
            }

            @Override
            public void onError(int errorCode, String s)
            {
                Log.e(getClass().getSimpleName(),"completeWifiProvisioning().handleESPWifiProvisioningAction() error : "+s);
                // Reports the error without resetState, so the flags keep their values.
                listener.onWifiProvisioningError(s);
            }

        });

    }

	private void handleOnSuccessProvisioningAction(JSONObject payloadObj)
	{
		// optString gives "" when "action" is missing, so the equals checks below cannot throw and
		// "" lands in the unknown-action branch.
		String nextAction = payloadObj.optString("action");
		JSONObject stepJSONObject = payloadObj.optJSONObject("step");

		int stepLabel = getStepNumber(stepJSONObject);
		ITERATION_COUNT ++;

		// A "done" reply to START only updates the step; success parameters are read only from
		// SLEEP_RESULT replies.
		if (nextAction.equals("sleep"))
		{
			sendSleepResult();
		}
		else if (nextAction.equals("done"))
		{
			// nothing to do
		}
		else
		{
			Log.e(ESPTouchController.class.getSimpleName(), "handleOnSuccessProvisioningAction() UNKNOWN ACTION TO DO: " + nextAction);
		}

		// Uses the listener assigned in completeWifiProvisioning before the START request was
		// sent, unless it has been reset since.
		if (listener != null)
		{
			listener.onCurrentStepUpdate(stepLabel);
		}
	}

	private void sendSleepResult()
	{
		// A new Timer, with its own thread, is made for each sleep cycle.
		final Timer sendSleepResultTimer = new Timer();
		TimerTask sendSleepResultCallback = new TimerTask()
		{
			@Override
			public void run()
			{
				// Cancelling first lets this task finish but ends the timer's thread, so finished
				// cycles leave no idle thread behind.
				sendSleepResultTimer.cancel();
				try 
				{
					JSONObject payloadObj = new JSONObject();
					payloadObj.put("success", true);

					// Tells the gateware the sleep succeeded; the reply chooses between another
					// sleep and the final result.
					DeviceScanner.getInstance().getGatewareScanner().getGatewareManager()
							.handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), payloadObj, new GWListener()
					{

						@Override
						public void onSuccess(JSONObject payloadObj) 
						{
							String nextAction = payloadObj.optString("action");
							JSONObject stepJSONObject = payloadObj.optJSONObject("step");
							
							int stepLabel = getStepNumber(stepJSONObject);
							ITERATION_COUNT ++;
							
							if (nextAction.equals("sleep"))
							{
								// Another "sleep" starts a new timer, so the cycle repeats until a
								// reply carries another action or an error.
								sendSleepResult();
							}
							else if (nextAction.equals("done")) 
							{
								// A "done" reply without "parameters" only updates the step;
								// isProvisioned stays unchanged.
								JSONObject parametersJSONObject = payloadObj.optJSONObject("parameters");
								if (parametersJSONObject != null) 
								{
									// Read as a string, so a JSON true or "true" gives true, while
									// a missing key or any other text gives false.
									boolean success = Boolean.parseBoolean(parametersJSONObject.optString("success"));
									if (!success) 
									{
										String reason = parametersJSONObject.optString("reason");
										// optInt gives 0 when "reason_val" is missing; that value
										// is still looked up for a message.
										int reasonValue = parametersJSONObject.optInt("reason_val");

                                        ControllerConstants controllerConstants = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
										String errorMsg = controllerConstants.getProvisioningErrorMessage(reasonValue);

										Log.e(ESPTouchController.class.getSimpleName(), "sendSleepResult() PROVISIONING FAILED reason : " + reason + " reason_val = " + reasonValue +  " errorMsg = " + errorMsg);

										if (listener != null) {
											listener.onWifiProvisioningError(errorMsg);
										}
										// resetState replaces the credentials with an empty
										// object, so a later completeWifiProvisioning without new
										// credentials passes the null check but fails on
										// getString("cloud") and reports "Missing provisioning
										// credentials infos".
										resetState();
										// Returning here skips the step update below.
										return;
									}
									else
									{
										// The "mac" value is passed on as the BSSID, beside the
										// SSID taken from the "etouch" credentials.
										String bssidStr = parametersJSONObject.optString("mac");
										isProvisioned = true;
										if (listener != null)
										{
											listener.onConnectionToWifiNetwork(SSID, bssidStr);
										}
									}
								}
							}
							else {
								Log.e(ESPTouchController.class.getSimpleName(), "sendSleepResult() UNKNOWN ACTION TO DO: " + nextAction);
							}

							if (listener != null) 
							{
								listener.onCurrentStepUpdate(stepLabel);
							}
						}

						@Override
						public void onError(int errorCode, String s) 
						{
							Log.e(ESPTouchController.class.getSimpleName(), "sendSleepResult() error : " + s);
							if (listener != null) 
							{
								listener.onWifiProvisioningError(s);
							}
						}
					});

				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		};

		sendSleepResultTimer.schedule(sendSleepResultCallback, SLEEP_DURATION);
	}

    /**
     * Leaves the listener, SSID and ITERATION_COUNT as they are.
     */
    public void resetState()
    {
        isWaitingForWriteResult = false;
        isWaiting = false;
        isWifiListRunning = false;
        isWifiSetPending = false;
        doKeepRequestingWifiList = false;
        doCancelWifiSet = false;
        isConnectedToWifi = false;
        provisioningCredentialsJSON = new JSONObject();
        isProvisioned = false;
    }

    private int getStepNumber(JSONObject stepJSONObject)
    {
        // Step 0 is reported when a reply has no "step" object.
        int stepLabel = 0;
        if (stepJSONObject != null)
        {
            // For {"current":"3"} or {"current":3} optString gives "3" and the step is 3; a
            // missing "current" gives "" and Integer.valueOf throws NumberFormatException.
            stepLabel = Integer.valueOf(stepJSONObject.optString("current"));
        }
        return stepLabel;
    }

    private void sendSuccessNoToGateware()
    {
        JSONObject payloadObj = new JSONObject();
        try {
            // Putting a boolean under a fixed key does not throw in practice; the catch only
            // satisfies the checked exception.
            payloadObj.put("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // READ_RESULT with success false; a successful reply is ignored.
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager()
                .handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT.getActionCode(), payloadObj, new GWListener()
        {

            @Override
            public void onSuccess(JSONObject payloadObj) {
            }

            @Override
            public void onError(int errorCode, String s)
            {
                Log.e(getClass().getSimpleName(), "sendSuccessNoToGateware() onError() s = " + s);
            }
        });
    }

    public void cancelWifiSet()
    {
        // The flag is set before the request; completeWifiProvisioning sets it back to false.
        doCancelWifiSet = true;
        sendSuccessNoToGateware();
    }

}
