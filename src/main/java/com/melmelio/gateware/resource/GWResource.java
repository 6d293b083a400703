/*
 * Wraps one resource link object received as a JSON message, together with its parent device,
 * optional route information and the manager used to reach it, and holds the key and resource-type
 * strings shared by the resource code. The getters read the reference and resource type from the
 * stored message, and getUrl resolves that reference against the parent device. Every sendPut
 * overload resolves a URL and funnels into one static method, which issues a PUT through the
 * manager and turns the reply into a listener success or error. update replaces the stored message
 * and routes in place. The range helpers convert between a percentage and the numeric range and
 * step carried in the message.
 */
package com.melmelio.gateware.resource;

import app.feature.CommonHelper;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.jawGateware.CGWRequest;
import com.melmelio.jawGateware.GWRequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance method except the sends reads mMessage without a null check, so a message must be
 * set before any getter, URL or range method is called.
 */
public class GWResource implements IGWResource {

    public final static String TAG = "GWResource";

    // common keys
    public final static String JSON_KEY_ID = "id";
    /**
     * Holds either an absolute path beginning with a slash or a path relative to the parent
     * device; getUrl relies on that distinction.
     */
    public final static String JSON_KEY_REFERENCE = "href";
    public final static String JSON_KEY_RESOURCE_TYPE = "rt";
    public final static String JSON_KEY_LINKS = "links";
    public final static String JSON_KEY_DEVICE_IDENTIFIER = "di";
    public final static String JSON_KEY_URI = "uri";
    public final static String JSON_KEY_STATE = "state";

    public final static String JSON_KEY_MESSAGE = "message";

    // generic
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_ACTION = "action";
    public static final String JSON_KEY_SUCCESS = "success";
    public static final String JSON_KEY_BLOB = "b";
    public static final String JSON_KEY_ETOUCH = "etouch";
    public static final String DEVICE_IP_ADDRESS = "ip";

    public static final String JSON_STATUS_CONNECTING = "connecting";
    public static final String JSON_STATUS_CONNECTED = "connected";
    public static final String JSON_STATUS_DISCONNECTED = "disconnected";
    public static final String JSON_STATUS_NOTCONNECTED = "notconnected";
    public static final String JSON_STATUS_PRESSLINK = "presslinkbutton";

    // error codes specific to the Gateware SDK
    public enum ERROR {
        /**
         * Each constant pairs a negative code in the -10101 to -10106 band with a message, apart
         * from the -10000 code that sendPutToUrlPublic gives listeners for failures found before a
         * request is sent.
         */
        ERROR_BLE_PROVISIONING_RESOURCE_NOT_FOUND(-10101, "BLE provisioning resource not found"),
        ERROR_L4H_MQTT_PROVISIONING_RESOURCE_NOT_FOUND(-10102, "L4H MQTT provisioning resource not found"),
        ERROR_L4H_CLOUD_RESOURCE_NOT_FOUND(-10103, "L4H cloud resource not found"),
        ERROR_PUSH_URI_RESOURCE_NOT_FOUND(-10104, "Push URI resource not found"),
        ERROR_WIFI_PROVISIONING_RESOURCE_NOT_FOUND(-10105, "Wifi provisioning resource not found"),
        ERROR_DIAGNOSTIC_RESOURCE_NOT_FOUND(-10106, "Diagnostic resource not found");

        /**
         * Set only by the enum constructor, from each constant's two arguments.
         */
        public int errorCode;
        public String errorMsg;
        ERROR(int code, String msg) {
            errorCode = code;
            errorMsg = msg;
        }
    }

    // resource types:
    public static final String JSON_RESOURCE_TYPE_ACTUATOR = "oic.d.switch";
    /**
     * Values that getResourceType can return, taken from the rt key of the message.
     */
    public static final String JSON_RESOURCE_TYPE_ACTUATOR_SIREN = "oic.d.siren";
    public static final String JSON_RESOURCE_TYPE_SENSOR = "oic.d.sensor";
    public static final String JSON_RESOURCE_TYPE_BRIDGE = "oic.d.bridge";
    public static final String JSON_RESOURCE_TYPE_RENDERING_ZONE = "gw.d.awoxrenderingzone";
    public static final String JSON_RESOURCE_TYPE_PROVIDER_AWOX_ZONE = "gw.r.provider.awoxzone";
    public static final String JSON_RESOURCE_TYPE_AWOX_ZONE = "gw.d.awoxzone";
    public static final String JSON_RESOURCE_TYPE_SPEAKER = "gw.d.awoxspeaker";
    public static final String JSON_RESOURCE_TYPE_LIGHT_PRESET = "gw.r.light.favorite";
    public static final String JSON_RESOURCE_TYPE_HARDWARE_INFOS = "oic.wk.p";
    public static final String JSON_RESOURCE_TYPE_CONNECTION = "oic.r.connection";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_PROVISION = "gw.r.l4hprovision";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_CONNECTION = "gw.r.l4hconnection";

