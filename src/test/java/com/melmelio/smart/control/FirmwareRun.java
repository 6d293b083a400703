package com.melmelio.smart.control;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.ota.DfuService;
import com.melmelio.smart.control.ota.GenericOTAActivity;

import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.DfuTarget;
import standin.MeshLight;

/** Test helper of the firmware update tests: a mesh light of the home, stored and connected, and a service run. */
public class FirmwareRun {

    /** A signed-in user (the app logs out when a change finds none), fresh Bluetooth singletons, the home mesh. */
    static void setUp() throws Exception {
        String email = "firmware" + System.nanoTime() + "@example.com";
        AppRun.signUpVerified(email, "password1");
        ParseUser.logIn(email, "password1");
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
    }

    /** A scanned SMLm-c9 light on firmware version (BLE module 1.1), in the devices table, its controller connected. */
    static Device connect(MeshLight light, String version) {
        Device device = new Device(HardwareUtils.getUuid(light.mac), "home1234", "SMLm-c9", light.mac, null, -60, null,
                new byte[]{0x00, 0x13}, light.nodes.get(0).meshId, true, false, false);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert("devices", row(device, "Lamp " + light.mac.substring(15), version));
        TelinkMeshController controller = (TelinkMeshController) device.openController();
        light.attach(controller.getBluetoothDevice());
        DeviceManager.getInstance().putControllerToDeviceMap(device, controller);
        controller.connect();
        ShadowLooper.idleMainLooper();
        shadowOf(light.gatt).notifyConnection(light.mac);
        ShadowLooper.idleMainLooper();
        return device;
    }

    /** The devices table row of device, in the Office, on firmware version (hardware 1.1). */
    static ContentValues row(Device device, String displayName, String version) {
        ContentValues row = new ContentValues();
        row.put("uuid", device.uuid);
        row.put("modelName", device.modelName);
        row.put("displayName", displayName);
        row.put("version", version);
        row.put("hardwareVersion", "1.1");
        row.put("room", "Office");
        return row;
    }

    /** Runs the service the app started with intent, as the system would, until its work on the main thread is done. */
    static <T extends Service> T runService(Class<T> service, Intent intent) {
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** The update screen that from started: Start, the Nordic DFU service until target has the image, its result back to from. */
    public static void runDfu(Activity from, DfuTarget target) throws Exception {
        ShadowActivity.IntentForResult update = shadowOf(from).getNextStartedActivityForResult();
        GenericOTAActivity screen = Robolectric.buildActivity(GenericOTAActivity.class, update.intent).setup().get();
        screen.findViewById(R.id.start_update).performClick();
        Robolectric.buildService(DfuService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        TextView state = (TextView) screen.findViewById(R.id.update_state);
        for (int i = 0; i < 300 && !screen.getString(R.string.dfu_completed).equals(state.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(target.firmware);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        shadowOf(from).receiveResult(update.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
