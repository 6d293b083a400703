/*
 * Models a device as a resource whose message carries a "links" array, and keeps a map from
 * reference to a resource object for each recognised link. parseResources runs at construction and
 * after every update. It reuses objects already in the map, updates the non-device ones with the
 * new link data, creates new objects by the link's "rt" type, attaches sub-devices found in the
 * manager, and then swaps in a fresh map so that dropped links disappear. Unrecognised types mark
 * the map incomplete, and checkResourceList can parse again later when the shared static flag
 * allows it.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.audio.AudioResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.dio.DIOPairedResource;
import com.melmelio.gateware.resource.dio.DIOPairingResource;
import com.melmelio.gateware.resource.global.providers.AwoxZoneProviderResource;
import com.melmelio.gateware.resource.global.providers.PushUriProviderResource;
import com.melmelio.gateware.resource.global.providers.UPnPLightProviderResource;
import com.melmelio.gateware.resource.global.uri.UriResource;
import com.melmelio.gateware.resource.preset.PresetResource;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HCloudRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;
import com.melmelio.gateware.resource.provisioning.L4HMQTTRemoteResource;
import com.melmelio.gateware.resource.renderingzone.playback.PlaybackResource;
import com.melmelio.gateware.resource.renderingzone.songqueue.SongQueueResource;
import com.melmelio.gateware.resource.renderingzone.zoneeditor.ZoneEditorResource;
import com.melmelio.gateware.resource.rswitch.EnergyOverloadResource;
import com.melmelio.gateware.resource.rswitch.EnergyUsageResource;
import com.melmelio.gateware.resource.rswitch.QuietModeResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.sensor.DoorResource;
import com.melmelio.gateware.resource.sensor.EnergyBatteryResource;
import com.melmelio.gateware.resource.sensor.SensorResource;
import com.melmelio.gateware.resource.speaker.audiopresets.AudioPresetsResource;
import com.melmelio.gateware.resource.speaker.channelmapping.ChannelMappingResource;
import com.melmelio.gateware.resource.speaker.mediainput.MediaInputResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Represents a generic remote GATEWARE Device which has at least one GATEWARE Resource
 *
 * It does not provide any method to request a state change to the GATEWARE Device but rather gives access to the Device
 * State and the list of GATEWARE Resources made available by the GATEWARE Device.
 */
public class GWDevice extends GWResource implements IGWDevice
{
    public static final String TAG = "GWDevice";
    /**
     * Set only when a "gw.r.provisioning.info" link is newly created; it stays null otherwise and
     * is not cleared if that link later disappears.
     */
    public L4HLANResource provisioningInfo;
    /**
     * Keyed by each resource's reference. parseResources replaces the whole map, so a map obtained
     * earlier stops being the live one after the next parse.
     */
    public Map<String, IGWResource> resources = new ConcurrentHashMap<String, IGWResource>();
    /**
     * Set only when an "oic.r.switch.binary" link is newly created; a later one overwrites it.
     */
    public SwitchBinaryResource switchBinaryResource;
    /**
     * Starts true; parseResources sets it to false when a link's type is not recognised or when a
     * sub-device is not yet known to the manager.
     */
    public boolean mResourcesAreComplete = true;

    /**
     * Static, so this one switch controls re-parsing for every device instance.
     */
    public static boolean mCheckResourceFlag = false;


    /* Constructors ------------------------------------------------------------------------------*/
    public GWDevice(JSONObject message, JSONObject routes, IGWDevice parentDevice, GatewareManagerInterface gatewareManager)
    {
        super(message, routes, parentDevice, gatewareManager);
        // Runs during construction, so handleResource is called before any subclass field
        // initialisers have run.
        parseResources();
    }

    public GWDevice(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        // Delegates with null routes, so the route-based getters return empty strings until routes
        // are supplied.
        this(message, null, parentDevice, gatewareManager);
    }

    /* Public ------------------------------------------------------------------------------------*/
    public static void setCheckResourceFlag(boolean enable){
        mCheckResourceFlag = enable;
    }

    public void checkResourceList(){
        // Parses again only when the shared flag is on and the last parse left something
        // unresolved, such as a sub-device the manager did not yet know.
        if(mCheckResourceFlag && !mResourcesAreComplete){
            // Reset before parsing because parseResources only ever sets it to false. If links are
            // still unresolved it comes out false again, and a later call retries.
            mResourcesAreComplete = true;
            parseResources();
        }
    }

    @Override
    public synchronized String getID()
    {
        // "di" holds the identifier; a missing key gives an empty string.
        return mMessage.optString("di");
    }

    /**
     * Get the current IP address.
     *
     * @return The current IP address in decimal format (_x.x.x.x_).
     */
    @Override
    public synchronized String getIpAddress()
    {
        String ipAddress = "";
        // Reads routes.main.ip, and any missing level yields the empty default.
        if (mRoutes != null) {
            JSONObject routeMain = mRoutes.optJSONObject("main");
            if (routeMain != null) {
                ipAddress = routeMain.optString("ip");
            }
        }
        return ipAddress;
    }

