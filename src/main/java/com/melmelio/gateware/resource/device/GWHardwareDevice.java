/*
 * Keeps a device's resources sorted as they reach handleResource: a resource typed
 * "gw.r.dio1.paired" is stored as the paired-DIO resource, and one typed "oic.wk.p" is stored as
 * the hardware info resource. The five hardware getters call checkResourceList, then read from the
 * stored hardware info resource, and return an empty string while none is held. The paired-DIO
 * getter reads its field directly and returns null while none is held.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.dio.DIOPairedResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class GWHardwareDevice extends GWDevice implements IGWHardwareDevice, IDIOPairedDevice {

    public static final String TAG = "GWHardwareDevice";

    public HardwareInfoResource hardwareInfoResource;

    public DIOPairedResource dioPairedResource;

    public GWHardwareDevice(JSONObject jsonResources, IGWDevice hubReference, GatewareManagerInterface gateware) {
        // Passes null as the links object; the second constructor forwards the links the caller
        // supplies.
        super(jsonResources, null, hubReference, gateware);
    }

    public GWHardwareDevice(JSONObject jsonResources, JSONObject jsonLinks, IGWDevice hubReference, GatewareManagerInterface gateware) {
        super(jsonResources, jsonLinks, hubReference, gateware);
    }

    @Override
    public String getManufacturerName() {
        // Check the list has not changed
        checkResourceList();
        return this.hardwareInfoResource != null ? this.hardwareInfoResource.getManufacturerName() : "";
    }

    @Override
    public String getModelName() {
        // Check the list has not changed
        checkResourceList();
        return this.hardwareInfoResource != null ? this.hardwareInfoResource.getModelName() : "";
    }

    @Override
    public String getFirmwareVersion() {
        // Check the list has not changed
        checkResourceList();
        return this.hardwareInfoResource != null ? this.hardwareInfoResource.getFirmwareVersion() : "";
    }

    @Override
    public String getHwVersion() {
        // Check the list has not changed
        checkResourceList();
        return this.hardwareInfoResource != null ? this.hardwareInfoResource.getHwVersion() : "";
    }

    @Override
    public String getFwDate() {
        // Check the list has not changed
        checkResourceList();
        return this.hardwareInfoResource != null ? this.hardwareInfoResource.getFwDate() : "";
    }

    @Override
    public JSONArray getPairedDIO1IdArray() {
        // There is no checkResourceList call here, so this reads whatever the last matching
        // handleResource call stored.
        return this.dioPairedResource != null ? this.dioPairedResource.getPairedDIO1IdArray() : null;
    }

    @Override
    public void handleResource(IGWResource resource) {

        // A resource of a matching type must be an instance of the class it is cast to, or a
        // ClassCastException is thrown. Other types are ignored, and a later resource of the same
        // type replaces the earlier one.
        String resourceType = resource.getResourceType();

        // DIO1 paired
        if ("gw.r.dio1.paired".equals(resourceType)) {
            this.dioPairedResource = (DIOPairedResource) resource;
        }
        // Hardware info
        else if ("oic.wk.p".equals(resourceType)) {
            this.hardwareInfoResource = (HardwareInfoResource) resource;
        }
    }
}
