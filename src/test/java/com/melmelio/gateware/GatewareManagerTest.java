/*
 * Exercises GatewareManager's cloud requests (account connection, sensor history, rules,
 * consumption history and unprovisioning) and its request bookkeeping, against the Gateware class.
 * setUp starts the gateware and takes its manager from the DeviceScanner singleton. Most tests
 * connect the cloud account first, since a request made before that comes back with 401. Answers
 * arrive on the main looper, so each call is followed by idle before its Result is read. tearDown
 * clears the Bluetooth adapter and the scanner and manager singletons so the next test rebuilds
 * them.
 */
package com.melmelio.gateware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.sensor.SensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Gateware;

/**
 * The cloud jobs of the gateware (L4H account, history, rules, consumption, unprovision) and the request
 * rules they rest on, against the gateware stand-in (standin.Gateware).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewareManagerTest
{
    /**
     * The sensor's id: its device reference is "/v1/devices/" followed by the id, and the id's
     * last twelve characters are the key the scanner files it under.
     */
    static final String SENSOR = "L4HSensor_5CCF7F0A0B0E";
    GatewareManager manager;

    /** The last result a request gave: a JSONObject, or the error code and message. */
    static class Result implements GWListener
    {
        /**
         * Each callback overwrites only its own fields: a success does not clear an earlier error
         * code, so separate requests whose outcome matters each get a new Result.
         */
        JSONObject data;
        Integer code;
        String message;
        @Override public void onSuccess(JSONObject data) { this.data = data; }
        @Override public void onError(int code, String message) { this.code = code; this.message = message; }
    }

    @Before
    public void setUp()
    {
        AppRun.startGateware();
        manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    static void idle()
    {
        // Runs every task queued on the main looper, which is where the manager's answers are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Result connectCloud(String token)
    {
        Result result = new Result();
        // The Result is returned only after idle, so its code or data is already set.
        manager.handleL4HCloudConnectAction(token, "prod", result);
        idle();
        return result;
    }

    @After
    public void tearDown()
    {
        // other tests' singletons start from scratch
        com.melmelio.bluetooth.BluetoothManagerCompat.mBluetoothAdapter = null;
        // Without these resets, the next test's AppRun.startGateware would reuse this test's
        // scanner and manager.
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    @Test
    public void aSensorsHistoryIsListed() throws Exception
    {
        connectCloud("r:session");
        assertTrue(manager.isL4HCloudConnected());
        // A motion value of true set on the Gateware side reaches the manager, whose SensorDevice
        // then reports On.
        Gateware.setState(SENSOR, "oic.r.sensor.motion", new JSONObject().put("value", true));
        idle();
        assertEquals(SwitchBinaryState.On, ((SensorDevice) manager.getDeviceByReference("/v1/devices/" + SENSOR)).getState());

        Result history = new Result();
        manager.loadHistory(SENSOR, "list", history);
        idle();

        // Array answers sit under JSON_KEY_ARRAY_RESPONSE; the single entry's first link carries
        // the true motion value.
        JSONArray entries = history.data.getJSONArray(GWResource.JSON_KEY_ARRAY_RESPONSE);
        assertEquals(1, entries.length());
        assertTrue(entries.getJSONObject(0).getJSONObject("state").getJSONArray("links").getJSONObject(0).getBoolean("value"));
    }

    @Test
    public void rulesAreListedForTheirDeviceAndSwitched() throws Exception
    {
        connectCloud("r:session");
        Result rules = new Result();
        // The filter is a comma-separated list of key=value pairs: the device id and the language.
        manager.loadRules("deviceID=" + SENSOR + ",lang=en", rules);
        idle();
        JSONArray list = rules.data.getJSONArray(GWResource.JSON_KEY_ARRAY_RESPONSE);
        assertEquals(1, list.length());
        assertEquals("Hall light at night", list.getJSONObject(0).getJSONObject("name").getString("en"));

        // Disables rule-1; this request's own Result is not checked.
        manager.setEnableRule("rule-1", false, new Result());
        idle();
        // The same Result is reused, so its data now holds this second answer.
        manager.loadRules("deviceID=L4HSensor_null,lang=en", rules);
        idle();
        assertEquals(2, rules.data.getJSONArray(GWResource.JSON_KEY_ARRAY_RESPONSE).length());
        // The first rule of this list reads active false after the switch above.
        assertFalse(rules.data.getJSONArray(GWResource.JSON_KEY_ARRAY_RESPONSE).getJSONObject(0).getBoolean("active"));
    }

    @Test
    public void aPlugsConsumptionHistoryIsLoadedFromTheCloud() throws Exception
    {
        connectCloud("r:session");
        Result history = new Result();
        manager.loadConsumptionHistory("L4HActuator_5CCF7F0A0B0D", "data", history);
        idle();
        // days, oldest first, of hourly readings (what the plug's consumption screens read)
        JSONArray days = history.data.getJSONArray("data");
        assertEquals(2, days.length());
        // Index 1 is the newer of the two days, and its hour 18 reads 42.
        assertEquals(42, days.getJSONArray(1).getInt(18));
    }

    @Test
    public void aRemoveEventTakesTheDeviceAway()
    {
        connectCloud("r:session");
        Result result = new Result();
        manager.unprovisionDevice(SENSOR, result);
        idle();
        // A null code means onError never ran for the unprovision request.
        assertNull(result.code);
        assertNull(manager.getDeviceByReference("/v1/devices/" + SENSOR));
        // The device is gone from both the manager and the scanner's map.
        assertNull(DeviceScanner.getInstance().getGatewareDevicesByKey("5CCF7F0A0B0E"));
    }

    @Test
    public void anUpdateWithoutItsMessageIsSkippedAndTheDeviceStays() throws Exception
    {
        connectCloud("r:session");
        // An update event that names the sensor but carries no message.
        JSONObject update = new JSONObject().put("event", "update").put("href", "/v1/devices/" + SENSOR);
        for (ModuleInterface module : manager.modules) {
            // Given straight to every module's dispatchResponse, without going through the
            // gateware.
            module.dispatchResponse(update);
        }
        assertNotNull(manager.getDeviceByReference("/v1/devices/" + SENSOR));
    }

    @Test
    public void eachRequestIsKeptUnderItsOwnIdUntilItsAnswer()
    {
        // No cloud connection here; both requests are entered in mCGWRequestMap as soon as they
        // are sent, before any answer.
        manager.loadHistory(SENSOR, "list", new Result());
        manager.loadRules("deviceID=" + SENSOR + ",lang=en", new Result());
        assertEquals(2, manager.mCGWRequestMap.size());
        Long[] ids = manager.mCGWRequestMap.keySet().toArray(new Long[0]);
        // Distinct keys keep the two pending listeners apart.
        assertNotEquals(ids[0], ids[1]);
        idle();
        // After idle both answers have arrived, and each one removed its own entry.
        assertTrue(manager.mCGWRequestMap.isEmpty());
    }

    @Test
    public void errorsCarryTheGatewaysStatus()
    {
        // the cloud refuses requests until the account is connected, and an empty token
        Result history = new Result();
        manager.loadHistory(SENSOR, "list", history);
        idle();
        // The account is not yet connected, so history is refused with 401.
        assertEquals(Integer.valueOf(401), history.code);
        // An empty token is also refused with 401 and leaves the account unconnected.
        assertEquals(Integer.valueOf(401), connectCloud("").code);
        assertFalse(manager.isL4HCloudConnected());

        Result unknown = new Result();
        GWResource.sendPutToUrlPublic(manager, "/v1/devices/L4HLight_000000000000/power", "{\"value\":1}", unknown, false);
        idle();
        // An unknown device reference gives 404, and the message ends with that status.
        assertEquals(Integer.valueOf(404), unknown.code);
        assertTrue(unknown.message.endsWith(" status = 404"));

        // a stopped gateware sends nothing
        manager.stopFramework(new Result());
        idle();
        Result stopped = new Result();
        manager.loadRules("deviceID=" + SENSOR + ",lang=en", stopped);
        // The code is set without any idle: a stopped gateware fails the call at once with -10000
        // and sends nothing.
        assertEquals(Integer.valueOf(-10000), stopped.code);
    }
}
