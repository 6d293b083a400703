/*
 * Finds nearby Bluetooth devices and turns their advertisements into Device entries held by
 * DeviceManager, reporting each one through onScan(Device). BLE results reach mScanCallback, which
 * keeps only the newest result per address in hMap; mRunnable drains hMap every FLUSH_DELAY ms
 * into onScan(BluetoothDevice, int, byte[]). Devices already connected through a profile reach the
 * same method from mServiceListener with rssi 0. onScan parses the manufacturer data, picks a
 * descriptor, and routes the device to addAndUpdateBLEDevice or to the bluefi/mesh pairing code.
 * startScan runs a cycle that stops at SCAN_PERIOD - 500 ms and restarts 500 ms later; mStarted
 * and the hMap monitor are the shared state.
 */
package com.melmelio.core.bluetooth;

import app.feature.CommonHelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.bluetooth.le.ScanCallbackCompat;
import com.melmelio.bluetooth.le.ScanResultCompat;
import com.melmelio.bluetooth.le.ScanSettingsCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

/**
 * Scan manager for all reachable BLE devices.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BluetoothScanner implements Scanner<Device> {
    /**
     * Scan period in milliseconds.
     */
    public static final long SCAN_PERIOD = 7000;
    /**
     * Milliseconds between two drains of hMap by mRunnable. The first drain is posted on
     * mTimerHandler by startScan, and every later one is posted on mHandler.
     */
    public static final long FLUSH_DELAY = 800;
    /**
     * Carries the stop/restart cycle and the repeated flushes. stopScan removes every callback on
     * it, which ends both.
     */
    public Handler mHandler;
    public final Handler mTimerHandler = new Handler();
    /**
     * Stays null when no adapter is available, so startScan, stopScan and isBluetoothOn all check
     * for null before using it.
     */
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Holds null until the first startScan loads it from the "mesh_name" preference. onScan and
     * addAndUpdateBLEDevice compare advertised names against it to recognise home mesh devices.
     */
    public String mHomeMeshNetworkName;

    public Context mContext;
    /**
     * Maps a device address to the latest scan result since the last flush. The scan callback
     * writes it and mRunnable drains it, both under the map's own monitor. For example, five
     * advertisements from one address within 800 ms yield a single onScan call carrying the last
     * of them.
     */
    public final HashMap<String, ScanResultCompat> hMap = new HashMap<>();
    public SharedPreferences mHomeMeshPreferences;
    /**
     * True from a successful startScan until stopScan. It blocks a second concurrent start and
     * makes mRunnable discard buffered results once scanning has stopped.
     */
    public boolean mStarted;

    /**
     * Does not start scanning. Both handlers bind to the looper of the constructing thread, so all
     * delayed callbacks run on that thread.
     */
    public BluetoothScanner(Context context) {
        mStarted = false;
        mContext = context;
        mHandler = new Handler();
        mBluetoothAdapter = BluetoothManagerCompat.getAdapter(mContext);
        mHomeMeshPreferences = mContext.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reports the devices already connected through the requested profile as scanned devices.
     */
    public final BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            // NOOP
        }

        @Override
        public void onServiceConnected(final int profile, BluetoothProfile proxy) {
            // Each connected device is passed with rssi 0 and no scan record, which is exactly the
            // case onScan treats as a profile report.
            for (final BluetoothDevice device : proxy.getConnectedDevices()) {
                onScan(device, 0, null);
            }

            // Closing the proxy right away makes each getProfileProxy request in startScan a
            // one-time listing, repeated on every restart of the cycle.
            mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }
    };


    /**
     * Callback when a BLE advertisement has been found.
     */
    public final ScanCallbackCompat mScanCallback = new ScanCallbackCompat() {
        // Only stores the result, keyed by device address, so the newest advertisement per device
        // wins. No parsing happens on the callback thread.
        @Override
        public void onScanResult(ScanResultCompat result) {
            String uuid = result.getDevice().getAddress();
            synchronized (hMap) {
                if (hMap.containsKey(uuid)) {
                    hMap.remove(uuid);
                }
                hMap.put(uuid, result);
            }
        }
    };


    /**
     * Runs from mRunnable while hMap is locked. It passes each result's device, rssi and raw
     * record bytes to onScan, or null bytes when a result carries no scan record.
     */
    private void onBatchScanResults(Collection<ScanResultCompat> results) {
        for (ScanResultCompat scanResult : results) {
            onScan(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord() != null ? scanResult.getScanRecord().getBytes() : null);
        }
    }

    /**
     * Resolves a DeviceDescriptor from the advertised name, or failing that from the product id in
     * the manufacturer data. Bluefi devices recognised only by product id go to the mesh pairing
     * branch. A report with rssi 0 is treated as coming from a connected profile. Any other
     * advertisement is kept only when the name inside the record matches the device name.
     */
    public void onScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        final String friendlyName = device.getName();
        final String bleMacAddress = device.getAddress();
        byte[] productId = new byte[2];
        DeviceDescriptor deviceDescriptor;
        String hardwareAddress = null;

        // Just to be sure
        if (friendlyName == null || bleMacAddress == null) {
            return;
        }

        // A null result means the name is not recognised; the lookup is retried by product id
        // further down.
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(friendlyName);

        String nameFromScanRecord = null;
        boolean isProvisioned = false;
        AdvertisingPacket manufacturerAdvertisingPacket = null;
        String foundUuid = null;

        if (scanRecord != null) {
            // The type argument -1 selects the manufacturer packet. A null packet leaves productId
            // at {0,0} and hardwareAddress null.
            manufacturerAdvertisingPacket = AdvertisingPacket.from(scanRecord, (byte) -1);

            // Decoded with the platform default charset. The result is used only for the name
            // match on the advertisement path.
            AdvertisingPacket namePacket = AdvertisingPacket.from(scanRecord, (byte) 9);
            if (namePacket != null && namePacket.data != null) {
                nameFromScanRecord = new String(namePacket.data);
            }

            if (manufacturerAdvertisingPacket != null) {
                // Ensures that the device is not an Apple device
                if (manufacturerAdvertisingPacket.data.length >= 2 &&
                        manufacturerAdvertisingPacket.data[0] == AdvertisingPacket.APPLE_VENDOR_BLE_ID[0] &&
                        manufacturerAdvertisingPacket.data[1] == AdvertisingPacket.APPLE_VENDOR_BLE_ID[1]) {
                    return;
                }
                // Bit 0 of data[13] is taken as the provisioned flag. Shorter data leaves it
                // false.
                if (manufacturerAdvertisingPacket.data.length >= 14) {
                    isProvisioned = ByteUtils.getBitInByte(manufacturerAdvertisingPacket.data[13], 0);
                }

                if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                    // In the bluefi layout, data[2..3] hold the product id and data[4..9] hold six
                    // address bytes. These are printed as unsigned hex, so a byte of (byte) 0xA4
                    // becomes "A4", giving for example "A4:00:1B:2C:3D:4E". The address also
                    // yields foundUuid. With ten bytes or fewer, productId stays {0,0}.
                    if (manufacturerAdvertisingPacket.data.length > 9) {
                        productId = new byte[]{manufacturerAdvertisingPacket.data[2], manufacturerAdvertisingPacket.data[3]};
                        hardwareAddress = String.format(Locale.getDefault(), "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerAdvertisingPacket.data[4], manufacturerAdvertisingPacket.data[5], manufacturerAdvertisingPacket.data[6], manufacturerAdvertisingPacket.data[7], manufacturerAdvertisingPacket.data[8], manufacturerAdvertisingPacket.data[9]);
                        foundUuid = HardwareUtils.getUuid(hardwareAddress);
                    }
                } else {
                    // The ManufacturerSpecificData parser is tried first. Only when it returns
                    // null and the data has more than 7 bytes are data[2..7] used as the address.
                    hardwareAddress = ManufacturerSpecificData.getHardwareAddress(manufacturerAdvertisingPacket.data, null);
                    if ((manufacturerAdvertisingPacket.data.length > 7) && hardwareAddress == null) {
                        hardwareAddress = String.format(Locale.getDefault(), "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerAdvertisingPacket.data[2], manufacturerAdvertisingPacket.data[3], manufacturerAdvertisingPacket.data[4], manufacturerAdvertisingPacket.data[5], manufacturerAdvertisingPacket.data[6], manufacturerAdvertisingPacket.data[7]);
                    }

                    productId = ManufacturerSpecificData.getProductId(manufacturerAdvertisingPacket.data, new byte[]{0, 0});
                }

            }
        }

        // Reached when the name gave no descriptor. The product id, which is {0,0} when no
        // manufacturer packet was found, is turned into a model name and looked up instead.
        if (deviceDescriptor == null) {
            String modelName = Device.getModelNameFromProductId(productId);
            deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);

            if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {

                // A bluefi product found this way is handled only when its advertised name is the
                // home mesh name or an unpaired mesh name. Any other name is dropped by the return
                // below.
                if (friendlyName.equals(mHomeMeshNetworkName) || Device.isMeshDeviceUnpaired(friendlyName)) {
                    // Search if this one is already in the DeviceManager map
                    String uuid = HardwareUtils.getUuid(hardwareAddress);
                    Device foundDevice = DeviceManager.getInstance().getDeviceByUUID(uuid);
                    // If no BluefiDevice is stored under that uuid, the else branch registers one
                    // through addAndUpdateBLEDevice with a null BLE address, using the parsed
                    // address as the wifi MAC.
                    if (foundDevice instanceof BluefiDevice) {
                        BluefiDevice device2 = (BluefiDevice) foundDevice;
                        BluefiController bluefiController = null;
                        if (device2.getController() == null) {
                            bluefiController = (BluefiController) DeviceManager.getInstance().getController(device2, false);
                            // When the controller ignores mesh packets, the advertisement is
                            // dropped before the controller is attached to the device.
                            if (bluefiController.isIgnoreMeshPacket()) {
                                return;
                            }
                            bluefiController.setDevice(device2);
                            device2.setmController(bluefiController);
                        }
                        // The bluefi device is already present in the DeviceManager map
                        if (((BluefiController) device2.getController()).isIgnoreMeshPacket()) {
                            return;
                        }
                        // Refreshed from the manufacturer data on every advertisement. This
                        // happens before the last ignore check, so the firmware version is updated
                        // even when that check then returns.
                        device2.firmwareVersion = ManufacturerSpecificData.getFirmwareVersionBluefiDevice(manufacturerAdvertisingPacket.data);
                        bluefiController = (BluefiController) device2.getController();
                        if (bluefiController.isIgnoreMeshPacket()) {
                            return;
                        }
                        // Create the corresponding mesh device
                        if (bluefiController.getMeshDeviceController() == null && !Device.isMeshDeviceUnpaired(friendlyName)) {
                            createMeshDeviceForBluefiDevice(device2, bluefiController, scanRecord, friendlyName, bleMacAddress, rssi, productId, AdvertisingPacket.getMeshId(scanRecord), mHomeMeshNetworkName);
                        } else {
                            if (bluefiController.getMeshDeviceController() == null) {
                                device2.scanned();
                                this.onScan(device2);
                                return;
                            } else {
                                // Re-attaches the mesh device's controller when the device has
                                // lost its reference to it.
                                if (bluefiController.getMeshDeviceController().getDevice().getController() == null) {
                                    bluefiController.getMeshDeviceController().getDevice().setmController(bluefiController.getMeshDeviceController());
                                }
                                updateMeshDeviceForBluefiDevice(bluefiController.getMeshDeviceController().getDevice(), bleMacAddress);
                            }
                        }

                        // Keep the mesh id of the linked mesh device on the bluefi device
                        device2.meshId = bluefiController.getMeshDeviceController().getDevice().meshId;
                        // Keeps the raw record on the bluefi device so later callers can read the
                        // latest advertisement.
                        device2.scanRecord = scanRecord;
                        // update fake device meta information
                        device2.scanned();

                        // Registers the mesh device under its own uuid and updates it with the
                        // home mesh name before the bluefi device itself is reported.
                        DeviceManager.getInstance().putDevice(bluefiController.getMeshDeviceController().getDevice().uuid, bluefiController.getMeshDeviceController().getDevice());
                        DeviceManager.getInstance().update(bluefiController.getMeshDeviceController().getDevice(), mHomeMeshNetworkName);
                        // Anyway notify the scan of the fake/abstract bluefi device
                        this.onScan(device2);

                        return;
                    } else {
                        // We need to add the bluefi device to the map and still try to find the corresponding mesh
                        addAndUpdateBLEDevice(friendlyName, null, rssi, productId, scanRecord, uuid, deviceDescriptor, hardwareAddress, isProvisioned);
                        return;
                    }
                } else {
                    return;
                }
            }
        }

        // A value of 0 is what mServiceListener passes. Such devices are kept only if
        // Device.isSupported(name, false) accepts them. Their uuid comes from the BLE MAC and,
        // with no scan record, their product id is {0,0}.
        if (rssi == 0) {
            // Device reported by a connected profile, without advertisement
            String uuid = HardwareUtils.getUuid(bleMacAddress);
            if (Device.isSupported(friendlyName, false)) {
                Device newDevice;
                if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                    newDevice = new BluefiDevice(uuid, friendlyName, friendlyName, bleMacAddress, null, rssi, null, productId, (short) 0, bleMacAddress);
                } else {
                    newDevice = new Device(uuid, friendlyName, friendlyName, bleMacAddress, null, rssi, null, productId, (short) 0);
                }
                newDevice.scanned();
                this.onScan(newDevice);
                DeviceManager.getInstance().addToControllerMap(newDevice, mHomeMeshNetworkName);
            }
        } else {
            // No record, no name in the record, or a name that differs from the device name means
            // nothing is added on this path.
            if (nameFromScanRecord != null && nameFromScanRecord.equals(friendlyName)) {

                String bleAddress = hardwareAddress;
                // Because && binds tighter than ||, the BLE MAC is used whenever the descriptor is
                // bluefi or no hardware address was parsed. Otherwise the parsed hardware address
                // is used.
                if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice || hardwareAddress == null) {
                    bleAddress = bleMacAddress;
                }

                // Devices whose product id equals PRODUCT_ID_PLIDGE_MESH_SHIP are not registered.
                if (Arrays.equals(DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, productId)) {
                    return;
                }
                // foundUuid is non-null only for bluefi descriptors with more than nine data
                // bytes. In every other case the uuid is derived later from the address.
                addAndUpdateBLEDevice(friendlyName, bleAddress, rssi, productId, scanRecord, foundUuid, deviceDescriptor, hardwareAddress, isProvisioned);
            }
        }
    }

    /**
     * Here hardwareAddress is the BLE-side address chosen by the caller and wifiMacAddress is the
     * one parsed from manufacturer data. Bluefi devices are matched by uuid, then by wifi MAC, and
     * created when neither matches. Other devices are split on whether DeviceManager already holds
     * their address or uuid. Each path that gets past its early returns ends with scanned(),
     * onScan(Device) and DeviceManager.update.
     */
    private void addAndUpdateBLEDevice(String friendlyName, String hardwareAddress, int rssi, byte[] productId, final byte[] scanRecord, String uuid, DeviceDescriptor deviceDescriptor, String wifiMacAddress, boolean isProvisioned) {
        BluefiController controller;
        Device device = null;
        String bleAddress;

        // The bluefi device is either already present in the map or just appearing
        if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
            // Search if a bluefi device with this uuid is already known
            Device existingDevice = DeviceManager.getInstance().getDeviceByAddress(uuid);
            // Anything other than a BluefiDevice stored under this uuid is treated as absent.
            if (!(existingDevice instanceof BluefiDevice)) {
                existingDevice = null;
            }
            if (existingDevice != null) {
                // Re-registration and broadcast happen only when the wifi MAC or the BLE address
                // has changed, so repeated identical advertisements cause no broadcast.
                if (!wifiMacAddress.equals(existingDevice.hardwareAddress) || !hardwareAddress.equals(((BluefiDevice) existingDevice).getBleAddress())) {
                    ((BluefiDevice) existingDevice).setBleAddress(hardwareAddress);
                    BluefiController bluefiController = (BluefiController) DeviceManager.getInstance().getController(existingDevice, false);
                    bluefiController.setDevice(existingDevice);
                    existingDevice.setHardwareAddress(wifiMacAddress);
                    DeviceManager.getInstance().putDevice(existingDevice.hardwareAddress, existingDevice);
                    DeviceManager.getInstance().broadcastDevice(existingDevice);
                }

            } else {
                Device newDevice;
                // Checks whether a device was earlier stored under its wifi MAC key. Otherwise a
                // new BluefiDevice is created and stored under both the uuid and the wifi MAC,
                // with no mesh name for its controller.
                existingDevice = DeviceManager.getInstance().getDeviceByAddress(wifiMacAddress);
                if (existingDevice == null) {
                    newDevice = new BluefiDevice(uuid, deviceDescriptor.getFriendlyName(mContext), deviceDescriptor.getModelName(), wifiMacAddress, null, rssi, scanRecord, productId, (short) 0, hardwareAddress);
                    newDevice.hardwareAddress = wifiMacAddress;
                    DeviceManager.getInstance().putDevice(uuid, newDevice);
                    DeviceManager.getInstance().putDevice(newDevice.hardwareAddress, newDevice);
                    DeviceManager.getInstance().addToControllerMap(newDevice, null);
                } else {
                    newDevice = existingDevice;
                }

                existingDevice = newDevice;
            }

            // The name and scan record are overwritten on every advertisement, even when the
            // ignore check below returns early.
            existingDevice.friendlyName = friendlyName;
            existingDevice.scanRecord = scanRecord;
            // Attaches a controller when none is set yet, so the cast and the calls below always
            // have one to work with.
            controller = (BluefiController) existingDevice.getController();
            if (controller == null) {
                DeviceManager.getInstance().addToControllerMap(existingDevice, null);
                controller = (BluefiController) DeviceManager.getInstance().getController(existingDevice, false);
            }
            if (controller.isIgnoreMeshPacket()) {
                return;
            }

            controller.setIsProvisioned(isProvisioned);
            // For mesh devices the mesh id is read from the record. The compareTo test is the same
            // as a plain inequality between the two shorts.
            if (DeviceUtils.isMeshDevice(existingDevice)) {
                short meshId = AdvertisingPacket.getMeshId(scanRecord);
                // update meshId of mesh devices
                if (Short.valueOf(existingDevice.meshId).compareTo(meshId) != 0) {
                    existingDevice.meshId = meshId;
                }
            }

            // update fake device meta information
            existingDevice.scanned();

            // notify observers
            onScan(existingDevice);

            // update device
            DeviceManager.getInstance().update(existingDevice, mHomeMeshNetworkName);
        } else {

            // The device that has been found is not already into last scan devices list
            if (!(DeviceManager.getInstance().getDevices().containsKey(hardwareAddress) || DeviceManager.getInstance().getDevices().containsKey(uuid))) {
                // A new device is accepted only when its name is the home mesh name or
                // Device.isSupported(name, true) accepts it.
                if (friendlyName.equals(mHomeMeshNetworkName) || Device.isSupported(friendlyName, true)) {
                    // New scanned device, either MESH or BULB
                    if (DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP[1] == productId[1]) {
                        return;
                    }
                    // Only a null uuid is derived from the address and looked up. With a uuid
                    // supplied, device stays null and createDevice builds a new one.
                    if (uuid == null) {
                        uuid = HardwareUtils.getUuid(hardwareAddress);
                        device = DeviceManager.getInstance().getDeviceByUUID(uuid);
                    }

                    if (device == null) {
                        // Unknown device, create it
                        device = createDevice(productId, scanRecord, friendlyName, hardwareAddress, uuid, rssi, deviceDescriptor);
                    } else {
                        device.productId = productId;
                        device.scanRecord = scanRecord;
                        device.uuid = uuid;
                        device.setDeviceDescriptor(deviceDescriptor);
                        device.setRssi(rssi);

                        if (device.getController() == null) {
                            // Set an initial controller
                            DeviceManager.getInstance().addToControllerMap(device, mHomeMeshNetworkName);
                        }

                        device.setHardwareAddress(hardwareAddress);
                    }

                    // No friendly name: skip this device
                    if (device.friendlyName == null) {
                        return;
                    }

                    // Skip a home mesh entry that only carries its model name and no product id
                    if ((mHomeMeshNetworkName.equals(friendlyName) && device.friendlyName.equals(device.modelName)) && Arrays.equals(productId, new byte[]{0, 0})) {
                        return;
                    }

                    // update fake device meta information
                    device.scanned();

                    // notify observers
                    onScan(device);

                    // add device to controllers map
                    DeviceManager.getInstance().addToControllerMap(device, mHomeMeshNetworkName);
                    // New device found, update uuid key and hardware address key map
                    Device altDevice = (Device) DeviceManager.getInstance().getDevices().get(uuid);

                    // With nothing yet under the uuid, the device goes under both keys. Otherwise
                    // only the hardware address key is written and the existing uuid entry is left
                    // in place.
                    if (altDevice == null) {
                        DeviceManager.getInstance().putDevice(uuid, device);
                        DeviceManager.getInstance().putDevice(device.hardwareAddress, device);
                    } else {
                        // adding already found device
                        DeviceManager.getInstance().putDevice(device.hardwareAddress, device);
                    }
                }
            } else {
                // It's already into scanned devices list
                // Update device meta-information
                bleAddress = wifiMacAddress == null ? hardwareAddress : wifiMacAddress;
                // Looks the device up by wifi MAC when one was parsed, otherwise by the BLE
                // address, and falls back to the uuid.
                Device alreadyFoundDevice = DeviceManager.getInstance().getDeviceByAddress(bleAddress);

                if (alreadyFoundDevice == null) {
                    alreadyFoundDevice = DeviceManager.getInstance().getDeviceByAddress(uuid);
                }

                if (alreadyFoundDevice != null) {
                    // For mesh devices, a changed name is pushed to the TelinkMeshController. A
                    // changed mesh id triggers DeviceManager.remove(device, true), and the device
                    // is still reported and updated afterwards.
                    if (DeviceUtils.isMeshDevice(alreadyFoundDevice)) {
                        // The mesh scanned name is considered as the friendly name of a mesh device
                        if (!friendlyName.equals(alreadyFoundDevice.friendlyName)) {
                            // The mesh friendly name has changed
                            // caching the telink mesh network updated name in the mesh controller
                            TelinkMeshController meshController = DeviceManager.getInstance().getMeshController(alreadyFoundDevice);
                            if (meshController != null) {
                                meshController.setMeshName(friendlyName);
                            }
                        }
                        alreadyFoundDevice.friendlyName = friendlyName;
                        alreadyFoundDevice.scanRecord = scanRecord;

                        // update meshId of mesh devices
                        short meshId = AdvertisingPacket.getMeshId(scanRecord);
                        if (Short.valueOf(alreadyFoundDevice.meshId).compareTo(meshId) != 0) {
                            alreadyFoundDevice.meshId = meshId;
                            DeviceManager.getInstance().remove(alreadyFoundDevice, true);
                        }

                    } else {
                        alreadyFoundDevice.friendlyName = friendlyName;
                        alreadyFoundDevice.scanRecord = scanRecord;
                    }

                    // update fake device meta information
                    alreadyFoundDevice.scanned();

                    // notify observers
                    onScan(alreadyFoundDevice);

                    // update device
                    DeviceManager.getInstance().update(alreadyFoundDevice, mHomeMeshNetworkName);
                }
            }
        }
    }

    /**
     * Bluefi devices take their mesh id from the record and use hardwareAddress as both their
     * hardware and BLE address. Mesh-like devices get a model name derived from the product id
     * plus a mesh id. These are mesh or RCU product ids, the home mesh name, "unpaired", or names
     * starting with "R-", "S-" or "I-". Anything else becomes a plain Device whose model name is
     * its friendly name.
     */
    private Device createDevice(byte[] productId, byte[] scanRecord, String friendlyName, String hardwareAddress, String uuid, int rssi, DeviceDescriptor deviceDescriptor) {
        Device device;
        String modelName;
        short meshId;
        if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
            meshId = AdvertisingPacket.getMeshId(scanRecord);
            device = new BluefiDevice(uuid, friendlyName, friendlyName, hardwareAddress, null, rssi, scanRecord, productId, meshId, hardwareAddress);
        } else {
            if (DeviceUtils.isMeshDevice(productId) ||
                    DeviceUtils.isRCUDevice(productId) ||
                    friendlyName.equals(mHomeMeshNetworkName) ||
                    friendlyName.equals("unpaired") ||
                    friendlyName.startsWith("R-") ||
                    friendlyName.startsWith("S-") ||
                    friendlyName.startsWith("I-")) {
                meshId = AdvertisingPacket.getMeshId(scanRecord);
                modelName = Device.getModelNameFromProductId(productId);
                device = new Device(uuid, friendlyName, modelName, hardwareAddress, null, rssi, scanRecord, productId, meshId);
            } else {
                // Non-mesh device
                device = new Device(uuid, friendlyName, friendlyName, hardwareAddress, null, rssi, scanRecord, productId);
            }
        }

        return device;
    }

    /**
     * Starts the BLE scan, which is periodically stopped and restarted.
     */
    @Override
    public synchronized boolean startScan() {
        // From API 23, scanning needs fine location permission. Without it this returns false and
        // leaves mStarted and the name unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Reloads the name when it is missing or differs from the stored preference. An absent key
        // yields "".
        if (mHomeMeshNetworkName == null || mHomeMeshNetworkName.isEmpty() || !mHomeMeshNetworkName.equals(mHomeMeshPreferences.getString("mesh_name", ""))) {
            mHomeMeshNetworkName = mHomeMeshPreferences.getString("mesh_name", "");
        }

        // A missing or disabled adapter clears mStarted, so a later call can start again.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e("BluetoothScanner", "Cannot start scan because BLE service disabled. mBluetoothAdapter = " + mBluetoothAdapter);
            mStarted = false;
            return false;
        }

        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.e("BluetoothScanner", "Cannot start BLE scan because mBluetoothAdapter.getState() = " + mBluetoothAdapter.getState());
            mStarted = false;
            return false;
        }

        // A second start while scanning returns false and schedules nothing, so only one
        // stop/restart chain runs.
        if (!mStarted) {
            mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEALTH);
            mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEADSET);
            mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.A2DP);

            // Results go to mScanCallback and are buffered in hMap. The three profile queries
            // above report already connected devices through mServiceListener.
            BluetoothLeScannerCompat.getBluetoothLeScanner(mBluetoothAdapter).startScan(
                    new ScanSettingsCompat.Builder()
                            .setScanMode(2)
                            .build(),
                    mScanCallback
            );
            mStarted = true;
        } else {
            return false;
        }

        // Schedule the periodic flush of the batched scan results.
        mTimerHandler.postDelayed(mRunnable, FLUSH_DELAY);

        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(new Runnable() {
            // With SCAN_PERIOD at 7000, scanning stops at 6500 ms and restarts at 7000 ms. If that
            // restart fails its checks, nothing is reposted and the cycle ends.
            @Override
            public void run() {
                // stopScan clears mHandler first, and only then is the restart posted, so the
                // restart survives this internal stop. A stopScan called from outside removes it
                // and ends the cycle.
                stopScan();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                }, 500);
            }
        }, BluetoothScanner.SCAN_PERIOD - 500);

        return true;
    }

    /**
     * Stop the BLE scanning if in progress.
     */
    @Override
    public synchronized boolean stopScan() {
        // Pending callbacks are removed even when the scan is not running, so this also cancels
        // any scheduled restart.
        mHandler.removeCallbacksAndMessages(null);
        mTimerHandler.removeCallbacks(mRunnable);
        if (!mStarted || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }

        // Clearing mStarted afterwards lets the next startScan query profiles and start the
        // scanner again.
        BluetoothLeScannerCompat.getBluetoothLeScanner(mBluetoothAdapter).stopScan(mScanCallback);
        mStarted = false;
        return true;
    }

    /**
     * Drains hMap, or just discards its contents once mStarted is false. onScan runs while hMap is
     * locked, so scan callbacks wait until the flush ends. Reposting on mHandler puts later
     * flushes within reach of stopScan.
     */
    public final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (hMap) {
                if (!mStarted) {
                    hMap.clear();
                    return;
                }
                onBatchScanResults(hMap.values());
                hMap.clear();
                mHandler.postDelayed(this, FLUSH_DELAY);
            }
        }
    };

    public String getHomeMeshNetworkName() {
        return mHomeMeshNetworkName;
    }

    public boolean isBluetoothOn() {
        // Reports the adapter as enabled, or false when it is missing. No scan state is involved.
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    /**
     * Creates the mesh companion of a bluefi device. Its uuid joins the bluefi uuid with
     * "_telink", it takes the mesh network name, the BLE MAC and a cloned descriptor with
     * isBluefiDevice false. The three lines that read controller.getMeshDeviceController() come
     * after updateMeshDeviceController(meshDevice); onScan later reads the linked device's meshId
     * from it.
     */
    public static void createMeshDeviceForBluefiDevice(BluefiDevice device, BluefiController controller, byte[] scanRecord, String friendlyName, String bleMacAddress, int rssi, byte[] productId, short meshId, String meshNetworkName) {
        String newUuid = CommonHelper.appendObjectAndString(new StringBuilder(), device.uuid, "_telink");
        Device meshDevice = new Device(newUuid, meshNetworkName, device.modelName, bleMacAddress, null, rssi, scanRecord, productId, meshId);
        meshDevice.setMasterDevice(device);
        DeviceManager.getInstance().putDevice(meshDevice.uuid, meshDevice);
        meshDevice.setAlternativeConnectionType(device.getAlternativeConnectionType());
        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor().clone();
        // Update our new device
        deviceDescriptor.isBluefiDevice = false;
        meshDevice.setDeviceDescriptor(deviceDescriptor);
        // Update our bluefi device
        device.meshId = meshDevice.meshId;
        // Update the bluefi controller so that it knows its corresponding mesh device controller
        controller.updateMeshDeviceController(meshDevice);
        // Add the new meshcontroller to our map with the uuid
        DeviceManager.getInstance().putControllerToDeviceMap(meshDevice, controller.getMeshDeviceController());
        meshDevice.setmController(controller.getMeshDeviceController());
        controller.getMeshDeviceController().updateBluetoothDevice();
    }

    private void updateMeshDeviceForBluefiDevice(Device meshDevice, String bleMacAddress) {
        // Just update its MAC address and its linked by scan status
        meshDevice.setHardwareAddress(bleMacAddress);
        // Only the address and the linked-by-scan flag change. The mesh id and controller stay as
        // they are.
        meshDevice.setLinkedByScan(true);
    }
}
