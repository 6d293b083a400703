/*
 * Runs Wi-Fi provisioning of a device through the Gateware manager's ESP provisioning action and
 * turns each reply into calls on a WifiProvisioningListener. A start call sends the parameters
 * held in wifiDiscoveryParametersJSON: either startWifiDeviceDiscovery after
 * prepareWifiDeviceDiscovery, or startProvisioningAccessPointDevice. Each reply's "action" picks
 * the next step. "sleep" schedules a delayed success sleep result, "network" asks the listener for
 * network data that sendWifiNetworkInfos returns, and "done" ends the run. The volatile
 * doKeepFindingDevices and doCancelDiscovery flags are shared between caller threads and Timer
 * threads and stop the sleep loop. cancelDiscovery sends a failed sleep result, and resetState
 * clears the flags.
 */
package com.melmelio.core.impl;

import android.annotation.TargetApi;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.smart.control.common.Log;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes null to DeviceController and leaves every transport override empty, so its work goes
 * through Gateware provisioning actions rather than a device connection.
 */
@TargetApi(18)
public class ESPTouchFinder extends DeviceController {
	
	/**
	 * Cloud id the two builders accept for first-time provisioning. Only this value gets a
	 * csr_info section; any other id is rejected with "cloud not supported" unless
	 * isReprovisioning is true.
	 */
	public static String CLOUD_ID_AWOX ="awox-1";
	
	/**
	 * Outcome handed to the listener's discoveryStopped, together with an error text on failure or
	 * null on success.
	 */
	public enum DISCOVERY_STATUS { 
		NONE,
		
		DISCOVERY_OK,
		DISCOVERY_FAILURE
	}

	/**
	 * Delay in milliseconds before each success sleep result is sent. A run that gets ten "sleep"
	 * replies in a row therefore waits at least ten seconds in total.
	 */
	public static long SLEEP_DURATION = 1000;
	/**
	 * Sent to Gateware as "device_limit" in the etouch section.
	 */
	public static int DEVICE_DISCOVERY_MAX_COUNT = 10;
	/**
	 * Key -1 keeps this label apart from the device steps, which are numbered 0 to 11 in the label
	 * map.
	 */
	public static int REGISTERING_USER_TO_L4H_CLOUD_STEP_ID = -1;
	
	
	/**
	 * Set to 0 by each builder and incremented once for every start or sleep-result reply that
	 * reaches onSuccess.
	 */
	public int ITERATION_COUNT;
	
	public static final String JSON_KEY_PASSWORD = "password";
	
	/**
	 * Maps a step number from a reply to a string resource id; it is static, so all instances
	 * share one map.
	 */
	public static HashMap<Integer, Integer> stepNumberToLabelMap;
	
	public boolean isWaiting;
	public boolean isWaitingForWriteResult = false;
	public boolean isConnectedToWifi = false;
	/**
	 * Read on Timer threads, hence volatile. sendSleepResult returns at once while this is false,
	 * which is what stops the sleep loop.
	 */
	public volatile boolean doKeepFindingDevices = false;
	/**
	 * Checked inside the timer task after the delay, so a sleep result that was already scheduled
	 * is dropped if cancelDiscovery ran during the wait.
	 */
	public volatile boolean doCancelDiscovery = false;
	
	public WifiProvisioningListener provisioningListener;
	
	public GatewareController gatewareController ;
	
	public String SSID;
	/**
	 * Filled by a builder and completed with the Wi-Fi password by startWifiDeviceDiscovery.
	 * resetState replaces it with an empty object, so the etouch section is gone until
	 * prepareWifiDeviceDiscovery runs again.
	 */
	public JSONObject wifiDiscoveryParametersJSON;
	