    // resource types (scheduling)
    public static final String JSON_RESOURCE_TYPE_SCHEDULE = "gw.r.schedule";

    public static final String JSON_RESOURCE_TYPE_SENSOR_DOOR = "oic.r.door";
    public static final String JSON_RESOURCE_TYPE_GW_DISCOVERABLE = "oic.wk.res";
    public static final String JSON_RESOURCE_TYPE_BRIGHTNESS = "oic.r.light.dimming";
    public static final String JSON_RESOURCE_TYPE_COLOUR_RGB = "oic.r.colour.rgb";
    public static final String JSON_RESOURCE_TYPE_LIGHT = "oic.d.light";
    public static final String JSON_RESOURCE_TYPE_TEMPERATURE = "gw.r.light.temperature";
    public static final String JSON_RESOURCE_TYPE_SENSOR_MOTION = "oic.r.sensor.motion";
    public static final String JSON_RESOURCE_TYPE_SENSOR_PRESENCE = "oic.r.sensor.presence";
    public static final String JSON_RESOURCE_TYPE_SENSOR_WATER = "oic.r.sensor.water";
    public static final String JSON_RESOURCE_TYPE_SWITCH_BINARY  = "oic.r.switch.binary";

    public static final String JSON_RESOURCE_TYPE_GW_URI = "gw.r.uri";
    public static final String JSON_RESOURCE_TYPE_GW_DEVICE_PROVIDER = "gw.r.provider.l4hdeviceprovider";
    public static final String JSON_RESOURCE_TYPE_GW_ESP_PROVISION = "gw.r.l4hespprovision";
    public static final String JSON_RESOURCE_TYPE_GW_BLE_PROVISION = "gw.r.l4hbleprovision";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_CLOUD_CONNECTION = "gw.r.l4hcloudconnection";
    public static final String JSON_RESOURCE_TYPE_GW_PROVIDER_UPNP_LIGHT = "gw.r.provider.upnplight";
    public static final String JSON_RESOURCE_TYPE_GW_PROVIDER_L4H_MESH_GROUP = "gw.r.provider.l4htlmeshgroup";
    public static final String JSON_RESOURCE_TYPE_MESH_GROUP_DEVICE = "gw.g.tlmesh";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_CLOUD = "gw.r.provider.l4hcloud";
    public static final String JSON_RESOURCE_TYPE_GW_PROVIDER_PUSH_URI = "gw.r.provider.pushuri";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_DATASTORE = "gw.r.l4hdatastore";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_RULE = "gw.r.l4hrules";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_HISTORY = "gw.r.l4hhistory";
    public static final String JSON_RESOURCE_TYPE_GW_PUSH_URI = "gw.r.pushuri";
    public static final String JSON_RESOURCE_TYPE_GW_COLORANIMATION = "gw.r.color.sequence";
    public static final String JSON_RESOURCE_TYPE_GW_COLORMODE = "gw.r.light.mode";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_MQTT_REMOTE = "gw.r.provider.l4hmqttremote";
    public static final String JSON_RESOURCE_TYPE_GW_L4H_UNPROVISION = "gw.r.l4hunprovision";
    public static final String JSON_RESOURCE_TYPE_GW_SCAN = "gw.r.scanner";
    public static final String JSON_RESOURCE_TYPE_GW_PROVISIONING_INFO = "gw.r.provisioning.info";
    public static final String JSON_RESOURCE_TYPE_RENDERING_ZONE_MEDIA_INPUT = "oic.r.media.input";
    public static final String JSON_RESOURCE_TYPE_RENDERING_ZONE_PLAYBACK = "gw.r.playback";
    public static final String JSON_RESOURCE_TYPE_RENDERING_ZONE_EDITOR = "gw.r.zoneeditor";
    public static final String JSON_RESOURCE_TYPE_RENDERING_ZONE_SONG_QUEUE = "gw.r.songqueue";
    public static final String JSON_RESOURCE_TYPE_SPEAKER_AUDIO_SETTINGS = "gw.r.speaker.settings";
    public static final String JSON_RESOURCE_TYPE_SPEAKER_AUDIO = "oic.r.audio";
    public static final String JSON_RESOURCE_TYPE_SPEAKER_AUDIO_PRESET = "gw.r.audiopresets";
    public static final String JSON_RESOURCE_TYPE_SPEAKER_CHANNEL_MAP = "gw.r.channelmapping";

