package com.melmelio.core;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.gateware.resource.device.HardwareInfoResource;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This class is a singleton and keeps track of all devices and their status.
 * </p>
 * <p>
 * The maps maintained by this manager class enable you to associate a controller
 * to a device or vice versa. This can be done using
 * {@link #getController(Device, boolean)} or {@link Device#openController()}
 * </p>
 */
public class DeviceManager {

    public static final String TAG = "DeviceManager";
    public static final String KEY_ENERGY_OVERLOAD = "ENERGY_OVERLOAD";
    public static DeviceManager sInstance;

    /**
     * One Device can sit here under several keys: hardware address, host address and uuid.
     */
    public final Map<String, Device> mDevices = new HashMap<>();
    /**
     * Keys rely on Device equality. The map is also the lock for compound operations on it.
     */
    public final ConcurrentHashMap<Device, DeviceController> scannedDeviceToControllerMap = new ConcurrentHashMap<>();
    /**
     * The connected mesh entry point. Clones of it stand in for other mesh devices.
     */
    public TelinkMeshController mConnectedController;

    public boolean mMeshEnabled;

    public boolean mAutoConnect = true;

    public boolean ignoreFirmwareVersionFromBLE = false;

    public boolean isBridgeWifiBLEOwned = false;
    public Set<Device> bridgeWifiDIO1Set = new HashSet<>();

    // When device setup by wifi is runnning this flag is set
    public boolean isWifiDeviceSetupRunning = false;

    public static final String KEY_POWER_STATE = "POWER_STATE";
    public static final String KEY_WHITE_BRIGHTNESS = "WHITE_BRIGHTNESS";
    public static final String KEY_WHITE_TEMPERATURE = "WHITE_TEMPERATURE";
    public static final String KEY_COLOR_BRIGHTNESS = "COLOR_BRIGHTNESS";
    public static final String KEY_COLOR = "COLOR";
    public static final String KEY_LIGHT_MODE = "LIGHT_MODE";
    public static final String KEY_SENSOR_STATE = "SENSOR_STATE";

    public static DeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceManager();
        }
        return sInstance;
    }

    /**
     * <p>
     * Adds a gateware device to this device manager and binds it to the controller
     * of the specified device.
     *
     * @param device
     * @param gwDevice
     */
    public void addGatewareDevice(Device device, IGWDevice gwDevice) {
        DeviceController deviceController = scannedDeviceToControllerMap.get(device);

        if (deviceController == null) {
            deviceController = device.openController();

            if (deviceController != null) {
                putControllerToDeviceMap(device, deviceController);
            } else {
                Log.e(DeviceManager.class.getName(), "Device controller is null for " + device);
            }
        }

        // Telink Bluefi controllers get no gateware binding here, but the device is still stored
        // and its status broadcast.
        if (!(deviceController instanceof TelinkBluefiController)) {
            if (deviceController instanceof MeshController) {
                MeshController meshController = (MeshController) deviceController;
                if (meshController.getGatewareController() == null) {
                    String macAddress = device.hardwareAddress;
                    // If the mesh controller belongs to a different hardware address, nothing is
                    // attached, stored or broadcast. A null address skips this check.
                    if (macAddress != null && !macAddress.equals(meshController.getDevice().hardwareAddress)) {
                        return;
                    }
                    GatewareController gwController = new GatewareController(device);
                    gwController.setGatewareDevice(gwDevice);
                    meshController.setGatewareController(gwController);
                } else {
                    meshController.getGatewareController().setGatewareDevice(gwDevice);
                }
            } else {
                // Any controller that is neither Bluefi nor mesh must implement
                // GatewareControllerInterface. A null controller passes the cast and is caught by
                // the check below.
                GatewareControllerInterface controller = (GatewareControllerInterface) deviceController;
                if (controller == null) {
                    Log.e(DeviceManager.class.getName(), "Controller null for device " + device);
                    return;
                }

                controller.setGatewareDevice(gwDevice);

                putControllerToDeviceMap(device, deviceController);
            }
        }

        // The update helpers below look the device up in mDevices, so it must be stored before
        // they run.
        putDevice(device.uuid, device);
        if (device.isDIOWifiBridge()) {
            addToBridgeWifiDIO1Set(device);
        }

        if (gwDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) gwDevice, false);
        } else if (gwDevice instanceof IBridgeDevice) {
            for (ILightDevice lightDevice : ((IBridgeDevice) gwDevice).getLights()) {
                updateReachableOnGatewareLight(lightDevice, false);
            }
        } else if (gwDevice instanceof ISensorDevice) {
            updateGatewareSensor((ISensorDevice) gwDevice, false);
        } else if (gwDevice instanceof IActuatorDevice) {
            updateGatewareActuator((IActuatorDevice) gwDevice, false);
        }
    }

    public void addToBridgeWifiDIO1Set(Device brideWifiDevice) {
        this.bridgeWifiDIO1Set.add(brideWifiDevice);
    }

    /**
     * <p>
     * Adds the specified device to the device controller map if not already present
     * in this manager.
     * </p>
     * <p>
     * If the specified device is part of a mesh, mesh and auto-connect are enabled and
     * a mesh controller is connected, the mesh groups of the device are written through
     * its mesh controller.
     *
     * @param device
     * @param meshNetworkName
     *            the network name the device's friendly name must match, or <code>null</code>
     * @return the device controller that was created for the specified device or
     *         <code>null</code> if the device was already present or an error occurred
     */
    public DeviceController addToControllerMap(Device device, String meshNetworkName) {
        DeviceController controller = null;
        // Check, open and put happen under the map lock, so two callers cannot open two
        // controllers for the same device. Returns null when the device was already mapped or no
        // controller could be opened.
        synchronized (scannedDeviceToControllerMap) {
            if (!scannedDeviceToControllerMap.containsKey(device)) {
                controller = device.openController();
                if (controller == null) {
                    return null;
                }

                putControllerToDeviceMap(device, controller);
                // Stored under both the hardware address and the uuid, so both lookups return the
                // same instance. A null address becomes a null HashMap key.
                putDevice(device.hardwareAddress, device);
                putDevice(device.uuid, device);

                // A null meshNetworkName skips the name filter. Mesh groups are written only while
                // a connected entry point exists and auto-connect is on.
                if (DeviceUtils.isMeshDevice(device) && mMeshEnabled
                        && (meshNetworkName == null || meshNetworkName.equals(device.friendlyName))
                        && mConnectedController != null && mConnectedController.isConnected()
                        && mAutoConnect) {
                    if (DelayedMeshOperationManager.checkOperation(device.uuid)) {
                        Context context = SingletonApplication.INSTANCE.getApplicationContext();

                        // forceConnect false routes a Telink entry through the connected entry
                        // point, or a clone bound to this device, so the write uses the live
                        // connection.
                        DeviceController deviceController = getController(device, false);
                        TelinkMeshController telinkMeshController = null;
                        if (deviceController instanceof BluefiController) {
                            telinkMeshController = ((BluefiController) deviceController).getMeshDeviceController();
                        } else {
                            // Any non-Bluefi controller here must be a TelinkMeshController, or
                            // the cast throws.
                            telinkMeshController = (TelinkMeshController) deviceController;
                        }

                        if (telinkMeshController != null) {
                            telinkMeshController.writeInternal(telinkMeshController.getDevice().meshId,
                                    "mesh_groups", MeshUtils.getMeshGroups(context, device));
                        } else {
                            Log.e(TAG, "addToControllerMap() telinkMeshController is null for device " + device);
                        }

                    }
                }
                // The MAC upload and the broadcast happen only on the first registration of a
                // device.
                uploadMacAddressIfNeeded(device);
                broadcastDevice(device);
            }
        }
        return controller;
    }

    public void broadcastDevice(Device device) {
        Context context = SingletonApplication.INSTANCE.getApplicationContext();
        // The action is the application context's class name. Receivers must register for that
        // same action.
        Intent intent = new Intent(context.getClass().getName());
        intent.putExtra("DEVICE", device);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void clearBridgeWifiDIO1Set() {
        this.bridgeWifiDIO1Set.clear();
    }

    /**
     * Forgets the entry point, so update() will not adopt a new one until auto-connect is enabled
     * again.
     */
    public void disableAutoConnect() {
        mAutoConnect = false;
        if (mConnectedController != null) {
            mConnectedController.disconnect();
            mConnectedController = null;
        }
    }

    /**
     * Sets linkedByMesh to false for the first device in the device controller map
     * having the specified mesh id
     *
     * @param meshId
     */
    public void disconnect(short meshId) {
        // Only the first entry with this mesh id is unlinked.
        if (mMeshEnabled) {
            Device device;
            for (Iterator<Device> deviceIterator = scannedDeviceToControllerMap.keySet()
                    .iterator(); deviceIterator
                    .hasNext();) {
                device = deviceIterator.next();
                if (device.meshId == meshId) {
                    device.setLinkedByMesh(false);
                    break;
                }

            }
        }
    }

    public void enableAutoConnect() {
        mAutoConnect = true;
    }

    public Set<Device> getBridgeWifiDIO1Set() {
        return bridgeWifiDIO1Set;
    }

    /**
     * <p>
     * Retrieve the device for the given hardware address.
     *
     * @param address
     *            Hardware address of the device
     * @return {@link Device} Return null if device is not present
     */
    public Device getCompleteDevice(String address) {
        synchronized (mDevices) {
            return mDevices.get(address);
        }
    }

    public TelinkMeshController getConnectedController() {
        return mConnectedController;
    }

    /**
     * Returns the controller associated with the specified device. The controller is
     * first looked up in the device controller map. The logic for this method is as follows: <br/>
     * <li>If mesh is disabled and the controller exists, return it</li>
     * <li>If the controller is a mesh controller and <code>forceConnect</code> is set, open a new controller</li>
     * <li>Otherwise, for a mesh controller of a non switch device, return the connected mesh
     * controller or a clone of it bound to the specified device</li>
     * <li>If no controller was found, open one and add it to the map</li>
     *
     * @param device
     *            the device for which a controller is requested
     * @param forceConnect
     *            the flag that decides the logic performed by the method in order to
     *            retrieve the controller for the specified device
     * @return
     */
    public DeviceController getController(Device device, boolean forceConnect) {
        synchronized (scannedDeviceToControllerMap) {
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            // With mesh disabled the mapped controller is returned as is. A missing one still
            // falls through to be opened below.
            if (!mMeshEnabled && controller != null) {
                return controller;
            }

            // With forceConnect a freshly opened controller is returned but not stored, so the
            // mapped controller stays as it was.
            if (controller instanceof TelinkMeshController && forceConnect) {
                controller = device.openController();
            } else if (controller instanceof TelinkMeshController) {
                // Switches always use their own mapped controller and never go through the mesh
                // entry point.
                if (DeviceUtils.isSwitch(device)) {
                    return controller;
                }
                // When no entry point is connected, the mapped Telink controller itself is
                // returned.
                if (mConnectedController != null && mConnectedController.isConnected()) {
                    if (mConnectedController.getDevice().equals(device)) {
                        controller = mConnectedController;
                    } else {
                        // Each call for a device other than the entry point's creates a new clone
                        // that is never stored. The mapped MeshController's gateware controller is
                        // moved onto it so gateware operations keep working through the clone.
                        TelinkMeshController clone = mConnectedController.clone();
                        if (controller instanceof MeshController) {
                            GatewareController gatewareController = ((MeshController) controller).getGatewareController();
                            if (gatewareController != null && clone instanceof MeshController) {
                                ((MeshController) clone).setGatewareController(gatewareController);
                            }
                        }
                        clone.setDevice(device);
                        controller = clone;
                    }
                }
            }
            // A controller is opened and stored only when nothing was mapped, or when a forced
            // open returned null.
            if (controller == null) {
                controller = device.openController();
                // A placeholder without uuid (a DIO1 product in the wizard) is not kept: it would
                // equal every later one and sit among the scanned devices.
                if (controller != null && device.uuid != null) {
                    putControllerToDeviceMap(device, controller);
                } else if (controller == null) {
                    Log.e(getClass().getName(), "Device controller is null for device " + device);
                }
            }
            return controller;
        }
    }

    /**
     * <p>
     * Retrieve the device for the given address.
     *
     * @param address
     *            {@link String}
     * @return {@link Device} Return null if device is not present
     */
    public Device getDeviceByAddress(String address) {
        synchronized (mDevices) {
            return mDevices.get(address);
        }
    }

    /**
     * <p>
     * Retrieve the device for the given address or for the given uuid.
     *
     * @param address
     *            {@link String}
     * @param uuid
     *            {@link String}
     * @return {@link Device} Return null if device is not present
     */
    public Device getDeviceByAddressOrUUID(String address, String uuid) {
        synchronized (mDevices) {
            Device device = mDevices.get(address);
            if (device == null) {
                device = mDevices.get(uuid);
            }
            return device;
        }
    }

    /**
     * <p>
     * Retrieve the device for the given uuid.
     *
     * @param uuid
     * @return {@link Device} Return null if device is not present
     */
    public Device getDeviceByUUID(String uuid) {
        return mDevices.get(uuid);
    }

    public Map<String, Device> getDevices() {
        return mDevices;
    }

    /**
     * <p>
     * A device must be a mesh or RCU device in order to create a mesh controller.
     *
     * @param device
     * @return TelinkMeshController
     */
    public TelinkMeshController getMeshController(Device device) {
        // Only mesh or RCU devices qualify. Otherwise null is returned after logging.
        if (DeviceUtils.isMeshDevice(device) || DeviceUtils.isRCUDevice(device)) {
            TelinkMeshController telinkMeshController = null;
            if (device.isBluefiDevice()) {
                // Bluefi devices must map to a BluefiController. The force flag opens a fresh one
                // that is not stored.
                BluefiController bluefiController = (BluefiController) getController(device, true);
                telinkMeshController = bluefiController.getMeshDeviceController();

                // While an entry point is connected, a clone bound to the Bluefi device's Telink
                // sub-controller device and carrying its gateware controller is returned instead.
                if (mMeshEnabled && mConnectedController != null && mConnectedController.isConnected()) {
                    if (telinkMeshController != null) {
                        Device cDevice = bluefiController.getMeshDeviceController().getDevice();
                        TelinkMeshController clone = (TelinkMeshController) mConnectedController.clone();
                        clone.setDevice(cDevice);
                        if (clone instanceof MeshController) {
                            ((MeshController) clone).setGatewareController(bluefiController.getGatewareController());
                        }
                        telinkMeshController = clone;
                    } else {
                        Log.e(DeviceManager.class.getName(), "ERROR: Telink controller of bluefi device not found : " + device);
                    }
                }


            } else {
                // A connected entry point is preferred. The clone is bound to this device and not
                // stored.
                if (mMeshEnabled && mConnectedController != null && mConnectedController.isConnected()) {
                    TelinkMeshController clone = (TelinkMeshController) mConnectedController.clone();
                    clone.setDevice(device);
                    return clone;
                }

                telinkMeshController = (TelinkMeshController) getController(device, true);
            }

            return telinkMeshController;
        } else {
            Log.e(DeviceManager.class.getName(), "ERROR: Requested a mesh controller for non mesh device : " + device);
            return null;
        }
    }

    public Map<Device, DeviceController> getScannedDeviceToControllerMap() {
        return scannedDeviceToControllerMap;
    }

    public Device getScannedDevicebyUUID(String uuid) {
        for (Device device : getInstance().getScannedDeviceToControllerMap().keySet()) {
            if (device.getUUID().equals(uuid)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Unlike reset(), this clears both maps without stopping timers or disconnecting anything.
     */
    public void init() {
        scannedDeviceToControllerMap.clear();
        mDevices.clear();
    }

    public boolean isBridgeWifiBLEOwned() {
        return this.isBridgeWifiBLEOwned;
    }

    public boolean isBridgeWifiDIO1Owned() {
        // DIO1 counts as owned whenever the set is non-empty.
        return (this.bridgeWifiDIO1Set.size() > 0) ? true : false;
    }

    public boolean isConnectedToMeshEntryPoint() {
        return mConnectedController != null && mConnectedController.isConnected();
    }

    public boolean isIgnoreFirmwareVersionFromBLE() {
        return ignoreFirmwareVersionFromBLE;
    }

    /**
     * <p>
     * Returns {@code true} if the specified device is a mesh device and is currently
     * connected or connecting
     *
     * @param device
     * @return
     */
    public boolean isMeshConnectedOrConnecting(Device device) {
        // This checks the device's mapped controller, not the mesh entry point.
        boolean connected = false;
        if (DeviceUtils.isMeshDevice(device)) {
            synchronized (scannedDeviceToControllerMap) {
                DeviceController controller = scannedDeviceToControllerMap.get(device);
                if (controller != null) {
                    connected = controller.isConnected() || controller.isConnecting();
                }
            }
        }
        return connected;
    }

    public boolean isMeshEnabled() {
        return mMeshEnabled;
    }

    public boolean isProvisioningRunning(Device device) {
        DeviceController deviceController = scannedDeviceToControllerMap.get(device);
        if (deviceController != null) {
            return deviceController.isProvisioningRunning();
        }

        return false;
    }

    public boolean isWifiDeviceSetupRunning() {
        return this.isWifiDeviceSetupRunning;
    }

    /**
     * <p>
     * Adds the controller to the device controller map binding it with the specified
     * device
     *
     * @param device
     * @param controller
     */
    public void putControllerToDeviceMap(Device device, DeviceController controller) {
        // Replaces any controller already mapped to an equal device.
        scannedDeviceToControllerMap.put(device, controller);
    }

    public void putDevice(String address, Device device) {
        mDevices.put(address, device);
    }

    /**
     * Disconnects the mesh entry point if it belongs to the specified device and stops
     * the device's timer. The device is removed from the maps depending on the
     * <code>removeFromMaps</code> flag.
     *
     * @param device
     *            the device to be removed
     * @param removeFromMaps
     *            <code>true</code> indicate that the specified device should also be
     *            removed from the device controller map and the device map
     */
    public void remove(Device device, boolean removeFromMaps) {
        // The order matters. The entry point is dropped first, then the timer is stopped through
        // the mapped controller, and only then are the map entries removed, because the timer
        // lookup needs the entry.
        if (device == null) {
            return;
        }
        if (scannedDeviceToControllerMap.isEmpty()) {
            return;
        }
        DeviceController controller = scannedDeviceToControllerMap.get(device);
        // Only when the removed device's Bluetooth device is the entry point's connection do all
        // Telink and Bluefi devices lose their mesh link, because their mesh traffic went through
        // it.
        if (controller != null && controller instanceof TelinkMeshController) {
            if (mMeshEnabled) {
                BluetoothDevice newlyRemovedBluetoothDevice = ((TelinkMeshController) controller).getBluetoothDevice();
                if (mConnectedController != null && newlyRemovedBluetoothDevice != null
                        && newlyRemovedBluetoothDevice.equals(mConnectedController.getBluetoothDevice())) {
                    for (Map.Entry<Device, DeviceController> deviceControllerEntry : scannedDeviceToControllerMap
                            .entrySet()) {
                        if (deviceControllerEntry.getValue() instanceof TelinkMeshController
                                || deviceControllerEntry.getValue() instanceof BluefiController) {
                            Device currentDevice = deviceControllerEntry.getKey();
                            currentDevice.setLinkedByMesh(false);
                        }
                    }
                    if (mConnectedController != null && mConnectedController.isConnected()) {
                        mConnectedController.disconnect();
                    }
                    // Clearing the field lets update() pick a new entry point for the network.
                    mConnectedController = null;
                }
            }
        }
        if (mMeshEnabled) {
            // The timer is stopped even when the device stays in the maps, but only while mesh is
            // enabled.
            DeviceController deviceController = scannedDeviceToControllerMap.get(device);
            if (deviceController != null) {
                deviceController.getDevice().stopTimer();
            }
        }
        if (removeFromMaps) {
            scannedDeviceToControllerMap.remove(device);
            // Removal mirrors the keys used when storing: the hardware address (a null one
            // included), plus the uuid.
            mDevices.remove(device.hardwareAddress);
            mDevices.remove(device.uuid);
        }

    }

    public void removeGatewareDevice(IGWDevice gwDevice) {
        if (gwDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) gwDevice, true);
        } else if (gwDevice instanceof IBridgeDevice) {
            for (ILightDevice lightDevice : ((IBridgeDevice) gwDevice).getLights()) {
                updateReachableOnGatewareLight(lightDevice, true);
            }
        } else if (gwDevice instanceof IActuatorDevice) {
            updateGatewareActuator((IActuatorDevice) gwDevice, true);
        }
    }

    /**
     * Auto-connect is disabled first so the entry point is disconnected and forgotten. Timers are
     * stopped before clearing, and auto-connect is turned back on at the end.
     */
    public void reset() {
        disableAutoConnect();
        scannedDeviceToControllerMap.clear();
        for (Device device : mDevices.values()) {
            device.stopTimer();
        }
        mDevices.clear();
        enableAutoConnect();
    }

    /**
     * A device stored under several keys is visited once per key.
     */
    public void resetAllLinkedByBLE() {
        for (Device device : mDevices.values()) {
            device.resetBLELink();
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (controller != null && controller.isConnected()) {
                controller.disconnect();
            }
        }

    }

    /**
     * <p>
     * Resets the gateware scan link of all gateware devices, resets the gateware
     * controller of bluefi devices and clears the cloud needed flag of the gateware scanner.
     *
     */
    public void resetGatewareDevices() {
        if (!scannedDeviceToControllerMap.isEmpty()) {
            for (Map.Entry<Device, DeviceController> deviceControllerEntry : scannedDeviceToControllerMap.entrySet()) {
                Device currentDevice = deviceControllerEntry.getKey();
                if (currentDevice.getConnectionType().equals(EConnectionType.GATEWARE)) {
                    currentDevice.setIsLinkedByGatewareScan(false);

                    DeviceController deviceController = deviceControllerEntry.getValue();
                    if (deviceController instanceof BluefiController) {
                        BluefiController bluefiController = (BluefiController) deviceController;
                        bluefiController.resetGatewareController();
                    }
                }
            }
        }

        // The cloud flag is cleared even when no device is mapped.
        DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(false);
    }

    /**
     * Schedules a reset of the ignoreFirmwareVersionFromBLE flag after 30 seconds.
     */
    public void scheduleResetIgnoreFlag() {
        // Each call creates its own Timer that clears the flag 30000 ms (30 s) later. Earlier
        // calls still fire, even if the flag was set again in between.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                DeviceManager.this.setIgnoreFirmwareVersionFromBLE(false);
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 30000);
    }

    public void setBridgeWifiBLEOwned(boolean isBridgeOwned) {
        this.isBridgeWifiBLEOwned = isBridgeOwned;
    }

    /**
     * When a controller is returned by the mesh as a connected entry point we cache this
     * entry point and write the mesh groups of the mesh devices having the entry point's
     * friendly name.
     *
     * @param telinkController
     *            telink mesh controller that has been just connected to
     */
    public void setEntryMesh(TelinkMeshController telinkController) {
        // Does nothing when no device is mapped or mesh is disabled.
        if (scannedDeviceToControllerMap.size() != 0) {
            if (mMeshEnabled) {
                Device currentDevice = telinkController.getDevice();
                // Entry points named "unpaired" or starting with P-, R-, S- or I- are not cached
                // and no mesh groups are written for them. The link and entry point flags below
                // are still set for them.
                if (telinkController.getDevice() != null && !telinkController.getDevice().friendlyName.equals("unpaired") &&
                        !telinkController.getDevice().friendlyName.startsWith("P-")
                        && !telinkController.getDevice().friendlyName.startsWith("R-")
                        && !telinkController.getDevice().friendlyName.startsWith("S-")
                        && !telinkController.getDevice().friendlyName.startsWith("I-")
                        ) {

                    // The previous entry point is disconnected only when it belongs to another
                    // device. Reconnecting the same device just replaces the cached controller.
                    if (mConnectedController != null
                            && !mConnectedController.getDevice().equals(telinkController.getDevice())) {
                        mConnectedController.disconnect();
                    }
                    mConnectedController = telinkController;
                    // Mesh groups go to every mapped mesh device whose friendly name equals the
                    // entry point's, i.e. the devices on the same network. They are written
                    // through the entry point using each mapped device's mesh id.
                    for (Device device : scannedDeviceToControllerMap.keySet()) {
                        String networkName = device.friendlyName;
                        if (networkName != null
                                && networkName.equals(mConnectedController.getDevice().friendlyName)
                                && DeviceUtils.isMeshDevice(device)) {
                            // The gate is keyed by the entry point's uuid with "_telink" stripped,
                            // not by the uuid of the device being written. So one check covers
                            // every matching device in the loop.
                            if (DelayedMeshOperationManager.checkOperation(currentDevice.getUUID().replace("_telink", ""))) {
                                Context context = SingletonApplication.INSTANCE.getApplicationContext();
                                DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                                if (deviceController == null) {
                                    Log.e(TAG, "setEntryMesh() deviceController is null for device " + device);
                                    continue;
                                }
                                mConnectedController
                                        .writeInternal(deviceController.getDevice().meshId, "mesh_groups",
                                                MeshUtils.getMeshGroups(context, device));
                            }
                        }
                    }
                }

                // These flags are set even when the name filter above rejected the controller, as
                // long as the map is non-empty and mesh is on.
                currentDevice.setLinkedByScan(true);
                currentDevice.setLinkedByMesh(true);
                currentDevice.setMeshEntryPoint(true);
                currentDevice.notifyChange(currentDevice);
            }
        }
    }

    public void setIgnoreFirmwareVersionFromBLE(boolean ignoreFirmwareVersionFromBLE) {
        this.ignoreFirmwareVersionFromBLE = ignoreFirmwareVersionFromBLE;
    }

    public void setMeshEnabled(boolean enabled) {
        // Mesh can only be enabled while Bluetooth is on. Otherwise it is forced off.
        if (DeviceScanner.getInstance().isBluetoothOn()) {
            mMeshEnabled = enabled;
        } else {
            mMeshEnabled = false;
        }
    }

    public void setWifiDeviceSetupRunning(boolean isWifiSetupRunning) {
        this.isWifiDeviceSetupRunning = isWifiSetupRunning;
    }

    /**
     * If the device is a mesh device whose friendly name equals the network name and no
     * mesh controller is connected yet, its controller becomes the connected controller
     * and is connected when auto-connect is enabled. If a mesh controller is already
     * connected and the device is not valid, its mesh groups and time are written.
     *
     * @param device
     * @param networkName
     */
    public void update(final Device device, String networkName) {
        // networkName must not be null, since equals is called on it. The whole check-then-assign
        // runs under the map lock, so concurrent scans cannot each adopt an entry point.
        synchronized (scannedDeviceToControllerMap) {
            if (DeviceUtils.isMeshDevice(device) && mMeshEnabled) {
                if (networkName.equals(device.friendlyName)) {
                    // The first matching non-switch mesh device becomes the entry point, and only
                    // while auto-connect is on.
                    if (mConnectedController == null && !DeviceUtils.isSwitch(device)) {
                        if (mAutoConnect) {
                            DeviceController controller = scannedDeviceToControllerMap.get(device);

                            if (controller instanceof BluefiController) {
                                mConnectedController = ((BluefiController) controller)
                                        .getMeshDeviceController();
                            } else {
                                if (controller == null) {
                                    // This re-enters the same monitor, which is allowed. Its mesh
                                    // group write does not fire here because mConnectedController
                                    // is still null at this point.
                                    controller = addToControllerMap(device, networkName);
                                    if (controller == null) {
                                        Log.e(getClass().getName(),
                                                "update() controller not found for device "
                                                        + device);
                                        return;
                                    }
                                }
                                mConnectedController = (TelinkMeshController) controller;
                            }

                            // connect() runs on its own thread so the caller and the map lock are
                            // not held during connection. The field is read when the thread runs,
                            // so it connects whatever controller is cached at that moment.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mConnectedController != null) {
                                        mConnectedController.connect();
                                    } else {
                                        Log.e(TAG,
                                                "update() mConnectedController is null : "
                                                        + device);
                                    }
                                }
                            }).start();

                        }
                    } else if (mConnectedController != null && mConnectedController.isConnected()) {
                        // Devices that are not valid get their mesh groups (gated by
                        // checkOperation) and the current epoch time in milliseconds. Each
                        // getController call may return a new clone.
                        if (!device.isValid()) {
                            if (DelayedMeshOperationManager.checkOperation(device.uuid)) {
                                Context context = SingletonApplication.INSTANCE.getApplicationContext();
                                DeviceController deviceController = getController(device, false);
                                TelinkMeshController telinkMeshController = deviceController instanceof BluefiController
                                        ? ((BluefiController) deviceController).getMeshDeviceController()
                                        : (TelinkMeshController) deviceController;
                                if (telinkMeshController != null) {
                                    telinkMeshController.writeInternal(deviceController.getDevice().meshId,
                                            "mesh_groups", MeshUtils.getMeshGroups(context, device));
                                }
                            }
                            getController(device, false).write("time", System.currentTimeMillis());

                        }
                    }
                }
            }
        }
    }

    public void updateGatewareDevice(IGWDevice gwDevice) {
        if (gwDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) gwDevice, false);
        } else if (gwDevice instanceof IBridgeDevice) {
            for (ILightDevice lightDevice : ((IBridgeDevice) gwDevice).getLights()) {
                updateReachableOnGatewareLight(lightDevice, false);
            }
        } else if (gwDevice instanceof IActuatorDevice) {
            updateGatewareActuator((IActuatorDevice) gwDevice, false);
        } else if (gwDevice instanceof ISensorDevice) {
            updateGatewareSensor((ISensorDevice) gwDevice, false);
        } else {
            // Other gateware types are only logged.
            Log.e(this, "updateGatewareDevice() This type of IGWDevice is not handled name : " + gwDevice.getName() + " provider : " + gwDevice.getProvider());
        }
    }

    /**
     * This has an effect only with mesh enabled. An equal device that is already mapped is updated
     * only if it is not yet mesh-linked: time and mesh groups are synced first, then it is
     * re-keyed.
     */
    public void updateMeshDeviceWithNewController(Device newDevice) {
        if (mMeshEnabled) {
            synchronized (scannedDeviceToControllerMap) {
                if (scannedDeviceToControllerMap.containsKey(newDevice)) {
                    for (Device existingDevice : scannedDeviceToControllerMap.keySet()) {
                        if (existingDevice.equals(newDevice)) {
                            if (!existingDevice.getLinkedByMesh()) {
                                DeviceController controllerToAdd = scannedDeviceToControllerMap.get(newDevice);
                                // The map cannot hold null values, so this fallback runs only if
                                // the entry disappeared between the containsKey check and this
                                // read.
                                if (controllerToAdd == null) {
                                    controllerToAdd = newDevice.openController();
                                }

                                getController(newDevice, false).write("time", System.currentTimeMillis());

                                if (DelayedMeshOperationManager.checkOperation(newDevice.uuid)) {
                                    Context context = SingletonApplication.INSTANCE.getApplicationContext();
                                    DeviceController deviceController = getController(newDevice, false);
                                    if (deviceController instanceof BluefiController) {
                                        BluefiController bluefiController = (BluefiController) deviceController;
                                        TelinkMeshController mc = bluefiController.getMeshDeviceController();
                                        if (mc != null) {
                                            mc.writeInternal(deviceController.getDevice().meshId,
                                                    "mesh_groups", MeshUtils.getMeshGroups(context, newDevice));
                                        } else {
                                            Log.e(TAG, "updateMeshDeviceWithNewController() Bluefi device's telinkBluefiController is null");
                                        }
                                    } else {
                                        ((TelinkMeshController) deviceController).writeInternal(deviceController
                                                .getDevice().meshId, "mesh_groups", MeshUtils.getMeshGroups(context, newDevice));
                                    }
                                }

                                // The entry is removed and put back with the original Device
                                // instance, now carrying the new mesh id, and with the controller
                                // captured above. The loop breaks right after, so editing during
                                // iteration is fine.
                                scannedDeviceToControllerMap.remove(existingDevice);
                                existingDevice.meshId = newDevice.meshId;
                                existingDevice.setLinkedByMesh(true);
                                putControllerToDeviceMap(existingDevice, controllerToAdd);
                            }
                            break;
                        }
                    }

                } else {
                    // The new device is flagged as mesh-linked before being added, so the
                    // broadcast sent by addToControllerMap already carries that state.
                    newDevice.setLinkedByMesh(true);
                    addToControllerMap(newDevice, null);
                }
            }
        }
    }

    /**
     * Updates a mesh device from the specified mesh id
     *
     * @param meshId
     * @param data
     */
    public void updateMeshState(short meshId, byte[] data) {
        // Decodes a mesh status packet for the first mapped device with this mesh id: byte 2 bit 0
        // is power and bit 1 is light mode, byte 3 is white brightness, byte 4 is white
        // temperature, byte 5 is colour brightness and bytes 6 to 8 are the colour. The packet
        // must hold at least 9 bytes, or indexing throws.
        if (mMeshEnabled) {
            synchronized (scannedDeviceToControllerMap) {
                Context context = SingletonApplication.INSTANCE.getApplicationContext();
                for (Device device : scannedDeviceToControllerMap.keySet()) {
                    if (device.meshId == meshId) {
                        device.setLinkedByMesh(true);

                        Intent intent = new Intent(context.getClass().getName());
                        intent.putExtra("DEVICE", device);

                        // Masking before comparing turns bit 0 into 0 or 1. For example, a data[2]
                        // of 0x03 yields power 1 here and light mode 1 below. The literal key is
                        // the same string as KEY_POWER_STATE.
                        intent.putExtra("POWER_STATE", ((data[2] & 0x1) == 1) ? 1 : 0);
                        // The & 0xFF turns the signed byte into 0..255 before scaling. For
                        // example, byte 0x80 gives 128, not -128. The ranges passed to
                        // valueToProgress differ per channel, so keep each pair with its byte.
                        intent.putExtra(KEY_WHITE_BRIGHTNESS,
                                MathUtils.valueToProgress(data[3] & 0xFF, 1, 127));

                        // The temperature extra is sent only for devices with the
                        // "white_temperature" property. Receivers must treat a missing extra as
                        // "not applicable".
                        if (device.getProperties().contains("white_temperature")) {
                            intent.putExtra(KEY_WHITE_TEMPERATURE,
                                    MathUtils.valueToProgress(data[4] & 0xFF, 0, 127));
                        }
                        intent.putExtra(KEY_COLOR_BRIGHTNESS,
                                MathUtils.valueToProgress(data[5] & 0xFF, 10, 100));
                        intent.putExtra(KEY_COLOR,
                                ByteUtils.bytesToColor(new byte[] {
                                        data[6], data[7], data[8]
                                }));
                        intent.putExtra(KEY_LIGHT_MODE,
                                (((data[2] >> 1) & 0x1) == 1) ? 1 : 0);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        break;
                    }
                }

            }

        }
    }

    /**
     * When a gateware actuator dto is added or removed it's reflected to all the gw device previously
     * added.
     * The IActuatorDevice is mapped to it's related instance of Device using the devices
     * hashmap.
     * Changes on the already contained gw devices are applied and then the unique instance of the
     * Device enriched by the status is broadcasted.
     *
     * @param gwDevice
     * @param isRemoved
     */
    private void updateGatewareActuator(IActuatorDevice gwDevice, boolean isRemoved) {
        String id = DeviceScanner.getRefactorUuid(gwDevice);
        Device device = mDevices.get(id);

        if (device != null) {
            // The firmware version is updated in memory only here. Lights also persist it.
            if (gwDevice.getFirmwareVersion() != null) {
                if (!gwDevice.getFirmwareVersion().equals(device.firmwareVersion)) {
                    device.firmwareVersion = gwDevice.getFirmwareVersion();
                }
            }

            if (!isRemoved) {
                device.setGatewareDeviceScanned(gwDevice.isReachable());
            } else {
                device.setGatewareDeviceScanned(false);
            }

            // Whatever getController returns is stored for this device only when nothing is mapped
            // for it yet.
            DeviceController controller = getController(device, false);
            if (controller != null && !scannedDeviceToControllerMap.containsKey(device)) {
                putControllerToDeviceMap(device, controller);
            }
            putDevice(device.uuid, device);

            Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
            Intent intent = new Intent(applicationContext.getClass().getName());

            intent.putExtra("DEVICE", device);

            intent.putExtra(KEY_POWER_STATE,
                    (gwDevice.getPowerState() == SwitchBinaryState.On) ? 1 : 0);

            // Bluefi devices must map to a BluefiController. The energy overload extra is sent
            // only when the value changed, so a missing extra means "unchanged".
            if (device.isBluefiDevice()) {
                BluefiController bluefiController = ((BluefiController) controller);
                int currentEnergyLoad = bluefiController.getGatewareController().getEnergyOverload();
                int receivedValue = gwDevice.getEnergyOverload();

                if (receivedValue != currentEnergyLoad) {
                    bluefiController.getGatewareController().setEnergyOverload(gwDevice.getEnergyOverload());
                    intent.putExtra(KEY_ENERGY_OVERLOAD, gwDevice.getEnergyOverload());
                }
            }

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        }
    }

    /**
     * When a gateware sensor dto is added or removed it's reflected to all the gw device previously
     * added.
     * The ISensorDevice is mapped to it's related instance of Device using the devices
     * hashmap.
     * Changes on the already contained gw devices are applied and then the unique instance of the
     * Device enriched by the status is broadcasted.
     *
     * @param gwDevice
     * @param isRemoved
     */
    private void updateGatewareSensor(ISensorDevice gwDevice, boolean isRemoved) {
        String id = DeviceScanner.getRefactorUuid(gwDevice);
        Device device = mDevices.get(id);

        if (device != null) {
            if (gwDevice.getFirmwareVersion() != null) {
                if (!gwDevice.getFirmwareVersion().equals(device.firmwareVersion)) {
                    device.firmwareVersion = gwDevice.getFirmwareVersion();
                }
            }

            if (!isRemoved) {
                device.setGatewareDeviceScanned(gwDevice.isReachable());
            } else {
                device.setGatewareDeviceScanned(false);
            }

            device.setBatteryLevel(gwDevice.getBatteryLevel());
            DeviceController controller = getController(device, false);
            if (controller != null && !scannedDeviceToControllerMap.containsKey(device)) {
                putControllerToDeviceMap(device, controller);
            }
            putDevice(device.uuid, device);

            Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
            Intent intent = new Intent(applicationContext.getClass().getName());

            intent.putExtra("DEVICE", device);

            // The sensor state goes out as a boolean, unlike the int power state extras.
            intent.putExtra(KEY_SENSOR_STATE,
                    (gwDevice.getState() == SwitchBinaryState.On) ? true : false);

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        }
    }

    /**
     * Gets called when a gateware light is updated or removed.
     * The ILightDevice is mapped to it's related instance of Device using the devices
     * hashmap.
     * Changes on the already contained gw devices are applied and then the unique instance of the
     * Device enriched by the status is broadcasted.
     *
     * @param gwDevice
     * @param force
     */
    private void updateReachableOnGatewareLight(ILightDevice gwDevice, boolean force) {
        String id = DeviceScanner.getRefactorUuid(gwDevice);
        Device device = mDevices.get(id);

        if (device != null) {
            // The "platform" resource must be a HardwareInfoResource, or the cast throws. When the
            // version changes it is also written to the database.
            HardwareInfoResource platformResource = (HardwareInfoResource) gwDevice.getResourceList().get("platform");

            if (platformResource != null && platformResource.getFirmwareVersion() != null) {
                if (!platformResource.getFirmwareVersion().equals(device.firmwareVersion)) {
                    device.firmwareVersion = platformResource.getFirmwareVersion();
                    updateFirmwareVersion(device);
                }
            }

            // force marks the light unreachable regardless of what the gateware reports.
            if (!force) {
                device.setGatewareDeviceScanned(gwDevice.isReachable());
            } else {
                device.setGatewareDeviceScanned(false);
            }
            putDevice(device.uuid, device);

            Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
            Intent intent = new Intent(applicationContext.getClass().getName());

            intent.putExtra("DEVICE", device);
            // Power state is sent only while the device is linked by gateware scan.
            if (device.getIsLinkedByGatewareScan()) {
                intent.putExtra(KEY_POWER_STATE,
                        (gwDevice.getPowerState() == SwitchBinaryState.On) ? 1 : 0);
            }

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        }
    }

    private void updateFirmwareVersion(Device device) {
        HomeDbHelper homeDbHelper = new HomeDbHelper(
                SingletonApplication.INSTANCE.getApplicationContext());

        String[] macAddressColumn = {
                "version"
        };
        ContentValues cv = new ContentValues();
        cv.put("version", device.firmwareVersion);
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        homeDbHelper.update("devices", cv,
                selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());

        homeDbHelper.close();
    }

    /**
     * A lowercased hardware address is written only when the device's row exists and its
     * macAddress is null or empty. If no row exists, nothing happens.
     */
    private void uploadMacAddressIfNeeded(Device device) {
        HomeDbHelper homeDbHelper = new HomeDbHelper(
                SingletonApplication.INSTANCE.getApplicationContext());

        String[] macAddressColumn = {
                "macAddress"
        };

        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = homeDbHelper.query("devices", macAddressColumn,
                selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

        boolean needToAdd = false;
        // moveToFirst is false when no row matches.
        if (cursor.moveToFirst()) {
            String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
            needToAdd = TextUtils.isEmpty(macAddress);
        }
        // The cursor is closed before the update, and the helper after all database work.
        cursor.close();

        if (needToAdd && device.hardwareAddress != null) {
            ContentValues cv = new ContentValues();
            cv.put("macAddress", device.hardwareAddress.toLowerCase());
            selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
            homeDbHelper.update("devices", cv,
                    selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
        }

        homeDbHelper.close();
    }
}
