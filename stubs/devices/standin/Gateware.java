/*
 * A Robolectric shadow that stands in for the native entry points of the SWIG class jawGatewareJNI
 * with a Java model of a gateway kept in static maps, where the device set is read lazily from the
 * JSON data file. Handlers, observers and requests get counter handles in place of native objects.
 * A PUT is routed by its URL to a device link and is applied or answered by the gateway, cloud or
 * provisioning logic. The response then goes to the request's director upcall. Device changes go
 * out as observe events to started handlers that registered the device's provider. The Resetter
 * clears the static state, and devices() and new_CGWHandler clear it again whenever a new
 * Application appears.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import com.melmelio.jawGateware.CGWHandler;
import com.melmelio.jawGateware.CGWObserver;
import com.melmelio.jawGateware.CGWRequest;
import com.melmelio.jawGateware.GWRequestResponse;
import com.melmelio.jawGateware.jawGatewareJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the native gateway library libjawGateware: a Robolectric shadow of the SWIG class
 * jawGatewareJNI (the natives GatewareManager and GWResource reach). It holds the devices of
 * stubs/devices/gateware-devices.json with their resources, announces them as observe events on
 * "/v1/devices", applies each PUT to the state of the resource its URL names and answers with the
 * status and JSON the request produced, then sends the device's "update" event. Callbacks
 * (StartCallback, StopCallback, ObserveCallback, RequestCallback) come through the SwigDirector
 * upcalls, posted to the main looper as the native thread would post them.
 * The cloud side (L4H account, rules, history, energy data store, unprovision) is kept here too:
 * history lists the state changes this gateway applied or saw (setState).
 *
 * Use: src/test/resources/robolectric.properties names this shadow and instruments
 * com.melmelio.jawGateware (the SWIG classes) and com.melmelio.gateware (so that
 * System.loadLibrary("jawGateware") is a no-op there); every test gets it with no annotation.
 */
@Implements(value = jawGatewareJNI.class, isInAndroidSdk = false)
public class Gateware
{
    public static final String DATA_FILE = "stubs/devices/gateware-devices.json";
    static final String DEVICES = "/v1/devices";

    static long sNextPtr = 1;
    static long sNextRequestId = 1000;
    static JSONObject sData;
    /** device entries by href: {"state", "routes", "hidden", "linkButton"} */
    static Map<String, JSONObject> sDevices;
    static Map<String, List<JSONObject>> sHistory = new HashMap<>();
    static Map<Long, CGWHandler> sHandlers = new HashMap<>();
    static Map<Long, Set<String>> sRegistered = new HashMap<>();
    static Map<Long, CGWObserver> sObservers = new HashMap<>();
    static Map<Long, CGWRequest> sRequests = new HashMap<>();
    static Map<Long, Long> sRequestIds = new HashMap<>();
    static Map<Long, JSONObject> sResponses = new HashMap<>();
    /** the observer of each started handler */
    static Map<Long, CGWObserver> sStarted = new HashMap<>();

    static Object sApplication;