    public static final String JSON_RESOURCE_TYPE_DIAGNOSTIC = "gw.r.awoxzone.diagnostic";

    // diagnostic sub-resources
    public static final String JSON_RESOURCE_TYPE_ENERGY_BATTERY = "oic.r.energy.battery";
    public static final String JSON_RESOURCE_TYPE_ENERGY_USAGE = "gw.r.energy.usage";
    public static final String JSON_RESOURCE_TYPE_ENERGY_OVERLOAD = "oic.r.energy.overload";

    // sensor type resource types
    public static final String JSON_RESOURCE_TYPE_DIO1_PAIRING = "gw.r.dio1.pairing";
    public static final String JSON_RESOURCE_TYPE_DIO1_PAIRED = "gw.r.dio1.paired";

    public final static String JSON_VALUE = "value";

    // schedule properties
    public final static String JSON_KEY_ACTIVE_FLAG = "active";

    // get some information of a link
    public static final String JSON_KEY_TRACK = "track";
    public static final String JSON_KEY_CONFIG = "m";
    public static final String JSON_KEY_PAIRED_IDS = "p";

    public final static String JSON_KEY_TRANSIENT = "t";

    // resource link object
    public JSONObject mMessage = null; // represents one resource

    // Route from this gateware to gateware / device where this resource is located
    public JSONObject mRoutes = null;

    // Information regarding main route resource belongs to
    public final static String JSON_KEY_ROUTE_MAIN = "main";
    public final static String JSON_KEY_ROUTE_PATH = "path";
    public final static String JSON_KEY_ROUTE_GATEWARE_ID = "gw";
    public final static String JSON_VALUE_ROUTE_LOCAL = "local";

    public final static String JSON_KEY_AUTH = "auth";
    public final static String JSON_KEY_PASSWORD = "password";

    // gw.wk.msgList
    public static final String JSON_KEY_ARRAY_RESPONSE = "array_response";

    public final static String JSON_KEY_DEVICE_LIMIT = "device_limit";
    public final static String JSON_KEY_ROUTES = "routes";
    public final static String JSON_KEY_EVENT = "event";
    public final static String JSON_KEY_MESSAGE_NAME = "n";

    public final static String JSON_EVENT_UPDATE = "update";
    public final static String JSON_EVENT_ADD = "add";
    public final static String JSON_EVENT_REMOVE = "remove";


    // gw.r.l4hconnection
    public static final String JSON_KEY_IP_ADDRESS = "ip_address";
    public final static String JSON_KEY_SSID = "ssid";
    public final static String JSON_KEY_BSSID = "bssid";
    public final static String JSON_KEY_RSSI = "rssi";
    public final static String JSON_KEY_MASTER = "master";

    // gw.r.l4hprovision
    public final static String JSON_KEY_ACTION_WIFI_LIST = "wifi_list";

    // gw.r.awoxzone.awoxzone
    public final static String JSON_KEY_PROVIDER = "provider";
    public final static String JSON_KEY_DEVICES_IDS = "devicesIds";

    // others
    public final static String JSON_VALUE_SET = "set";

    // 'action' constants
    public final static String JSON_MUTE = "mute";
    /**
     * Same string as JSON_KEY_PASSWORD, so either constant reads or writes the same key.
     */
    public final static String JSON_KEY_L4H_PASSWORD = "password";
    public final static String JSON_VALUE_RESTORE = "restore";
    public final static String JSON_VOLUME = "volume";

    // gw.r.quietmode
    public final static String JSON_RESOURCE_QUIET_MODE = "gw.r.quietmode";
    public final static String JSON_KEY_QUIET_MODE = "quietmode";