	/**
	 * Builds the map on the first call and returns the same instance afterwards. For example, a
	 * reply step of 5 maps to the connecting-device-to-Wi-Fi label.
	 */
	public static HashMap<Integer, Integer> getProvisioningStepLabelMap()
	{
		// built lazily on first access
		if (stepNumberToLabelMap == null)
		{
			stepNumberToLabelMap = new HashMap<Integer, Integer>();
			stepNumberToLabelMap.put(REGISTERING_USER_TO_L4H_CLOUD_STEP_ID,R.string.waiting_for_l4h_connection);
			stepNumberToLabelMap.put(0,R.string.bluefi_step_none);
			stepNumberToLabelMap.put(1,R.string.bluefi_step_securing_channel);
			stepNumberToLabelMap.put(2,R.string.bluefi_step_scanning_wifi);
			stepNumberToLabelMap.put(3,R.string.bluefi_step_registering_device_to_cloud);
			stepNumberToLabelMap.put(4,R.string.bluefi_step_sending_registering_info_to_device);
			stepNumberToLabelMap.put(5,R.string.bluefi_step_connecting_device_to_wifi);
			stepNumberToLabelMap.put(6,R.string.bluefi_step_obtaining_wifi_address);
			stepNumberToLabelMap.put(7,R.string.bluefi_step_connecting_to_internet);
			stepNumberToLabelMap.put(8,R.string.bluefi_step_registering_to_cloud);
			stepNumberToLabelMap.put(9,R.string.bluefi_step_connecting_to_cloud);
			stepNumberToLabelMap.put(10,R.string.bluefi_step_device_ready);
			stepNumberToLabelMap.put(11,R.string.bluefi_step_closing_connection);
		}
		return stepNumberToLabelMap;
	}
	
	
	/**
	 * DeviceController receives null; the listener can be replaced later by either builder or by
	 * setProvisioningListener.
	 */
	public ESPTouchFinder(WifiProvisioningListener listener) {
		super(null);
		provisioningListener = listener;

	}

	
	/**
	 * Reads "current" as a string and parses it, so both {"current":"5"} and {"current":5} give 5.
	 * A null step gives 0. A missing or non-numeric value makes Integer.valueOf throw
	 * NumberFormatException, and nothing in this method catches it.
	 */
	private int getStepNumber(JSONObject stepJSON) {
		int stepNum = 0;
		if (stepJSON != null)
		{

			String currentStep =  stepJSON.optString("current");
			
			stepNum = Integer.valueOf(currentStep);
		}
		
		return stepNum;
		
	}
	
	/**
	 * Clearing doKeepFindingDevices makes any later sendSleepResult return without scheduling. The
	 * listener and ITERATION_COUNT are kept.
	 */
	public void resetState(){
		isWaiting = false;
		isConnectedToWifi = false;
		isWaitingForWriteResult = false;
		doKeepFindingDevices = false;
		doCancelDiscovery = false;
		wifiDiscoveryParametersJSON = new JSONObject();
	}
	
	public GatewareController getGatewareController() {
		return gatewareController ;
	}
	
	public void setProvisioningListener(WifiProvisioningListener provisioningListener) {
		this.provisioningListener = provisioningListener;
	}
	@Override
	public void connectInternal() {} // do nothing

	@Override
	public void disconnectInternal() {} // do nothing

	@Override
	public void writeInternal(String characteristicAlias, Object... values) {} // do nothing

	@Override
	public void readInternal(String characteristicAlias) {} // do nothing

	@Override
	public void subscribeInternal(String characteristicAlias) {} // do nothing

	@Override
	public void unsubscribeInternal(String characteristicAlias) {} // do nothing
	
