/*
 * Relays BLE Wi-Fi provisioning between a gateware manager and a device's GATT characteristics,
 * and routes property reads and writes over a mesh controller, BLE or Wi-Fi. A START (or WIFI_SET)
 * action is sent to the gateware, and each answer names the next action. "write" is base64-decoded
 * and written to the write characteristic. The write callback reports WRITE_RESULT, and
 * notifications are base64-encoded and reported as READ_RESULT. "wifi_list" merges access points
 * into wifiNetworkMap, and "done" ends the attempt. The callbacks share public flags, dataToServe,
 * latestParametersMap and listener, so calls must follow that order; resetState clears most of the
 * flags between runs.
 */
package com.melmelio.core.impl;

import app.feature.CommonHelper;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.WifiNetwork;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.device.ISwitchableDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
public class BluefiController extends BluetoothGattController implements GatewareControllerInterface, GatewareControllable {

	
	/**
	 * GATT service holding the two characteristics: gateware payloads are written to the write
	 * characteristic, and the device's answers arrive as notifications on the notified
	 * characteristic, enabled in onConnected.
	 */
	static public String BLUEFI_SERVICE_UUID = "0000ffff-0000-1000-8000-00805f9b34fb";
	static public String BLUEFI_WRITE_CHARACTERISTIC_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
	static public String BLUEFI_NOTIFIED_CHARACTERISTIC_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";

	/**
	 * Keys of the JSON exchanged with the gateware and of each access point entry inside a
	 * wifi_list answer.
	 */
	public static final String JSON_KEY_SUCCESS = "success";
	public static final String JSON_KEY_DATA = "data";
	public static final String JSON_KEY_RSSI = "rssi";
	public static final String JSON_KEY_AUTH = "auth";
	public static final String JSON_KEY_ACTION_WIFI_APS = "wifi_aps";
	public static final String JSON_KEY_PASSWORD = "password";
	public static final String JSON_KEY_SSID = "ssid";
	/**
	 * Value of the "cloud" field placed in the credentials sent with the START action.
	 */
	static public String CLOUD_ID_AWOX = "awox-1";
	/**
	 * 2 is android.util.Base64.NO_WRAP, so payloads are encoded without line breaks and decoded
	 * the same way.
	 */
	static public int DEFAULT_BASE64_FLAG = 2;
	/**
	 * Fallback returned by getActiveMonitoringDuration when the gateware controller holds no
	 * device.
	 */
	static public int DEFAULT_ACTIVE_MONITORING_DURATION = 60;

	/**
	 * Reset to 0 by the start methods and incremented on each successful gateware answer to START,
	 * READ_RESULT or WRITE_RESULT.
	 */
	public int ITERATION_COUNT;
	

	/**
	 * Created once per device in the constructor; setGatewareController does not replace it.
	 */
	public GatewareController gatewareController;
	public boolean isProvisioned = false;
	/**
	 * Last base64 payload, set from a gateware "write" action or from a notification; the
	 * WRITE_RESULT "wait" branch serves it as a read result.
	 */
	public String dataToServe;
	/**
	 * Handshake flag between onCharacteristicChanged and the WRITE_RESULT "wait" branch, telling
	 * whether the notification or the write result came first.
	 */
	public boolean isWaiting;
	public TelinkBluefiController telinkBluefiController;
	public String userEnteredPasswordSSID;
	public String selectedWifiNetworkSSID;
	/**
	 * Every "parameters" value of the last gateware action, coerced to text; onCharacteristicWrite
	 * echoes its "data" entry and stops when it is null.
	 */
	public HashMap<String, String> latestParametersMap;
	public boolean isProvisioningRunning = false;
	/**
	 * Filled by the start methods with put, which overwrites keys but keeps others; only
	 * resetState replaces the object.
	 */
	public JSONObject provisioningCredentialsJSON = new JSONObject();
	/**
	 * SSID and password built by completeWifiProvisioning; also sent by the deferred WIFI_SET
	 * fired after a Wi-Fi list result.
	 */
	public JSONObject wifiCredentialsparametersJSON = new JSONObject();
	public WifiProvisioningListener listener;
	/**
	 * Set just before each characteristic write and cleared when the gateware answers the
	 * WRITE_RESULT; while set outside a list run, notifications are held.
	 */
	public boolean isWaitingForWriteResult = false;
	/**
	 * True from a START or list request until updateWifiAccessPoint has merged a list;
	 * completeWifiProvisioning defers WIFI_SET while it is set.
	 */
	public boolean isWifiListRunning = false;
	/**
	 * Set when credentials arrive during a list run; "done" answers complete the connection only
	 * while this is set.
	 */
	public boolean isWifiSetPending = false;
	public boolean isWifiProvisioningComplete = false;
	public boolean requestingWifiListDone = false;
	/**
	 * Keeps serveReadResultToGateware asking for a new list after each wifi_list answer; cleared
	 * once credentials are given.
	 */
	public boolean doKeepRequestingWifiList = false;
	/**
	 * While set, READ_RESULT and WRITE_RESULT send success false without data, and the next
	 * gateware answer calls resetState.
	 */
	public boolean doCancelWifiSet = false;
	public boolean ignoreMeshPacket = false;

	/**
	 * Access points keyed by SSID; entries are updated in place and never removed, and
	 * ConcurrentHashMap lets callers iterate while callbacks merge.
	 */
	public ConcurrentHashMap<String, WifiNetwork> wifiNetworkMap = new ConcurrentHashMap<String, WifiNetwork>();

	/**
	 * The superclass receives the device first, then a gateware controller is made for the same
	 * device.
	 */
	public BluefiController(Device device) {
		super(device);
		this.gatewareController = new GatewareController(device);
	}


	/**
	 * Drops the queue head, then any null entries after it; disconnectInternal removes it from the
	 * handler before clearing the queue.
	 */
	public Runnable mRemoveElementRunnable = new Runnable() {
		@Override
		public void run() {
			mQueue.poll();
			process();
		}
	};

	/**
	 * Main-looper handler, so connect runs its work on the UI thread.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper());
	public LinkedList<byte[]> mQueue = new LinkedList<byte[]>();

	/*
	 * Drops empty entries at the head of the queue.
	 */
	private void process() {
		// Recurses until the head is non-null or the queue is empty: for [null, null, x] two calls
		// remove both nulls and stop at x.
		if (!mQueue.isEmpty() && mQueue.getFirst() == null) {
			mQueue.remove();
			process();
		}
	}