    /**
     * Reads the message's step key, the same string as JSON_KEY_STEP, and falls back to 1 when the
     * key is absent, so by default every whole value in the range is reachable.
     */
    private int getStep() {
        int step = 1;
        if (mMessage.has("step")) {
            step = mMessage.optInt("step");
        }
        return step;
    }
    /**
     * Maps a percentage onto the message's range, using 0 to 100 when no range array is present,
     * then snaps down onto the step grid counted from the range start. For example, with range
     * [0,255], step 5 and percent 50, the offset is 255*50/100 = 127 after integer division, 127 %
     * 5 = 2, and the result is 125.
     */
    public int convertPercentToRange(final int percent) {
        int intervalBegin = 0;
        int intervalEnd = 100;

        JSONArray rangeArray = mMessage.optJSONArray(JSON_KEY_RANGE);
        if(rangeArray != null)
        {
            // optInt returns 0 for a missing index, so an array holding only one entry yields an
            // end of 0.
            intervalBegin = rangeArray.optInt(0);
            intervalEnd = rangeArray.optInt(1);
        }

        int delta = (intervalEnd - intervalBegin);

        // Multiplying before dividing keeps precision for small percentages; percent 100 gives the
        // whole span, so [0,255] with step 5 gives 255 because 255 % 5 = 0.
        int offset = delta*percent/100;
        int step = getStep();
        // snap the offset from the range start down to a multiple of the step
        int value = intervalBegin + offset - offset%step;

        return value;
    }

    /**
     * Inverse of convertPercentToRange, except that it needs a range array of exactly two entries
     * and ignores the step. With range [0,255] and value 127 it returns 100*127/255 = 49,
     * truncated. When the range is missing, has another length or spans zero, it logs an error and
     * returns 0, so 0 also stands for those cases.
     */
    public int convertRangeToPercent(final int value) {
        int intervalBegin = 0;
        int intervalEnd = 0;
        int delta = 0;

        JSONArray rangeArray = mMessage.optJSONArray(JSON_KEY_RANGE);
        if(rangeArray != null && rangeArray.length() == 2)
        {
            intervalBegin = rangeArray.optInt(0);
            intervalEnd = rangeArray.optInt(1);

            // delta first holds the span and is then overwritten with the percentage, so the one
            // variable carries the result.
            delta = (intervalEnd - intervalBegin);
            // A zero span would divide by zero, so that case is only logged and delta stays 0.
            if(delta != 0)
                delta = 100*(value - intervalBegin)/delta;
            else
                Log.e(TAG, "Range interval is 0");
        }
        else
            Log.e(TAG, "Unable to find range");

        return delta;
    }
    /**
     * Declared after the methods that read it; as a static constant its position has no effect on
     * them.
     */
    public final static String JSON_KEY_RANGE = "range";

    // gw.r.l4hrules properties
    public final static String JSON_L4H_RULES_KEY_RULE_ID = "_id";
    public final static String JSON_L4H_RULES_KEY_RULE_ID_FOR_ACTION = "ruleId";
    /**
     * Same string as JSON_KEY_ACTIVE_FLAG.
     */
    public final static String JSON_L4H_RULES_KEY_RULE_IS_ACTIVE = JSON_KEY_ACTIVE_FLAG;
    public final static String JSON_L4H_RULES_KEY_RULE_NAME = "name";
    public final static String JSON_L4H_RULES_KEY_RULE_TRIGGERS = "triggers";
    public final static String JSON_L4H_RULES_KEY_ACTION_LIST = "list";
    public final static String JSON_L4H_RULES_ACTION_FILTER_ALL = "all";
    public final static String JSON_L4H_RULES_KEY_ACTION_FILTER = "filter";
    public final static String JSON_L4H_RULES_KEY_ACTION_REMOVE = "remove";
    public final static String JSON_L4H_RULES_KEY_ACTION_DISABLE = "disable";
    public final static String JSON_L4H_RULES_KEY_ACTION_ENABLE = "enable";

    // gw.r.awoxzone.diagnostic
    public static final String JSON_KEY_ENERGY_CONSUMPTION = "energyconsumption";

    // gw.r.awoxzone.diagnostic / gw.r.energy.usage
    public static final String JSON_KEY_ENERGY_POWER = "power";
    public static final String JSON_KEY_ENERGY_CHARGE = "charge";

