/*
 * Handles the oic.wk.res resource type: addDevice wraps each incoming JSON resource in a
 * parentless DiscoverableDevice and stores it in the inherited devices map under the device's
 * reference.
 */
package com.melmelio.gateware.discoverable;

import com.melmelio.gateware.resource.IGWResource;

import java.util.Map;

import org.json.JSONObject;

public class DiscoverableModule extends com.melmelio.gateware.Module
{
    public DiscoverableModule()
    {
        mResourceType = "oic.wk.res";
        TAG = "AGWGwdeviceModule";
    }

    @Override
    public void addDevice(JSONObject resource)
    {
        IGWResource device = new DiscoverableDevice(resource, null, mGatewareManager);
        ((Map) devices).put(device.getReference(), device);
    }
}
