/*
 * Holds the runtime state of one smart device found by BLE scan, mesh link or gateware discovery.
 * From its model name it derives a descriptor, a property list and a controller, falling back to
 * hardcoded model switches when no descriptor exists. The active connection type starts from the
 * descriptor and the model, then moves between BLE and the alternative type as the scan, mesh and
 * gateware link flags change through the setters. Scan freshness is tracked by a per-device Timer
 * that scanned starts and that checks the expiration time every second until stopTimer runs. Most
 * state changes are broadcast locally with the device as a Parcelable extra, and identity rests on
 * uuid alone.
 */
package com.melmelio.core.model;

import app.feature.CommonHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.AwoxSmartLightController;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.AwoxStriimLightController;
import com.melmelio.core.impl.BluetoothGattController;
import com.melmelio.core.impl.EccoStripLedController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.LedeSmartLightController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.gateware.actuator.ActuatorDevice;
import com.melmelio.gateware.bridge.BridgeDevice;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.IGWHardwareDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.sensor.SensorDevice;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Cloneable for shallow copies and Parcelable so a device can travel in Intent extras;
 * most descriptor-based queries fall back to a model-name switch whenever deviceDescriptor is
 * null.
 */
public class Device implements Parcelable, Cloneable {

    /**
     * Extra key under which notifyChange stores the device; receivers must read it back with the
     * same key.
     */
    public static final String KEY_DEVICE = "DEVICE";

    /**
     * Lifetime of one BLE sighting: each renewal moves expirationTime this many milliseconds (15
     * s) ahead, and checkScanned treats the scan link as stale once that point has passed.
     */
    private static final long EXPIRATION_TIME_IN_MILLIS = 15000;

    public static final int LIGHT_MODE_WHITE = 0;
    public static final int LIGHT_MODE_COLOR = LIGHT_MODE_WHITE + 1;

    public static final int POWER_STATE_OFF = 0;
    public static final int POWER_STATE_ON = POWER_STATE_OFF + 1;

    public static final boolean SENSOR_STATE_OFF = false;
    public static final boolean SENSOR_STATE_ON = true;

    /**
     * Sole identity of the device: equals and hashCode compare only this field, and gateware
     * devices receive it from DeviceScanner.getRefactorUuid.
     */
    public String uuid;
    public String friendlyName;
    public String modelName;
    public String hardwareAddress;
    public String hostAddress;

    /**
     * Not written to the parcel, so a copy read back from a Parcel always has this false.
     */
    public boolean isMeshEntryPoint = false;

    public int rssi;

    public byte[] scanRecord;
    public byte[] productId;

    public short meshId;

    public boolean batteryOnDevice;
    public int batteryLevel;

    /**
     * Three independent link flags: seen in a BLE scan, reachable over the mesh, and reported
     * reachable by the gateware; isValid, isBLEValid and updateConnectionType combine them
     * differently.
     */
    public boolean linkedByScan;
    public boolean linkedByMesh;
    public boolean linkedByGatewareScan;


    /**
     * Wall-clock millis after which the last BLE sighting counts as stale; renewed by scanned and
     * by setLinkedByScan(true).
     */
    public long expirationTime;

    /**
     * connectionType is the path in use; alternativeConnectionType is the fallback adopted when
     * every BLE link is lost, and this class sets it to GATEWARE whenever a gateware report is
     * mapped onto the device.
     */
    public EConnectionType connectionType;
    public EConnectionType alternativeConnectionType;

    /**
     * Model metadata resolved from modelName; when it is null, the hardcoded model switches in
     * this class answer instead.
     */
    public DeviceDescriptor deviceDescriptor;

    public String hardwareVersion;
    public String firmwareVersion;


    public Device masterDevice;

    /**
     * Built by openController and set back to null by stopTimer when the scan link expires, so
     * callers must reopen it after expiry.
     */
    public DeviceController mController;

    public Device() {}

    public Device(String uuid) {
        this.uuid = uuid;
    }

    public Device(String uuid, String friendlyName) {
        this.uuid = uuid;
        this.friendlyName = friendlyName;
    }

    /**
     * Resolves the descriptor and the initial connection type; modelName must be non-null here,
     * because initConnectionType switches on it and a switch on a null String throws.
     */
    public Device(String uuid, String friendlyName, String modelName) {
        this.uuid = uuid;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        initConnectionType();
    }

    /**
     * Delegates to the three-argument constructor first, so the descriptor and connection type are
     * already set; the hardware version is read only when a scan record is present and DeviceUtils
     * classes the device as mesh or RCU.
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi, byte[] scanRecord, byte[] productId) {
        this(uuid, friendlyName, modelName);
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.hardwareAddress = hardwareAddress;
        this.hostAddress = hostAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.productId = productId;

        if (scanRecord != null
                && (DeviceUtils.isMeshDevice(this)
                || DeviceUtils.isRCUDevice(this))) {
            hardwareVersion = DeviceUtils.getHardwareVersion(this);
        }
    }

    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi, byte[] scanRecord, byte[] productId, short meshId) {
        this(uuid, friendlyName, modelName);
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.hardwareAddress = hardwareAddress;
        this.hostAddress = hostAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.productId = productId;
        // meshId is assigned before the DeviceUtils checks below, so those checks already see it.
        this.meshId = meshId;

        if (scanRecord != null
                && (DeviceUtils.isMeshDevice(this)
                    || DeviceUtils.isRCUDevice(this))) {
            hardwareVersion = DeviceUtils.getHardwareVersion(this);
        }
    }

    /**
     * The link flags are assigned directly after full setup, so unlike setLinkedByScan no
     * broadcast is sent and the expiration time is not renewed.
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi,
            byte[] scanRecord, byte[] productId, short meshId, boolean linkedByScan, boolean linkedByMesh
            , boolean linkedByGatewareScan) {

        this(uuid, friendlyName, modelName, hardwareAddress, hostAddress, rssi, scanRecord, productId, meshId);

        this.linkedByScan = linkedByScan;
        this.linkedByMesh = linkedByMesh;
        this.linkedByGatewareScan = linkedByGatewareScan;
    }

    /**
     * Null-safe: calling equals on the literals makes a null modelName return false.
     */
    public static boolean isMeshDeviceUnpaired(String modelName) {
        return "unpaired".equals(modelName) || "awbridge".equals(modelName);
    }