    // gw.r.energy.usage
    public static final String JSON_KEY_ENERGY_MONITORING_DURATION = "active";

    // oic.r.connection
    public static final String JSON_KEY_L4H_STAY_SIGNED_IN = "staySignedIn";
    public static final String JSON_KEY_L4H_USER = "user";
    public static final String JSON_KEY_L4H_TOKEN = "token";
    public static final String JSON_KEY_L4H_ACCOUNT_TYPE = "account";

    // gw.r.schedule & oic.r.schedule and dio1
    public static final String JSON_KEY_SCHEDULES = "schedules";
    public static final String JSON_KEY_MAX_SCHEDULES = "maxSchedules"; // counter
    public static final String JSON_KEY_STATUS = "status"; // "connected" or "notconnected"
    public static final String JSON_KEY_TYPE = "type"; // "program", "dawn", "switchonoff"
    /**
     * Same string as JSON_KEY_TYPE.
     */
    public static final String JSON_KEY_SCHEDULE_TYPE = "type";
    public static final String JSON_KEY_SCHEDULE_ENABLED = "enabled"; // true or false
    public static final String JSON_KEY_SCHEDULE_DESCRIPTION = "d"; // description

    // schedule types
    public static final String JSON_VALUE_SCHEDULE_PROGRAM = "program";
    public static final String JSON_VALUE_SCHEDULE_DAWN_SIMULATOR = "dawn";
    public static final String JSON_VALUE_SCHEDULE_NIGHTLIGHT = "nightlight";
    public static final String JSON_VALUE_SCHEDULE_PRESENCE_SIMULATOR = "presence";
    public static final String JSON_VALUE_SCHEDULE_SWITCH_ON_OFF = "switchonoff";
    public static final String JSON_VALUE_SCHEDULE_SWITCH_PRESENCE = "switchpresence";
    public static final String JSON_VALUE_SCHEDULE_TIMER = "timer";

    // sensor object definitions
    public static final String JSON_KEY_REACHABLE = "rc";

    // TL Gateway specific - light and its parameters
    public static final String JSON_KEY_COLORMODE = "lightMode";
    public static final String JSON_KEY_BRIGHTNESS_VALUE = "dimmingSetting";
    public static final String JSON_KEY_TEMPERATURE_VALUE = "temperatureSetting";

    public final static String JSON_KEY_RGB_VALUES = "rgbValues";
    public final static String JSON_KEY_MAX_RGB_VALUES = "maxRgbValues";
    public final static String JSON_KEY_RGB_VALUE = "rgbValue";
    public final static String JSON_KEY_COLOR_DURATION = "transitionDuration";

    // gw.r.l4hdeviceprovider
    public final static String JSON_KEY_DIO1_ID = "dio1id";
    public final static String JSON_DIO1_UNPAIR = "unpair";

    public final static String JSON_KEY_TRANSITION_DURATION = "colorDuration";

    public final static String JSON_DOOR_OPEN_STATE = "openState";

    // wifi configuration
    public static final String JSON_KEY_ACTION_CSR = "csr";
    public static final String JSON_KEY_ACTION_PARAMETERS = "parameters";
    public static final String JSON_KEY_ACTION_CSR_INFOS = "csr_info";
    public static final String JSON_KEY_ACTION_DONE = "done";

    // OneLink4Home
    public static final String JSON_KEY_ACTION_START = "start";

    public static final String JSON_KEY_ACTION_L4H_UNPROVISION = "l4hunprovision";
    public static final String JSON_KEY_ACTION_UNPROVISION = "unprovision";
    public static final String JSON_KEY_ACTION_DISCONNECT = "disconnect";
    public static final String JSON_KEY_ACTION_WRITE = "write";
    public static final String JSON_KEY_ACTION_START_USER_ID = "userID";
    public static final String JSON_KEY_ACTION_START_USER_TOKEN = "userToken";
    public static final String JSON_KEY_ACTION_START_DEVICE_ID = "deviceID";
    public static final String JSON_KEY_ACTION_START_MESH_REFRESH = "meshRefresh";
    public static final String JSON_KEY_ACTION_START_MESH_NAME = "meshName";
    public static final String JSON_KEY_ACTION_START_MESH_ACCESS = "meshAccess";
    public static final String JSON_KEY_ACTION_WAIT = "wait";
    public static final String JSON_KEY_ACTION_WIFI_APS = "wifi_aps";