    @Override
    public synchronized String getMessage()
    {
        String message = "";
        try {
            // Pretty-printed with four-space indentation; on failure the compact form is returned
            // instead.
            message = mMessage.toString(4);
        }
        catch (JSONException e) {
            e.printStackTrace();
            message = mMessage.toString();
        }
        return message;
    }

    @Override
    public synchronized String getName()
    {
        // "n" holds the display name, which toString also returns.
        return mMessage.optString("n");
    }

    @Override
    public synchronized String getProvider()
    {
        return mMessage.optString("provider");
    }

    public L4HLANResource getProvisioningInfo() {
        // Returns null until a provisioning-info link has been parsed.
        return provisioningInfo;
    }

    /**
     * Get the current list of supported resources.
     *
     * @return The current list of supported resources.
     * @sa GWResourceType
     */
    @Override
    public synchronized Map<String, IGWResource> getResourceList()
    {
        // Returns the current map itself, not a copy. It is a ConcurrentHashMap, so callers may
        // iterate while a parse runs, but a later parse swaps in a new map.
        return resources;
    }

    @Override
    public synchronized String getResources()
    {
        // Produces one quoted "type reference" pair per resource, each followed by ", " including
        // the last; an empty map gives "[]".
        String string = "[";
        if (resources.size() > 0) {
            for (IGWResource resource : resources.values()) {
                string += "'" + resource.getResourceType() + " " + resource.getReference() + "', ";
            }
        }
        string += "]";
        return string;
    }

    @Override
    public synchronized String getRoutePath()
    {
        // Reads routes.main.path, which is empty when the routes or their "main" entry are absent.
        String path = "";
        if (mRoutes != null) {
            JSONObject routeMain = mRoutes.optJSONObject("main");
            if (routeMain != null) {
                path = routeMain.optString("path");
            }
        }
        return path;
    }

    /**
     * Get the device reachability state
     *
     * @return True if the device is reachable, false if not.
     */
    @Override
    public synchronized boolean isReachable()
    {
        return mMessage.optInt("rc") == 1;
    }

    public synchronized void onResourceRemoved(String resourceToRemove)
    {
        // Removes the entry from the current map only; if the device message still lists the link,
        // the next parse creates it again.
        resources.remove(resourceToRemove);
    }