    /** Each test (a new Application) starts from the data file again. */
    static void resetForEachTest()
    {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            reset();
            sApplication = RuntimeEnvironment.getApplication();
        }
    }

    @Resetter
    public static void reset()
    {
        sData = null;
        sDevices = null;
        sHistory.clear();
        sHandlers.clear();
        sRegistered.clear();
        sObservers.clear();
        sRequests.clear();
        sRequestIds.clear();
        sResponses.clear();
        sStarted.clear();
    }

    // ---- what a test (or a person at the device) does -----------------------------------------

    /** The current state of a device by its "di", or null. */
    public static JSONObject device(String di)
    {
        JSONObject entry = entryByDi(di);
        return entry == null ? null : entry.optJSONObject("state");
    }

    /** The device changes by itself (a sensor trips, a button is pressed): merged, recorded, announced. */
    public static void setState(String di, String rt, JSONObject changes) throws JSONException
    {
        JSONObject entry = entryByDi(di);
        JSONObject link = linkByRt(entry.getJSONObject("state"), rt);
        merge(link, changes);
        record(entry, link);
        announce("update", entry);
    }

    /** The link button of a bridge is pressed: its next connection request is accepted. */
    public static void pressLinkButton(String di) throws JSONException
    {
        entryByDi(di).put("linkButton", false);
    }

    // ---- natives: handler -----------------------------------------------------------------------

    @Implementation
    protected static void swig_module_init()
    {
    }

    @Implementation
    protected static String kGWGatewareConfig_Bound_get()
    {
        return "{\"mode\":\"bound\"}";
    }

    @Implementation
    protected static String kGWGatewareConfig_BoundAndGateware_get()
    {
        return "{\"mode\":\"bound\",\"gateware\":true}";
    }

    @Implementation
    protected static String kGWGatewareConfig_Cloud_get()
    {
        return "{\"mode\":\"cloud\"}";
    }

    @Implementation
    protected static String kGWGatewareConfig_Locator_get()
    {
        return "{\"mode\":\"locator\"}";
    }

    @Implementation
    protected static long new_CGWHandler(String name, String iniFile, String config)
    {
        resetForEachTest();
        // Handlers, observers, requests and responses all draw their handles from this one counter
        // rather than from native addresses as SWIG-generated code would. Because the counter is
        // never reset, handles stay distinct across tests.
        long ptr = sNextPtr++;
        // The ini file is read from the app's files dir, where GatewareScannerAbstract copies it.
        File ini = new File(RuntimeEnvironment.getApplication().getFilesDir(), iniFile);
        sRegistered.put(ptr, ini.exists() ? new HashSet<String>() : null);
        return ptr;
    }

    /**
     * In SWIG-generated code this native ties the Java director object to its C++ counterpart.
     * Here it only files the object under its counter handle, and the memOwn and weakRef flags are
     * ignored.
     */
    @Implementation
    protected static void CGWHandler_director_connect(CGWHandler obj, long cptr, boolean memOwn, boolean weakRef)
    {
        sHandlers.put(cptr, obj);
    }

    @Implementation
    protected static long CGWHandler_GetGWHandler(long ptr, CGWHandler handler)
    {
        return ptr;
    }

    @Implementation
    protected static boolean GWPreRegister(long handlerPtr)
    {
        return sHandlers.containsKey(handlerPtr);
    }

    @Implementation
    protected static int CGWHandler_Init(long ptr, CGWHandler handler)
    {
        return 0;
    }

    @Implementation
    protected static boolean CGWHandler_Register(long ptr, CGWHandler handler, String provider)
    {
        Set<String> providers = sRegistered.get(ptr);
        return providers != null && providers.add(provider);
    }

    @Implementation
    protected static boolean CGWHandler_RegisterAll(long ptr, CGWHandler handler)
    {
        return CGWHandler_Register(ptr, handler, "*");
    }

    @Implementation
    protected static int CGWHandler_Start(long ptr, final CGWHandler handler, long observerPtr, CGWObserver observer)
    {
        // No ini file (or nothing registered): the start fails with an invalid-parameter error.
        Set<String> providers = sRegistered.get(ptr);
        final int result = (providers == null || providers.isEmpty()) ? 1 : 0;
        if (result == 0) {
            sStarted.put(ptr, observer);
        }
        post(new Runnable() {
            @Override
            public void run()
            {
                jawGatewareJNI.SwigDirector_CGWHandler_StartCallback(handler, result);
            }
        });
        return result;
    }

    @Implementation
    protected static int CGWHandler_Stop(final long ptr, final CGWHandler handler)
    {
        sStarted.remove(ptr);
        post(new Runnable() {
            @Override
            public void run()
            {
                jawGatewareJNI.SwigDirector_CGWHandler_StopCallback(handler);
            }
        });
        return 0;
    }

    /**
     * In SWIG-generated code this native frees the C++ object. Here there is none, so only the
     * handle's entries in the static maps are dropped.
     */
    @Implementation
    protected static void delete_CGWHandler(long ptr)
    {
        sStarted.remove(ptr);
        sHandlers.remove(ptr);
        sRegistered.remove(ptr);
    }

    @Implementation
    protected static void CGWHandler_RequestObserve(long ptr, CGWHandler handler, String uri)
    {
        if (DEVICES.equals(uri) && sStarted.containsKey(ptr)) {
            for (JSONObject entry : devices().values()) {
                if (!entry.optBoolean("hidden") && isRegistered(ptr, entry)) {
                    send(ptr, event("add", entry));
                }
            }
        }
    }

    // ---- natives: observer, request, response ---------------------------------------------------

    @Implementation
    protected static long new_CGWObserver()
    {
        return sNextPtr++;
    }

    @Implementation
    protected static void CGWObserver_director_connect(CGWObserver obj, long cptr, boolean memOwn, boolean weakRef)
    {
        sObservers.put(cptr, obj);
    }

    @Implementation
    protected static long new_CGWRequest(long handlerPtr, CGWHandler handler)
    {
        long ptr = sNextPtr++;
        sRequestIds.put(ptr, sNextRequestId++);
        return ptr;
    }

    @Implementation
    protected static void CGWRequest_director_connect(CGWRequest obj, long cptr, boolean memOwn, boolean weakRef)
    {
        sRequests.put(cptr, obj);
    }

    @Implementation
    protected static long CGWRequest_GetUniqueID(long ptr, CGWRequest request)
    {
        return sRequestIds.get(ptr);
    }

    @Implementation
    protected static void delete_CGWRequest(long ptr)
    {
        sRequests.remove(ptr);
        sRequestIds.remove(ptr);
    }

    @Implementation
    protected static int GWRequestResponse_status_get(long ptr, GWRequestResponse response)
    {
        return sResponses.get(ptr).optInt("status");
    }

    @Implementation
    protected static String GWRequestResponse_resultString_get(long ptr, GWRequestResponse response)
    {
        return sResponses.get(ptr).optString("resultString", null);
    }

    @Implementation
    protected static long GWRequestResponse_uniqueID_get(long ptr, GWRequestResponse response)
    {
        return sResponses.get(ptr).optLong("uniqueID");
    }

    @Implementation
    protected static String GWRequestResponse_uriReq_get(long ptr, GWRequestResponse response)
    {
        return sResponses.get(ptr).optString("uriReq", null);
    }

    @Implementation
    protected static void CGWHandler_RequestPUT(final long ptr, CGWHandler handler, final String url, final String body,
            final long requestPtr, final CGWRequest request)
    {
        final long id = sRequestIds.get(requestPtr);
        post(new Runnable() {
            @Override
            public void run()
            {
                JSONObject response = new JSONObject();
                try {
                    response.put("uriReq", url);
                    response.put("uniqueID", id);
                    put(ptr, url, new JSONObject(body), response);
                } catch (JSONException e) {
                    error(response, 400, "bad request: " + e.getMessage());
                }
                long responsePtr = sNextPtr++;
                sResponses.put(responsePtr, response);
                jawGatewareJNI.SwigDirector_CGWRequest_RequestCallback(request, responsePtr);
                sResponses.remove(responsePtr);
            }
        });
    }

    // ---- the gateway ----------------------------------------------------------------------------

    static void put(long handlerPtr, String url, JSONObject body, JSONObject response) throws JSONException
    {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        JSONObject entry = null;
        for (JSONObject candidate : devices().values()) {
            String href = candidate.getJSONObject("state").getString("href");
            if (path.startsWith(href + "/") && !candidate.optBoolean("hidden") && isRegistered(handlerPtr, candidate)) {
                entry = candidate;
            }
        }
        JSONObject link = null;
        JSONObject parent = null;
        if (entry != null) {
            // <device href>/<link href>[/<sub-link href>]
            String[] parts = path.substring(entry.getJSONObject("state").getString("href").length() + 1).split("/");
            link = linkByHref(entry.getJSONObject("state"), parts[0]);
            if (link != null && parts.length == 2) {
                parent = link;
                link = linkByHref(link, parts[1]);
            } else if (parts.length > 2) {
                link = null;
            }
        }
        if (link == null) {
            error(response, 404, "resource not found: " + url);
            return;
        }
        String rt = link.optString("rt");
        Object result = link;
        if ("gw.r.l4hcloudconnection".equals(rt) || "gw.r.l4hprovision".equals(rt)) {
            boolean cloud = "gw.r.l4hcloudconnection".equals(rt);
            if (body.has("token")) {
                if (body.optString("token").isEmpty()) {
                    error(response, 401, "invalid session token");
                    return;
                }
                link.put("status", cloud ? "connected" : "provisioned");
                link.put("account", body.optString("account"));
            } else {
                link.put("status", cloud ? "disconnected" : "notprovisioned");
            }
            if (!cloud) {
                linkByRt(parent, "gw.r.l4hconnection").put("status",
                        "provisioned".equals(link.optString("status")) ? "connected" : "notconnected");
            }
        } else if ("gw.r.l4hespprovision".equals(rt)) {
            result = espProvision(body);
        } else if ("gw.r.l4hbleprovision".equals(rt)) {
            result = bleProvision(body);
        } else if (rt.startsWith("gw.r.l4h")) {
            if (!cloudConnected()) {
                error(response, 401, "not connected to the cloud");
                return;
            }
            result = cloud(rt, body, response);
            if (result == null) {
                return;
            }
        } else if ("oic.r.connection".equals(rt)) {
            if (body.optInt("value") == 1) {
                if (entry.optBoolean("linkButton")) {
                    // refused until the bridge's link button is pressed
                    link.put("status", "presslinkbutton");
                    announce("update", entry);
                    error(response, 403, "link button not pressed");
                    return;
                } else {
                    connect(entry, link);
                    result = link;
                }
            } else {
                link.put("status", "notconnected");
            }
        } else if ("gw.r.dio1.pairing".equals(rt)) {
            result = pairDio1(entry, body.optString("type"), response);
            if (result == null) {
                return;
            }
        } else if ("gw.r.dio1.paired".equals(rt)) {
            JSONObject paired = unpairDio1(link, body.optString("dio1id"));
            if (paired == null) {
                error(response, 404, "no paired DIO1 device " + body.optString("dio1id"));
                return;
            }
            result = link;
        } else {
            merge(link, body);
            record(entry, link);
        }
        response.put("status", 200);
        response.put("resultString", result.toString());
        announce("update", entry);
    }

    /** The cloud resources of the L4H provider: rules, history, data store, unprovision. */
    static Object cloud(String rt, JSONObject body, JSONObject response) throws JSONException
    {
        if ("gw.r.l4hhistory".equals(rt)) {
            List<JSONObject> entries = sHistory.get(body.optString("deviceID"));
            return new JSONArray(entries == null ? new ArrayList<JSONObject>() : entries);
        } else if ("gw.r.l4hdatastore".equals(rt)) {
            JSONObject store = data().getJSONObject("datastore").optJSONObject(body.optString("href"));
            if (store == null || !store.has(body.optString("action"))) {
                error(response, 404, "no data for " + body.optString("href"));
                return null;
            }
            return new JSONObject().put(body.optString("action"), store.get(body.optString("action")));
        } else if ("gw.r.l4hunprovision".equals(rt)) {
            JSONObject entry = entryByDi(body.optString("deviceID"));
            if (entry == null) {
                error(response, 404, "unknown device " + body.optString("deviceID"));
                return null;
            }
            announce("remove", entry);
            devices().remove(entry.getJSONObject("state").getString("href"));
            return new JSONObject();
        }
        JSONArray rules = data().getJSONArray("rules");
        if ("list".equals(body.optString("action"))) {
            // filter "deviceID=<type>_<uuid>,lang=<lang>"; a null uuid lists every rule
            String filter = body.optString("filter");
            String deviceId = filter.replaceAll(".*deviceID=([^,]*).*", "$1");
            String lang = filter.replaceAll(".*lang=([^,]*).*", "$1");
            JSONArray list = new JSONArray();
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (deviceId.endsWith("_null") || deviceId.equals(rule.optString("triggers"))) {
                    JSONObject name = rule.getJSONObject("name");
                    list.put(new JSONObject(rule.toString()).put("name", new JSONObject().put(lang,
                            name.optString(lang, name.optString("en")))));
                }
            }
            return list;
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.optString("id").equals(body.optString("ruleId"))) {
                if (body.has("action")) {
                    rule.put("active", "enable".equals(body.optString("action")));
                } else {
                    rules.remove(i);
                }
                return rule;
            }
        }
        error(response, 404, "unknown rule " + body.optString("ruleId"));
        return null;
    }

    static void connect(JSONObject bridge, JSONObject connection) throws JSONException
    {
        connection.put("status", "connected");
        JSONArray links = bridge.getJSONObject("state").getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            JSONObject child = devices().get(links.getJSONObject(i).optString("href"));
            if (child != null && child.optBoolean("hidden")) {
                child.remove("hidden");
                announce("add", child);
            }
        }
        announce("update", bridge);
    }

    /** The first DIO1 device of this type in pairing mode joins the bridge. */
    static JSONObject pairDio1(JSONObject bridge, String type, JSONObject response) throws JSONException
    {
        JSONArray waiting = data().getJSONArray("dio1Waiting");
        int i = 0;
        while (i < waiting.length() && !type.equals(waiting.getJSONObject(i).optString("type"))) {
            i++;
        }
        if (i == waiting.length()) {
            error(response, 408, "no DIO1 device of type " + type + " in pairing mode");
            return null;
        }
        JSONObject dio1 = (JSONObject) waiting.remove(i);
        JSONObject state = dio1.getJSONObject("state");
        linkByRt(bridge.getJSONObject("state"), "gw.r.dio1.paired").getJSONArray("p").put(state.getString("di"));
        bridge.getJSONObject("state").getJSONArray("links").put(new JSONObject().put("rt", state.getString("rt"))
                .put("href", state.getString("href")));
        devices().put(state.getString("href"), dio1);
        announce("add", dio1);
        return new JSONObject().put("di", state.getString("di"));
    }

    /**
     * The ESP Wi-Fi provisioning dialogue of the gateway: "start" is answered "sleep", and the
     * next "sleep_result" with success true is answered "done" with the device's MAC. A start
     * with "awoxconfig" provisions the found device that has this provisioning blob ("b");
     * any other start (ESPTouch discovery) finds the waiting device (data file "espWaiting"),
     * which joins the network and appears in the device set. A start with "softap" is answered
     * "network"; its "network_result" hands the network to the device on its access point
     * (softApProvision), and only the waiting device of the MAC it answered joins. With success
     * false (cancel) or no device, "done" fails with reason_val 0.
     */
    static JSONObject espProvision(JSONObject body) throws JSONException
    {
        JSONObject parameters = body.optJSONObject("parameters");
        if ("start".equals(body.optString("action"))) {
            data().put("espStart", parameters).remove("softApMac");
            // soft-AP: the gateway first asks the phone for its address on the device's access point
            return new JSONObject().put("action", parameters.has("softap") ? "network" : "sleep")
                    .put("step", new JSONObject().put("current", "1"));
        }
        if ("network_result".equals(body.optString("action"))) {
            softApProvision(data().getJSONObject("espStart"));
            return new JSONObject().put("action", "sleep").put("step", new JSONObject().put("current", "2"));
        }
        JSONObject config = data().getJSONObject("espStart").optJSONObject("awoxconfig");
        JSONArray waiting = data().getJSONArray("espWaiting");
        JSONObject device = null;
        for (JSONObject entry : devices().values()) {
            JSONObject info = linkByRt(entry.getJSONObject("state"), "gw.r.provisioning.info");
            if (config != null && info != null && info.optString("b").equals(config.optString("device_info"))) {
                device = entry;
            }
        }
        String softApMac = data().optString("softApMac", null);
        if (config == null && waiting.length() > 0 && (softApMac == null || softApMac.equals(linkByRt(
                waiting.getJSONObject(0).getJSONObject("state"), "gw.r.provisioning.info").getString("m")))) {
            device = (JSONObject) waiting.remove(0);
            devices().put(device.getJSONObject("state").getString("href"), device);
            announce("add", device);
        }
        JSONObject done = new JSONObject().put("action", "done").put("step", new JSONObject().put("current", "5"));
        if (parameters == null || !parameters.optBoolean("success") || device == null) {
            return done.put("parameters", new JSONObject().put("success", false).put("reason", "stopped")
                    .put("reason_val", 0));
        }
        String mac = linkByRt(device.getJSONObject("state"), "gw.r.provisioning.info").getString("m");
        return done.put("parameters", new JSONObject().put("success", true).put("mac", mac));
    }

    /**
     * The BLE (Bluefi) provisioning dialogue of the gateway, which talks to the device through the app: the app
     * writes the "data" of each "write" answer to the device and serves back (read_result) what the device notifies
     * (JSON text, standin.BluefiSensor). "start", or "wifi_set" without an ssid, asks the device for its Wi-Fi list,
     * answered "wifi_list" with its access points; "wifi_set" with ssid and password sends them; once the device
     * says it joined, the start's credentials go to it ("provision"), whose write result is answered "done": the
     * waiting device of the start's csr_info devices_ids (data file "bleWaiting") joins the device set. A refused
     * network: "stop", then "done" fails with reason_val 1. Other write results are answered "wait"; a read result
     * with success false (reset) ends the dialogue with an empty answer.
     */
    static JSONObject bleProvision(JSONObject body) throws JSONException
    {
        String action = body.optString("action");
        JSONObject parameters = body.optJSONObject("parameters");
        if ("start".equals(action)) {
            data().put("bleStart", parameters);
        }
        if ("start".equals(action) || ("wifi_set".equals(action) && !parameters.has("ssid"))) {
            return bleWrite(1, new JSONObject().put("cmd", "wifi_list"));
        } else if ("wifi_set".equals(action)) {
            return bleWrite(5, new JSONObject().put("cmd", "wifi_set").put("ssid", parameters.getString("ssid"))
                    .put("password", parameters.optString("password")));
        }
        String command = data().getJSONObject("bleCommand").getString("cmd");
        if ("write_result".equals(action) && "provision".equals(command)) {
            String di = data().getJSONObject("bleStart").getJSONObject("csr_info").getString("devices_ids");
            JSONArray waiting = data().getJSONArray("bleWaiting");
            for (int i = 0; i < waiting.length(); i++) {
                JSONObject device = waiting.getJSONObject(i);
                if (device.getJSONObject("state").getString("di").equals(di)) {
                    waiting.remove(i);
                    devices().put(device.getJSONObject("state").getString("href"), device);
                    announce("add", device);
                    return bleDone(new JSONObject().put("success", true));
                }
            }
            return bleDone(new JSONObject().put("success", false).put("reason", "unknown device").put("reason_val", 1));
        } else if ("write_result".equals(action) && "stop".equals(command)) {
            return bleDone(new JSONObject().put("success", false).put("reason", "wrong password").put("reason_val", 1));
        } else if ("write_result".equals(action)) {
            return new JSONObject().put("action", "wait").put("step", data().getJSONObject("bleStep"));
        } else if (!parameters.optBoolean("success")) {
            return new JSONObject();
        }
        JSONObject notified = new JSONObject(new String(android.util.Base64.decode(parameters.getString("data"),
                android.util.Base64.NO_WRAP), StandardCharsets.UTF_8));
        if ("wifi_list".equals(command)) {
            return new JSONObject().put("action", "wifi_list").put("step", new JSONObject().put("current", "2"))
                    .put("parameters", new JSONObject().put("wifi_aps", notified.getJSONArray("wifi_aps")));
        } else if (notified.optBoolean("connected")) {
            return bleWrite(4, new JSONObject().put("cmd", "provision").put("credentials", data().getJSONObject("bleStart")));
        }
        return bleWrite(11, new JSONObject().put("cmd", "stop"));
    }

    static JSONObject bleWrite(int step, JSONObject command) throws JSONException
    {
        data().put("bleCommand", command).put("bleStep", new JSONObject().put("current", String.valueOf(step)));
        String text = android.util.Base64.encodeToString(command.toString().getBytes(StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
        return new JSONObject().put("action", "write").put("step", new JSONObject().put("current", String.valueOf(step)))
                .put("parameters", new JSONObject().put("data", text));
    }

    static JSONObject bleDone(JSONObject parameters) throws JSONException
    {
        return new JSONObject().put("action", "done").put("step", new JSONObject().put("current", "10")).put("parameters", parameters);
    }

    /**
     * The gateway hands the home network and the cloud settings to the device on its access point (softap
     * base_url, POST /provision, standin.SoftApDevice); the device answers with its MAC, the one that joins.
     */
    static void softApProvision(JSONObject start) throws JSONException
    {
        JSONObject softap = start.getJSONObject("softap");
        JSONObject config = new JSONObject().put("ssid", softap.optString("ssid")).put("password", softap.optString("password"))
                .put("cloud", start.optString("cloud")).put("csr_info", start.optJSONObject("csr_info"));
        try {
            java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(softap.getString("base_url")
                    + "/provision").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.getOutputStream().write(config.toString().getBytes(StandardCharsets.UTF_8));
            data().put("softApMac", new JSONObject(new String(post.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8)).getString("mac"));
        } catch (java.io.IOException e) {
            data().put("softApMac", "");
        }
    }

    static JSONObject unpairDio1(JSONObject paired, String di) throws JSONException
    {
        JSONArray ids = paired.getJSONArray("p");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(di)) {
                ids.remove(i);
                JSONObject entry = entryByDi(di);
                if (entry != null) {
                    announce("remove", entry);
                    devices().remove(entry.getJSONObject("state").getString("href"));
                }
                return paired;
            }
        }
        return null;
    }

    static boolean cloudConnected() throws JSONException
    {
        for (JSONObject entry : devices().values()) {
            JSONObject provider = linkByRt(entry.getJSONObject("state"), "gw.r.provider.l4hcloud");
            if (provider != null) {
                return "connected".equals(linkByRt(provider, "gw.r.l4hcloudconnection").optString("status"));
            }
        }
        return false;
    }

    /** A history entry as the cloud keeps it: the date and the changed link. */
    static void record(JSONObject entry, JSONObject link) throws JSONException
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String di = entry.getJSONObject("state").getString("di");
        if (!sHistory.containsKey(di)) {
            sHistory.put(di, new ArrayList<JSONObject>());
        }
        sHistory.get(di).add(0, new JSONObject().put("date", format.format(new Date()))
                .put("state", new JSONObject().put("links", new JSONArray().put(new JSONObject(link.toString())))));
    }

    /** Sends an observe event about a device to every started handler that registered its provider. */
    static void announce(String kind, JSONObject entry) throws JSONException
    {
        String event = event(kind, entry);
        for (Long ptr : new ArrayList<>(sStarted.keySet())) {
            if (isRegistered(ptr, entry)) {
                send(ptr, event);
            }
        }
    }

    static String event(String kind, JSONObject entry)
    {
        JSONObject state = entry.optJSONObject("state");
        JSONObject event = new JSONObject();
        try {
            event.put("event", kind);
            event.put("href", state.getString("href"));
            event.put("message", new JSONObject().put("state", new JSONObject(state.toString()))
                    .putOpt("routes", entry.optJSONObject("routes")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return event.toString();
    }

    static void send(final long handlerPtr, final String event)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                CGWObserver observer = sStarted.get(handlerPtr);
                if (observer != null) {
                    long responsePtr = sNextPtr++;
                    JSONObject response = new JSONObject();
                    try {
                        response.put("status", 200).put("resultString", event).put("uriReq", DEVICES);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    sResponses.put(responsePtr, response);
                    jawGatewareJNI.SwigDirector_CGWObserver_ObserveCallback(observer, responsePtr);
                    sResponses.remove(responsePtr);
                }
            }
        });
    }

    static boolean isRegistered(long handlerPtr, JSONObject entry)
    {
        Set<String> providers = sRegistered.get(handlerPtr);
        String provider = entry.optJSONObject("state").optString("provider");
        return providers != null && (providers.contains("*") || providers.contains(provider));
    }

    static void error(JSONObject response, int status, String message)
    {
        try {
            response.put("status", status);
            response.put("resultString", new JSONObject().put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void merge(JSONObject target, JSONObject changes) throws JSONException
    {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, changes.get(key));
        }
    }

    static JSONObject linkByHref(JSONObject owner, String href)
    {
        JSONArray links = owner.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            if (href.equals(links.optJSONObject(i).optString("href"))) {
                return links.optJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject linkByRt(JSONObject owner, String rt)
    {
        JSONArray links = owner.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            if (rt.equals(links.optJSONObject(i).optString("rt"))) {
                return links.optJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject entryByDi(String di)
    {
        for (JSONObject entry : devices().values()) {
            if (di.equals(entry.optJSONObject("state").optString("di"))) {
                return entry;
            }
        }
        return null;
    }

    static Map<String, JSONObject> devices()
    {
        resetForEachTest();
        if (sDevices == null) {
            sDevices = new java.util.LinkedHashMap<>();
            try {
                JSONArray list = data().getJSONArray("devices");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    sDevices.put(entry.getJSONObject("state").getString("href"), entry);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(DATA_FILE, e);
            }
        }
        return sDevices;
    }

    static JSONObject data()
    {
        if (sData == null) {
            try {
                sData = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()),
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(DATA_FILE, e);
            }
        }
        return sData;
    }

    static void post(final Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
