/*
 * Adapts the generic device controller to a gateware device object: callers attach an IGWDevice
 * with setGatewareDevice, then reads and writes of named string properties go through readInternal
 * and writeInternal to the matching light, actuator, switch or bridge call. Values are converted
 * on the way: temperature uses a reversed 0 to 100 scale, brightness is raised to at least 1,
 * colors are read back at full brightness, and one-based scene numbers become zero-based. Results
 * reach the base class through onRead, onWrite, onConnected and onDisconnected, mostly from
 * asynchronous GWListener callbacks. The attached device, cached brightness, write locks and
 * stored sequence id belong to each controller, while the fallback color sequence list is static
 * and shared by every instance.
 */
package com.melmelio.core.impl;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.device.ISwitchableDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controlling a light using gateware
 */
public class GatewareController extends DeviceController implements GatewareControllerInterface {

	//-----------------------------------------------------------------------------
	// STATIC MEMBERS
	//-----------------------------------------------------------------------------

	public static ArrayList<Integer> mCurrentSequence = null;

	//-----------------------------------------------------------------------------
	// MEMBERS
	//-----------------------------------------------------------------------------

	/**
	 * Gateware device attached which is switched by the controller
	 */
	public IGWDevice mGatewareDevice;

	/**
	 * Handler to make call on main thread
	 */
	public final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Indicates if color write has been locked because a color change is pending.
	 */
	public boolean mLockColor = false;

	/**
	 * Indicates if brightness write has been locked because a brightness change is pending.
	 */
	public boolean mLockBrightness = false;

	/**
	 * Holds the current sequence id. If null no sequences are set
	 */
	public Integer currentSequenceId;

	/**
	 * Current brigthness locally stored
	 */
	public int mBrightness;

	/**
	 * Value kept only on this controller through setEnergyOverload and getEnergyOverload; the
	 * "power_energy_overload" read in readInternal asks the device instead and does not use or
	 * update this field.
	 */
	public int energyOverload = 0;

	//-----------------------------------------------------------------------------
	// PUBLIC CONSTRUCTORS
	//-----------------------------------------------------------------------------

	/**
	 * Builds an instance of a controller for this device
	 */
	public GatewareController(final Device device) {
		super(device);
	}

	/**
	 * The listener is never called here, so a caller waiting on it gets no callback from this
	 * controller.
	 */
	@Override
	public void completeWifiProvisioning(WifiProvisioningListener listener) {}

	//-----------------------------------------------------------------------------
	// PRIVATE METHODS
	//-----------------------------------------------------------------------------

	/**
	 * Computes a color with the same hue and saturation but with a different brightness
	 * @param pColor base color
	 * @param pBrightness brightness of resulting color
	 */
	private int getColorForAnyBrightness(final int pColor, final int pBrightness) {

		// colorToHSV fills hue, saturation and value, each in the ranges Android uses (value 0 to
		// 1), so only the value slot needs replacing.
		final float[] hsv = new float[3];
		Color.colorToHSV(pColor, hsv);
		// Maps the 0 to 100 brightness onto the 0 to 1 value scale; for example 50 gives 0.5 and
		// 100 gives 1.0, which is how readColor strips the device brightness from a color.
		hsv[2] = ((float) pBrightness) / 100f;
		// HSVToColor without an alpha argument returns a fully opaque color, so any alpha in
		// pColor is dropped.
		return Color.HSVToColor(hsv);
	}

	/**
	 * Temperature is reversed min=100 max=0
	 */
	private int reverseTemperature(final int pTemperature) {
		// Mirrors the value around 100 in both directions, so the same method converts to and from
		// the device scale: 0 becomes 100, 30 becomes 70 and 100 becomes 0; a value above 100 such
		// as 130 gives 30 because of the absolute value.
		return Math.abs(pTemperature - 100);
	}

	//-----------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------