    /**
     * Builds the resource map from the "links" of the device message, creating resources
     * not yet known and updating the existing ones.
     */
    public synchronized void parseResources()
    {
        JSONArray links = mMessage.optJSONArray("links");
        // Objects are collected in a separate map so that links no longer present in the message
        // are dropped when it replaces resources at the end.
        Map<String, IGWResource> newResources = new ConcurrentHashMap<>();

        if (links != null) {
            for (int i = 0; i < links.length(); ++i)
            {
                JSONObject linkObject = links.optJSONObject(i);
                String rt = linkObject.optString("rt");
                String href = linkObject.optString("href");

                // Existing objects are looked up by href but stored under getReference(), so reuse
                // across parses depends on those two values being equal.
                IGWResource resource = resources.get(href);
                if (resource == null) {
                    // Types are matched exactly with contentEquals; the first matching branch
                    // wins, and an unmatched type leaves resource null.
                    if ("oic.r.connection".contentEquals(rt)) {
                        resource = new ConnectionResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.colour.rgb".contentEquals(rt)) {
                        resource = new ColourRGBResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.light.dimming".contentEquals(rt)) {
                        resource = new BrightnessResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.light.temperature".contentEquals(rt)) {
                        resource = new TemperatureResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.switch.binary".contentEquals(rt)) {
                        switchBinaryResource = new SwitchBinaryResource(linkObject, this, mGatewareManager);
                        resource = switchBinaryResource;
                    } else if ("gw.r.light.favorite".contentEquals(rt)) {
                        resource = new PresetResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.uri".contentEquals(rt)) {
                        resource = new UriResource(linkObject, this, mGatewareManager);
                    } else if("gw.r.light.mode".contentEquals(rt)){
                        resource = new ColorModeResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.color.sequence".contentEquals(rt)){
                        resource = new ColorAnimationResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provider.l4hdeviceprovider".contentEquals(rt)) {
                        resource = new DeviceProvisioningResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provider.l4hmqttremote".contentEquals(rt)) {
                        resource = new L4HMQTTRemoteResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provider.l4hcloud".contentEquals(rt)) {
                        resource = new L4HCloudRemoteResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.door".contentEquals(rt)) {
                        resource = new DoorResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.sensor.motion".contentEquals(rt) || "oic.r.sensor.presence".contentEquals(rt)) {
                        // Motion, presence and water sensors share one class.
                        resource = new SensorResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.sensor.water".contentEquals(rt)) {
                        resource = new SensorResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.energy.usage".contentEquals(rt)) {
                        resource = new EnergyUsageResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.energy.overload".contentEquals(rt)) {
                        resource = new EnergyOverloadResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.energy.battery".contentEquals(rt)) {
                        resource = new EnergyBatteryResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provider.pushuri".contentEquals(rt)) {
                        resource = new PushUriProviderResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provider.awoxzone".contentEquals(rt)) {
                        resource = new AwoxZoneProviderResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provider.upnplight".contentEquals(rt)) {
                        resource = new UPnPLightProviderResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.audio".contentEquals(rt)) {
                        resource = new AudioResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.channelmapping".contentEquals(rt)) {
                        resource = new ChannelMappingResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.audiopresets".contentEquals(rt)) {
                        resource = new AudioPresetsResource(linkObject, this, mGatewareManager);
                    } else if ("oic.wk.p".contentEquals(rt)) {
                        resource = new HardwareInfoResource(linkObject, this, mGatewareManager);
                    } else if ("oic.r.media.input".contentEquals(rt)) {
                        resource = new MediaInputResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.playback".contentEquals(rt)) {
                        resource = new PlaybackResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.songqueue".contentEquals(rt)) {
                        resource = new SongQueueResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.zoneeditor".contentEquals(rt)) {
                        resource = new ZoneEditorResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.provisioning.info".contentEquals(rt)) {
                        // Also kept in provisioningInfo, which getProvisioningInfo returns.
                        provisioningInfo = new L4HLANResource(linkObject, this, mGatewareManager);
                        resource = provisioningInfo;
                    } else if ("gw.r.dio1.pairing".contentEquals(rt)) {
                        resource = new DIOPairingResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.dio1.paired".contentEquals(rt)) {
                        resource = new DIOPairedResource(linkObject, this, mGatewareManager);
                    } else if ("oic.d.bridge".contentEquals(rt)
                            || "oic.d.light".contentEquals(rt)
                            || "oic.d.switch".contentEquals(rt)
                            || "oic.d.sensor".contentEquals(rt)
                            || "gw.d.awoxspeaker".contentEquals(rt)
                            || "gw.d.awoxrenderingzone".contentEquals(rt)) {
                        // Sub-devices are looked up in the manager and attached to this device
                        resource = mGatewareManager.getDeviceByReference(href);
                        // The manager may not know the sub-device yet; in that case the link
                        // counts as unresolved below, and checkResourceList can retry later.
                        if (resource != null) {
                            ((GWResource) resource).setParentDevice(this);
                        }
                    } else if ("gw.r.schedule".contentEquals(rt)) {
                        resource = new SchedulesResource(linkObject, this, mGatewareManager);
                    } else if ("gw.r.quietmode".contentEquals((rt))) {
                        resource = new QuietModeResource(linkObject, this, mGatewareManager);
                    }

                    if(resource != null){
                        // Also written into the current map, so a repeated href later in the same
                        // links array is found and updated instead of being created twice.
                        resources.put(resource.getReference(), resource);
                        // Called once for each newly created or newly attached resource, not for
                        // objects reused from an earlier parse.
                        handleResource(resource);
                    }
                    else if (!("gw.d.awoxzone".contentEquals(rt)) && !("gw.r.speaker.settings".contentEquals(rt))) {
                        // "gw.d.awoxzone" and "gw.r.speaker.settings" get no object but do not
                        // mark the device incomplete; any other unresolved type does.
                        mResourcesAreComplete = false;
                    }

                } else if (!(resource instanceof IGWDevice)) {
                    ((GWResource) resource).update(linkObject, mRoutes);
                }
                // Reused objects are carried into the new map, including sub-devices that were not
                // updated here; unresolved links are left out.
                if (resource != null) {
                    newResources.put(resource.getReference(), resource);
                }
            }
        }
        // The field is replaced rather than cleared, so code still holding the old map never sees
        // it emptied partway through a parse.
        resources = newResources;
    }

    /**
     * Empty hook, called inside the synchronized parse for each new resource.
     */
    public void handleResource(IGWResource resource){

    }

    @Override
    public String toString()
    {
        // Uses the "n" value, so a device with no name prints as an empty string.
        return this.getName();
    }

    /**
     * Updates the device from the given message and routes, then re-parses its resources.
     * @param jsonMessage A Json object containing the new device data.
     */
    @Override
    public synchronized void update(JSONObject jsonMessage, JSONObject routes) {
        super.update(jsonMessage, routes);
        // Resources are parsed again from the updated message first, so the manager is told of the
        // change only after the map has been rebuilt.
        parseResources();
        onUpdate();
    }

    /**
     * Requires the manager to be a GatewareManager instance; any other GatewareManagerInterface
     * implementation fails here with a ClassCastException.
     */
    private void onUpdate() {
        ((GatewareManager) mGatewareManager).updateDevice(this.getReference());
    }
}
