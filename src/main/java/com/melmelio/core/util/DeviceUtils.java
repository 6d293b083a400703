/*
 * Classifies devices by model name, product-id bytes or DeviceDescriptor, and reads names and
 * versions from their Bluetooth scan records. Most checks first look up a DeviceDescriptor, by
 * model name or by product id, and fall back to hard-coded model-name lists or DeviceConstants
 * product-id arrays only when no descriptor is found. The byte[] product-id checks clear bit 4 of
 * the first byte before their hard-coded comparisons, so ids that differ only in that bit match.
 * productID_SKU_map is the only shared state: getProductId builds it on first need through
 * initProductId and reads it afterwards. Version and DFU checks parse the scan record with
 * AdvertisingPacket, selecting a packet by its advertising data type.
 */
package com.melmelio.core.util;

import app.feature.CommonHelper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.ERCU_Wm;
import com.melmelio.core.model.devices.PlugMeshFR;
import com.melmelio.core.model.devices.PlugMeshGE;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtils
{
    /**
     * Fallback table from model name to product id, used by getProductId when no descriptor gives
     * one. It stays null until the first such fallback lookup, which creates and fills it; because
     * it is public and mutable, any code that assigns it replaces the whole table.
     */
    public static Map<String, Integer> productID_SKU_map;

    /**
     * Returns true as soon as one device is not a switch as isSwitch defines it (SMS-M, SCH-D,
     * EPIRm or an RCU). An empty list returns false, as does a list made only of switches.
     */
    public static boolean containsLight(List<Device> devices)
    {
        for (Device d : devices)
            if (!isSwitch(d))
                return true;
        return false;
    }

    /**
     * Builds a prefix plus the last six hex digits of the MAC address. For example,
     * "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" (length 12), substring(6) gives "DDEEFF", and an
     * RCU gets "R-" with it. The RCU test comes first, so a device that is an RCU gets "R-"
     * whatever its model name; any other model gets an empty string.
     */
    public static String getAdvertiseNameForController(Device device)
    {
        if (isRCUDevice(device))
        {
            // Colons are stripped so the last six characters are hex digits only. An address
            // shorter than six characters after stripping makes substring throw
            // StringIndexOutOfBoundsException.
            String mac = device.hardwareAddress.replace(":", "");
            int tmpLen = mac.length();
            String uuid = mac.substring(tmpLen - 6);
            return CommonHelper.concatStrings("R-", uuid);
        }
        else if (device.modelName.equals("SCH-D"))
        {
            String mac = device.hardwareAddress.replace(":", "");
            int tmpLen = mac.length();
            String uuid = mac.substring(tmpLen - 6);
            return CommonHelper.concatStrings("S-", uuid);
        }
        else if (device.modelName.equals("SMS-M"))
        {
            String mac = device.hardwareAddress.replace(":", "");
            int tmpLen = mac.length();
            String uuid = mac.substring(tmpLen - 6);
            return CommonHelper.concatStrings("P-", uuid);
        }
        else if (device.modelName.equals("EPIRm"))
        {
            String mac = device.hardwareAddress.replace(":", "");
            int tmpLen = mac.length();
            String uuid = mac.substring(tmpLen - 6);
            return CommonHelper.concatStrings("I-", uuid);
        }
        // Models without a prefix get an empty string, not null, so callers can concatenate or
        // compare it without a null check.
        return "";
    }

    /**
     * Reads the firmware version from the manufacturer-specific data (AD type 0xFF) of the scan
     * record. It returns null when there is no scan record or no such packet in it.
     */
    public static String getFirmwareVersion(Device device)
    {
        byte[] scanRecord = device.scanRecord;
        if (scanRecord != null)
        {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(scanRecord, (byte) 0xff);
            if (advertisingPacket != null)
                return ManufacturerSpecificData.getFirmwareVersion(advertisingPacket.data, isPlug(device.modelName), null);
        }
        return null;
    }

    /**
     * Bluefi devices return a fixed "1.0" before the scan record is looked at. Other devices are
     * parsed like getFirmwareVersion, and null comes back when the record or its 0xFF packet is
     * missing.
     */
    public static String getHardwareVersion(Device device)
    {
        if (device.isBluefiDevice())
        {
            return "1.0";
        }
        byte[] scanRecord = device.scanRecord;
        if (scanRecord != null)
        {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(scanRecord, (byte) 0xff);
            if (advertisingPacket != null)
            {
                // The RCU flag and the model name are passed along so ManufacturerSpecificData can
                // read the bytes according to the device type.
                boolean isRCUDevice = isRCUDevice(device);
                return ManufacturerSpecificData.getHardwareVersion(advertisingPacket.data, null, isRCUDevice, device.modelName);
            }
        }
        return null;
    }

    /**
     * Resolves a product id in two stages. A DeviceDescriptor with a non-null id wins, and its
     * first two bytes are combined by ByteUtils.bytesToInt. Otherwise the id comes from
     * productID_SKU_map, so "RCUm" with no descriptor yields 32. An unknown model yields 0.
     */
    public static int getProductId(String modelName)
    {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        if (deviceDescriptor != null)
        {
            byte[] productId = deviceDescriptor.getProductId();
            if (productId != null)
            {
                return ByteUtils.bytesToInt(productId[0], productId[1]);
            }
        }
        // The map is built lazily here. It has to be assigned before initProductId runs, because
        // initProductId only calls put on the existing field.
        if (productID_SKU_map == null)
        {
            productID_SKU_map = new HashMap<String, Integer>();
            initProductId();
        }

        // containsKey is checked first because get on a missing key returns null, and unboxing
        // that null to int would throw NullPointerException.
        if (productID_SKU_map.containsKey(modelName))
        {
            return productID_SKU_map.get(modelName);
        }
        return 0x00;
    }

    /**
     * Fills productID_SKU_map, which must already be non-null, otherwise the first put throws
     * NullPointerException. Calling it again overwrites entries with the same values. The literal
     * ids here have no descriptor behind them.
     */
    public static void initProductId()
    {
        productID_SKU_map.put("SMLm-c9", 19);
        productID_SKU_map.put("SMLm-w13", 20);
        productID_SKU_map.put("SMLm-c13", 21);
        productID_SKU_map.put("SMLm-w15", 22);
        productID_SKU_map.put("SMLm-c15", 23);
        productID_SKU_map.put("RCUm", 32);
        productID_SKU_map.put("SSMLm-w9", 33);
        productID_SKU_map.put("SSMLm-c9", 34);
        productID_SKU_map.put("ESMLm-c9", 35);
        productID_SKU_map.put("KSMLm-c9", 36);
        productID_SKU_map.put("EPanel_300", 37);
        productID_SKU_map.put("EPanel_600", 38);
        productID_SKU_map.put("EMod_Ceil", 39);
        productID_SKU_map.put("ERCUm", 40);
        productID_SKU_map.put("ESMLm-c13g", 41);
        productID_SKU_map.put("KSMLm-c13g", 42);
        productID_SKU_map.put("SMLm-c13g", 43);
        productID_SKU_map.put("EPanel_120", 48);
        productID_SKU_map.put("ESpot_120", 50);
        productID_SKU_map.put("ESpot_170", 51);
        productID_SKU_map.put("ESpot_225", 52);
        productID_SKU_map.put("ECeil_G30", 53);
        productID_SKU_map.put("ECeil_G38", 54);
        productID_SKU_map.put("SMLm-c5-GU10", 55);
        productID_SKU_map.put("SMLm-c5-E14", 56);
        productID_SKU_map.put("ALm_Bc7", 57);
        productID_SKU_map.put("KSMLm-c5-GU10", 58);
        productID_SKU_map.put("KSMLm-c5-E14", 59);
        productID_SKU_map.put("ESMLm-c5-GU10", 60);
        productID_SKU_map.put("ESMLm-c5-E14", 61);
        productID_SKU_map.put("SchneiderDIMMERm", 62);
        productID_SKU_map.put("EFueva_225r", 63);
        productID_SKU_map.put("EFueva_225s", 64);
        productID_SKU_map.put("EFueva_300r", 65);
        productID_SKU_map.put("EFueva_300s", 66);
        productID_SKU_map.put("SMLm-c9s", 67);
        productID_SKU_map.put("SMLm-c13gs", 68);
        productID_SKU_map.put("ESMLm-c9s", 69);
        productID_SKU_map.put("ESMLm-c13gs", 70);
        productID_SKU_map.put("KSMLm-c9s", 71);
        productID_SKU_map.put("KSMLm-c13gs", 72);
        productID_SKU_map.put("ESMLm-w9w", 73);
        productID_SKU_map.put("ESMLm-w9n", 74);
        productID_SKU_map.put("ECeiling_30", 75);
        productID_SKU_map.put("EPendant_30", 76);
        productID_SKU_map.put("EPendant_20", 77);
        productID_SKU_map.put("EStrip_3m", 78);
        productID_SKU_map.put("EStrip_5m", 79);
        productID_SKU_map.put("EOutdoor_w14w", 80);
        productID_SKU_map.put("ETriSpot_85", 81);
        productID_SKU_map.put("ESMPm_B10_FR", 82);
        productID_SKU_map.put("SMLm-c9i", 83);
        productID_SKU_map.put("ESMLm-c9i", 84);
        productID_SKU_map.put("KSMLm-c9i", 85);
        productID_SKU_map.put("EPanel_620", 86);
        productID_SKU_map.put("EPanel_450", 87);
        productID_SKU_map.put("EPIRm", 88);
        // These entries take the second element of a product-id byte array. The (int) cast
        // sign-extends the byte, so the stored value is that byte read as signed.
        productID_SKU_map.put("SMLm-c13gi", (int) DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH[1]);
        productID_SKU_map.put("ESMLm-c13gi", (int) DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH[1]);
        productID_SKU_map.put("KSMLm-c13gi", (int) DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH[1]);
        productID_SKU_map.put("ESMP-Bm10-FR", (int) PlugMeshFR.PRODUCT_ID[1]);
        productID_SKU_map.put("ESMP-Bm10-GE", (int) PlugMeshGE.PRODUCT_ID[1]);
        productID_SKU_map.put("SMLm-w9", 100);
        productID_SKU_map.put("ECeil_G60", (int) DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_600mm[1]);
    }

    /**
     * Compares the device's connection type with EConnectionType.BLE by reference, which is enough
     * because enum constants are singletons.
     */
    public static boolean isBle(Device device)
    {
        return device.getConnectionType() == EConnectionType.BLE;
    }

    /**
     * A null array is passed to Arrays.equals unmasked and unchanged. An array of any length other
     * than the constant's compares unequal.
     */
    public static boolean isEGLOPIR(byte[] product_id)
    {
        byte[] productId = product_id;
        // bit 4 of the first byte is cleared in place before comparing
        if (productId != null)
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        return Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PIR);
    }

    /**
     * A DeviceDescriptor found by model name decides on its own. Without one, eligibility falls
     * back to isMeshDevice, which looks the descriptor up again through
     * device.getDeviceDescriptor() before checking lists.
     */
    public static boolean isElligibleForMeshEntryPoint(Device device)
    {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(device.modelName);
        if (deviceDescriptor != null)
        {
            return deviceDescriptor.isElligibleForMeshEntryPoint();
        }
        return isMeshDevice(device);
    }

    /**
     * This overload checks only the model name and ignores the product id that the byte[] overload
     * examines.
     */
    public static boolean isEGLOPIR(Device device)
    {
        return device.modelName.equals("EPIRm");
    }

    /**
     * A device counts as gateware in three cases. Its model is on the fixed list, its descriptor
     * sets isGatewareDevice, or its controller is a MeshController whose getGatewareController()
     * is non-null. The controller is consulted only when the first two tests fail.
     */
    public static boolean isGatewareDevice(Device device)
    {
        boolean isGatwareDevice;
        isGatwareDevice = device.modelName.equals("HueBridge")
                || device.modelName.equals("LightifyBridge")
                || device.modelName.equals("LightifyColor")
                || device.modelName.equals("LightifyWhite")
                || device.modelName.equals("HueColor")
                || device.modelName.equals("HueWhite")
                || device.modelName.equals("SLCW13")
                || device.modelName.equals("SLW10")
                || (device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isGatewareDevice);

        if (!isGatwareDevice)
        {
            DeviceController controller = device.getController();
            if (controller != null)
                isGatwareDevice = controller instanceof MeshController && ((MeshController) controller).getGatewareController() != null;
            else
                isGatwareDevice = false;
        }

        return isGatwareDevice;
    }

    /**
     * Covers only the two bridge models, a subset of the names that isGatewareDevice accepts.
     */
    public static boolean isLegacyBridgeDevice(Device device)
    {
        return device.modelName.equals("HueBridge")
                || device.modelName.equals("LightifyBridge");
    }

    /**
     * Matches the "R-", "S-" and "P-" prefixes that getAdvertiseNameForController produces, but
     * not "I-", so an EPIRm named that way is not treated as a legacy remote. A null friendlyName
     * throws NullPointerException.
     */
    public static boolean isLegacyRemoteController(Device device)
    {
        return device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("S-") || device.friendlyName.startsWith("P-");
    }

    /**
     * When a descriptor exists, RCUs are excluded even if the descriptor marks them as mesh.
     * Without a descriptor, the device is mesh if its product id matches through the byte[]
     * overload or its model name is in the list below.
     */
    public static boolean isMeshDevice(Device device)
    {
        DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
        if (deviceDescriptor != null)
        {
            return deviceDescriptor.isMeshDevice && !deviceDescriptor.isRCU;
        }
        else
        {
            // The product-id check runs first and clears bit 4 of device.productId[0] in place
            // before the name comparisons run.
            return isMeshDevice(device.productId) ||

                    device.modelName.equals("SMLm-w9") ||
                    device.modelName.equals("SMLm-c9") ||
                    device.modelName.equals("SMLm-w13") ||
                    device.modelName.equals("SMLm-c13") ||
                    device.modelName.equals("SMLm-c13g") ||
                    device.modelName.equals("SMLm-w15") ||
                    device.modelName.equals("SMLm-c15") ||
                    device.modelName.equals("SMLm-c5-E14") ||
                    device.modelName.equals("SMLm-c5-GU10") ||
                    device.modelName.equals("SMLm-c9s") ||
                    device.modelName.equals("SMLm-c13gs") ||
                    device.modelName.equals("ESMLm-c9") ||
                    device.modelName.equals("ESMLm-c13g") ||
                    device.modelName.equals("EPanel_120") ||
                    device.modelName.equals("EPanel_300") ||
                    device.modelName.equals("EPanel_600") ||
                    device.modelName.equals("ESpot_120") ||
                    device.modelName.equals("ESpot_170") ||
                    device.modelName.equals("ESpot_225") ||
                    device.modelName.equals("ECeil_G30") ||
                    device.modelName.equals("ECeil_G38") ||
                    device.modelName.equals("EMod_Ceil") ||
                    device.modelName.equals("ESMLm-c5-E14") ||
                    device.modelName.equals("ESMLm-c5-GU10") ||
                    device.modelName.equals("EFueva_225r") ||
                    device.modelName.equals("EFueva_300r") ||
                    device.modelName.equals("EFueva_225s") ||
                    device.modelName.equals("EFueva_300s") ||
                    device.modelName.equals("ESMLm-c9s") ||
                    device.modelName.equals("ESMLm-c13gs") ||
                    device.modelName.equals("ESMLm-w9w") ||
                    device.modelName.equals("ESMLm-w9n") ||
                    device.modelName.equals("SSMLm-c9") ||
                    device.modelName.equals("SSMLm-w9") ||
                    device.modelName.equals("KSMLm-c9") ||
                    device.modelName.equals("KSMLm-c13g") ||
                    device.modelName.equals("KSMLm-c5-E14") ||
                    device.modelName.equals("KSMLm-c5-GU10") ||
                    device.modelName.equals("KSMLm-c9s") ||
                    device.modelName.equals("KSMLm-c13gs") ||
                    device.modelName.equals("ECeiling_30") ||
                    device.modelName.equals("EPendant_30") ||
                    device.modelName.equals("EPendant_20") ||
                    device.modelName.equals("EStrip_3m") ||
                    device.modelName.equals("EStrip_5m") ||
                    device.modelName.equals("EOutdoor_w14w") ||
                    device.modelName.equals("ETriSpot_85") ||
                    device.modelName.equals("SMLm-c9i") ||
                    device.modelName.equals("ESMLm-c9i") ||
                    device.modelName.equals("KSMLm-c9i") ||
                    device.modelName.equals("EPanel_620") ||
                    device.modelName.equals("EPanel_450") ||
                    device.modelName.equals("GENLm") ||

                    device.modelName.equals("SMLm-c13gi") ||
                    device.modelName.equals("ESMLm-c13gi") ||
                    device.modelName.equals("KSMLm-c13gi") ||
                    device.modelName.equals("SSMLm-c9i");

        }
    }

    /**
     * The descriptor lookup sees the raw id before any masking, and a descriptor decides without
     * the RCU exclusion that the Device overload applies. Only the fallback list below uses the
     * masked id.
     */
    public static boolean isMeshDevice(byte[] product_id)
    {
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(product_id);
        if (deviceDescriptor != null)
        {
            return deviceDescriptor.isMeshDevice;
        }
        byte[] productId = product_id;
        // bit 4 of the first byte is cleared in place before comparing
        if (productId != null)
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        return Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_13W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_15W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_15W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_5W_E14)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_5W_GU10)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_30x120)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_30x30)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_60x60)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SPOT_MESH_120W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SPOT_MESH_170W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SPOT_MESH_225W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_300mm)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_385mm)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_DOWNLIGHT_MESH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_5W_E14)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_5W_GU10)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_ROUND_MESH_225)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_ROUND_MESH_300)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_SQUARE_MESH_225)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SURFACE_SQUARE_MESH_300)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_WHITE_WARM_MESH_9W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_WHITE_NEUTRAL_MESH_9W)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_SCHNEIDER_SMART_LIGHT_COLOR_MESH_9W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_SCHNEIDER_SMART_LIGHT_WHITE_MESH_9W)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_5W_E14)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_5W_GU10)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W_SEELIGHTING)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_SEELIGHTING)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_30W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PENDANT_MESH_30W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PENDANT_MESH_20W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_STRIP_MESH_3m)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_STRIP_MESH_5m)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_OUTDOOR_WHITE_WARM_MESH_14W)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_TRI_SPOT_MESH_85mm)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_SCHNEIDER_SMART_LIGHT_COLOR_MESH_9W_INNOTECH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_62x62)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_PANEL_COLOR_MESH_45x45)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_KERIA_SMART_LIGHT_COLOR_MESH_13W_GLOBE_INNOTECH)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_LIGHT_WHITE_MESH_9W)

                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_CEILING_MESH_600mm);
    }

    /**
     * Null-safe list of plug models. It does not include the ESMP-Bm10 mesh plugs, which
     * isPlugMesh covers.
     */
    public static boolean isPlug(String modelName)
    {
        return modelName != null
                && (modelName.equals("AWOXPLUG")
                || modelName.equals("VEMITER")
                || modelName.equals("SMP-B16-FR")
                || modelName.equals("SMP-B16-GR")
                || modelName.equals("SMP-B13-UK")
                || modelName.equals("KSMP-B16-FR"));
    }

    /**
     * Null-safe list of mesh plug models. The FR and GE variants also have fixed ids in
     * productID_SKU_map, taken from PlugMeshFR and PlugMeshGE.
     */
    public static boolean isPlugMesh(String modelName)
    {
        return modelName != null
                && (modelName.equals("ESMP-Bm10-FR")
                || modelName.equals("ESMP-Bm10-GE")
                || modelName.equals("ESMP-Bm10-AUS")
                || modelName.equals("ESMP-Bm10-CH")
                || modelName.equals("ESMP-Bm10-UK")
        );
    }

    /**
     * Unlike isMeshDevice(byte[]), masking happens before the descriptor lookup, so both the
     * lookup and the fallback see the id with bit 4 cleared.
     */
    public static boolean isRCUDevice(byte[] product_id)
    {
        byte[] productId = product_id;
        // bit 4 of the first byte is cleared in place before the lookup
        if (productId != null)
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(productId);
        if (deviceDescriptor != null)
        {
            return deviceDescriptor.isRCU();
        }
        return Arrays.equals(productId, DeviceConstants.PRODUCT_ID_AWOX_SMART_RCU)
                || Arrays.equals(productId, DeviceConstants.PRODUCT_ID_EGLO_SMART_RCU)
                || Arrays.equals(productId, ERCU_Wm.PRODUCT_ID);
    }


    /**
     * A null device returns false. A descriptor found by model name decides. Otherwise the product
     * id is checked and then the model name, either RCU model name being enough.
     */
    public static boolean isRCUDevice(Device device)
    {
        if (device == null)
            return false;

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(device.modelName);
        if (deviceDescriptor != null)
        {
            return deviceDescriptor.isRCU();
        }
        return isRCUDevice(device.productId)
                || device.modelName.equals("RCUm")
                || device.modelName.equals("ERCUm");

    }

    /**
     * An RCU or an SMS-M counts as a smart pebble. SCH-D and EPIRm do not, although isSwitch
     * accepts them.
     */
    public static boolean isSmartPebble(Device device)
    {
        return isRCUDevice(device) || device.modelName.equals("SMS-M");
    }

    /**
     * The model names are compared before isRCUDevice runs, so a null device throws
     * NullPointerException here even though isRCUDevice itself handles null.
     */
    public static boolean isSwitch(Device device)
    {
        return device.modelName.equals("SMS-M")
                || device.modelName.equals("SCH-D")
                || device.modelName.equals("EPIRm")
                || isRCUDevice(device);
    }

    /**
     * Looks for an advertising packet of type 0x07 and reports DFU when its first data byte, read
     * unsigned through the 0xff mask, equals 0x23. A missing packet gives false, and an empty data
     * array makes data[0] throw ArrayIndexOutOfBoundsException.
     */
    public static boolean isSwitchInDfu(Device device)
    {
        byte[] scanRecord = device.scanRecord;
        AdvertisingPacket secondPacket = AdvertisingPacket.from(scanRecord, (byte) 0x07);
        return secondPacket != null && (secondPacket.data[0] & 0xff) == 0x23;
    }

    /**
     * A device with a host address, or one that isGatewareDevice accepts, is syncable straight
     * away. Any other device needs both a hardware address and a scan record that contains a
     * manufacturer-specific (0xFF) packet.
     */
    public static boolean isSyncable(Device device)
    {
        if (device.hostAddress != null || isGatewareDevice(device))
        {
            return true;
        }
        else if (device.hardwareAddress != null && device.scanRecord != null)
        {
            // Only the presence of the packet is checked; its contents are not read here.
            return AdvertisingPacket.from(device.scanRecord, (byte) 0xff) != null;
        }
        return false;
    }
}