    // L4H history
    public final static String JSON_L4H_HISTORY_KEY_ACTION_LIST = "list";
    public final static String JSON_L4H_HISTORY_KEY_ACTION_DATA = "data";

    public final static String JSON_L4H_PROVISIONED_STATUS = "provisioned";
    public final static String JSON_L4H_CONNECTED_STATUS = "connected";

    /**
     * The key that getStep reads, also shared with JSON_L4H_KEY_STEP.
     */
    public final static String JSON_KEY_STEP = "step";

    // L4H transfer steps
    public final static String JSON_L4H_KEY_STEP = "step";
    public final static String JSON_L4H_KEY_STEP_CURRENT = "current";
    public final static String JSON_L4H_KEY_STEP_CURRENT_DESC = "current_desc";
    public final static String JSON_L4H_KEY_STEP_LAST = "last";

    /**
     * getUrl prefixes relative references with this device's reference; when it is null, a
     * relative reference resolves to no URL.
     */
    public IGWDevice mParentDevice = null;
    /**
     * Handed to sendPutToUrlPublic by every instance send method, which casts it to
     * GatewareManager.
     */
    public GatewareManagerInterface mGatewareManager = null;

    /**
     * Delegates with null routes, so mRoutes starts as null.
     */
    public GWResource(JSONObject message, IGWDevice parentDevice,
            GatewareManagerInterface gatewareManager) {
        this(message, null, parentDevice, gatewareManager);
    }

    /**
     * Stores all four arguments as given, with no copying or validation.
     */
    public GWResource(JSONObject message, JSONObject routes,
            IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super();
        mMessage = message;
        mRoutes = routes;
        mParentDevice = parentDevice;
        mGatewareManager = gatewareManager;
    }

