package com.melmelio.gateware.resource.device;

import org.json.JSONArray;

/**
 * Device that can be paired with DIO1 devices.
 */
public interface IDIOPairedDevice {

    /**
     * @return the ids of the paired DIO1 devices, or null when the device has none listed
     */
    JSONArray getPairedDIO1IdArray();
}