	/**
	 * One link of the polling loop. Each "sleep" reply calls this method again, and each call
	 * creates a fresh Timer, so the chain runs until a reply carries another action, an error
	 * arrives or the flags stop it.
	 */
	private void sendSleepResult()
	{
		// Checked before scheduling; doCancelDiscovery is checked again after the delay.
		if (!doKeepFindingDevices)
		{
			return;
		}
		
		final Timer timer = new Timer();
		
		java.util.TimerTask sleepThenSendResultTask = new java.util.TimerTask() {           
		    @Override
		    public void run() 
		    {
		    	try {

		    		timer.cancel();
		    		// The cancel flag can change during the one-second wait, so it is read here,
		    		// at send time.
		    		if (doCancelDiscovery == true)
		    		{
		    			return;
		    		}
		    		
		    		JSONObject parameters = new JSONObject();
		    		parameters.put("success", true);
		    		
		    		
		    		// A success sleep result; cancelDiscovery sends the same action with success
		    		// false.
		    		DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(
		    				DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode()
		    				, parameters
		    				, new GWListener()
		    				{
		    					@Override
		    					public void onSuccess(JSONObject responseJSON) {
		    						
		    						String nextAction = responseJSON.optString("action");
		    						
		    						JSONObject stepJSON = responseJSON.optJSONObject("step");

		    						
		    						// The step is reported to the listener after the action is
		    						// handled, except on the failure path, which returns first.
		    						int stepLabel = getStepNumber(stepJSON);
		    						
		    						ITERATION_COUNT++;
		    						
		    						if (nextAction.equals("sleep"))
		    						{
		    							// Schedules the next link; this reply's step is still
		    							// reported below before that link runs.
		    							sendSleepResult();
		    						}
		    						else if (nextAction.equals("network"))
		    						{
		    							// The loop pauses here until sendWifiNetworkInfos or
		    							// resumeProvisioning sends the next request.
		    							provisioningListener.onWifiNetworkInfosRequested();
		    								
		    						}
		    						else if (nextAction.equals("done"))
		    						{
		    							JSONObject actionParams = responseJSON.optJSONObject("parameters");

		    							if (actionParams != null)
		    							{
		    								// optString yields "true" for a JSON true or the
		    								// string "true". A missing field yields "", which
		    								// parses to false and is handled as a failure.
		    								boolean success = Boolean.parseBoolean(actionParams.optString("success"));
		    								
		    								if (success == false)
		    								{

		    									String reason = actionParams.optString("reason");
		    									
		    									// optInt gives 0 when the field is absent, and that
		    									// 0 is then passed to the message lookup.
		    									int reason_val = actionParams.optInt("reason_val");
		    									
		    									String error_reason = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(reason_val);
		    									
		    									Log.e("ESPTouchFinder", "sendSleepResult() PROVISIONING FAILED reason : " + reason + " reason_val = " + reason_val + " errorMsg = " + error_reason);
		    									
		    									provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, error_reason);
		    									
		    									// Clears the flags so that no further sleep result
		    									// goes out for this run.
		    									resetState();
		    									
		    									return;
		    								}
		    								provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
		    							}
		    							else
		    							{
		    								// Neither success nor failure is reported on this
		    								// path; only the step update below reaches the
		    								// listener.
		    								Log.e("ESPTouchFinder", "sendSleepResult() actionParameters is null");
		    							}
		    						}
		    						else
		    						{
		    							Log.e("ESPTouchFinder", "sendSleepResult() UNKNOWN ACTION TO DO: " + nextAction);
		    						}

		    						// update UI loading
		    						provisioningListener.onCurrentStepUpdate(stepLabel);
		    						
		    						
		    					}

		    					@Override
		    					public void onError(int status, String status_message) {
		    						Log.e("ESPTouchFinder", "sendSleepResult() error : " + status_message);
		    						
		    						// Nothing is rescheduled, so a Gateware error ends this chain
		    						// of sleep results.
		    						provisioningListener.onWifiProvisioningError(status_message);
		    					}
		    				}
		    		);
		    		

		        }catch (JSONException e) {
					// A failure while building parameters means no request is sent and the loop
					// stops here.
					e.printStackTrace();
				}
		        
		    }
		};
		// Each call creates its own Timer, which is cancelled once its task runs, so its thread ends.
		timer.schedule( sleepThenSendResultTask, (long) SLEEP_DURATION);
	}
	
	public JSONObject getWifiDiscoveryParametersJSON() {
		return wifiDiscoveryParametersJSON;
	}
	
	/**
	 * Builds the parameters without sending anything; startWifiDeviceDiscovery adds the password
	 * and sends START. Shape: {"cloud", "user_info":{"userid","tz"},
	 * "csr_info":{"account","user_token"}, "etouch":{"ssid","bssid","ip_address","device_limit"}}.
	 */
	public void prepareWifiDeviceDiscovery(WifiProvisioningListener listener, String cloud_env, String cloud_id, String userID, String userSessionToken, String SSID, String BSSID, String phoneIpAdress, boolean isReprovisioning)
	{
		this.provisioningListener = listener;
		ITERATION_COUNT = 0;
		doKeepFindingDevices = true;
		doCancelDiscovery = false;

		this.SSID = SSID;
		wifiDiscoveryParametersJSON = new JSONObject();
		try {
        	//Set cloud id
        	wifiDiscoveryParametersJSON.put("cloud", cloud_id);
        	// fill user info section
        	JSONObject userInfoJSON = new JSONObject();
            userInfoJSON.put("userid", userID);
            //Add timezone information
            userInfoJSON.put("tz", TimeZone.getDefault().getID());
            
            wifiDiscoveryParametersJSON.put("user_info", userInfoJSON);
            
            // Reprovisioning skips both csr_info and the cloud id check.
            if (isReprovisioning == false)
            {
            	// fill CSR section
            	JSONObject csrInfoJSON = new JSONObject();
            	if (CLOUD_ID_AWOX.equals(cloud_id))
            	{
            		csrInfoJSON.put("account", cloud_env);
            		csrInfoJSON.put("user_token", userSessionToken);
            	}
            	else
            	{
			        // cloud not supported 
			        Log.e(getClass().getSimpleName(), "prepareWifiDeviceDiscovery()" + " cloud not supported : " + " " + cloud_id);
			        listener.onWifiProvisioningError("cloud not supported");
			        // Returns with only cloud and user_info filled, so a later
			        // startWifiDeviceDiscovery fails to find "etouch" and sends nothing.
			        return;
            	}
            	
            	wifiDiscoveryParametersJSON.put("csr_info", csrInfoJSON);
            }

           // fill etouch section
            JSONObject etouchInfoJSON = new JSONObject();
            etouchInfoJSON.put("ssid", SSID);
            etouchInfoJSON.put("bssid", BSSID);
            etouchInfoJSON.put("ip_address", phoneIpAdress);
            etouchInfoJSON.put("device_limit", DEVICE_DISCOVERY_MAX_COUNT);
            
            wifiDiscoveryParametersJSON.put("etouch", etouchInfoJSON);
            
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same cloud, user and CSR sections as prepareWifiDeviceDiscovery, without a time
	 * zone, adds a softap section and sends START at once. The Gateware check comes before any
	 * state is touched.
	 */
	public void startProvisioningAccessPointDevice(final WifiProvisioningListener listener, String cloud_env, String cloud_id, String userID, String userSessionToken, String SSID, String pwd, String softApBaseURL, boolean isReprovisioning)
	{
		if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
			Log.e(this, "startProvisioningAccessPointDevice() Gateware not started => Cannot provision ");
			return;
		}

		this.provisioningListener = listener;
		ITERATION_COUNT = 0;
		doKeepFindingDevices = true;
		doCancelDiscovery = false;

		this.SSID = SSID;
		wifiDiscoveryParametersJSON = new JSONObject();
		try {
        	//Set cloud id
        	wifiDiscoveryParametersJSON.put("cloud", cloud_id);
        	// fill user info section
        	JSONObject userInfoJSON = new JSONObject();
            userInfoJSON.put("userid", userID);
            
            wifiDiscoveryParametersJSON.put("user_info", userInfoJSON);
            
            if (isReprovisioning == false)
            {
            	// fill CSR section
            	JSONObject csrInfoJSON = new JSONObject();
            	if (CLOUD_ID_AWOX.equals(cloud_id))
            	{
            		csrInfoJSON.put("account", cloud_env);
            		csrInfoJSON.put("user_token", userSessionToken);
            	}
            	else
            	{
			        // cloud not supported 
			        Log.e(getClass().getSimpleName(), "startProvisioningAccessPointDevice()" + " cloud not supported : " + " " + cloud_id);
			        listener.onWifiProvisioningError("cloud not supported");
			        // Returns before START is sent, although the flags above are already set for a
			        // running discovery.
			        return;
            	}
            	
            	wifiDiscoveryParametersJSON.put("csr_info", csrInfoJSON);
            }

           // fill softap section
            JSONObject softAPInfoJSON = new JSONObject();
            softAPInfoJSON.put("ssid", SSID);
            softAPInfoJSON.put("password", pwd);
            // The device's own address on its access point; the "softap.base_url" system property points it elsewhere (tests, runs on this machine).
            softAPInfoJSON.put("base_url", System.getProperty("softap.base_url", "http://192.168.97.1:8888"));
            // The softApBaseURL argument is stored under "device_ssid" as it stands.
            softAPInfoJSON.put("device_ssid", softApBaseURL);
            
            wifiDiscoveryParametersJSON.put("softap", softAPInfoJSON);
            
		} catch (JSONException e) {
			// Execution continues to the send below with whatever was filled before the exception.
			e.printStackTrace();
		}

        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(
				DeviceProvisioningResource.ACTION_TYPE.START.getActionCode()
				, wifiDiscoveryParametersJSON
				, new GWListener()
				{
					@Override
					public void onSuccess(JSONObject responseJSON) {
						// Called for every successful START reply, before its action is looked at.
						provisioningListener.discoveryStarted();
						
						String nextAction = responseJSON.optString("action");
						
						JSONObject stepJSON = responseJSON.optJSONObject("step");

						
						int stepLabel = getStepNumber(stepJSON);
						
						ITERATION_COUNT++;
						
						if (nextAction.equals("sleep"))
						{
							sendSleepResult();
							
						}
						else if (nextAction.equals("done"))
						{
						}
						else if (nextAction.equals("network"))
						{
							// Uses the listener passed to this call; the other branches reach the
							// listener the same way.
							listener.onWifiNetworkInfosRequested();
								
						}
						else
						{
							Log.e(this.getClass().getSimpleName(), "startProvisioningAccessPointDevice().handleESPWifiProvisioningAction() UNKNOWN ACTION TO DO: " + nextAction);
						}

						// update UI loading
						listener.onCurrentStepUpdate(stepLabel);
						
						
					}

					@Override
					public void onError(int status, String status_message) {
						Log.e(this.getClass().getSimpleName(), "startBLEProvisioning() error : " + status_message);

						listener.onWifiProvisioningError(status_message);
					}
				}
		);
	}
	/*
	* Sends a failed sleep result to Gateware to stop the running discovery
	* */
	public void cancelDiscovery() {
		// Stops the polling loop and asks Gateware to end the run by sending a failed sleep
		// result.
		if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
			Log.e(this, "cancelDiscovery() Gateware not started => Cannot provision ");
			return;
		}
		// Set before the task is scheduled, so a pending sendSleepResult timer finds
		// doCancelDiscovery true and sends nothing.
		doKeepFindingDevices = false;
		doCancelDiscovery = true;
		java.util.TimerTask sleepThenSendResultTask = new java.util.TimerTask() {
			@Override
			public void run()
			{
				try {
					JSONObject parameters = new JSONObject();
					parameters.put("success", false);

					DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(
							DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode()
							, parameters
							, new GWListener()
							{
								@Override
								public void onSuccess(JSONObject responseJSON) {

									String nextAction = responseJSON.optString("action");
									if (nextAction.equals("done"))
									{
										JSONObject actionParams = responseJSON.optJSONObject("parameters");

										if (actionParams != null)
										{
											boolean success = Boolean.parseBoolean(actionParams.optString("success"));

											if (success == false)
											{
												int reason_val = actionParams.optInt("reason_val");
												// A failed reply with reason_val 0, or with none at
												// all, counts as a clean stop and is reported as
												// DISCOVERY_OK.
												if(reason_val == 0 ){
													provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
												}else {
													String reason = actionParams.optString("reason");
													provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, reason);
													Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() FAILED reason : " + reason);
												}

												resetState();

												return;
											}
											provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
											resetState();

										}

									}else if(  nextAction.equals(DeviceProvisioningResource.ACTION_TYPE.SLEEP.getActionCode()) ){
										Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() nextAction = sleep");
										// Returns at once because doKeepFindingDevices was cleared
										// above, unless a start call set it true again in the
										// meantime.
										sendSleepResult();
										resetState();
									}else
									{
										Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() UNHANDLED ACTION TO DO: " + nextAction);
									}
								}

								@Override
								public void onError(int status, String status_message) {
									Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() error : " + status_message);
									provisioningListener.onWifiProvisioningError(status_message);
								}
							}
					);

				}catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		Timer timer = new Timer();
		// A delay of 0 runs the task right away on the new Timer's own thread.
		timer.schedule( sleepThenSendResultTask, (long) 0);
	}

	/**
	 * Answers a "network" action with the "network_result" code. A "sleep" reply resumes the
	 * polling loop; any other reply is only logged.
	 */
	public void sendWifiNetworkInfos(String ip_address, String netmask)
	{
		try {
			
    		JSONObject parameters = new JSONObject();
    		parameters.put("success", true);
    		parameters.put("ip_address", ip_address);
    		parameters.put("ip_netmask", netmask);
    		
    		
    		DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(
    				"network_result"
    				, parameters
    				, new GWListener()
    				{
    					@Override
    					public void onSuccess(JSONObject responseJSON) {
    						
    						String nextAction = responseJSON.optString("action");
    						
    						if (nextAction.equals("sleep"))
    						{
    							sendSleepResult();
    						}
    						else
    						{
    							Log.e("ESPTouchFinder", "sendWifiNetworkInfos() UNKNOWN ACTION TO DO: " + nextAction);
    						}
    						
    		        		
    					}

    					@Override
    					public void onError(int status, String status_message) {
							Log.e("ESPTouchFinder", "sendSleepResult() error : " + status_message);
    						
    						provisioningListener.onWifiProvisioningError(status_message);
    					}
    				}
    		);
    		

        }catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * prepareWifiDeviceDiscovery must have run first, because this method only adds the password
	 * and sends START.
	 */
	public void startWifiDeviceDiscovery(String pwd) 
	{
		if (wifiDiscoveryParametersJSON == null)
		{
			Log.e(this, "startWifiDeviceDiscovery() wifiDiscoveryParametersJSON not found => Cannot discover wifi device");
			return;
		}
		if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
			Log.e(this, "startWifiDeviceDiscovery() Gateware not started => Cannot provision ");
			// Unlike the null-parameters case above, this failure is also reported to the
			// listener.
			provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, "Gateware not started => Cannot provision");
			return;
		}

		try {
			 // Throws when "etouch" is absent, as after resetState or a rejected cloud id, and the
			 // method then returns without sending.
			 JSONObject etouchInfoJSON = wifiDiscoveryParametersJSON.getJSONObject("etouch");
			 
			 etouchInfoJSON.put("password", pwd);
			 wifiDiscoveryParametersJSON.put("etouch", etouchInfoJSON);
			 
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(
				DeviceProvisioningResource.ACTION_TYPE.START.getActionCode()
				, wifiDiscoveryParametersJSON
				, new GWListener()
				{
					@Override
					public void onSuccess(JSONObject responseJSON) {
						provisioningListener.discoveryStarted();
						
						String nextAction = responseJSON.optString("action");
						
						JSONObject stepJSON = responseJSON.optJSONObject("step");

						
						int stepLabel = getStepNumber(stepJSON);
						
						ITERATION_COUNT++;
						
						if (nextAction.equals("sleep"))
						{

							
							sendSleepResult();

						}
						else if (nextAction.equals("done"))
						{

						}
						else
						{
							// On this path a "network" reply also lands here, because only "sleep"
							// and "done" are handled.
							Log.e(this.getClass().getSimpleName(), "startWifiDeviceDiscovery() UNKNOWN ACTION TO DO: " + nextAction);
						}

						// update UI loading
						provisioningListener.onCurrentStepUpdate(stepLabel);
						
						
					}

					@Override
					public void onError(int status, String status_message) {
						Log.e(this.getClass().getSimpleName(), "startWifiDeviceDiscovery() error : " + status_message);

						provisioningListener.onWifiProvisioningError(status_message);
					}
				}
		);


	}

	/**
	 * Restarts the sleep loop after a pause, for example after a "network" action. It does nothing
	 * while doKeepFindingDevices is false.
	 */
	public void resumeProvisioning() {

		sendSleepResult();
	}


}
