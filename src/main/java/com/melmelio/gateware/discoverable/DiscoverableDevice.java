/*
 * Gives a discovered device its network address by delegating to a child UriResource rather than
 * holding address fields itself. Each getter scans the resource list, takes the first UriResource
 * found and forwards the query to it, returning null when none is attached. The getters are
 * synchronized on the device, so a scan does not interleave with other synchronized calls on the
 * same object.
 */
package com.melmelio.gateware.discoverable;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IDiscoverableDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.global.uri.UriResource;

import org.json.JSONObject;

public class DiscoverableDevice extends GWDevice implements IDiscoverableDevice
{
    public static final String TAG = "AGWGwdeviceDevice";

    /**
     * Passes null as the second argument to GWDevice and forwards resource, parent and manager
     * unchanged.
     */
    public DiscoverableDevice(JSONObject resource, IGWDevice parent, GatewareManagerInterface gatewareManager)
    {
        super(resource, null, parent, gatewareManager);
    }

    @Override
    public synchronized String getIP()
    {
        String ip = null;

        // The first UriResource wins; if several are attached, the map's iteration order decides
        // which one answers.
        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof UriResource)
            {
                ip = ((UriResource) resource).getIP();
                break;
            }
        }

        return ip;
    }

    @Override
    public synchronized String getMessagePort()
    {
        String port = null;

        // Same scan as getIP, so the message port and IP always come from the same first
        // UriResource.
        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof UriResource)
            {
                port = ((UriResource) resource).getMessagePort();
                break;
            }
        }

        return port;
    }

    @Override
    public synchronized String getPort()
    {
        String port = null;

        for (IGWResource resource : getResourceList().values())
        {
            if (resource instanceof UriResource)
            {
                port = ((UriResource) resource).getPort();
                break;
            }
        }

        return port;
    }
}