	@Override
	public void connectInternal() {


		// Checks run in this order, so a device that is a bridge takes the asynchronous path even
		// if it also implements the other interfaces; a null or unmatched device reports nothing.
		if(mGatewareDevice instanceof IBridgeDevice){

			IBridgeDevice castedDevice = (IBridgeDevice) mGatewareDevice;

			castedDevice.connect(new GWListener() {
				@Override
				public void onError(int i, String s) {
					Log.e(this, "Error on connect %d %s %s", i, s, mGatewareDevice.getName());
					// A failed bridge connection is passed to the base class as a disconnection
					// with the gateware error code.
					onDisconnected(i);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					onConnected();
				}
			});

		}
		else if(mGatewareDevice instanceof ILightDevice){

			// Lights and actuators have no connect step here and are reported connected at once;
			// for a light the brightness cache is filled after onConnected has run.
			onConnected();
			mBrightness = ((ILightDevice) mGatewareDevice).getBrightness();
		}
		else if(mGatewareDevice instanceof IActuatorDevice){
			onConnected();
		}
	}

	@Override
	public void disconnectInternal() {
		// Only a bridge that reports Connected is disconnected; other devices, and bridges in any
		// other or null state, get no onDisconnected call from this method.
		if(mGatewareDevice != null) {
			if(mGatewareDevice instanceof IBridgeDevice){
				final IBridgeDevice castedDevice = (IBridgeDevice) mGatewareDevice;
				if(castedDevice.getConnectionState() != null) {
					if(castedDevice.getConnectionState() == ConnectionState.Connected){
						castedDevice.disconnect(new GWListener() {
							@Override
							public void onError(int i, String s) {
								// Both outcomes post the same onDisconnected(-1) to the main
								// thread through mHandler, so base-class handling always runs on
								// the main looper whether the disconnect succeeded or failed.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										onDisconnected(-1);
									}
								});
							}

							@Override
							public void onSuccess(JSONObject jsonObject) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										onDisconnected(-1);
									}
								});

							}
						});
					}
				}
			}
		}
	}

	public int getEnergyOverload(){
		return energyOverload;
	}

	public IGWDevice getGatewareDevice(){
		return mGatewareDevice;
	}

	/**
	 * Try and get the bridge device for this device.
	 */
	@Override
	public Device getMasterBridgeDevice (){

		// Only lights carry a bridge reference; its id is converted by
		// DeviceScanner.getRefactorUuid before the lookup in DeviceManager, and any other device
		// type or a light without a bridge gives null.
		if(mGatewareDevice instanceof ILightDevice) {

			ILightDevice castedDevice = (ILightDevice) mGatewareDevice;

			if(castedDevice.getBridge() != null) {
				return DeviceManager.getInstance().getDeviceByUUID(DeviceScanner.getRefactorUuid(castedDevice.getBridge()));
			}
		}

		return null;
	}

	@Override
	public boolean isConnected() {
		// Reachability comes from the device object itself, so the result is false as soon as
		// reset clears the attached device.
		return mGatewareDevice != null && mGatewareDevice.isReachable();
	}

	public boolean isSwitchable(){

		 // A device counts as switchable when it exposes the "oic.r.switch.binary" resource (none
		 // before it is paired, as a DIO1 product on the wizard's connection page).
		 Boolean ret = mGatewareDevice != null && mGatewareDevice.getResourceList().get("oic.r.switch.binary") != null;

		return ret;
	}

	@Override
	public boolean isWifiConnected() {
		// No separate Wi-Fi state is kept; this answers with the same reachability test as
		// isConnected.
		return isConnected();
	}

	@Override
	public void onConnected() {
		super.onConnected();
	}

	@Override
	public boolean onDisconnected(final int pCode) {
		return super.onDisconnected(pCode);
	}

	/**
	 * Casts without a type check and refreshes the cached brightness used as the last known value.
	 */
	public int readBrightness(){
		mBrightness = ((ILightDevice)mGatewareDevice).getBrightness();
		return mBrightness;
	}

	public int readColor(){
		final ILightDevice light = (ILightDevice) mGatewareDevice;
		// Passing 100 returns the hue and saturation of the light at full value, so two readings
		// at different brightness levels give the same color.
		return getColorForAnyBrightness(light.getColor(),100);
	}

	@Override
	public void readInternal(final String pKey) {
		// Each key is matched with "literal".equals(pKey), so a null key falls through to the
		// unsupported-property log instead of throwing.
		if ("power_state".equals(pKey)) {

			// Actuators and lights both report a SwitchBinaryState; On is sent to onRead as 1 and
			// any other state as 0.
			if(mGatewareDevice instanceof IActuatorDevice){

				IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

				if (actuator == null) {
					Log.e(this, "Cannot read property " + pKey + " Light device not found");
					return;
				}
				onRead(pKey, actuator.getPowerState() == SwitchBinaryState.On ? 1 : 0);

			}else {

				final ILightDevice light = (ILightDevice) mGatewareDevice;

				// The else branch also runs when no device is attached, and then this check logs
				// and returns without calling onRead.
				if (light == null) {
					Log.e(this, "Cannot read property " + pKey + " Light device not found");
					return;
				}

				onRead(pKey, light.getPowerState() == SwitchBinaryState.On ? 1 : 0);
			}

		}
		else if ("light_mode".equals(pKey)) {

			onRead(pKey, readLightMode());

		}
		else if ("white_brightness".equals(pKey) || "color_brightness".equals(pKey)) {
			// The assignment inside the call updates the brightness cache with the value reported,
			// for both white and color brightness keys.
			onRead(pKey, mBrightness = ((ILightDevice) mGatewareDevice).getBrightness());

		}
		else if ("white_temperature".equals(pKey)) {


			// The device value is reversed before reporting, so a device temperature of 80 is read
			// back as 20.
			onRead(pKey, reverseTemperature(((ILightDevice) mGatewareDevice).getTemperature()));

		}
		else if ("color".equals(pKey)) {

			onRead("color", getColorForAnyBrightness(((ILightDevice) mGatewareDevice).getColor(), 100));

		}
		else if("power_consumption_mesh".equals(pKey) || "plidge_power_consumption".equals(pKey)){

			IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
			// The device energy usage is multiplied by 100 before reporting; for example 3 becomes
			// 300.
			onRead(pKey,actuator.getEnergyUsage()*100);

		} else if ("power_active_monitoring_duration".equals(pKey)){

			IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

			onRead(pKey,actuator.getActiveMonitoringDuration());

		} else if("power_energy_overload".equals(pKey)){

			IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

			onRead(pKey,actuator.getEnergyOverload());

		} else if("timer".equals(pKey)) {

			final ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
			// For each schedule key, a null JSON object from the device means no onRead call at
			// all, so listeners receive nothing rather than an empty schedule.
			final JSONObject json = iLightDevice.getSchedule(ScheduleTimer.GATEWARE_SCHEDULE_TYPE);

			if(json != null) {
				onRead(pKey, ScheduleTimer.getInstanceFromJSON(json));
			}

		} else if("nightlight".equals(pKey)) {

			final ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
			final JSONObject json = iLightDevice.getSchedule(Nightlight.GATEWARE_SCHEDULE_TYPE);

			if(json != null) {
				onRead(pKey, Nightlight.getInstanceFromJSON(json));
			}

		} else if("dawn_simulator".equals(pKey)) {

			final ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
			final JSONObject json = iLightDevice.getSchedule(DawnSimulator.GATEWARE_SCHEDULE_TYPE);

			if(json != null) {
				onRead(pKey, DawnSimulator.getInstanceFromJSON(json));
			}

		} else if("presence_simulator".equals(pKey)) {

			// Actuators keep this schedule under "switchpresence" and are parsed with the extra
			// false argument, while lights use the PresenceSimulator schedule type and the
			// one-argument parser.
			if(mGatewareDevice instanceof IActuatorDevice){

				final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

				final JSONObject json = actuator.getSchedule("switchpresence");

				if(json != null) {
					onRead(pKey, PresenceSimulator.getInstanceFromJSON(json, false));
				}

			} else {

				final ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;

				final JSONObject json = iLightDevice.getSchedule(PresenceSimulator.GATEWARE_SCHEDULE_TYPE);

				if(json != null) {
					onRead(pKey, PresenceSimulator.getInstanceFromJSON(json));
				}
			}

		} else if("program".equals(pKey)) {

			final ILightDevice iLightDevice = (ILightDevice) mGatewareDevice;
			final JSONObject json = iLightDevice.getSchedule(Program.GATEWARE_SCHEDULE_TYPE);

			if(json != null) {
				onRead(pKey, Program.getInstanceFromJSON(json));
			}

		} else if("plug_mesh_schedule".equals(pKey)){

			IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

			final JSONArray array = actuator.getSchedulesArray();

			if(array != null) {

				// Seven entries are read and each one is sent as its own onRead for the same key;
				// an index missing from the array throws JSONException, which is printed and
				// skipped so the loop goes on to the next index.
				for (int i = 0; i < 7; i++) {

					try {
						onRead("plug_mesh_schedule", PlugSchedule.getInstanceFromJSON(array.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		} else if("power_consumption_history_mesh".equals(pKey)){

			final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

			// The same name is passed to the request and then used to pull the result array out of
			// the response.
			final String dataname = "data";

			DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadConsumptionHistory(actuator.getID(), dataname,new GWListener() {
				@Override
				public void onError(int i, String message) {
					Log.e(getClass().getName(), "readInternal() => loadConsumptionHistory() error : " + message);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					JSONArray array = null;
					try {
						array = jsonObject.getJSONArray(dataname);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// If the response has no "data" array the exception is printed and onRead
					// still fires, with a null array.
					onRead("power_consumption_history_mesh", array);
				}
			});
		} else if ("plug_led".equals(pKey)) {
			final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
			// The LED is reported on when quiet mode is 0 and off for any other value, the inverse
			// of how writeInternal sets it.
			onRead("plug_led", actuator.getQuietMode() == 0);
		}
		else {
			Log.e(this, "Property not supported " + pKey);
		}
	}

	public int readLightMode(){

		final ILightDevice light = (ILightDevice) mGatewareDevice;

		// White gives 0, Color gives 1 and Unknown gives -1; any other enum value falls to the
		// default and reads as 0, the same as White.
		switch(light.getColorMode()){
			case White:
				return 0;
			case Color:
				return 1;
			case Unknown:
				return -1;
			default:
				return 0;
		}

	}

	public int readPowerState(){

		final ILightDevice light = (ILightDevice) mGatewareDevice;

		// Same conversion as the power_state read in readInternal, but it casts straight to
		// ILightDevice, so it only suits lights.
		return light.getPowerState() == SwitchBinaryState.On ? 1 : 0;
	}

	public int readTemperature(){

		final ILightDevice light = (ILightDevice) mGatewareDevice;

		// Returns the temperature on the reversed scale, matching the value readInternal reports
		// for "white_temperature".
		return reverseTemperature(light.getTemperature());

	}

	public void reset(){
		// After this, isConnected returns false and writeInternal logs and returns for every
		// property until setGatewareDevice attaches a device again.
		mGatewareDevice = null;
	}

	public void setEnergyOverload(int overload){
		energyOverload = overload;
	}

	/**
	 * Sets the gateware device attached to this controller
	 */
	@Override
	public void setGatewareDevice(final IGWDevice pDevice){
		mGatewareDevice = pDevice;
	}

	@Override
	public String toString() {
		return GatewareController.class.getName() + " of " + getDevice();
	}

	@Override
	public void unprovision(L4HUnprovisioningListener l4HUnprovisioningListener) {

		// The unprovisioning id is built as a prefix, an underscore and the device UUID, with
		// "L4HSensor" only when a descriptor exists and marks the device as a sensor, and
		// "L4HActuator" otherwise, including when the descriptor is null.
		String prefix = getDevice().getDeviceDescriptor()!=null && getDevice().getDeviceDescriptor().isSensor ? "L4HSensor":"L4HActuator";
		final String uuid = new StringBuilder(prefix).append("_").append(getDevice().getUUID()).toString();

		DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().unprovisionDevice(uuid, new GWListener() {
			@Override
			public void onError(final int i, final String s) {
				Log.e(getClass().getName(), "unprovision() error : " + s + " for " + uuid);
				// Both outcomes report the plain device UUID to the listener, not the prefixed id
				// sent to the manager.
				l4HUnprovisioningListener.onUnprovisioningError(s, getDevice().getUUID());
			}

			@Override
			public void onSuccess(final JSONObject jsonObject) {
				l4HUnprovisioningListener.onUnprovisioningSuccess(getDevice().getUUID());
			}
		});
	}

	@Override
	public void resetProvisioningListener() {}

	/**
	 * Subscribing and unsubscribing do nothing here, so property changes reach listeners only
	 * through explicit reads and the write callbacks.
	 */
	@Override
	public void subscribeInternal(final String pProperty) {}

	@Override
	public void unsubscribeInternal(final String pProperty) {}

	@Override
	public void writeInternal(final String pProperty, final Object...pValues) {

		// Guard shared by every property below; without it the casts and the final log line would
		// dereference a null device.
		if(mGatewareDevice == null){
			Log.e(this, "writeInternal() Cannot write property because gateware device is null %s", pProperty);
			return;
		}

		// Only the power_state branch uses this listener; it logs errors and ignores success, so a
		// power write never calls onWrite.
		final GatewareControllerListener lGWListener = new GatewareControllerListener();

		if ("power_state".equals(pProperty)) {


			final int on = (Integer)pValues[0];

			final ISwitchableDevice switchable = (ISwitchableDevice) mGatewareDevice;

			// Only the value 1 switches on; 0 and any other number switch off.
			if(on == 1){
				switchable.powerOn(lGWListener);
			} else {
				switchable.powerOff(lGWListener);
			}

		}
		else if ("white_brightness".equals(pProperty) || "color_brightness".equals(pProperty)) {


			// While a brightness write is pending, further brightness writes return at once and
			// are not queued, so only the first of a rapid series reaches the device; the flag is
			// cleared in both callbacks.
			if(mLockBrightness){ // FIXME locked variable

				return;
			}

			if(mGatewareDevice instanceof ILightDevice == false){

				Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set brightness property of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
				return;
			}

			mLockBrightness = true; // FIXME locked variable
			final ILightDevice light = (ILightDevice) mGatewareDevice;
			final int requestedBrightness = (Integer) pValues[0];
			// Zero is sent as 1, so a request of 0 stores 1 in the cache and reports 1 through
			// onWrite on success.
			final int finalBrightness = requestedBrightness == 0 ? 1 : requestedBrightness;

			light.setBrightness(finalBrightness, new GWListener() {
				@Override
				public void onError(final int i, final String s) {
					mLockBrightness = false; // FIXME locked variable
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					mLockBrightness = false; // FIXME locked variable
					mBrightness = finalBrightness;
					onWrite(pProperty,mBrightness);
				}
			});
		}
		else if ("white_temperature".equals(pProperty)) {


			// Temperature and color share mLockColor, so a pending color write also drops
			// temperature writes, and the other way round.
			if(mLockColor) { // FIXME locked variable

				return;
			}

			if(mGatewareDevice instanceof ILightDevice == false){

				Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set white temperature property of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
				return;
			}

			mLockColor = true; // FIXME locked variable
			final ILightDevice light = (ILightDevice) mGatewareDevice;
			final int finalTemperature = (Integer) pValues[0];
			// The caller's value is reversed for the device, for example 20 is sent as 80, while
			// onWrite later reports the unreversed 20.
			final int gwTemperature = reverseTemperature(finalTemperature);

			Log.e(this, "Set temperature %d", gwTemperature);

			light.setTemperature(gwTemperature, new GWListener() {
				@Override
				public void onError(final int i, final String s) {
					mLockColor = false; // FIXME locked variable
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					mLockColor = false; // FIXME locked variable
					onWrite(pProperty, finalTemperature);
				}
			});

		}
		else if ("color".equals(pProperty)) {


			if(mLockColor) { // FIXME locked variable

				return;
			}

			if(mGatewareDevice instanceof ILightDevice == false){

				Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set color property of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
				return;
			}

			mLockColor = true; // FIXME locked variable
			final ILightDevice light = (ILightDevice) mGatewareDevice;
			// The color is sent as given, without the full-brightness step used when reading it
			// back, so a later read may report a brighter color of the same hue.
			final int finalColor = (Integer) pValues[0];

			light.setColor(finalColor, new GWListener() {
				@Override
				public void onError(final int i, final String s) {
					mLockColor = false; // FIXME locked variable
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					mLockColor = false; // FIXME locked variable
					onWrite(pProperty, finalColor);
				}
			});
		}
		else if ("color_sequence_colors".equals(pProperty)) {


			ArrayList<Integer> sequenceColors = (ArrayList<Integer>) pValues[0];
			// A null list falls back to the static mCurrentSequence shared by all controllers,
			// which this class only reads; if that is null too, nothing is sent.
			if (sequenceColors == null) {
				if(mCurrentSequence != null) {
					sequenceColors = mCurrentSequence;
				} else {
					return;
				}
			}
			// The second value is the repeat count passed to the animation and must be present
			// even when the list is null.
			final int repeat = (Integer) pValues[1];

			final int[] finalColors = new int[sequenceColors.size()];
			// Copies the boxed list into the int array the light API takes; a null element would
			// throw during unboxing.
			for (int i =0;i<sequenceColors.size();i++){
				finalColors[i]=sequenceColors.get(i);
			}
			final ILightDevice light = (ILightDevice) mGatewareDevice;

			light.setColorAnimation(finalColors, 8,repeat,new GWListener() {
				@Override
				public void onError(final int error, final String s) {
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					onWrite(pProperty);
				}
			});
		}
		else if("power_active_monitoring_duration".equals(pProperty)){

			final IActuatorDevice lightTimer = (IActuatorDevice) mGatewareDevice;

			lightTimer.setActiveMonitoringDuration((int)pValues[0], new GWListener() {
				@Override
				public void onError(int error, String s) {
					Log.e(this, "setActiveMonitoringDuration() onError : s = " + s);
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {

				}
			});

		}
		else if ("scenes".equals(pProperty)) {

			final ILightDevice light = (ILightDevice) mGatewareDevice;
			boolean shouldStore = (Boolean) pValues[0];

			// Scene numbers arrive one-based and are sent zero-based, so scene 3 uses preset 2,
			// and onWrite reports the zero-based id.
			final int presetId = ((Integer) pValues[1]) - 1;

			if (shouldStore) {

				light.storePreset(presetId, new GWListener() {
					@Override
					public void onError(final int error, final String s) {
						Log.e(this, "storePreset() PROPERTY_SCENES onError : s = " + s);
					}

					@Override
					public void onSuccess(final JSONObject jsonObject) {
						onWrite(pProperty, presetId);
					}
				});
			}
			else {
				light.restorePreset(presetId, new GWListener() {
					@Override
					public void onError(final int error, final String s) {
						Log.e(this, "restorePreset() PROPERTY_SCENES onError : s = " + s);
					}

					@Override
					public void onSuccess(final JSONObject jsonObject) {
						onWrite(pProperty, presetId);
					}
				});
			}
        }
		else if ("color_sequence_preset".equals(pProperty)) {


			if (mGatewareDevice instanceof ILightDevice == false) {

				Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set sequence property of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
				return;
			}

			Integer sequence;
			if(pValues[0] != null) {
				// Maps the requested sequence to the light's animation id, 0 when unknown
				sequence = (Integer) pValues[0];
				// Traced through the mapping: 4 is sent as 2, 6 as 4 and 3 as 5, while any value
				// outside 1 to 6, such as 7, becomes 0 and is still sent and stored.
				if (sequence == 1) {
					sequence = 1;
				} else if (sequence == 4) {
					sequence = 2;
				} else if (sequence == 2) {
					sequence = 3;
				} else if (sequence == 6) {
					sequence = 4;
				} else if (sequence == 3) {
					sequence = 5;
				} else if (sequence == 5) {
					sequence = 6;
				} else {
					sequence = 0;
				}
				// The mapped id is kept on this controller so that a later call with a null first
				// value replays the same animation.
				currentSequenceId = sequence;
			} else {
				if(currentSequenceId != null) {
					sequence = currentSequenceId;
				} else {
					// With no value given and none stored, the write ends here without an onWrite
					// call.
					return;
				}
			}

			// The repeat count is read only after the sequence is settled, so pValues must hold
			// two entries even when the first is null.
			final int repeat = (Integer) pValues[1];
			final ILightDevice light = (ILightDevice) mGatewareDevice;



			light.setColorAnimationWifiLight(sequence, 8000, repeat, new GWListener() {
				@Override
				public void onError(final int error, final String s) {
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					onWrite(pProperty);
				}
			});
		}
		else if ("timer".equals(pProperty)) {
			final ScheduleTimer schedule = (ScheduleTimer) pValues[0];

			final JSONObject json = schedule.encodeDescriptionAsJSON();
			final ILightDevice light = (ILightDevice) mGatewareDevice;

			// Each schedule write sends the type constant, the schedule's enabled flag and its
			// JSON description; onWrite returns the schedule object the caller passed, not the
			// device response.
			light.setSchedule(ScheduleTimer.GATEWARE_SCHEDULE_TYPE, schedule.enabled, json, new GWListener() {
				@Override
				public void onError(final int error, final String s) {
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					onWrite(pProperty, schedule);
				}
			});
		}
		else if ("nightlight".equals(pProperty)) {
			final Nightlight schedule = (Nightlight) pValues[0];
			final JSONObject json = schedule.encodeDescriptionAsJSON();
			final ILightDevice light = (ILightDevice) mGatewareDevice;

			light.setSchedule(Nightlight.GATEWARE_SCHEDULE_TYPE, schedule.enabled, json, new GWListener() {
				@Override
				public void onError(final int error, final String s) {
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					onWrite(pProperty, schedule);
				}
			});
		}
		else if ("dawn_simulator".equals(pProperty)) {
			final DawnSimulator schedule = (DawnSimulator) pValues[0];
			final JSONObject json = schedule.encodeDescriptionAsJSON();
			final ILightDevice light = (ILightDevice) mGatewareDevice;

			light.setSchedule(DawnSimulator.GATEWARE_SCHEDULE_TYPE, schedule.enabled, json, new GWListener() {
				@Override
				public void onError(final int error, final String s) {
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					onWrite(pProperty, schedule);
				}
			});
		}
		else if ("presence_simulator".equals(pProperty)) {

			// Lights take the PresenceSimulator schedule type, and every other device is cast to
			// IActuatorDevice and written under "switchpresence", the same key readInternal reads
			// for actuators.
			if(mGatewareDevice instanceof ILightDevice) {

				final PresenceSimulator schedule = (PresenceSimulator) pValues[0];
				JSONObject json = schedule.encodeDescriptionAsJSON();
				final ILightDevice light = (ILightDevice) mGatewareDevice;

				light.setSchedule(PresenceSimulator.GATEWARE_SCHEDULE_TYPE, schedule.enabled, json, new GWListener() {
					@Override
					public void onError(final int error, final String s) {
						Log.e(this, "error : %s", s);
					}

					@Override
					public void onSuccess(final JSONObject jsonObject) {
						onWrite(pProperty, schedule);
					}
				});
			} else {

				final PresenceSimulator schedule = (PresenceSimulator) pValues[0];
				JSONObject json = schedule.encodeDescriptionAsJSON();
				final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

				actuator.setSchedule("switchpresence", schedule.enabled, json, new GWListener() {
					@Override
					public void onError(final int error, final String s) {
						Log.e(this, "error : %s", s);
					}

					@Override
					public void onSuccess(final JSONObject jsonObject) {
						onWrite(pProperty, schedule);
					}
				});

			}
		}
		else if ("program".equals(pProperty)) {
			final Program schedule = (Program) pValues[0];
			final JSONObject json = schedule.encodeDescriptionAsJSON();
			final ILightDevice light = (ILightDevice) mGatewareDevice;

			light.setSchedule(Program.GATEWARE_SCHEDULE_TYPE, schedule.enabled, json, new GWListener() {
				@Override
				public void onError(final int error, final String s) {
					Log.e(this, "error : %s", s);
				}

				@Override
				public void onSuccess(final JSONObject jsonObject) {
					onWrite(pProperty, schedule);
				}
			});
		} else if("plug_mesh_schedule".equals(pProperty)){

			final PlugSchedule schedule = (PlugSchedule) pValues[0];
			final JSONObject json = schedule.encodeDescriptionAsJSON();

			IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;

			// Plug schedules are addressed by their index turned into a string, matching the
			// indexed entries readInternal reads from the schedules array.
			actuator.setPlugSchedule(String.valueOf(schedule.index), schedule.enabled, json, new GWListener() {
				@Override
				public void onError(int error, String message) {
					Log.e(this, "error : %s", message);
				}

				@Override
				public void onSuccess(JSONObject response) {
					onWrite(pProperty, schedule);
				}
			});
		}
		else if("plug_led".equals(pProperty)) {
			IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
			// Inverse of the read: true, LED on, sends quiet mode 0, and false sends 1; success
			// does not call onWrite.
			actuator.setQuietMode(!((Boolean) pValues[0]) ? 1 : 0, new GWListener() {
				@Override
				public void onError(int error, String message) {
					Log.e(this, "error : %s", message);
				}

				@Override
				public void onSuccess(JSONObject response) {
				}
			});
		}
		else {

			Log.e(this, "writeInternal() Property not found : %s for device %s", pProperty, mGatewareDevice.getName());
		}
	}

	/**
	 * Sends one property to a mesh group member, identified by id, with the caller's listener; no
	 * lock, no brightness cache update and no onWrite call here, and properties other than the
	 * four below are ignored without a log.
	 */
	public void writeInternalForMeshId(final int id, final MeshGroupDevice meshGroupdevice, final GWListener listener, final String pProperty, final Object...pValues){

		if ("power_state".equals(pProperty)) {
			meshGroupdevice.setPowerState(((Integer) pValues[0]) == 1, id, listener);
		}
		else if ("white_brightness".equals(pProperty) || "color_brightness".equals(pProperty)) {

			final int brightness = (Integer) pValues[0];
			// Applies the same rule as the single-device write: a brightness of 0 is sent as 1.
			final int value = brightness == 0 ? 1 : brightness;

			meshGroupdevice.setBrightness(value, id, listener);

		}
		else if ("white_temperature".equals(pProperty)) {

			// Uses the reversed device scale as writeInternal does, so 20 is sent as 80.
			final int gwTemperature = reverseTemperature((Integer) pValues[0]);
			meshGroupdevice.setTemperature(gwTemperature, id, listener);

		}
		else if ("color".equals(pProperty)) {

			meshGroupdevice.setColor((Integer) pValues[0], id, listener);

		}
	}




	// -------------------------------------
	// Inner classes
	// -------------------------------------
	class GatewareControllerListener implements GWListener{

		public GatewareControllerListener() {}

		@Override
		public void onError(final int error, final String s) {
			// Only errors are logged; success is ignored, so writes using this listener give
			// callers no confirmation.
			Log.e(GatewareControllerListener.class.getName(), "onError() " + s);
		}

		@Override
		public void onSuccess(final JSONObject jsonObject) {}

	}

}
