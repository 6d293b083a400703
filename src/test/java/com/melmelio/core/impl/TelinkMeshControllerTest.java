/*
 * Exercises the login and command path of TelinkMeshController against a MeshLight that holds a
 * mesh name, password and id. The credentials stored in setUp decide whether login succeeds.
 * openController records every listener callback as a string in events, and connect idles the main
 * looper so the queued Bluetooth callbacks run. The first test follows a colour write to the bytes
 * the light received, and to the change events and broadcast that come from the light's status
 * notification. The second test shows a refused login ending in a disconnect with no command sent.
 */
package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.MeshLight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelinkMeshControllerTest
{
    private static final String MAC = "A4:C1:38:12:34:56";
    /**
     * The mesh address given to both the light and the Device. It appears little-endian, 0x02 then
     * 0x01, at the start of the command bytes checked below.
     */
    private static final short MESH_ID = 0x0102;
    /**
     * Name and password match the credentials setUp stores, so login succeeds unless a test
     * overrides them.
     */
    private final MeshLight light = new MeshLight(MAC, "home1234", "pw123456", MESH_ID);
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        SingletonApplication.INSTANCE.init(app);
        DeviceDescriptor.initDescriptorMap();
        AppRun.freshBluetooth(app);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
    }

    @Test
    public void logsInThenWritesAColorAndHearsTheNodeStatus() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        TelinkMeshController controller = openController();
        // The broadcast assertions below rely on the mesh being enabled and this controller being
        // registered with DeviceManager.
        DeviceManager.getInstance().setMeshEnabled(true);
        DeviceManager.getInstance().putControllerToDeviceMap(controller.getDevice(), controller);
        final List<Intent> broadcasts = new ArrayList<>();
        // Collects local broadcasts whose action is the Application class name; the last one is
        // read as the node's state.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter(Application.class.getName()));

        connect(controller);
        // After a successful login, connected comes first and then the controller writes the time.
        assertEquals(Arrays.asList("connected", "write time"), events.subList(0, 2));

        // Cleared so that only the events following the colour write remain.
        events.clear();
        controller.write("color", 0xFF336699);
        ShadowLooper.idleMainLooper();
        // Bytes 5 to 14: the destination 0x0102 little-endian, the colour opcode, then 0x60 and
        // 0x01, then red 0x33, green 0x66 and blue 0x99 from 0xFF336699, then two zero bytes.
        assertArrayEquals(new byte[]{0x02, 0x01, Protocol.COMMAND_SET_COLOR, 0x60, 0x01, 0x33, 0x66, (byte) 0x99, 0, 0},
                Arrays.copyOfRange(light.lastCommand(), 5, 15));
        // The node's notification from its state: power on, white brightness 127, temperature 0, color brightness 100,
        // colour mode last
        assertEquals(Arrays.asList("write color", "change power_state 1", "change white_brightness 100",
                "change white_temperature 0", "change color_brightness 100", "change color " + 0xFF336699, "change light_mode 1"), events);
        // The last broadcast carries the state produced by the notification.
        Intent state = broadcasts.get(broadcasts.size() - 1);
        assertEquals(1, state.getIntExtra(DeviceManager.KEY_POWER_STATE, -1));
        assertEquals(0xFF336699, state.getIntExtra(DeviceManager.KEY_COLOR, 0));
    }

    @Test
    public void aNodeOnAnotherPasswordRefusesTheLoginAndNothingIsSent() throws Exception
    {
        // The password differs from the light's, so the light refuses every login attempt.
        CredentialsUtils.overrideCredentials(RuntimeEnvironment.getApplication(), "home1234", "other123", "ltk12345");
        TelinkMeshController controller = openController();
        connect(controller);
        // Refusals count as failed attempts: after the retries the listeners hear LOGIN_FAILED
        for (int i = 0; i < DeviceController.DEFAULT_COUNT; i++) {
            // One more connection notice per retry, each idled so the controller's attempt runs to
            // its refusal.
            shadowOf(light.gatt).notifyConnection(MAC);
            ShadowLooper.idleMainLooper();
        }
        // The list holds a single event: no connected event fires before the final disconnect with
        // LOGIN_FAILED.
        assertEquals(Arrays.asList("disconnected " + TelinkMeshController.LOGIN_FAILED), events);
        // Nothing reached the light, because commands are only sent after a login.
        assertTrue(light.commands.isEmpty());
        assertFalse(controller.isConnected());
    }

    private TelinkMeshController openController()
    {
        // Model SMLm-c9 with product id bytes 0x00, 0x13 and the same mesh id as the light.
        Device device = new Device(HardwareUtils.getUuid(MAC), "home1234", "SMLm-c9", MAC, null, -60, null,
                new byte[]{0x00, 0x13}, MESH_ID);
        TelinkMeshController controller = (TelinkMeshController) device.openController();
        controller.registerDeviceListener(new DeviceController.DeviceListener() {
            // Only values[0] is kept, so a colour event reads "change color -13408615", which is
            // 0xFF336699 printed as a signed int.
            public void onChange(DeviceController c, String property, Object... values) { events.add("change " + property + " " + values[0]); }
            public void onConnected(DeviceController c) { events.add("connected"); }
            // Records status[0], the first status code passed with the disconnect.
            public void onDisconnected(DeviceController c, int... status) { events.add("disconnected " + status[0]); }
            public void onMtuChanged(int mtu, int status) { }
            public void onRead(DeviceController c, String property, Object... values) { events.add("read " + property); }
            public void onWrite(DeviceController c, String property, Object... values) { events.add("write " + property); }
        });
        // The light must be attached before connect so that the controller's connection reaches
        // it.
        light.attach(controller.getBluetoothDevice());
        return controller;
    }

    private void connect(TelinkMeshController controller)
    {
        controller.connect();
        ShadowLooper.idleMainLooper();
        // The GATT connection notice starts the login; the idle that follows runs its callbacks.
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
    }
}
