package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;

import org.json.JSONObject;

/**
 * Exposes the device description fields of an "oic.wk.p" resource, read from its message by the
 * short keys below.
 */
public class HardwareInfoResource extends GWResource implements IHardwareInfoResource {

    /**
     * TAG used for log
     */
    public static final String TAG = "AGWHardwareInfoResource";

    /**
     * Key to get the manufacturer name
     */
    public static final String MANUFACTURER_NAME = "mnmn";

    /**
     * Key to get the model name
     */
    public static final String MODEL_NAME = "mnmo";

    /**
     * Key to get the firmware version
     */
    public static final String FW_VERSION = "mnfv";

    /**
     * Key to get the hardware version
     */
    public static final String HW_VERSION = "mnhw";

    /**
     * Key to get the firmware date
     */
    public static final String FW_DATE = "mnfd";

    public HardwareInfoResource(JSONObject jsonResource, IGWDevice parentDevice, GatewareManagerInterface gateware) {
        // This resource is built without links, so null is passed for them.
        super(jsonResource, null, parentDevice, gateware);
    }

    @Override
    public String getManufacturerName() {
        // optString yields an empty string for a missing key. That matches the empty default
        // GWHardwareDevice returns when this resource is absent.
        return this.mMessage.optString(MANUFACTURER_NAME);
    }

    @Override
    public String getModelName() {
        return this.mMessage.optString(MODEL_NAME);
    }

    @Override
    public String getFirmwareVersion() {
        return this.mMessage.optString(FW_VERSION);
    }

    @Override
    public String getHwVersion() {
        return this.mMessage.optString(HW_VERSION);
    }

    @Override
    public String getFwDate() {
        return this.mMessage.optString(FW_DATE);
    }
}
