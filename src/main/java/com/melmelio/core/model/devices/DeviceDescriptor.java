/*
 * Base type and registry for device models. Each subclass fixes a model name, feature flags and a
 * list of property keys, and supplies names, drawables, a Device factory and a controller. Static
 * maps resolve a descriptor from a model name string, a two-byte product id or a legacy product id
 * string. initDescriptorMap must run before any model-name lookup, because
 * modelNameToDescriptorMap is null until then. Each lookup returns the same descriptor instance,
 * so its public fields and property list are shared state for all callers.
 */
package com.melmelio.core.model.devices;

import app.feature.CommonHelper;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class DeviceDescriptor implements Cloneable {

    /**
     * Created and filled by initDescriptorMap. Each call replaces it with a new map of fresh
     * instances, so descriptors taken from an earlier map are not the ones later lookups return.
     */
    public static HashMap<String, DeviceDescriptor> modelNameToDescriptorMap;
    public static Map<Integer, DeviceDescriptor> productIdToDescriptorMap = new HashMap<>();
    /**
     * Filled from the constructor, so a descriptor lands here as soon as it is constructed,
     * whether or not it is also put in the model-name map.
     */
    public static Map<String, DeviceDescriptor> legacyProductIdToDescriptorMap = new HashMap<>();

    /**
     * Family flags that subclass constructors set where they apply; for example, the DIO1
     * descriptors set isDIO1Device and isGatewareDevice.
     */
    public boolean isBluefiDevice = false;
    public boolean isWifiESPDevice = false;
    public boolean isWifiDIO1Device = false;
    public boolean isDIO1Device = false;
    public boolean isMockDiO1Device = false;

    public boolean isBridgeRequired = false;
    public boolean isGatewareDevice = false;
    public boolean isSensor = false;
    public boolean isActuator = false;
    public boolean isMeshDevice = false;
    public boolean isBluefiBridge = false;
    public boolean isDIO1WifiBridge = false;
    public boolean doNeedInternetAccess = false;
    public boolean rulesSupported = false;
    public boolean isRCU = false;
    public boolean isElligibleForMeshEntryPoint = false;
    public boolean doRequireInternetAccess = false;

    /**
     * The only flag here that starts true; canBeResetFromApp reports it unchanged.
     */
    public boolean canBeResetFromApp = true;
    /**
     * Stays -1 unless a subclass assigns it; getFixedWhiteTemperature returns it unchanged.
     */
    public int fixedWhiteTemperature = -1;

    /**
     * Holds the feature keys added by subclass constructors. getProperties returns this same list,
     * so edits by a caller change the shared descriptor.
     */
    public ArrayList<String> properties = new ArrayList<>();

    public ArrayList<String> getProperties() {
        return properties;
    }

    public abstract String getModelName();

    public abstract String getFriendlyName(Context context);

    public String getCommercialName(Context context) {
        return context.getString(R.string.commercial_name_awox_wifi_product);
    }

    public abstract Device getNewDevice();

    public abstract int getIconResource();

    public abstract int getCoverResource();

    public abstract DeviceController openController(Device device);

    /**
     * Runs before the subclass constructor body, so an override of getLegacyProductId must not
     * depend on fields the subclass initialises. A non-null id maps to this instance, and a later
     * descriptor with the same id replaces it.
     */
    public DeviceDescriptor() {
        if (getLegacyProductId() != null) {
            legacyProductIdToDescriptorMap.put(getLegacyProductId(), this);
        }
    }

    /**
     * A null name is logged and gives null; an unknown name gives null without logging. Throws
     * NullPointerException if initDescriptorMap has not yet run.
     */
    public static DeviceDescriptor getDeviceDescriptor(String modelName) {
        DeviceDescriptor descriptor;
        if (modelName == null) {
            Log.e("DeviceDescriptor", "getDeviceDescriptor() modelName is null");
            return null;
        }
        descriptor = modelNameToDescriptorMap.get(modelName);
        if (descriptor != null) {
            return descriptor;
        }
        return null;
    }

    public static DeviceDescriptor getDeviceDescriptorByLegacyProductId(String productId) {
        return legacyProductIdToDescriptorMap.get(productId);
    }

    /**
     * Arrays shorter than two bytes give null. Only the first two bytes are combined by
     * ByteUtils.bytesToInt into the key, so any extra bytes are ignored.
     */
    public static DeviceDescriptor getDeviceDescriptorByProductId(byte[] productId) {
        int id;
        DeviceDescriptor descriptor;
        if (productId != null && productId.length >= 2) {
            id = ByteUtils.bytesToInt(productId[0], productId[1]);
            descriptor = productIdToDescriptorMap.get(id);
            if (descriptor != null) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Base default of no product id; the ceiling and LED mesh descriptors override it with their
     * two-byte constant.
     */
    public byte[] getProductId() {
        return null;
    }

    /**
     * Returning null keeps the constructor from registering the descriptor in the legacy map.
     */
    public String getLegacyProductId() {
        return null;
    }

    /**
     * Returns a device from the matching descriptor's getNewDevice, or logs the unknown name and
     * returns null. A null name is logged once by getDeviceDescriptor and then again here.
     */
    public static Device getNewDeviceFromModelName(String modelName) {
        Device device;
        DeviceDescriptor descriptor = getDeviceDescriptor(modelName);
        if (descriptor != null) {
            device = descriptor.getNewDevice();
        } else {
            Log.e("DeviceDescriptor", CommonHelper.concatStrings("getNewDeviceFromModelName() modelName unknown. modelName = ", modelName));
            device = null;
        }
        return device;
    }

    /**
     * Every put builds a new instance, which also runs the constructor's legacy-id registration.
     * Keys are either literal strings or the subclass MODEL_NAME constant, and a repeated key
     * would keep only the last instance.
     */
    public static void initDescriptorMap() {
        modelNameToDescriptorMap = new HashMap<>();

        //FR version
        modelNameToDescriptorMap.put("SMPWBm10FR", new PlugBridgeFR());
        //GE version
        modelNameToDescriptorMap.put("SMPWBm10GE", new PlugBridgeGE());

        modelNameToDescriptorMap.put("SMPWBm10FRa", new PlugBridgeFRa());
        modelNameToDescriptorMap.put("SMPWBm10GEa", new PlugBridgeGEa());

        modelNameToDescriptorMap.put("SSns-D", new SensorDoor());
        modelNameToDescriptorMap.put("SSns-W", new SensorWater());
        modelNameToDescriptorMap.put("SSns-M", new SensorMotion());

        modelNameToDescriptorMap.put("SAct-A-FR", new ActuatorAlarm());
        modelNameToDescriptorMap.put("SAct-C9-E27", new ActuatorBulb());
        modelNameToDescriptorMap.put("SMLw-c9", new AirWiFiLight());
        modelNameToDescriptorMap.put("SMLw-w9w", new AirWifiLightWhite());
        modelNameToDescriptorMap.put("SAct-P-CE", new AirWifiPlugGE());
        modelNameToDescriptorMap.put("SAct-P-FR", new AirWifiPlugFR());

        modelNameToDescriptorMap.put("SMPWBm10UK", new PlugBridgeUK());
        modelNameToDescriptorMap.put("SMPWBm10AUS", new PlugBridgeAUS());
        modelNameToDescriptorMap.put("SMPWBm10CH", new PlugBridgeCH());

        //MESH
        modelNameToDescriptorMap.put("ESMP-Bm10-UK", new PlugMeshUK());
        modelNameToDescriptorMap.put("ESMP-Bm10-AUS", new PlugMeshAUS());
        modelNameToDescriptorMap.put("ESMP-Bm10-CH", new PlugMeshCH());

        //FR version
        modelNameToDescriptorMap.put("SMPWBm10FRb", new PlugBridgeFRb());
        //GE version
        modelNameToDescriptorMap.put("SMPWBm10GEb", new PlugBridgeGEb());

        modelNameToDescriptorMap.put("SMPWBm10AUSb", new PlugBridgeAUSb());
        modelNameToDescriptorMap.put("SMPWBm10UKb", new PlugBridgeUKb());
        modelNameToDescriptorMap.put("SMPWBm10CHb", new PlugBridgeCHb());


        modelNameToDescriptorMap.put("ESMP-Bm10-FR", new PlugMeshFR());
        modelNameToDescriptorMap.put("ESMP-Bm10-GE", new PlugMeshGE());

        ////<--- G Filaments  ---->

        modelNameToDescriptorMap.put("ESMLFm-w6-G80", new BulbFilamentG80());
        modelNameToDescriptorMap.put("ESMLFm-w6-G95", new BulbFilamentG95());
        modelNameToDescriptorMap.put("ESMLFm-w6-A60", new BulbFilamentA60());
        modelNameToDescriptorMap.put("ESMLFm-w6-ST64", new BulbFilamentST64());

        modelNameToDescriptorMap.put("EPanel-120-10", new EPanel_120_10());
        modelNameToDescriptorMap.put("EPanel-r300", new EPanel_r300());
        modelNameToDescriptorMap.put("EPanel-r450", new EPanel_r450());
        modelNameToDescriptorMap.put("EPanel-r600", new EPanel_r600());
        modelNameToDescriptorMap.put("EPanel-w-round", new EPanel_white_round());
        modelNameToDescriptorMap.put("EPanel-w-square", new EPanel_white_square());
        modelNameToDescriptorMap.put("EPanel-w-rect", new EPanel_white_rectangle());
        modelNameToDescriptorMap.put("ECeiling-w", new ECeiling_white());
        modelNameToDescriptorMap.put("ERCU-Wm", new ERCU_Wm());
        modelNameToDescriptorMap.put("ERCUm", new ERCUm());
        modelNameToDescriptorMap.put("RCUm", new RCUm());
        modelNameToDescriptorMap.put("ECeil_G80", new ECeil_G80());

        modelNameToDescriptorMap.put("EFrancari-C", new EOutdoor_francari());
        modelNameToDescriptorMap.put("EMarchesa-C", new EOutdoor_marchesa());
        modelNameToDescriptorMap.put("EPanel-36W-square", new EPanel_36W_square());

        modelNameToDescriptorMap.put("ESMLFm-w6w-G95", new BulbFilamentG95_warm_white());
        modelNameToDescriptorMap.put("ESMLFm-w6w-A60", new BulbFilamentA60_warm_white());
        modelNameToDescriptorMap.put("ESMLFm-w6w-ST64", new BulbFilamentST64_warm_white());

        modelNameToDescriptorMap.put("ELedRelax", new ELedRelax());
        modelNameToDescriptorMap.put("ELedPlus", new ELedPlus());
        modelNameToDescriptorMap.put("ELedStripe", new ELedStripe());

        modelNameToDescriptorMap.put(WifiLight_ESMLw_c9_E27.MODEL_NAME, new WifiLight_ESMLw_c9_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c13g_E27.MODEL_NAME, new WifiLight_ESMLw_c13g_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c5_E14.MODEL_NAME, new WifiLight_ESMLw_c5_E14());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c5_GU10.MODEL_NAME, new WifiLight_ESMLw_c5_GU10());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c14g_E27.MODEL_NAME, new WifiLight_ESMLw_c14g_E27());

        modelNameToDescriptorMap.put(WifiLight_ESMLw_Panel.MODEL_NAME, new WifiLight_ESMLw_Panel());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Fueva.MODEL_NAME, new WifiLight_ESMLw_Fueva());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Ceiling.MODEL_NAME, new WifiLight_ESMLw_Ceiling());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Stripe.MODEL_NAME, new WifiLight_ESMLw_Stripe());

        modelNameToDescriptorMap.put(Wifi_DIO1_Light.MODEL_NAME, new Wifi_DIO1_Light());
        modelNameToDescriptorMap.put(Wifi_DIO1_Plug.MODEL_NAME, new Wifi_DIO1_Plug());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_FR.MODEL_NAME, new WiFi_DIO1_Plug_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_CE.MODEL_NAME, new WiFi_DIO1_Plug_CE());

        //DIO1 Mesh
        modelNameToDescriptorMap.put(DIO1_Light_Color.MODEL_NAME, new DIO1_Light_Color());
        modelNameToDescriptorMap.put(DIO1_Light_White.MODEL_NAME, new DIO1_Light_White());
        modelNameToDescriptorMap.put(DIO1_Plug.MODEL_NAME, new DIO1_Plug());
        modelNameToDescriptorMap.put(DIO1_Bridge.MODEL_NAME, new DIO1_Bridge());

        //DIO1 Mock
        modelNameToDescriptorMap.put(DIO1_Mock_Device.MODEL_NAME, new DIO1_Mock_Device());
    }

    public boolean isRulesSupported() {
        return rulesSupported;
    }

    /**
     * True when any one of the timer, dawn_simulator, presence_simulator, nightlight or program
     * keys is listed. For example, a ceiling light listing timer yields true, while a plug listing
     * only power_state yields false.
     */
    public boolean isScheduleSupported() {
        return properties.contains("timer") ||
                properties.contains("dawn_simulator") ||
                properties.contains("presence_simulator") ||
                properties.contains("nightlight") ||
                properties.contains("program") ||
                properties.contains("timer");
    }

    public boolean isRCU() {
        return isRCU;
    }

    public boolean isElligibleForMeshEntryPoint() {
        return isElligibleForMeshEntryPoint;
    }

    /**
     * Initialised when each descriptor is constructed, before the constructor body runs, so
     * SingletonApplication.INSTANCE must already exist when initDescriptorMap or any subclass
     * constructor is called.
     */
    public Context context = SingletonApplication.INSTANCE.getApplicationContext();

    /**
     * Lets a descriptor shown in lists or logs print as its model name.
     */
    @Override
    public String toString() {
        return getModelName();
    }

    public boolean isBluefiBridge() {
        return isBluefiBridge;
    }

    public boolean isDoNeedInternetAccess() {
        return doNeedInternetAccess;
    }

    public boolean isBridgeRequired() {
        return isBridgeRequired;
    }

    public boolean canBeResetFromApp() {
        return canBeResetFromApp;
    }

    public int getFixedWhiteTemperature() {
        return fixedWhiteTemperature;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same properties list and
     * context with the original. The catch cannot run because the class implements Cloneable.
     */
    @Override
    public DeviceDescriptor clone() {
        try {
            return (DeviceDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getL4HDeviceType() {
        return "";
    }
}