    /**
     * With isAvailableForApp set, "unpaired" or any name starting with R-, S-, P- or I- is
     * accepted at once, e.g. "S-foo" passes; otherwise the name must appear in
     * DeviceConstants.getSupportedModelNames(). modelName must be non-null.
     */
    public static boolean isSupported(String modelName, boolean isAvailableForApp) {
        if (isAvailableForApp && (modelName.equals("unpaired")
                || modelName.startsWith("R-")
                || modelName.startsWith("S-")
                || modelName.startsWith("P-")
                || modelName.startsWith("I-"))) {
            return true;
        } else if (DeviceConstants.getSupportedModelNames().contains(modelName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The default comes from the descriptor: GATEWARE when it needs internet access and is not a
     * Bluefi device, otherwise BLE. The model switch then overrides that default for specific
     * names, so it wins over the descriptor. Runs from the constructor and again from scanned when
     * a scanned device was on WIFI or GATEWARE.
     */
    private void initConnectionType() {

        if(deviceDescriptor!=null
                && deviceDescriptor.doRequireInternetAccess
                && !deviceDescriptor.isBluefiDevice) {
            connectionType = EConnectionType.GATEWARE;
        } else {
            connectionType = EConnectionType.BLE;
        }

        switch (modelName) {
            case "SLW10":
            case "SLCW13":
                connectionType = EConnectionType.GATEWARE;
                break;
            case "HueColor":
            case "HueWhite":
            case "HueBridge":
            case "LightifyWhite":
            case "LightifyColor":
            case "LightifyBridge":
                connectionType = EConnectionType.GATEWARE;
                break;
            case "StriimLIGHT Color":
            case "StriimLIGHT mini Color":
                // EConnectionType.B is one of the two types for which scanned never starts the
                // expiry timer.
                connectionType = EConnectionType.B;
                break;
        }
    }

    /**
     * Maps a gateware-reported device onto a Device. A known uuid reuses and updates the
     * registered instance; otherwise a new one is built by kind, from the descriptor model for
     * actuators and sensors or as a plain Device for anything else. Both paths register with
     * DeviceManager.addGatewareDevice and keep BLE active when a BLE link already exists. Returns
     * null for an unreachable BLELight device or an actuator or sensor model the descriptor
     * factory does not know.
     */
    public static Device getGatewareDevice(IGWDevice gatewareDevice) {
        // Unreachable BLE-light reports are dropped before any lookup, so no device is created or
        // updated for them.
        if("BLELight".equals(gatewareDevice.getProvider())
                && !gatewareDevice.isReachable()) {
            return null;
        }
        Device device = null;
        String uuid = DeviceScanner.getRefactorUuid(gatewareDevice);

        // Labeled block: break continued leaves it when no device with this uuid is registered,
        // falling through to the creation path below; when the device exists, the block always
        // ends in a return.
        continued:
        {
            device = DeviceManager.getInstance().getDeviceByUUID(uuid);
            if (device == null ) {
                break continued;
            }

            // Mesh devices are named after the home mesh network rather than the name reported by
            // the gateware.
            if (DeviceUtils.isMeshDevice(device)) {
                device.friendlyName = DeviceScanner.getInstance().getHomeMeshNetworkName();
            } else {
                device.friendlyName = gatewareDevice.getName();
            }


            device.linkedByGatewareScan = gatewareDevice.isReachable();
            device.alternativeConnectionType = EConnectionType.GATEWARE;

            DeviceManager.getInstance().addGatewareDevice(device, gatewareDevice);


            // An existing BLE scan or mesh link keeps BLE active; GATEWARE is chosen only when the
            // gateware reports the device reachable, and an unreachable report leaves the current
            // type unchanged.
            if (device.getLinkedByScan() || device.getLinkedByMesh()) {
                device.setConnectionType(EConnectionType.BLE);
            } else if(gatewareDevice.isReachable()){
                device.setConnectionType(EConnectionType.GATEWARE);
            }

            // On the existing-device path only bridges get their model name refreshed from the
            // gateware data.
            if (gatewareDevice instanceof BridgeDevice) {
                device.modelName = getModelNameFromGWDevice(gatewareDevice);
            }
            return device;
        }

        // Actuators, including the two L4H providers matched by string, are built from the
        // descriptor registered for the derived model name.
        if (gatewareDevice instanceof ActuatorDevice
                || gatewareDevice.getProvider().equals("L4HActuator")
                || gatewareDevice.getProvider().equals("L4HDIO1")) {
            device = DeviceDescriptor.getNewDeviceFromModelName(getModelNameFromGWDevice(gatewareDevice));
            if(device==null){
                Log.e("Device", "getGatewareDevice() ERROR unknown Actuator Device");
                return null;
            }
        }else if(gatewareDevice instanceof SensorDevice){
            device = DeviceDescriptor.getNewDeviceFromModelName(getModelNameFromGWDevice(gatewareDevice));
            if(device==null){
                Log.e("Device", "getGatewareDevice() ERROR unknown Sensor Device");
                return null;
            }
            ((BluefiDevice) device).setIsTransient(true);
            device.setBatteryLevel(((SensorDevice)gatewareDevice).getBatteryLevel());
        } else {
            device = new Device();
            device.modelName = getModelNameFromGWDevice(gatewareDevice);
        }

        device.uuid = DeviceScanner.getRefactorUuid(gatewareDevice);
        device.linkedByGatewareScan = gatewareDevice.isReachable();
        if (DeviceUtils.isMeshDevice(device)) {
            device.friendlyName = DeviceScanner.getInstance().getHomeMeshNetworkName();
        } else {
            device.friendlyName = gatewareDevice.getName();
        }

        device.alternativeConnectionType = EConnectionType.GATEWARE;

        // The descriptor is looked up again from the final modelName, replacing whatever the
        // factory assigned.
        device.deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(device.modelName);


        DeviceManager.getInstance().addGatewareDevice(device, gatewareDevice);



        // Unlike the existing-device path, a new device without BLE links gets GATEWARE even when
        // the gateware reports it unreachable.
        if (device.getLinkedByScan() || device.getLinkedByMesh()) {
            device.setConnectionType(EConnectionType.BLE);
        } else {
            device.setConnectionType(EConnectionType.GATEWARE);
        }

        return device;
    }

    /**
     * Derives a model name by provider. BLE lights use the device name; UPnP lights map to one of
     * two fixed names by RGB support and give "" when not a LightDevice; three third-party
     * providers give the provider name plus a Bridge, Color or White suffix; any other provider
     * uses the hardware model name mapped through its legacy product id, or else the device name.
     */
    public static String getModelNameFromGWDevice(IGWDevice gatewareDevice) {
        String modelName = "";
        String provider = gatewareDevice.getProvider();
        if (provider.equalsIgnoreCase("BLELight")) {
            modelName = gatewareDevice.getName();
        } else if (provider.equalsIgnoreCase("UPnPLight")) {
            if (gatewareDevice instanceof LightDevice) {
                if (((LightDevice) gatewareDevice).supportColorRGB()) {
                    modelName = "SLCW13";
                } else {
                    modelName = "SLW10";
                }
            }
        } else if(provider.equalsIgnoreCase("Hue")
                ||provider.equalsIgnoreCase("Lightify")
                ||provider.equalsIgnoreCase("Lifx")){
            // The provider string keeps the case the gateware reports, so a bridge from provider P
            // is named P followed by "Bridge", and a light gets "Color" or "White" by RGB support.
            modelName = provider;
            if(gatewareDevice instanceof BridgeDevice){
                modelName = CommonHelper.concatStrings(modelName, "Bridge");
            }else if(gatewareDevice instanceof LightDevice){
                if(((LightDevice)gatewareDevice).supportColorRGB()){
                    modelName = CommonHelper.concatStrings(modelName, "Color");
                }else{
                    modelName = CommonHelper.concatStrings(modelName, "White");
                }
            }
        } else {
            if(gatewareDevice instanceof IGWHardwareDevice){
                modelName = ((IGWHardwareDevice)gatewareDevice).getModelName();
            }
            if(modelName.length() > 0){   // this is a IGWHardwareDevice
                // A non-empty hardware model name is treated as a legacy product id; when a
                // descriptor matches, its model name replaces the id, otherwise the raw id is
                // returned unchanged.
                DeviceDescriptor desc = DeviceDescriptor.getDeviceDescriptorByLegacyProductId(modelName);
                if(desc != null){
                    modelName = desc.getModelName();
                } else {
                    CommonHelper.concatDiscardedStrings("device descriptor not found for legacy product id : ", modelName);
                }
            } else {
                modelName = gatewareDevice.getName();

                if(provider.equalsIgnoreCase("L4HActuator")
                        ||provider.equalsIgnoreCase("L4HSensor")){
                    // Names from the two L4H providers lose everything from the last underscore:
                    // "lamp_3" becomes "lamp", and a name without an underscore is kept whole.
                    int index = modelName.lastIndexOf("_");
                    if(index > -1) {
                        modelName = modelName.substring(0, index);
                    }
                }
            }
        }

        return modelName;
    }

    /**
     * Resolves a model name from an advertised product id: the descriptor table is tried first,
     * then the fixed constant comparisons below, with "GENLm" returned when nothing matches.
     */
    public static String getModelNameFromProductId(byte[] productIdReceived) {
        if (productIdReceived != null) {
            // Byte 0 is replaced by ByteUtils.setBitInByte(byte, 4, false) in place, so the
            // caller's own array is modified before any comparison; a null id skips this step.
            productIdReceived[0] = ByteUtils.setBitInByte(productIdReceived[0], 4, false);
        }

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(productIdReceived);
        if (deviceDescriptor != null) {
            return deviceDescriptor.getModelName();
        }

        String modelName = "GENLm";

        // Arrays.equals compares length and content, so the id must match a constant byte for
        // byte, and the first matching branch decides the name.
        if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_9W)) {
            modelName = "SMLm-w9";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W)) {
            modelName = "SMLm-c9";
        } else if(Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_13W)){
            modelName = "SMLm-w13";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W)) {
            modelName = "SMLm-c13";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE)) {
            modelName = "SMLm-c13g";
        } else if(Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_15W)){
            modelName = "SMLm-w15";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_15W)) {
            modelName = "SMLm-c15";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_5W_E14)) {
            modelName = "SMLm-c5-E14";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_5W_GU10)) {
            modelName = "SMLm-c5-GU10";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING)) {
            modelName = "SMLm-c9s";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING)) {
            modelName = "SMLm-c13gs";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_RCU)) {
            modelName = "RCUm";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W)) {
            modelName = "ESMLm-c9";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE)) {
            modelName = "ESMLm-c13g";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_30x120)) {
            modelName = "EPanel_120";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_30x30)) {
            modelName = "EPanel_300";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_60x60)) {
            modelName = "EPanel_600";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SPOT_MESH_120W)) {
            modelName = "ESpot_120";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SPOT_MESH_170W)) {
            modelName = "ESpot_170";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SPOT_MESH_225W)) {
            modelName = "ESpot_225";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_300mm)) {
            modelName = "ECeil_G30";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_385mm)) {
            modelName = "ECeil_G38";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_DOWNLIGHT_MESH)) {
            modelName = "EMod_Ceil";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_5W_E14)) {
            modelName = "ESMLm-c5-E14";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_5W_GU10)) {
            modelName = "ESMLm-c5-GU10";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_ROUND_MESH_225)) {
            modelName = "EFueva_225r";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_ROUND_MESH_300)) {
            modelName = "EFueva_300r";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_SQUARE_MESH_225)) {
            modelName = "EFueva_225s";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_SQUARE_MESH_300)) {
            modelName = "EFueva_300s";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING)) {
            modelName = "ESMLm-c9s";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING)) {
            modelName = "ESMLm-c13gs";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_WHITE_WARM_MESH_9W)) {
            modelName = "ESMLm-w9w";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_WHITE_NEUTRAL_MESH_9W)) {
            modelName = "ESMLm-w9n";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_RCU)) {
            modelName = "ERCUm";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_SCHNEIDER_SMART_LIGHT_COLOR_MESH_9W)) {
            modelName = "SSMLm-c9";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_SCHNEIDER_SMART_LIGHT_WHITE_MESH_9W)) {
            modelName = "SSMLm-w9";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W)) {
            modelName = "KSMLm-c9";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE)) {
            modelName = "KSMLm-c13g";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_5W_E14)) {
            modelName = "KSMLm-c5-E14";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_5W_GU10)) {
            modelName = "KSMLm-c5-GU10";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING)) {
            modelName = "KSMLm-c9s";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING)) {
            modelName = "KSMLm-c13gs";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_30W)) {
            modelName = "ECeiling_30";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PENDANT_MESH_30W)) {
            modelName = "EPendant_30";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PENDANT_MESH_20W)) {
            modelName = "EPendant_20";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_STRIP_MESH_3m)) {
            modelName = "EStrip_3m";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_STRIP_MESH_5m)) {
            modelName = "EStrip_5m";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_OUTDOOR_WHITE_WARM_MESH_14W)) {
            modelName = "EOutdoor_w14w";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_TRI_SPOT_MESH_85mm)) {
            modelName = "ETriSpot_85";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)) {
            modelName = "SMLm-c9i";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)) {
            modelName = "ESMLm-c9i";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)) {
            modelName = "KSMLm-c9i";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_SCHNEIDER_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)) {
            modelName = "SSMLm-c9i";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_62x62)) {
            modelName = "EPanel_620";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_45x45)) {
            modelName = "EPanel_450";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH)) {
            modelName = "SMLm-c13gi";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH)) {
            modelName = "ESMLm-c13gi";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH)) {
            modelName = "KSMLm-c13gi";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_PIR)) {
            modelName = "EPIRm";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_9W)) {
            modelName = "SMLm-w9";
        } else if (Arrays.equals(productIdReceived, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_600mm)) {
            modelName = "ECeil_G60";
        }

        return modelName;
    }

    public EConnectionType getAlternativeConnectionType() {
        return alternativeConnectionType;
    }


    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Any call, even with a level of 0, sets batteryOnDevice to true; nothing in this class sets
     * it back to false except reading a parcel.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        this.batteryOnDevice = true;
    }

    public boolean isBatteryOnDevice() {
        return batteryOnDevice;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DeviceController getController() {
        return mController;
    }

    public String getUUID() {
        return uuid;
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    /**
     * The descriptor value wins; otherwise the listed models return a fixed per-model value and
     * every other model returns -1. modelName must be non-null on this fallback path.
     */
    public int getFixedWhiteTemperature() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.getFixedWhiteTemperature();
        }

        switch (modelName) {
            case "SML-c4-GU10":
            case "SML-c4-GU53":
            case "StriimLIGHT mini Color":
            case "SLW10":
            case "HueWhite":
            case "ESMLm-w9w":
            case "EOutdoor_w14w":
                return 100;
            case "ESMLm-w9n":
                return 20;
            default:
                return -1;
        }
    }

    // Adds the properties reported by the gateware light (legacy Wi-Fi or third party bridge)
    @NonNull
    public ArrayList<String> getProperties() {
        // The descriptor list wins; the switch below runs only for devices without a descriptor,
        // and an unlisted model returns an empty list rather than null, matching the NonNull
        // annotation.
        if (deviceDescriptor != null) {
            return deviceDescriptor.getProperties();
        }

        // The fallback builds a fresh list on each call, so a caller can modify it without
        // affecting later calls.
        ArrayList<String> properties = new ArrayList<>();
        switch (modelName) {
            case "SimpleBLEPeripheral":
            case "SML-w7":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "white_brightness");
                properties.add("white_temperature");
                break;
            case "SML-c9":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "light_mode");
                CommonHelper.addStrings(properties, "white_brightness", "white_temperature", "color_brightness", "color");
                properties.add("color_sequence_preset");
                break;
            case "AWOXPLUG":
            case "VEMITER":
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "SMP-B13-UK":
            case "KSMP-B16-FR":
                CommonHelper.addStrings(properties, "friendly_name", "power_state", "power_consumption", "power_consumption_mesh");
                CommonHelper.addStrings(properties, "power_consumption_history_mesh", "power_consumption_hourly", "power_consumption_daily",
                        "time");
                CommonHelper.addStrings(properties, "plug_schedule", "plug_led", "revogi_update", "revogi_read");
                properties.add("revogi_pre_post_update");
                properties.add("revogi_factory_reset");
                break;
            case "SML_w7":
            case "SML_w9":
            case "SML_w13":
            case "SML-w6-GU10":
            case "SML-w4-GU10":
            case "SML-w4-GU53":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "timer_on_fade_duration");
                properties.add("timer_off_fade_duration");
                properties.add("white_brightness");
                properties.add("white_temperature");
                break;
            case "SML_c13":
            case "SML_c9":
            case "SSL_c362":
            case "KSL_c362":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "timer_on_fade_duration");
                CommonHelper.addStrings(properties, "timer_off_fade_duration", "light_mode", "white_brightness", "white_temperature");
                CommonHelper.addStrings(properties, "color_brightness", "color", "color_sequence_colors", "color_sequence_color_duration");
                properties.add("color_sequence_fade_duration");
                break;
            case "SML-c4-GU10":
            case "SML-c4-GU53":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "timer_on_fade_duration");
                CommonHelper.addStrings(properties, "timer_off_fade_duration", "light_mode", "white_brightness", "color_brightness");
                CommonHelper.addStrings(properties, "color", "color_sequence_colors", "color_sequence_color_duration",
                        "color_sequence_fade_duration");
                break;
            case "SML-CU40":
            case "SML-SP40":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "timer_on_fade_duration");
                CommonHelper.addStrings(properties, "timer_off_fade_duration", "color_brightness", "color", "color_sequence_colors");
                properties.add("color_sequence_color_duration");
                properties.add("color_sequence_fade_duration");
                properties.add("battery_level");
                break;
            case "AL-Bc7":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "timer_on_fade_duration");
                CommonHelper.addStrings(properties, "timer_off_fade_duration", "light_mode", "white_brightness", "white_temperature");
                CommonHelper.addStrings(properties, "color_brightness", "color", "color_sequence_colors", "color_sequence_color_duration");
                CommonHelper.addStrings(properties, "color_sequence_fade_duration", "fan_speed", "fan_timer_on_delay", "fan_timer_off_delay");
                break;
            case "StriimLIGHT mini Color":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "light_mode");
                CommonHelper.addStrings(properties, "white_brightness", "color_brightness", "color", "color_sequence_colors");
                properties.add("color_sequence_fade_duration");
                break;
            case "StriimLIGHT Color":
                CommonHelper.addStrings(properties, "power_state", "timer_on_delay", "timer_off_delay", "light_mode");
                CommonHelper.addStrings(properties, "white_brightness", "white_temperature", "color_brightness", "color");
                properties.add("color_sequence_colors");
                properties.add("color_sequence_fade_duration");
                break;
            case "SLW10": {
                // Legacy Wi-Fi lights read their capabilities live from the gateware device cached
                // under this uuid; when none is cached the list stays empty. The cast assumes that
                // cached entry is an ILightDevice.
                ILightDevice lightDevice = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                if (lightDevice != null) {
                    properties.add("power_state");
                    properties.add("legacy_wifi_product");
                    if (lightDevice.supportColorRGB()) {
                        properties.add("color");
                        properties.add("color_brightness");
                    } else {
                        properties.add("white_brightness");
                    }
                    // Color lights skip white_brightness above, so a temperature-capable color
                    // light gets it here; the contains check avoids a duplicate for white lights.
                    // light_mode is added only when both color and temperature are supported.
                    if (lightDevice.supportTemperature()) {
                        properties.add("white_temperature");
                        if (!properties.contains("white_brightness")) {
                            properties.add("white_brightness");
                        }
                    }
                    if (lightDevice.supportColorRGB() && lightDevice.supportTemperature()) {
                        properties.add("light_mode");
                    }
                }
                break;
            }
            case "SLCW13": {
                ILightDevice lightDevice = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                if (lightDevice != null) {
                    properties.add("power_state");
                    properties.add("legacy_wifi_product");
                    if (lightDevice.supportColorRGB()) {
                        properties.add("color");
                        properties.add("color_brightness");
                        // Color sequence properties are offered only for this model, and only when
                        // the light reports animation support.
                        if (lightDevice.supportColorAnimation()) {
                            properties.add("color_sequence_colors");
                            properties.add("color_sequence_color_duration");
                            properties.add("color_sequence_fade_duration");
                        }
                    } else {
                        properties.add("white_brightness");
                    }
                    if (lightDevice.supportTemperature()) {
                        properties.add("white_temperature");
                        if (!properties.contains("white_brightness")) {
                            properties.add("white_brightness");
                        }
                    }
                    if (lightDevice.supportColorRGB() && lightDevice.supportTemperature()) {
                        properties.add("light_mode");
                    }
                }
                break;
            }
            case "SMS-M":
                CommonHelper.addStrings(properties, "switch_group_1", "switch_group_2", "switch_preset_1", "switch_preset_2");
                CommonHelper.addStrings(properties, "switch_preset_3", "switch_preset_4", "switch_preset_5", "switch_preset_6");
                CommonHelper.addStrings(properties, "switch_preset_7", "switch_binding", "switch_command", "mesh_groups");
                break;
            case "SCH-D":
                CommonHelper.addStrings(properties, "switch_group_1", "switch_preset_1", "switch_command", "mesh_groups");
                break;
            case "ELK_BLE":
            case "RGB1024":
                CommonHelper.addStrings(properties, "power_state", "white_brightness", "white_temperature", "color_brightness");
                properties.add("color");
                break;
            case "SMLm-c9":
            case "SMLm-c13":
            case "SMLm-c13g":
            case "SMLm-c15":
            case "SMLm-c5-E14":
            case "SMLm-c5-GU10":
            case "SMLm-c9s":
            case "SMLm-c13gs":
            case "ESMLm-c9":
            case "ESMLm-c13g":
            case "EPanel_120":
            case "EPanel_300":
            case "EPanel_600":
            case "ESpot_120":
            case "ESpot_170":
            case "ESpot_225":
            case "ECeil_G30":
            case "ECeil_G38":
            case "EMod_Ceil":
            case "ESMLm-c5-E14":
            case "ESMLm-c5-GU10":
            case "EFueva_225r":
            case "EFueva_300r":
            case "EFueva_225s":
            case "EFueva_300s":
            case "ESMLm-c9s":
            case "ESMLm-c13gs":
            case "SSMLm-c9":
            case "KSMLm-c9":
            case "KSMLm-c13g":
            case "KSMLm-c5-E14":
            case "KSMLm-c5-GU10":
            case "KSMLm-c9s":
            case "KSMLm-c13gs":
            case "ECeiling_30":
            case "EPendant_30":
            case "EPendant_20":
            case "EStrip_3m":
            case "EStrip_5m":
            case "ETriSpot_85":
            case "SMLm-c9i":
            case "ESMLm-c9i":
            case "KSMLm-c9i":
            case "SSMLm-c9i":
            case "EPanel_620":
            case "EPanel_450":
            case "GENLm":
            case "SMLm-c13gi":
            case "KSMLm-c13gi":
            case "ESMLm-c13gi":
            case "ECeil_G60":
                // Mesh color lights share this single list; the white mesh lights below omit
                // light_mode and every color entry, and the fixed-white group also omits
                // white_temperature.
                CommonHelper.addStrings(properties, "power_state", "light_mode", "white_brightness", "white_temperature");
                CommonHelper.addStrings(properties, "color_brightness", "color", "color_sequence_colors", "color_sequence_preset");
                CommonHelper.addStrings(properties, "color_sequence_color_duration", "color_sequence_fade_duration", "time", "alarms");
                CommonHelper.addStrings(properties, "timer", "nightlight", "dawn_simulator", "presence_simulator");
                CommonHelper.addStrings(properties, "program", "scenes", "mesh_network", "mesh_groups");
                CommonHelper.addStrings(properties, "mesh_address", "rescue_pebble", "mesh_ota", "set_disco_mode");
                properties.add("set_candle_mode");
                properties.add("color_current sequence_sequence_id");
                break;
            case "SMLm-w9":
            case "SMLm-w13":
            case "SMLm-w15":
            case "SSMLm-w9":
                CommonHelper.addStrings(properties, "power_state", "white_brightness", "white_temperature", "time");
                CommonHelper.addStrings(properties, "alarms", "timer", "nightlight", "dawn_simulator");
                CommonHelper.addStrings(properties, "presence_simulator", "program", "scenes", "mesh_network");
                CommonHelper.addStrings(properties, "mesh_groups", "mesh_address", "rescue_pebble", "mesh_ota");
                properties.add("set_disco_mode");
                properties.add("set_candle_mode");
                properties.add("color_current sequence_sequence_id");
                break;
            case "ESMLm-w9w":
            case "ESMLm-w9n":
            case "EOutdoor_w14w":
                CommonHelper.addStrings(properties, "power_state", "white_brightness", "time", "alarms");
                CommonHelper.addStrings(properties, "timer", "nightlight", "dawn_simulator", "presence_simulator");
                CommonHelper.addStrings(properties, "program", "scenes", "mesh_network", "mesh_groups");
                CommonHelper.addStrings(properties, "mesh_address", "rescue_pebble", "mesh_ota", "set_disco_mode");
                properties.add("set_candle_mode");
                properties.add("color_current sequence_sequence_id");
                break;
            case "RCUm":
            case "ERCUm":
                properties.add("mesh_network");
                properties.add("mesh_groups");
                properties.add("mesh_ota");
                break;
            case "EPIRm":
                CommonHelper.addStrings(properties, "mesh_network", "mesh_groups", "mesh_ota", "pir_settings");
                properties.add("pir_current_luminosity");
                break;
            case "LightifyColor":
            case "HueColor":
            case "LightifyWhite":
            case "HueWhite": {
                // Third-party lights follow the same capability rules as the legacy Wi-Fi lights
                // but get neither legacy_wifi_product nor color sequences.
                ILightDevice lightDevice = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                if (lightDevice != null) {
                    properties.add("power_state");
                    if (lightDevice.supportColorRGB()) {
                        properties.add("color");
                        properties.add("color_brightness");
                    } else {
                        properties.add("white_brightness");
                    }
                    if (lightDevice.supportTemperature()) {
                        properties.add("white_temperature");
                        if (!properties.contains("white_brightness")) {
                            properties.add("white_brightness");
                        }
                    }
                    if (lightDevice.supportColorRGB() && lightDevice.supportTemperature()) {
                        properties.add("light_mode");
                    }
                }
                break;
            }
            default:
                break;
        }
        return properties;
    }

    @Override
    public String toString() {
        // Prints the model name and the BLE address, or the model name and a trailing space when
        // no address is known.
        return modelName + " " + (getBleAddress() != null ? getBleAddress() : "");
    }

    /**
     * Broadcasts locally with an action equal to the application context's class name and the
     * given device as Parcelable extra under KEY_DEVICE, so receivers must register for that
     * action. The link and connection setters call this, often more than once per change.
     */
    public void notifyChange(Device device) {
        Context context = SingletonApplication.INSTANCE.getApplicationContext();
        Intent intent = new Intent(context.getClass().getName());
        intent.putExtra(KEY_DEVICE, device);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Per-device polling timer, set by startTimer and cleared by stopTimer; scanned checks it for
     * null so that only one timer runs per device.
     */
    public Timer mTimer;

    /**
     * Called on each BLE sighting. Renews the expiry and the scan link, which broadcasts; a device
     * that was on WIFI or GATEWARE re-derives its type from descriptor and model and broadcasts
     * again. The expiry timer starts only if none exists and the resulting type is neither WIFI
     * nor B.
     */
    public synchronized void scanned() {
        expirationTime = System.currentTimeMillis() + EXPIRATION_TIME_IN_MILLIS;

        setLinkedByScan(true);

        if(getConnectionType()== EConnectionType.WIFI || getConnectionType()== EConnectionType.GATEWARE){
            initConnectionType();
            notifyChange(this);
        }

        if (mTimer == null
                && getConnectionType()!= EConnectionType.WIFI
                && getConnectionType()!= EConnectionType.B) {
            startTimer();
        }
    }

    /**
     * First check after one second, then every second; a java.util.Timer runs its tasks on its own
     * background thread, which is why checkScanned is synchronized.
     */
    private void startTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                checkScanned();
            }
        };
        mTimer = new Timer();
        mTimer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Acts only after expiry while the scan link is still set. A switch, or a device without a
     * live mesh connection, is dropped through stopTimer unless provisioning runs; otherwise the
     * link is renewed. E.g. expiry at t=15000 and a check at t=15500 with mesh connected renew
     * expiry to t=30500.
     */
    private synchronized void checkScanned() {
        if ((expirationTime - System.currentTimeMillis() <= 0) && isScanned()) {
            if (DeviceUtils.isSwitch(this) || !DeviceManager.getInstance().isMeshConnectedOrConnecting(this)) {

                if (!DeviceManager.getInstance().isProvisioningRunning(this)) {
                    stopTimer();
                } else {
                    setLinkedByScan(true);
                }
            } else {
                setLinkedByScan(true);
            }
        }
    }

    /**
     * Ends scan tracking: clears the scan link, which may already switch to the alternative type
     * and broadcast, forces the alternative type when one is set, broadcasts again, drops the
     * controller and cancels the timer. Being public, it also works when no timer is running.
     */
    public void stopTimer() {
        setLinkedByScan(false);
        if (alternativeConnectionType != null) {
            connectionType = alternativeConnectionType;
        }
        notifyChange(this);

        mController = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Requires an address of either kind and the scan flag; a set flag without any address still
     * counts as not scanned.
     */
    public boolean isScanned() {
        return (hardwareAddress != null||hostAddress != null) && linkedByScan;
    }

    public String getBleAddress() {
        return hardwareAddress;
    }

    public boolean isControllable() {
        return isValid();
    }

    public EConnectionType getConnectionType() {
        return connectionType;
    }

    public DeviceDescriptor getDeviceDescriptor() {
        return deviceDescriptor;
    }

    /**
     * GATEWARE devices are valid with any link: scan, mesh (mesh devices only) or gateware. Others
     * also need a hardware or host address, and accept the gateware link only when their
     * alternative type is GATEWARE. E.g. a BLE device with an address, only a gateware link and no
     * alternative type is invalid.
     */
    public boolean isValid() {
        boolean isValid;
        if(getConnectionType()== EConnectionType.GATEWARE){
            isValid = getLinkedByScan() || (DeviceUtils.isMeshDevice(this) && getLinkedByMesh())||getIsLinkedByGatewareScan();
        }else {
            isValid = (hardwareAddress != null||hostAddress != null)
                    && (getLinkedByScan() || (DeviceUtils.isMeshDevice(this) && getLinkedByMesh()));
            if (!isValid && getAlternativeConnectionType()== EConnectionType.GATEWARE) {
                isValid = getIsLinkedByGatewareScan();
            }
        }

        return isValid;
    }

    public boolean getLinkedByMesh() {
        return linkedByMesh;
    }

    public boolean getIsLinkedByGatewareScan() {
        return linkedByGatewareScan;
    }

    public boolean getLinkedByScan() {
        return linkedByScan;
    }

    public Device getMasterDevice() {
        return masterDevice;
    }

    public void setMasterDevice(Device masterDevice) {
        this.masterDevice = masterDevice;
    }

    public boolean isMeshEntryPoint() {
        return isMeshEntryPoint;
    }

    public void setMeshEntryPoint(boolean meshEntryPoint) {
        isMeshEntryPoint = meshEntryPoint;
    }

    /**
     * Compares major.minor of the firmware string against 1.3: "1.3" and "2.0" give true, "1.2"
     * gives false, and a null version gives false. The parts must be numeric, and a major of 1
     * needs a minor part.
     */
    public boolean isMeshFirmwareSupportingSchedules(Device device) {
        String firmVersion = DeviceUtils.getFirmwareVersion(device);
        if (firmVersion != null) {
            String[] startVersion = firmVersion.split("\\.");
            return Integer.parseInt(startVersion[0]) > 1 || (
                    Integer.parseInt(startVersion[0]) == 1 && Integer.parseInt(startVersion[1]) >= 3);
        } else {
            return false;
        }
    }

    /**
     * Wi-Fi and DIO1 devices answer from their descriptor, which those checks guarantee is
     * non-null. With mesh enabled, the answer depends on the firmware of the device behind the
     * connected controller rather than this one, and is false when nothing is connected.
     */
    public boolean isScheduleSupported() {
        if (isDIO1Device() || isWifiDevice()) {
            return getDeviceDescriptor().isScheduleSupported();
        }
        if (DeviceManager.getInstance().isMeshEnabled()) {
            return DeviceManager.getInstance().getConnectedController() != null
                    && isMeshFirmwareSupportingSchedules(DeviceManager.getInstance().getConnectedController().getDevice());
        }
        return isMeshFirmwareSupportingSchedules(this);
    }

    /**
     * Equality rests on uuid alone and two null uuids are equal; hashCode uses the same field, so
     * two instances for one device collapse into one entry in sets and maps.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Device)) {
            return false;
        }
        Device device = (Device) object;

        boolean isEquals = false;
        if (this.uuid == null) {
            isEquals = device.uuid == null;
        } else {
            isEquals = this.uuid.equals(device.uuid);
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    /**
     * Mesh devices always count as gateware-controllable; any other device needs a descriptor with
     * isGatewareDevice set.
     */
    public boolean isGatewareControllable() {
        if(DeviceUtils.isMeshDevice(this)){
            return true;
        }
        return deviceDescriptor!=null
                && deviceDescriptor.isGatewareDevice;
    }

    public boolean isBluefiBridgeDevice(){
        return deviceDescriptor!=null
                && deviceDescriptor.isBluefiBridge;
    }

    public boolean isWifiESPDevice(){
        return deviceDescriptor!=null
                && deviceDescriptor.isWifiESPDevice;
    }

    public boolean isBluefiDevice(){
        return deviceDescriptor!=null
                && deviceDescriptor.isBluefiDevice;
    }

    public boolean isDIO1Device(){
        return deviceDescriptor!=null
                && deviceDescriptor.isDIO1Device;
    }

    public boolean isDIOWifiBridge(){
        return deviceDescriptor!=null
                && deviceDescriptor.isDIO1WifiBridge;
    }

    public boolean isWifiDevice(){
        return deviceDescriptor!=null
                && (deviceDescriptor.isBluefiDevice
                || deviceDescriptor.isWifiESPDevice);
    }

    /**
     * The ternary binds after ||: when Bluetooth is off, or the device is valid with neither scan
     * nor mesh link, it is cloud visible if it has a gateware link and is a mesh or Wi-Fi device;
     * in every other case the result is false.
     */
    public boolean isCloudVisible() {
        return !DeviceScanner.getInstance().isBluetoothOn() || (isValid() && !getLinkedByMesh() && !getLinkedByScan()) ?
                (getIsLinkedByGatewareScan() && DeviceUtils.isMeshDevice(this))||
                        (getIsLinkedByGatewareScan() && isWifiDevice()):
                false;
    }
    /**
     * A known BLE address alone is enough; without one, a scan link or, for mesh devices, a mesh
     * link is needed.
     */
    public boolean isBLEValid() {
        if(getBleAddress()!=null) {
            return true;
        }else{
            return getLinkedByScan()||(DeviceUtils.isMeshDevice(this)&&getLinkedByMesh());
        }
    }
    public boolean isMockDiO1Device() {
        return deviceDescriptor!=null
                && deviceDescriptor.isMockDiO1Device;
    }

    public boolean isActuator(){
        return deviceDescriptor!=null
                && deviceDescriptor.isActuator;
    }

    /**
     * Devices without a descriptor default to resettable.
     */
    public boolean canBeResetFromApp() {
        return deviceDescriptor!=null
                ? deviceDescriptor.canBeResetFromApp()
                : true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other. The descriptor is re-resolved from modelName instead of being
     * parceled, and alternativeConnectionType, isMeshEntryPoint, masterDevice, mController and
     * mTimer come back at their defaults.
     */
    public Device(Parcel in) {
        this.uuid = in.readString();
        this.friendlyName = in.readString();
        this.modelName = in.readString();
        this.hardwareAddress = in.readString();
        this.hostAddress = in.readString();
        this.rssi = in.readInt();
        this.scanRecord = in.createByteArray();
        this.productId = in.createByteArray();
        // meshId was written with writeValue, so it is read back boxed and unboxed here.
        this.meshId = (Short) in.readValue(short.class.getClassLoader());
        this.batteryOnDevice = in.readByte() != 0;
        this.batteryLevel = in.readInt();
        this.linkedByScan = in.readByte() != 0;
        this.linkedByMesh = in.readByte() != 0;
        this.expirationTime = in.readLong();
        this.connectionType = EConnectionType.valueOf(in.readString());
        this.hardwareVersion= in.readString();
        this.firmwareVersion= in.readString();
        this.linkedByGatewareScan = in.readByte() != 0;

        this.deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeString(this.friendlyName);
        dest.writeString(this.modelName);
        dest.writeString(this.hardwareAddress);
        dest.writeString(this.hostAddress);
        dest.writeInt(this.rssi);
        dest.writeByteArray(this.scanRecord);
        dest.writeByteArray(this.productId);
        dest.writeValue(this.meshId);
        dest.writeByte((byte) (this.batteryOnDevice ? 1 : 0));
        dest.writeInt(this.batteryLevel);
        dest.writeByte((byte) (this.linkedByScan ? 1 : 0));
        dest.writeByte((byte) (this.linkedByMesh ? 1 : 0));
        dest.writeLong(this.expirationTime);
        // A null connectionType is written as the BLE type string, so the reading side always
        // receives a non-null string here.
        if (connectionType != null) {
            dest.writeString(this.connectionType.getType());
        } else {
            dest.writeString(EConnectionType.BLE.getType());
        }
        dest.writeString(this.hardwareVersion);
        dest.writeString(this.firmwareVersion);
        dest.writeByte((byte) (this.linkedByGatewareScan ? 1 : 0));
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Object.clone gives a shallow copy: arrays, descriptor, controller, timer and master device
     * are shared with the original object.
     */
    @Override
    public Device clone() {
        try {
            return (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            return new Device(uuid, friendlyName, modelName, hardwareAddress, hostAddress, rssi, scanRecord, productId,
                    meshId, linkedByScan, linkedByMesh, linkedByGatewareScan);
        }
    }

    /**
     * Broadcasts only when the flag actually changes, whereas setIsLinkedByGatewareScan below sets
     * the same flag without any broadcast.
     */
    public void setGatewareDeviceScanned(boolean isLinkedByGatewareScan) {
        boolean hasChanged = linkedByGatewareScan != isLinkedByGatewareScan;
        this.linkedByGatewareScan = isLinkedByGatewareScan;
        if (hasChanged) {
            notifyChange(this);
        }
    }

    public void setIsLinkedByGatewareScan(boolean isLinkedByGatewareScan) {
        this.linkedByGatewareScan = isLinkedByGatewareScan;
    }


    /**
     * Ignored for non-mesh devices. The connection type is re-evaluated on every call and may
     * broadcast on its own, while the broadcast for the flag fires only when it changes.
     */
    public void setLinkedByMesh(boolean linkedByMesh) {
        if(DeviceUtils.isMeshDevice(this)) {
            boolean hasChanged = this.linkedByMesh != linkedByMesh;
            this.linkedByMesh = linkedByMesh;
            updateConnectionType();
            if (hasChanged) {
                notifyChange(this);
            }
        }
    }

    /**
     * Always broadcasts, even when the value is unchanged. Setting true renews the expiry but
     * leaves the connection type alone; setting false lets updateConnectionType fall back to the
     * alternative type.
     */
    public void setLinkedByScan(boolean linkedByScan) {
        this.linkedByScan = linkedByScan;
        if(linkedByScan){
            expirationTime = System.currentTimeMillis() + EXPIRATION_TIME_IN_MILLIS;
        }else{
            updateConnectionType();
        }
        notifyChange(this);
    }

    /**
     * Clears scan then mesh: after the first call the type stays BLE if a mesh link remains, and
     * the second call then moves it to the alternative type, so several broadcasts can result.
     */
    public void resetBLELink() {
        setLinkedByScan(false);
        setLinkedByMesh(false);
    }

    /**
     * With no scan or mesh link and no alternative type, the current connection type is kept
     * unchanged.
     */
    public void updateConnectionType() {
        if (getLinkedByScan() || getLinkedByMesh()) {
            setConnectionType(EConnectionType.BLE);
        } else if (alternativeConnectionType != null) {
            setConnectionType(alternativeConnectionType);
        }
    }

    /**
     * A GATT controller is told to refresh its Bluetooth device for the new address; with any
     * other controller, or none, the address is still stored and only an error is logged.
     */
    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;

        if(mController instanceof BluetoothGattController){
            ((BluetoothGattController)mController).updateBluetoothDevice();
        }else{
            Log.e(getClass().getName(), CommonHelper.startBuilder("setHardwareAddress() controller is not BluetoothGattController : ")
                    .append(mController)
                    .append(" device = " ).append(getClass().getSimpleName())
                    .append("  : ").append(this)
                    .append(" hardwareAddress = ").append(hardwareAddress)
                    .toString());
        }
    }

    /**
     * Re-resolves the descriptor for the new name but does not recompute connectionType.
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;

        this.deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(this.modelName);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setmController(DeviceController mController) {
        this.mController = mController;
    }

    public void setAlternativeConnectionType(EConnectionType alternativeConnectionType) {
        this.alternativeConnectionType = alternativeConnectionType;
    }

    /**
     * The broadcast goes out before the field is assigned, and only when the new value differs
     * from the current one.
     */
    public void setConnectionType(EConnectionType connectionType) {
        if (this.connectionType != connectionType) {
            notifyChange(this);
        }
        this.connectionType = connectionType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setDeviceDescriptor(DeviceDescriptor deviceDescriptor){
        this.deviceDescriptor = deviceDescriptor;
    }

    /**
     * With a descriptor, the descriptor builds the controller, which is stored and returned.
     * Otherwise the model name selects a controller class; an unknown model logs an error, returns
     * null and leaves any earlier mController in place.
     */
    public DeviceController openController() throws UnsupportedOperationException {
        if (deviceDescriptor != null) {
            return mController = deviceDescriptor.openController(this);
        }

        switch (modelName) {
            case "SimpleBLEPeripheral":
            case "SML-w7":
            case "SML-c9":
                mController = new LedeSmartLightController(this);
                break;
            case "AWOXPLUG":
            case "VEMITER":
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "SMP-B13-UK":
            case "KSMP-B16-FR":
                mController = new RevogiSmartPlugController(this);
                break;
            case "SML_w7":
            case "SML_w9":
            case "SML_w13":
            case "SML_c13":
            case "SML-w6-GU10":
            case "SML_c9":
            case "SSL_c362":
            case "KSL_c362":
            case "SML-w4-GU10":
            case "SML-c4-GU10":
            case "SML-w4-GU53":
            case "SML-c4-GU53":
            case "SML-CU40":
            case "SML-SP40":
            case "AL-Bc7":
                mController = new AwoxSmartLightController(this);
                break;
            case "StriimLIGHT mini Color":
            case "StriimLIGHT Color":
                mController = new AwoxStriimLightController(this);
                break;
            case "SLW10":
            case "SLCW13":
                mController = new GatewareController(this);
                break;
            case "SMS-M":
            case "SCH-D":
                mController = new AwoxSmartSwitchController(this);
                break;
            case "ELK_BLE":
            case "RGB1024":
                mController = new EccoStripLedController(this);
                break;
            case "SMLm-w9":
            case "SMLm-c9":
            case "SMLm-w13":
            case "SMLm-c13":
            case "SMLm-c13g":
            case "SMLm-w15":
            case "SMLm-c15":
            case "SMLm-c5-E14":
            case "SMLm-c5-GU10":
            case "SMLm-c9s":
            case "SMLm-c13gs":
            case "ESMLm-c9":
            case "ESMLm-c13g":
            case "EPanel_120":
            case "EPanel_300":
            case "EPanel_600":
            case "ESpot_120":
            case "ESpot_170":
            case "ESpot_225":
            case "ECeil_G30":
            case "ECeil_G38":
            case "EMod_Ceil":
            case "ESMLm-c5-E14":
            case "ESMLm-c5-GU10":
            case "EFueva_225r":
            case "EFueva_300r":
            case "EFueva_225s":
            case "EFueva_300s":
            case "ESMLm-c9s":
            case "ESMLm-c13gs":
            case "ESMLm-w9w":
            case "ESMLm-w9n":
            case "SSMLm-c9":
            case "SSMLm-w9":
            case "KSMLm-c9":
            case "KSMLm-c13g":
            case "KSMLm-c5-E14":
            case "KSMLm-c5-GU10":
            case "KSMLm-c9s":
            case "KSMLm-c13gs":
            case "ECeiling_30":
            case "EPendant_30":
            case "EPendant_20":
            case "EStrip_3m":
            case "EStrip_5m":
            case "EOutdoor_w14w":
            case "ETriSpot_85":
            case "SMLm-c9i":
            case "ESMLm-c9i":
            case "KSMLm-c9i":
            case "SSMLm-c9i":
            case "EPanel_620":
            case "EPanel_450":
            case "RCUm":
            case "ERCUm":
            case "EPIRm":
            case "GENLm":
            case "SMLm-c13gi":
            case "KSMLm-c13gi":
            case "ESMLm-c13gi":
            case "ESMP-Bm10-FR":
            case "ESMP-Bm10-GE":
            case "ECeil_G60":
                mController = new MeshController(this);
                break;
            case "HueBridge":
            case "LightifyBridge":
            case "LightifyColor":
            case "LightifyWhite":
            case "HueColor":
            case "HueWhite":
                mController = new GatewareController(this);
                break;
            default:
                Log.e(this, "openController() ERROR unknown device %s", modelName);
                return null;
        }
        return mController;
    }

    public boolean isSensor() {
        return deviceDescriptor!=null
                && deviceDescriptor.isSensor;
    }
}
