/*
 * Device controller for DIO1 devices reached through the gateware layer. Reads, writes and the
 * connection check go to a GatewareController built for the same device, while connect,
 * disconnect, subscribe and the provisioning hooks do nothing. Pairing and unpairing are not sent
 * to this device but to the controller of a master bridge, whose BridgeDevice carries out the
 * request. That bridge must therefore be set, or be found, before those calls.
 */
package com.melmelio.core;

import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.L4HUnprovisioningListener;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DIO1_Light_Color;
import com.melmelio.core.model.devices.DIO1_Light_White;
import com.melmelio.core.model.devices.DIO1_Plug;
import com.melmelio.gateware.bridge.BridgeDevice;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IDIOPairedDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class DIO1Controller extends DeviceController implements GatewareControllerInterface, GatewareControllable {

	/**
	 * Can be replaced through setGatewareController; every read, write and connection check uses
	 * whichever instance is current.
	 */
	public GatewareController gatewareController;

	/**
	 * Bridge that relays pairing requests; pairWithDIOBridge uses it as it stands, while
	 * unpairFromDIOBridge falls back to the first known DIO1 Wi-Fi bridge when it is null.
	 */
	public Device masterBridge;

	public DIO1Controller(Device device) {
		super(device);
		this.gatewareController = new GatewareController(device);
	}

	/**
	 * Throws ClassCastException if the current gateware device is not a GWHardwareDevice.
	 */
	public String getFirmwareVersion(){
		return ((GWHardwareDevice)gatewareController.getGatewareDevice()).getFirmwareVersion();
	}

	@Override
	public void connectInternal() {
		// Nothing to do ...
	}

	@Override
	public void disconnectInternal() {
		// Nothing to do ...
	}

	@Override
	public void readInternal(String property) {
		gatewareController.readInternal(property);
	}

	@Override
	public void writeInternal(String property, Object... parameters) {
		gatewareController.writeInternal(property, parameters);
	}

	@Override
	public void subscribeInternal(String property) {
	}

	@Override
	public void unsubscribeInternal(String property) {
	}

	@Override
	public void unprovision(L4HUnprovisioningListener listener) {
		// Unsupported in GW devices.
	}

	@Override
	public boolean isWifiConnected() {
		// Always false; this controller never reports a Wi-Fi link of its own.
		return false;
	}

	@Override
	public void setGatewareController(GatewareController controller) {
		this.gatewareController = controller;
	}

	@Override
	public GatewareController getGatewareController() {
		return gatewareController;
	}

	@Override
	public void setGatewareDevice(IGWDevice device) {
		gatewareController.setGatewareDevice(device);
	}

	@Override
	public void resetProvisioningListener() {
		// Unsupported in GW devices.
	}

	@Override
	public void completeWifiProvisioning(WifiProvisioningListener listener) {
		// Unsupported in GW devices.
	}

	@Override
	public boolean isConnected() {
		// Connection state comes from the gateware controller, not from connectInternal, which
		// does nothing.
		return gatewareController.isConnected();
	}

	@Override
	public Device getMasterBridgeDevice() {
		return masterBridge;
	}

	public void setMasterBridge(Device device) {
		this.masterBridge = device;
	}

	/**
	 * Maps the model name to a pairing type string and asks the master bridge to pair. Unknown
	 * models are logged but still sent as a white light ("light dio1"). The outcome reaches the
	 * caller only through the listener.
	 */
	public void pairWithDIOBridge(final DIOPairingListener listener) {
		// 1- Find model name (unsupported models fall back to the white light pairing)
		String extra = "light dio1";
		if (DIO1_Light_Color.MODEL_NAME.equals(mDevice.modelName)) {
			extra = "color light dio1";
		} else if (DIO1_Light_White.MODEL_NAME.equals(mDevice.modelName)) {
			extra = "light dio1";
		} else if (DIO1_Plug.MODEL_NAME.equals(mDevice.modelName)) {
			extra = "plug dio1";
		} else {
			Log.e(DIO1Controller.class.getName(), "pairWithDIOBridge() DIO PAIRING NOT SUPPORTED FOR MODEL NAME " + mDevice.modelName);
		}

		// 2- Send to master bridge
		DIO1Controller controller = (DIO1Controller) DeviceManager.getInstance().getController(masterBridge, true);
		// The bridge's controller must wrap a BridgeDevice, or this cast throws.
		BridgeDevice gwDevice = (BridgeDevice) controller.getGatewareController().getGatewareDevice();
		gwDevice.pairDIODevice(extra, new GWListener() {
			@Override
			public void onSuccess(JSONObject response) {
				listener.onPairingSuccess();
			}

			@Override
			public void onError(int error, String s) {
				Log.e(getClass().getName(), "pairDIODevice() onError() s = " + s);
				listener.onPairingError(s);
			}
		});
	}

	/**
	 * Sends this device's first paired DIO1 id to the master bridge for removal. It returns early,
	 * with only a log entry, when no id or no bridge is found. The bridge's reply is only logged
	 * on error, so callers get no result.
	 */
	public void unpairFromDIOBridge() {
		// 1- Find pair id
		String pairId = null;
		IDIOPairedDevice gwDevice = (IDIOPairedDevice) gatewareController.getGatewareDevice();
		JSONArray pairedDIO1IdArray = gwDevice.getPairedDIO1IdArray();
		if (pairedDIO1IdArray != null && pairedDIO1IdArray.length() > 0) {
			try {
				// Only the first id in the array is used; a JSON error leaves pairId null, which
				// ends the call below.
				pairId = pairedDIO1IdArray.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (pairId == null) {
			Log.e(DIO1Controller.class.getName(), "unpairFromDIOBridge() DIO id not found => Cannot unpair");
			return;
		}

		// find bridge if needed
		if (masterBridge == null) {
			// Takes the first element of the bridge set and stores it in masterBridge, so later
			// calls reuse it; which element comes first depends on the set's iteration order.
			Iterator iterator = DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator();
			masterBridge = iterator.hasNext() ? (Device) iterator.next() : null;
			if (masterBridge == null) {
				Log.e(DIO1Controller.class.getName(), "unpairFromDIOBridge() DIO id not found => Cannot unpair");
				return;
			}
		}

		// 2- Send to master bridge
		DIO1Controller controller = (DIO1Controller) DeviceManager.getInstance().getController(masterBridge, true);
		BridgeDevice gwDeviceBridge = (BridgeDevice) controller.getGatewareController().getGatewareDevice();
		gwDeviceBridge.unpairDIODevice(pairId, new GWListener() {
			@Override
			public void onSuccess(JSONObject response) {
			}

			@Override
			public void onError(int error, String s) {
				Log.e(getClass().getName(), "unpairFromDIOBridge() onError() s = " + s);
			}
		});
	}
}