	private void process(byte[] data) {
	}

	private void readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
		this.mBluetoothGattManager.readCharacteristic(device, serviceUuid, characteristicUuid);
	}


	/**
	 * Null until updateMeshDeviceController has run.
	 */
	public TelinkMeshController getMeshDeviceController() {
		return telinkBluefiController;
	}


	public boolean isBLEAdvertised() {
		return this.mDevice.getBleAddress() != null ;
	}

	public boolean isBLEConnected() {
		return this.mConnected;
	}

	/**
	 * Non-mesh descriptors are never BLE-reachable; mesh devices are reachable when linked by scan
	 * or by mesh.
	 */
	public boolean isBLEReachable() {
		if (this.getDevice().getDeviceDescriptor().isMeshDevice == false)
			return false;
		boolean linkedByScan = this.getDevice().getLinkedByScan();
		boolean linkedByMesh = this.getDevice().getLinkedByMesh();
		// Same as linkedByScan || linkedByMesh.
		return linkedByScan ? true : linkedByMesh;
	}


	/**
	 * Prefers the mesh controller when the device is BLE-reachable and one exists; otherwise this
	 * controller, which falls back to Wi-Fi in write.
	 */
	public DeviceController getOptimalController() {
		DeviceController deviceController = null;
		if (this.isBLEReachable() && this.getMeshDeviceController() != null 	)
			deviceController = this.getMeshDeviceController();
		else
			deviceController = this;
		return deviceController;
	}

	public boolean isProvisioned() {
		return isProvisioned;
	}

	public void setIsProvisioned(boolean isProvisioned) {
		this.isProvisioned = isProvisioned;
	}

	@Override
	public boolean isWifiConnected() {
		return this.gatewareController.isWifiConnected();
	}

	public String getUserEnteredPasswordSSID() {
		return this.userEnteredPasswordSSID;
	}

	public void setUserEnteredPasswordSSID(String userEnteredPasswordSSID) {
		this.userEnteredPasswordSSID = userEnteredPasswordSSID;
	}

	public String getSelectedWifiNetworkSSID() {
		return this.selectedWifiNetworkSSID;
	}

	public void setSelectedWifiNetworkSSID(String selectedWifiNetworkSSID) {
		this.selectedWifiNetworkSSID = selectedWifiNetworkSSID;
	}

	/**
	 * Sends the SSID and password chosen by the user; if a Wi-Fi list request is still running,
	 * the WIFI_SET is only flagged and is fired from serveReadResultToGateware's wifi_list branch
	 * once the list arrives.
	 */
	@Override
	public void completeWifiProvisioning(WifiProvisioningListener listener) {

		// A finished provisioning ignores further calls until resetState clears the flag.
		if (this.isWifiProvisioningComplete )
			return;

		this.isWifiProvisioningComplete = false;
		this.listener = listener;

		// Stops the list loop so the next wifi_list answer fires the pending WIFI_SET instead of
		// another request.
		doKeepRequestingWifiList = false;
		this.wifiCredentialsparametersJSON = new JSONObject();
		try {
			this.wifiCredentialsparametersJSON.put(JSON_KEY_SSID, getSelectedWifiNetworkSSID());
			this.wifiCredentialsparametersJSON.put(JSON_KEY_PASSWORD, getUserEnteredPasswordSSID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ( isWifiListRunning() )
			this.isWifiSetPending = true;
		else
			this.doWifiSet(wifiCredentialsparametersJSON);
	}


	/**
	 * Sends WIFI_SET with the given credentials; "write" answers go to the BLE device, while
	 * "done" completes the connection only if isWifiSetPending is set, and errors are only logged.
	 */
	private void doWifiSet(JSONObject jsonParams) {

		GatewareManager gatewareManager = this.getCurrentGatewareManager();
		GWListener gwListener = new GWListener() {

			@Override
			public void onError(int i, String s) {
				Log.e(getClass().getName(), CommonHelper.concatStrings("connectToWifiNetwork() WIFI_SET error : ", s ));
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONObject jsonStep = jsonObject.optJSONObject("step");
				int current_step = getStepNumber(jsonStep);
				String currentAction = jsonObject.optString("action");
				listener.onCurrentStepUpdate(current_step);
				if ( currentAction.equals("write")) {
					writeDataToBLEDevice(jsonObject);
				}
				// A done action ends the wifi connection attempt
				else if ( currentAction.equals("done")) {
					if (isWifiSetPending ) {
						completeWifiConnection(jsonObject, listener);
					}
				}

			}
		};

		 gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.WIFI_SET, jsonParams, gwListener);


	}

	public boolean isWifiProvisioningComplete() {
		return this.isWifiProvisioningComplete;
	}

	public boolean isWifiListRunning() {
		return this.isWifiListRunning;
	}

	public boolean isWifiSetPending() {
		return this.isWifiSetPending;
	}

	/*
	 * Parses the final gateware answer and reports the wifi connection result.
	 */
	final void completeWifiConnection(JSONObject jsonObject, WifiProvisioningListener listener ) {
		// getString and getJSONObject throw when "action", "parameters" or "success" is missing,
		// which lands in the catch below: the listener gets an error and the link is dropped.
		try {

			String currentAction = jsonObject.getString("action");
			JSONObject parameters = jsonObject.getJSONObject("parameters");
			boolean success = parameters.getBoolean("success");
			if (currentAction.equals("done")) {
				if (success ==  true) {
					// On success, clears the pending set and marks provisioning complete, which
					// blocks later completeWifiProvisioning calls until resetState.
					this.isWifiSetPending = false;
					isWifiProvisioningComplete = true;
					listener.onConnectionToWifiNetwork(selectedWifiNetworkSSID, null);
				} else {
					String reason = parameters.optString("reason");
					// A reason_val of 0 or more replaces the text reason with a localized message;
					// the -1 default keeps the gateware's own text, or "" when it sent none.
					int reason_val = parameters.optInt("reason_val", -1);
					if (reason_val > -1) {
						reason = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext())
								.getProvisioningErrorMessage(reason_val);
					}
					Log.e(getClass().getName(), "completeWifiConnection() Connection error : success = false reason : " + reason);
					listener.onWifiProvisioningError(reason);
					// Every failure path reports the error and then drops the BLE link.
					disconnectInternal();
				}
			} else {
				Log.e(getClass().getName(), "completeWifiConnection() Unexpected action received : " +currentAction );
				listener.onWifiProvisioningError( " Unexpected action received " + currentAction);
				disconnectInternal();
			}
		} catch (JSONException e) {
			Log.e(BluefiController.class.getName(), CommonHelper.startBuilder("completeWifiConnection() Error parsing JSON response: ").append( e.getMessage()).toString());
			e.printStackTrace();
			listener.onWifiProvisioningError("Error parsing JSON response " +e.getMessage());
			disconnectInternal();
	   }
	}

	private void disconnectAndNotify(WifiProvisioningListener listener, String errorMessage) {
		listener.onWifiProvisioningError(errorMessage);
		disconnectInternal();
	}


	private void setResponse(String response) {
	}

	/**
	 * Builds the first-provisioning credentials (cloud id, user info with mesh data, time zone and
	 * optional location, plus CSR info) and sends them with START; later gateware answers are
	 * handled by the listener below, then by onCharacteristicWrite and onCharacteristicChanged.
	 */
	public void startBLEProvisioning(final WifiProvisioningListener listener,
									 Device device,
									 String meshAdvertisingName,
									 String meshName,
									 String meshRid,
									 String account,
									 String meshRandomId,
									 String meshMid,
									 Double geoLocLat,
									 Double geoLocLng, String gwVersion) {
		this.listener = listener;
		// Resets the per-run counters and flags before any answer can arrive.
		ITERATION_COUNT = 0;
		doKeepRequestingWifiList = true;
		doCancelWifiSet = false;

		String macAddress = device.getHardwareAddress();
		if (macAddress == null) {
			macAddress = "";
			Log.e(BluefiController.class.getName(), CommonHelper.startBuilder("startBLEProvisioning() macAddress is null.  device = ").append( device.toString()).append( " UUID = ").append( device.getUUID()).toString());
		} else {
			// Colons are stripped and the result uppercased: "aa:bb:cc:dd:ee:ff" gives device id
			// "Gateware_AABBCCDDEEFF", and a null address gives "Gateware_".
			String macWithoutColon = macAddress.replace(":", "");
			macAddress = macWithoutColon;
		}

		String deviceId = CommonHelper.concatStrings("Gateware_",macAddress.toUpperCase());

		// The id is "L4HSensor_<uuid>" for sensor descriptors and "L4HActuator_<uuid>" otherwise;
		// unprovision builds the same string, so both must stay in step.
		String devicesTypeNameGeneric =  (device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isSensor ) ? "L4HSensor" : "L4HActuator";
		String devicesIds =  CommonHelper.startBuilder(devicesTypeNameGeneric).append( "_" ).append( device.getUUID()).toString();

		// The current user's id and session token are read directly, so a logged-in user is needed
		// here.
		ParseUser currentUser = ParseUser.getCurrentUser();
		String userId = currentUser.getObjectId();
		String userToken = currentUser.getSessionToken();


		try {
			provisioningCredentialsJSON.put("cloud", CLOUD_ID_AWOX);

			// Fill the user_info object
			JSONObject jsonParamsUserInfo = new JSONObject();
			jsonParamsUserInfo.put("userid", userId);

			JSONObject jsonParamsMeshInfo = new JSONObject();
			jsonParamsMeshInfo.put("n", meshName);
			jsonParamsMeshInfo.put("r", meshRid);
			jsonParamsMeshInfo.put("a", meshAdvertisingName);
			jsonParamsMeshInfo.put("rid", meshRandomId);
			jsonParamsMeshInfo.put("mid", meshMid);

			jsonParamsUserInfo.put("tlmesh", jsonParamsMeshInfo);
			jsonParamsUserInfo.put("tz" , TimeZone.getDefault().getID());
			// The location block is added only when a latitude is given; the longitude is taken as
			// passed.
			if ( geoLocLat != null ) {
				JSONObject jsonParamsGeolocInfo = new JSONObject();
				jsonParamsGeolocInfo.put("lt" , geoLocLat );
				jsonParamsGeolocInfo.put("lg" , geoLocLng );
				jsonParamsUserInfo.put("geoloc" , jsonParamsGeolocInfo );
			}


			provisioningCredentialsJSON.put("user_info", jsonParamsUserInfo);

			// Fill the csr_info object
			JSONObject jsonParamsCSRInfo = new JSONObject();
			jsonParamsCSRInfo.put("account", account);
			jsonParamsCSRInfo.put("user_token", userToken);
			jsonParamsCSRInfo.put("device_id", deviceId);
			jsonParamsCSRInfo.put("devices_ids", devicesIds);
			jsonParamsCSRInfo.put("device_fwversion", gwVersion);
			jsonParamsCSRInfo.put("devices_model", device.getDeviceDescriptor().getModelName());
			jsonParamsCSRInfo.put("lang", Locale.getDefault().getLanguage());

			provisioningCredentialsJSON.put("csr_info", jsonParamsCSRInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Set before START so onCharacteristicChanged serves notifications at once instead of
		// holding them for a write result.
		this.isWifiListRunning = true;
		final GatewareManager gatewareManager = this.getCurrentGatewareManager();
		GWListener gwListener = new GWListener() {
			public void onError(int i, String s) {
				android.util.Log.e(getClass().getName(), "startBLEProvisioning() error : " + s);
				// application PROVISIONING ERROR notification
				listener.onWifiProvisioningError(s);
			}

			public void onSuccess(JSONObject jsonObject) {
				String current_action = jsonObject.optString("action");
				JSONObject jsonStep = jsonObject.optJSONObject("step");
				int current_step  = getStepNumber(jsonStep);

				ITERATION_COUNT++;
				// Only "write" is acted on here; other actions are reported to the listener as a
				// step update only.
				switch (current_action) {
					case "write":
						BluefiController.this.writeDataToBLEDevice(jsonObject);
						break;
				}
				listener.onCurrentStepUpdate(current_step);

			}
		};
		gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.START, provisioningCredentialsJSON, gwListener);

	}

	/**
	 * Same START flow as startBLEProvisioning, but the credentials carry only the cloud id and
	 * user info (id, time zone, optional location), without mesh or CSR data. Because
	 * provisioningCredentialsJSON is reused, a csr_info key from an earlier startBLEProvisioning
	 * stays in the request unless resetState replaced the object.
	 */
	public void startBLEReprovisioning(WifiProvisioningListener listener,
									   Device device, Double lat,
									   Double lng) {
		this.listener = listener;
		ITERATION_COUNT = 0;
		doKeepRequestingWifiList = true;
		doCancelWifiSet = false;

		ParseUser currentUser = ParseUser.getCurrentUser();
		String userId = currentUser.getObjectId();


		try {
			provisioningCredentialsJSON.put("cloud", CLOUD_ID_AWOX);

			// Fill the user_info object
			JSONObject jsonParamsUserInfo = new JSONObject();
			jsonParamsUserInfo.put("userid", userId);
			jsonParamsUserInfo.put("tz" , TimeZone.getDefault().getID());
			if ( lat != null ) {
				JSONObject jsonParamsGeolocInfo = new JSONObject();
				jsonParamsGeolocInfo.put("lt" , lat );
				jsonParamsGeolocInfo.put("lg" , lng );
				jsonParamsUserInfo.put("geoloc" , jsonParamsGeolocInfo );
			}



			provisioningCredentialsJSON.put("user_info", jsonParamsUserInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.isWifiListRunning = true;
		final GatewareManager gatewareManager = this.getCurrentGatewareManager();
		GWListener gwListener = new GWListener() {
			public void onError(int i, String s) {
				android.util.Log.e(getClass().getName(), "startBLEProvisioning() error : " + s);
				// application PROVISIONING ERROR notification
				listener.onWifiProvisioningError(s);
			}

			public void onSuccess(JSONObject jsonObject) {
				String current_action = jsonObject.optString("action");
				JSONObject jsonStep = jsonObject.optJSONObject("step");
				int current_step  = getStepNumber(jsonStep);

				ITERATION_COUNT++;
				switch (current_action) {
					case "write":
						BluefiController.this.writeDataToBLEDevice(jsonObject);
						break;
				}
				listener.onCurrentStepUpdate(current_step);

			}
		};
		gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.START, provisioningCredentialsJSON, gwListener);

	}


	/**
	 * Serves the data read from the BLE device to the gateware.
	 *
	 * @param dataRead
	 */
	private void serveReadResultToGateware(String dataRead) {
		// A null read result is logged and dropped, so the gateware gets no READ_RESULT for it.
		if (dataRead == null) {
			Log.e(BluefiController.class.getName(), "serveReadResultToGateware() dataRead is null ");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			// A cancelled run answers success false without data, which tells the gateware to
			// stop.
			if ( doCancelWifiSet )  {
				json.put(JSON_KEY_SUCCESS, false);
			} else {
				json.put(JSON_KEY_SUCCESS, true);
				json.put(JSON_KEY_DATA, dataRead);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final GatewareManager gatewareManager = this.getCurrentGatewareManager();
		GWListener gwListener = new GWListener() {
			@Override
			public void onError(int i, String s) {

				// A cancel seen by this answer resets the flags, whether the gateware accepted it
				// or not.
				if ( doCancelWifiSet ) {
					BluefiController.this.resetState();
				}

				Log.e(getClass().getName(), CommonHelper.concatStrings("serveReadResultToGateware() Error : ", s));
				dataToServe = null;
				isWaiting = false;
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONObject jsonStep = jsonObject.optJSONObject("step");
				int current_step = getStepNumber(jsonStep);

				if ( doCancelWifiSet  ) {
					BluefiController.this.resetState();
				}

				String current_action = jsonObject.optString("action");
				ITERATION_COUNT++;
				if (listener != null) {
					listener.onCurrentStepUpdate(current_step);
				}
				// Cleared first and set again only for a "wait" answer, so a stale wait never
				// survives a new action.
				isWaiting = false;


				if ( current_action.equals("write")) {
					writeDataToBLEDevice(jsonObject);
				}
				else if ( current_action.equals("wait")){
					isWaiting = true;
				}
				else if ( current_action.equals("done")){
					// A "done" with no pending credentials is not treated as the end; its
					// parameters are written to the device like a "write" action.
					if ( isWifiSetPending  ) {
						completeWifiConnection(jsonObject, listener);
					} else {
						Log.e(getClass().getName(), "ACTION_DONE received following but no pending wifi selection ");
						writeDataToBLEDevice(jsonObject);
					}
				}
				else if ( current_action.equals("wifi_list")) {
					// Read wifi list is over no need to loop.
					try {


						// A wifi_list answer ends one list request: the access points are merged,
						// then either the deferred WIFI_SET is sent with the stored credentials,
						// or another list is requested while doKeepRequestingWifiList holds, or
						// the listener is told scanning stopped.
						requestingWifiListDone = true;

						JSONObject parameters = jsonObject.getJSONObject("parameters");
						// jsonToMap coerces the nested wifi_aps array to its JSON text, so the map
						// only keeps it as a string.
						latestParametersMap = BluefiController.jsonToMap(parameters);
						JSONArray wifiAPs = parameters.optJSONArray(BluefiController.JSON_KEY_ACTION_WIFI_APS);
						BluefiController.this.updateWifiAccessPoint(wifiAPs);

						// Is there a "WIFI_SET" pending?
						if ( isWifiSetPending ) {
							doKeepRequestingWifiList = false;
							// Yes start wifi set using the wifi credentials.
							GatewareManager gatewareManager = getCurrentGatewareManager();
							GWListener listener_deferred = new GWListener() {

								@Override
								public void onError(int i, String s) {
									Log.e(getClass().getName(), CommonHelper.concatStrings("connectToWifiNetwork() WIFI_SET error : ", s));
								}

								@Override
								public void onSuccess(JSONObject jsonObject) {
									JSONObject jsonStep = jsonObject.optJSONObject("step");
									int current_step = getStepNumber(jsonStep);
									String currentAction = jsonObject.optString("action");
									listener.onCurrentStepUpdate(current_step);
									if ( currentAction.equals("write")) {
										writeDataToBLEDevice(jsonObject);
									}
									// A done action ends the wifi connection attempt
									else if ( currentAction.equals("done")) {
										if (isWifiSetPending ) {
											completeWifiConnection(jsonObject, listener);
										}
									}

								}
							};

							gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.WIFI_SET,
									BluefiController.this.wifiCredentialsparametersJSON, listener_deferred);


						} else {

							if ( BluefiController.this.doKeepRequestingWifiList ) {
								requestWifiList();
							} else {
								listener.onStopScanningWifiAPS();
							}
						}
					} catch (JSONException e) {
						Log.e(getClass().getName(), "serveReadResultToGateware() Next action parameters not found");
						e.printStackTrace();
					}
				}


			}
		};

		gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.READ_RESULT, json, gwListener);
	}


	/**
	 * Copies each top-level key with getString, which turns numbers, booleans and nested values
	 * into text; an empty object gives an empty map.
	 */
	public static HashMap<String, String> jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, String> retMap = new HashMap<>();
		Iterator<String> jsonKeys = json.keys();
		while (jsonKeys.hasNext()) {
			String key = jsonKeys.next();
			String value = json.getString(key);
			retMap.put(key, value);
		}
		return retMap;
	}

	/**
	 * Merges access points by SSID: known SSIDs get their auth and RSSI updated, new ones are
	 * added. Missing fields become "" and 0, and a repeated SSID in one list keeps the last entry.
	 * A JSON error stops the loop, but entries already merged stay and the list run still ends.
	 */
	private void updateWifiAccessPoint(JSONArray wifiAPs) {

		try {
			for (int i = 0; i < wifiAPs.length(); i++)  {
				JSONObject wifiAP = wifiAPs.getJSONObject(i);
				String ssid = wifiAP.optString(JSON_KEY_SSID);
				String auth = wifiAP.optString(JSON_KEY_AUTH);
				int rssi = wifiAP.optInt(JSON_KEY_RSSI);
				WifiNetwork wifiNetwork = this.wifiNetworkMap.get(ssid);
				if (wifiNetwork == null ) {
					wifiNetwork = new WifiNetwork(ssid,auth,rssi);
					this.wifiNetworkMap.put(ssid,wifiNetwork);
				} else {
					wifiNetwork.setAuth(auth);
					wifiNetwork.setRSSI(rssi);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		isWifiListRunning = false;
		if ( listener != null )
			listener.onWifiListUpdated();


	}

	/**
	 * Asks for a fresh access point list by sending WIFI_SET with an empty parameters object; the
	 * list comes back as a wifi_list action handled in serveReadResultToGateware, which calls this
	 * again while doKeepRequestingWifiList holds.
	 */
	public void requestWifiList() {
		this.requestingWifiListDone = false;
		this.isWifiListRunning = true;
		JSONObject jsonObject = new JSONObject();
		GatewareManager gatewareManager = getCurrentGatewareManager();
		GWListener listener_deferred = new GWListener() {
			public void onError(int i, String s) {
				android.util.Log.e(getClass().getName(), "requestWifiList() error : " + s);
				setResponse(i + " " + s);
			}

			public void onSuccess(JSONObject jsonObject) {
				JSONObject jsonStep = jsonObject.optJSONObject("step");
				int current_step  = getStepNumber(jsonStep);
				String current_action = jsonObject.optString("action");
				listener.onCurrentStepUpdate(current_step);
				if (current_action.equals("write") ) {
					writeDataToBLEDevice(jsonObject);
				}


				setResponse("success");
			}
		};
		gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.WIFI_SET, jsonObject, listener_deferred);

	}


	public boolean requestingWifiListDone() {
		return requestingWifiListDone ;
	}

	public ConcurrentHashMap<String, WifiNetwork> getWifiAccessPointMap() {
		return this.wifiNetworkMap;
	}

	/**
	 * Reads step.current as text and parses it: {"current":"3"} or {"current":3} gives 3, and a
	 * null step gives 0. A step without a numeric "current" makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	final int getStepNumber(JSONObject jsonObject) {
		return jsonObject != null ? Integer.valueOf(jsonObject.optString("current")) : 0  ;
	}


	/*
	 * Writes the data received from the gateware to the BLE device.
	 */
	final void writeDataToBLEDevice(JSONObject jsonObject) {

		// "parameters" is required; without it the JSONException is printed and nothing is
		// written.
		try {
			JSONObject parameters = jsonObject.getJSONObject("parameters");
			latestParametersMap = BluefiController.jsonToMap(parameters);
			dataToServe = parameters.optString(JSON_KEY_DATA);


			// A missing data field gives "", which decodes to an empty array and is still written;
			// text that is not valid base64 makes Base64.decode throw IllegalArgumentException.
			byte[] dataToWrite = Base64.decode(dataToServe, DEFAULT_BASE64_FLAG);
			// With no GATT manager, the singleton is fetched, this controller registers with it
			// and a connect starts; the listener gets an error, but the write below is still
			// attempted.
			if (this.mBluetoothGattManager == null) {
				Log.e(getClass().getName(), "writeDataToBLEDevice() mBluetoothGattManager is null ");
				this.mBluetoothGattManager = BluetoothGattManager.getInstance(mContext);
				this.mBluetoothGattManager.registerCallback(this);
				this.mBluetoothGattManager.connect(this.mBluetoothDevice);
				// present the error to the user
				listener.onWifiProvisioningError("BLE connection not established");
			}
			if (dataToWrite != null) {
				// Set before the write so a notification arriving ahead of the write callback is
				// held by onCharacteristicChanged.
				isWaitingForWriteResult = true;
				this.mBluetoothGattManager.writeCharacteristic(this.mBluetoothDevice, BLUEFI_SERVICE_UUID, BLUEFI_WRITE_CHARACTERISTIC_UUID, dataToWrite);
			} else {
				Log.e(getClass().getName(), "writeDataToBLEDevice() decodedBytes are null ");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, int status) {
		super.onWrite(null, characteristic.getValue());

		// Notify the Gateware that WRITE is OVER...

		JSONObject jsonObject = new JSONObject();

		// No gateware "write" has been handled yet, so there is nothing to report; the listener,
		// if any, gets a connection error.
		if (latestParametersMap == null) {
			Log.e(BluefiController.class.getName(), "onCharacteristicWrite() latestParametersMap is null ");
			if (listener != null)
				listener.onWifiProvisioningError("BLE connection not established");
			return;
		}

		try {

			if ( doCancelWifiSet )  {
				jsonObject.put(BluefiController.JSON_KEY_SUCCESS, false);
			} else {
				jsonObject.put(BluefiController.JSON_KEY_SUCCESS, true);
				jsonObject.put(BluefiController.JSON_KEY_DATA, latestParametersMap.get("data"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String writtenCharacteristicId = characteristic.getUuid().toString();
		// The payload is built before this check, but writes to any other characteristic end here
		// without a WRITE_RESULT.
		if (!writtenCharacteristicId.equals(BluefiController.BLUEFI_WRITE_CHARACTERISTIC_UUID)) {
			return;
		}
		GatewareManager gatewareManager = getCurrentGatewareManager();
		GWListener listener_local = new GWListener() {
			@Override
			public void onError(int i, String s) {
				android.util.Log.e(getClass().getName(), "onCharacteristicWrite() WRITE_RESULT error = " + s);

				if ( doCancelWifiSet ) {
					BluefiController.this.resetState();
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONObject jsonStep = jsonObject.optJSONObject("step");
				int current_step = getStepNumber(jsonStep);
				if ( doCancelWifiSet ) {
					BluefiController.this.resetState();
				}

				String current_action = jsonObject.optString("action");
				ITERATION_COUNT++;
				if (listener != null) {
					listener.onCurrentStepUpdate(current_step);
				}
				isWaitingForWriteResult = false;

				// On "wait": if a notification already came in (isWaiting true), its data is
				// served now. Otherwise isWaiting is set, and since isWaitingForWriteResult was
				// just cleared, the next notification is served directly by
				// onCharacteristicChanged.
				if (current_action.equals("wait") ) {
					if (isWaiting) {
						serveReadResultToGateware(dataToServe);
						isWaiting = false;
					} else {
						isWaiting = true;
					}
				}
				else  {
					if ( current_action.equals("write")) {
						writeDataToBLEDevice(jsonObject);
					}
					else if ( current_action.equals("done")) {
						// Unlike the READ_RESULT path, "done" here always goes to
						// completeWifiConnection, pending set or not.
						completeWifiConnection(jsonObject,BluefiController.this.listener);

					}
					else
					{
						// Unhandled action
						Log.e(getClass().getName(), CommonHelper.concatStrings("onCharacteristicWrite() next action not handled : ", current_action));
						// Any action other than wait, write or done clears all provisioning flags.
						BluefiController.this.resetState();
					}
				}
			}
		};

		gatewareManager.handleBLEProvisioningAction(com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource.ACTION_TYPE.WRITE_RESULT, jsonObject, listener_local);

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

	}


@Override

	public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
		// Notifications from other characteristics are ignored.
		String notifiedCharacteristicUUID = characteristic.getUuid().toString();
		final byte[] data = characteristic.getValue();

		if (notifiedCharacteristicUUID.equals(BLUEFI_NOTIFIED_CHARACTERISTIC_UUID)) {
			dataToServe =  Base64.encodeToString(data,DEFAULT_BASE64_FLAG);
			// A notification can arrive before the write result: keep the data until that result is received
			if (isWifiListRunning == false && isWaitingForWriteResult == true) {
				isWaiting = true;
			} else {
				// Serve the result
				serveReadResultToGateware(dataToServe);
			}
		}


	}


	@Override
	public void connect() {
		// Runs on the main looper; a missing BLE address reports a disconnect with -1 instead of
		// connecting.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getDevice().getBleAddress() == null) {
					Log.e(BluefiController.this,"Cannot connect to null bleAddress ");
					onDisconnected(-1);
					return;
				}

				// Create a new Bluetooth Device if there is not already one
				if ( BluefiController.this.getBluetoothDevice() == null ) {
					BluefiController.this.updateBluetoothDevice();
				}


				// Marks the controller as connecting before connectInternal starts the link.
				BluefiController.this.mConnected = false;
				BluefiController.this.mConnecting = true;
				BluefiController.this.connectInternal();

			}
		});
	}

	@Override
	public void onConnected() {
		super.onConnected();
		// Turns on notifications for the notified characteristic once connected, so device answers
		// reach onCharacteristicChanged.
		this.mBluetoothGattManager.setCharacteristicNotification(this.mBluetoothDevice, BLUEFI_SERVICE_UUID, BLUEFI_NOTIFIED_CHARACTERISTIC_UUID, true, false);
	}


	@Override
	public boolean onDisconnected(final int rssi) {
		super.onDisconnected(rssi);
		return false;
	}

	/**
	 * Disconnects from the device.
	 */
	@Override
	public void disconnectInternal() {
		super.disconnectInternal();

		// Also cancels any queued mRemoveElementRunnable and empties the queue, then disconnects
		// the mesh controller if one was created.
		mHandler.removeCallbacks(mRemoveElementRunnable);
		mQueue.clear();

		if ( this.telinkBluefiController != null )
			telinkBluefiController.disconnect();
	}


	/**
	 * Casts the gateware device to IActuatorDevice, so it applies only to actuator devices.
	 */
	public int getEnergyOverload() {
		return ((IActuatorDevice) this.gatewareController.getGatewareDevice()).getEnergyOverload();
	}

	/**
	 * Returns 1 only for SwitchBinaryState.On and 0 for any other state or an unrecognized device;
	 * an actuator is checked before LightDevice.
	 */
	public int getPowerState() {
		int power_state = 0;
		IGWDevice gatewareDevice = this.gatewareController.getGatewareDevice();
		IActuatorDevice actuatorDevice = null;
		LightDevice lightDevice = null;
		if ( gatewareDevice instanceof IActuatorDevice) {
			actuatorDevice =  (IActuatorDevice) gatewareDevice;
		} else if ( gatewareDevice instanceof LightDevice) {
			lightDevice = (LightDevice ) gatewareDevice;
		}
		else {
			Log.e(BluefiController.class.getName()
					, CommonHelper.concatWithObject("getPowerState() " +
							"GATEWARE DEVICE NOT IDENTIFIED gatewareDevice = "
							,gatewareDevice ));
			return power_state;
		}

		SwitchBinaryState value =  actuatorDevice != null ? actuatorDevice.getPowerState() : lightDevice.getPowerState();
		if (value == SwitchBinaryState.On) {
			power_state = 1;
		} else {
			power_state = 0;
		}
		return power_state;
	}

	/**
	 * Energy usage is scaled by 100, e.g. 12 becomes 1200; no gateware device gives 0.
	 */
	public int getPowerUsage() {


		IActuatorDevice device = (IActuatorDevice) this.gatewareController.getGatewareDevice();
		if ( device== null ) {
			Log.e(BluefiController.class.getName(), "getPowerUsage() device is null");
			return 0;
		}

		return device.getEnergyUsage() * 100;
	}


	@Override
	public GatewareController getGatewareController() {
		return this.gatewareController;
	}


	public void resetGatewareController() {
		if ( this.gatewareController != null ) {
			this.gatewareController.reset();
		} else {
			Log.e(BluefiController.class.getName(), CommonHelper.concatStrings("resetGatewareController() gateware controller is null => Cannot reset it. Device = ",getDevice().toString() ));
		}
	}

	/**
	 * The argument is ignored; the controller made in the constructor stays.
	 */
	@Override
	public void setGatewareController(GatewareController gatewareController) {

	}

	/**
	 * Falls back to DEFAULT_ACTIVE_MONITORING_DURATION when no gateware device is set.
	 */
	public int getActiveMonitoringDuration() {
		int activeMonitoringDuration = DEFAULT_ACTIVE_MONITORING_DURATION;
		IActuatorDevice actuatorDevice = (IActuatorDevice) gatewareController.getGatewareDevice();
		if ( actuatorDevice != null ) {
			activeMonitoringDuration = actuatorDevice.getActiveMonitoringDuration();
		}

		return activeMonitoringDuration;
	}




	/**
	 * Returns the requested value at once, before the device answers; errors are only logged and
	 * success is not checked.
	 */
	public int setActiveMonitoringDuration(int durationMinutes) {
		IActuatorDevice actuatorDevice = (IActuatorDevice) gatewareController.getGatewareDevice();
		actuatorDevice.setActiveMonitoringDuration( durationMinutes,
				new GWListener() {
					@Override
					public void onError(int i, String s) {
						Log.e(getClass().getName(), CommonHelper.concatStrings("setActiveMonitoringDuration() onError() s = ", s));
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
					}
				});
		return  durationMinutes;
	}

		/**
		 * 1 powers on and any other value powers off; gateware devices that are not
		 * IActuatorDevice, including a LightDevice, are only logged.
		 */
		public void setPowerState(int powerState) {
		IGWDevice gatewareDevice = this.gatewareController.getGatewareDevice();
		if ( gatewareDevice instanceof IActuatorDevice ) {
			ISwitchableDevice actuatorDevice = (IActuatorDevice) gatewareDevice;
			GWListener gwListener = new GatewareServiceListener();
			if (powerState == 1) {
				actuatorDevice.powerOn(gwListener);
			} else {
				actuatorDevice.powerOff(gwListener);
			}
		} else {
			Log.e(BluefiController.class.getName()
					, CommonHelper.concatWithObject("setPowerState() " +
							"GATEWARE DEVICE NOT IDENTIFIED : gatewareDevice = "
							,gatewareDevice ));
		}
	}

	/**
	 * Logs errors and ignores success; used for power commands and mesh-id writes, where no result
	 * is reported back.
	 */
	class GatewareServiceListener implements GWListener {
		@Override
		public void onError(int i, String s) {
			Log.e(GatewareServiceListener.class.getName(), CommonHelper.concatStrings("onError() ", s));
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
		}
	}

	@Override
	public void setGatewareDevice(IGWDevice gatewareDevice) {
		this.gatewareController.setGatewareDevice(gatewareDevice);
	}

	/**
	 * Three-valued: true for On, false for Off, and null when no device is set or the state is
	 * neither.
	 */
	public Boolean getSensorState() {

		ISensorDevice device = (ISensorDevice) this.gatewareController.getGatewareDevice();
		Boolean isOn = null;
		if (device == null ) {
			Log.e(BluefiController.class.getName(), "Sensor unknown as gateware device => CANNOT return state");
			return isOn;
		}
		if (device.getState() == SwitchBinaryState.On ) {
			isOn = true;
		} else if (device.getState() == SwitchBinaryState.Off ) {
			isOn = false;
		}
		else {
			Log.e(BluefiController.class.getName(), CommonHelper.startBuilder("Sensor state unknown for sensor ").append( device.getID()).toString());
		}

		return isOn;
	}


	@Override
	public void write(String attr, Object... values) {
		if (
				this.telinkBluefiController != null &&
						telinkBluefiController.isConnected() ) {
			// Rely on direct BLE connection
			if ( this.mDevice.getProperties().contains(attr)) {
				this.telinkBluefiController.write(attr, values);
			} else {
				Log.e(BluefiController.class.getName(), CommonHelper.concatStrings("write() property not supported : ", attr));
			}
		}
		else if (this.mDevice.getLinkedByMesh()) {
			DeviceController meshController = DeviceManager.getInstance().getMeshController(this.mDevice);
			if (meshController != null) {
				meshController.write(attr, values);
			} else {
				Log.e(BluefiController.class.getName(), CommonHelper.startBuilder("write() mesh controller not found for device ").append( this.mDevice).append( " property = ").append( attr).toString());
			}
		}
		// rely on Wifi
		else {
				handlePropertyUpdateViaWifi(attr, values);
		}

	}

	@Override
	public Object[] getValues(String property) {
		// Values read over Wi-Fi are kept by the gateware controller that reported them.
		Object[] values = super.getValues(property);
		// A non-null array from the base controller wins; the gateware controller is asked only
		// when the base has nothing.
		return values != null ? values : this.gatewareController.getValues(property);
	}

	@Override
	public void writeInternal(String attr, Object... values) {

	}

	@Override
	public void read(String attr) {


		// When connected, an attribute the device does not list falls back to reading
		// white_brightness if it is listed; over Wi-Fi the descriptor's property list is checked
		// instead.
		if ( isConnected() ) {
			ArrayList<String> properties = this.mDevice.getProperties();

			if ( properties.contains(attr) ) {
				readInternal(attr);
			} else {
				if ( properties.contains("white_brightness") ) {
					readInternal("white_brightness");
				}
			}
		}
		else if ( this.gatewareController != null && isWifiConnected() ) {
			if ( this.mDevice.getDeviceDescriptor().getProperties().contains(attr)) {
				gatewareController.readInternal(attr);
			}

		}
	}

	@Override
	public void readInternal(String attr) {

	}

	@Override
	public void subscribeInternal(String attr) {

	}

	@Override
	public void unsubscribeInternal(String attr) {

	}


	@Override
	public Device getMasterBridgeDevice() {
		return null;
	}

	/**
	 * Adds the listener once to this controller and also to the gateware controller, so updates
	 * from both paths reach it.
	 */
	@Override
	public void registerDeviceListener(DeviceListener deviceListener) {
			if (!this.mListeners.contains(deviceListener)) {
				this.mListeners.add(deviceListener);
			}
		if ( this.gatewareController != null ) {
			this.gatewareController.registerDeviceListener(deviceListener);
		}
	}

	@Override
	public void unregisterDeviceListener(DeviceListener deviceListener) {
		this.mListeners.remove(deviceListener);
		if ( this.gatewareController != null ) {
			this.gatewareController.unregisterDeviceListener(deviceListener);
		}
	}

	@Override
	public void resetProvisioningListener() {
		this.listener = null ;
	}


	public void handlePropertyUpdateViaWifi(final String attr, Object... values) {
		this.gatewareController.writeInternal(attr, values);
	}

	/**
	 * Writes through the gateware for one mesh id, using the gateware manager's current mesh group
	 * device.
	 */
	public void handlePropertyUpdateViaWifiForMeshId(int meshId, final String attribute, Object... values) {
		MeshGroupDevice meshDevice = this.getCurrentGatewareManager().getMeshGroupDevice();
		GWListener listener = new GatewareServiceListener();

		this.gatewareController.writeInternalForMeshId( meshId, meshDevice,listener,attribute, values);

	}

	@Override
	public void unprovision(L4HUnprovisioningListener listener) {
		// No gateware device means no unprovision request; the error is reported with the device
		// UUID. The devices id matches the one sent by startBLEProvisioning.
		GWDevice gatewareDevice = (GWDevice) this.gatewareController.getGatewareDevice();
		if (gatewareDevice == null ) {
			listener.onUnprovisioningError("gateware device is null",getDevice().getUUID());
			return;
		}
		Device device = this.getDevice();
		String devicesTypeNameGeneric =  (device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isSensor ) ? "L4HSensor" : "L4HActuator";
		String devicesIds =  CommonHelper.startBuilder(devicesTypeNameGeneric).append( "_" ).append( device.getUUID()).toString();

		GatewareManager gatewareManager = getCurrentGatewareManager();
		gatewareManager.unprovisionDevice(devicesIds, new GWListener() {
				@Override
				public void onError(int i, String s) {
					Log.e(getClass().getName(), CommonHelper.concatStrings("unprovision() error : ", s));
					listener.onUnprovisioningError(CommonHelper.concatStrings("unprovision() error : ", s),getDevice().getUUID());
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					listener.onUnprovisioningSuccess(getDevice().getUUID());

				}
		});

	}

	/**
	 * Looked up again on every call, so each action uses whatever manager the scanner holds at
	 * that moment.
	 */
	private GatewareManager getCurrentGatewareManager() {
		return DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
	}

	/**
	 * When the optimal controller is this one and a mesh group device exists, the write goes over
	 * Wi-Fi for the mesh id; in every other case it goes by attribute through the optimal
	 * controller.
	 */
	public void handleMeshPropertyUpdateViaBluefiDevice(int meshId,String attribute, Object... values) {
				DeviceController deviceController = this.getOptimalController();
				if (deviceController instanceof BluefiController
						&& this.getCurrentGatewareManager().getMeshGroupDevice() != null
						) {
					((BluefiController) deviceController).handlePropertyUpdateViaWifiForMeshId(meshId,attribute, values);
				}
				else {
					deviceController.write(attribute, values);
				}
	}




	/**
	 * Each call replaces the mesh controller with a new one for the device and copies its mesh id.
	 */
	public void updateMeshDeviceController(Device device) {
		this.telinkBluefiController = new TelinkBluefiController(device);
		this.telinkBluefiController.setMeshId(device.meshId);
	}

	/**
	 * Stops or restarts BLE scanning for the whole scanner.
	 */
	public void setIgnoreMeshPacket(final boolean ignore) {
		this.ignoreMeshPacket = ignore;
		if ( ignoreMeshPacket  ) {
			DeviceScanner.getInstance().stopBLEScan();
		} else {
			DeviceScanner.getInstance().startBLEScan();
		}
	}

	public boolean isIgnoreMeshPacket() {
		return this.ignoreMeshPacket;
	}

	/**
	 * Resets the provisioning state flags.
	 */
	public void resetState() {
		// Leaves the listener, access point map, Wi-Fi credentials, latestParametersMap,
		// dataToServe and requestingWifiListDone untouched; a fresh credentials object lets the
		// next start build its request from scratch.
		isWaiting = false;
		isWifiProvisioningComplete = false;
		isWifiSetPending = false;
		isWaitingForWriteResult = false;
		isWifiListRunning = false;
		doKeepRequestingWifiList = false;
		doCancelWifiSet = false;
		provisioningCredentialsJSON = new JSONObject();
		ignoreMeshPacket = false;
	}

	public void setDevice(Device newBluefiDevice) {
		this.mDevice = newBluefiDevice;
	}

	/*
	 * Cancels the wifi set and tells the gateware to stop.
	 */
	public void cancelWifiSet() {
		// Set before the reset is sent so in-flight READ_RESULT and WRITE_RESULT answers call
		// resetState and later results report success false.
		doCancelWifiSet = true;
		sendResetInfoToGateware();
	}

	public void sendResetInfoToGateware(){

		// A READ_RESULT carrying only success false; nothing is sent when no gateware manager is
		// available.
		JSONObject jsonObjString = new JSONObject();
		try {
			jsonObjString.put("success",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GatewareManager gatewareManager = getCurrentGatewareManager();
		if (  gatewareManager != null ) {
			gatewareManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT,
					jsonObjString, new GWListener() {
						@Override
						public void onError(int i, String s) {
							Log.e(getClass().getName(), CommonHelper.concatStrings("sendResetInfoToGateware() onError() s = ", s));
						}

						@Override
						public void onSuccess(JSONObject jsonObject) {
						}
					});
		}
	}


	public void setMtu(int mtuSize) {

		// Needs a GATT manager and an open GATT; requestMtu exists only from API 21, so older
		// devices skip it.
		if (this.mBluetoothGattManager == null) {
			Log.e(BluefiController.class.getName(),"setMtu() mBluetoothGattManager is null ");
			return;
		}
		BluetoothGatt bluetoothGatt = this.mBluetoothGattManager.getBluetoothGatt(this.getBluetoothDevice());
		if ( bluetoothGatt != null && Build.VERSION.SDK_INT >= 21 ) {
			bluetoothGatt.requestMtu(mtuSize);
		}
	}

	/**
	 * Setting false makes the next wifi_list answer call onStopScanningWifiAPS instead of
	 * requesting another list.
	 */
	public void setDoKeepRequestingWifiList(boolean doKeepRequestingWifiList) {
		this.doKeepRequestingWifiList = doKeepRequestingWifiList;
	}

	public void setListener(WifiProvisioningListener wifiProvisioningListener) {
		this.listener = wifiProvisioningListener;
	}










}