    /**
     * Rebuilds mMessage as a new object holding each top-level key of message, so the outer object
     * is no longer the caller's, while nested objects and arrays stay the same instances. Routes
     * are rebuilt the same way only when a routes object is given; a null routes keeps the
     * previous mRoutes instead of clearing it.
     */
    public void update(JSONObject message, JSONObject routes)
    {
        JSONArray msgKeys = message.names();
        mMessage = new JSONObject();
        // names() returns null for an object with no keys, which leaves mMessage empty.
        if(msgKeys != null)
        {
            for(int i=0; i< msgKeys.length(); i++)
            {
                // A key that fails is logged and skipped, and the remaining keys are still copied.
                try {
                    String key = msgKeys.optString(i);
                    Object obj = message.get(key);
                    mMessage.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Unlike mMessage, mRoutes is replaced only here, so an update without routes keeps the
        // old route information.
        if(routes != null)
        {
            mRoutes = new JSONObject();
            JSONArray routesKeys = routes.names();
            if(routesKeys != null)
            {
                for(int i=0; i< routesKeys.length(); i++)
                {
                    try {
                        String key = routesKeys.optString(i);
                        Object obj = routes.get(key);
                        mRoutes.put(key, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the href value, or optString's default when the key is absent.
     */
    @Override
    public String getReference() {
        return mMessage.optString(JSON_KEY_REFERENCE);
    }

    @Override
    public String getResourceType() {
        return mMessage.optString(JSON_KEY_RESOURCE_TYPE);
    }

    /**
     * An href starting with a slash is used as is; otherwise it is joined to the parent device's
     * reference with a slash, so parent /a and href b give /a/b. A relative href with no parent
     * returns null, which the send methods report as an unresolved url.
     */
    public String getUrl() {
        String url = null;
        if (getReference().startsWith("/"))
            url = getReference();
        else if (mParentDevice != null)
            url = mParentDevice.getReference() + "/" + getReference();

        return url;
    }

    @Override
    public IGWDevice getParentDevice() {
        return mParentDevice;
    }

    /**
     * Takes the concrete GWDevice, while the field and getParentDevice use IGWDevice.
     */
    public void setParentDevice(GWDevice parent) {
        mParentDevice = parent;
    }

    /**
     * Shared PUT path for every send method. The manager must be a started GatewareManager and the
     * url non-null; otherwise the listener, if any, gets onError with -10000 at once and no
     * request is made. When a reply arrives, the body is parsed as a JSON array and wrapped under
     * JSON_KEY_ARRAY_RESPONSE if isArrayReturned is true, or parsed as an object if it is false.
     */
    public static void sendPutToUrlPublic(GatewareManagerInterface gatewareManagerInter, final String url,
                                            final String body, final GWListener listener, final boolean isArrayReturned)
    {
        // The cast requires the concrete GatewareManager; a null argument passes the cast and is
        // handled by the null check below.
        GatewareManager gw = (GatewareManager) gatewareManagerInter;
        if (gw != null && gw.isStarted()) {
            if(url != null) {
                final GatewareManager gatewareManager = gw;
                gatewareManager.requestPUT(
                        url,
                        body,
                        new CGWRequest(gatewareManager.getGWHandler()) {
                            @Override
                            public void RequestCallback(GWRequestResponse resp) {
                                if (gatewareManager.isStopping()) {
                                    // no more treatment is needed, stopping is ongoing
                                    return;
                                }
                                // Drops the pending request identified by the response's unique id
                                // before the listener runs; the early return above skips this
                                // while the manager is stopping.
                                gatewareManager.removeRequest(resp.getUniqueID());

                                String response = resp.getResultString();

                                // Without a listener the body is never parsed; only the request
                                // removal and the base callback take place.
                                if (listener != null) {
                                    JSONObject operationObject = null;
                                    String operationObjectMessage = null;
                                    // A null body or a parse failure leaves operationObject null,
                                    // and on status 200 onSuccess still receives that null.
                                    if (response != null) {
                                        try {
                                            // A body such as [1,2] becomes an object whose
                                            // array_response key holds [1,2].
                                            if(isArrayReturned) {
                                                JSONArray ja = new JSONArray(response);
                                                operationObject = new JSONObject();
                                                operationObject.putOpt(JSON_KEY_ARRAY_RESPONSE, ja);
                                            }
                                            else {
                                                operationObject = new JSONObject(response);
                                                // The message text is read only from object bodies,
                                                // so errors on array replies carry no message text.
                                                operationObjectMessage = operationObject.optString(JSON_KEY_MESSAGE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only 200 counts as success; any other status, including
                                    // other 2xx codes, goes to onError with that status as the
                                    // code.
                                    if (resp.getStatus() == 200) {
                                        listener.onSuccess(operationObject);
                                    } else {
                                        // The error text is built from the body's message followed
                                        // by " status = " and the status code.
                                        String err = CommonHelper.concatToBuilder(operationObjectMessage, " status = ").append(resp.getStatus()).toString();
                                        listener.onError(resp.getStatus(), err);
                                    }
                                }

                                // The base callback runs after the listener, and is skipped along
                                // with everything else when the manager is stopping.
                                super.RequestCallback(resp);
                            }
                        }
                );
            }
            else
            {
                Log.e(TAG, "request failed : unable to resolve url");
                String err = "sendPutToUrlPublic() failed : unable to resolve url";
                if (listener != null) {
                    // -10000 marks a failure found before any request is sent, here a null url,
                    // often from getUrl having no parent device.
                    listener.onError(-10000, err);
                }
            }
        }
        else {
            Log.e(TAG, "ERROR request url:" + url + "; body:" + body + "; gateware manager not yet started gatewareManager:" + gw);
            String err = "sendPutToUrlPublic() failed : gateware manager not yet started";
            if (listener != null) {
                listener.onError(-10000, err);
            }
        }

    }

    /**
     * Sends through this resource's own manager, whichever URL is given.
     */
    public void sendPutToUrl(final String url, final String body, final GWListener listener, final boolean isArrayReturned)
    {
        sendPutToUrlPublic(mGatewareManager, url, body, listener, isArrayReturned);
    }

    /**
     * Defaults to expecting an object reply.
     */
    public void sendPutToUrl(final String url, final String body, final GWListener listener)
    {
        sendPutToUrl(url, body, listener, false);
    }

    /**
     * Targets this resource's own URL from getUrl, so a relative href without a parent device ends
     * in the -10000 unresolved-url error.
     */
    public void sendPut(final String body, final GWListener listener , final boolean isArrayReturned) {
        sendPutToUrl(getUrl(), body, listener, isArrayReturned);
    }

    /**
     * Object-reply form of the method above.
     */
    public void sendPut(final String body, final GWListener listener) {
        sendPutToUrl(getUrl(), body, listener);
    }
}
