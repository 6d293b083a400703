/*
 * Base for the mesh light screen tests. setUp prepares Bluetooth and the mesh credentials, builds
 * the device the devices list would pass, attaches the light to that device's controller and opens
 * the screen. Subclasses then call fragment to reach a tab and inspect the light's nodes; reopen
 * can be called again to rebuild the screen from the same intent.
 */
package com.melmelio.smart.control.lights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.MeshLight;

/**
 * Opens DeviceControlActivity as the devices list does, for a mesh light (a stand-in) that it connects to.
 * One test a class: the application starts Parse once a process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LightScreenTest
{
    private static final String MAC = "A4:C1:38:12:34:56";
    /**
     * Its mesh name and password equal the credentials set in setUp. Node 0x0102, the device's
     * address, is the node the tests inspect.
     */
    protected final MeshLight light = new MeshLight(MAC, "home1234", "pw123456", (short) 0x0102, (short) 0x0103);
    protected DeviceControlActivity activity;
    protected Intent intent;
    protected ActivityController<DeviceControlActivity> screen;

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
        CredentialsUtils.overrideCredentials(app, "home1234", "pw123456", "ltk12345");
        Device device = new Device(HardwareUtils.getUuid(MAC), "home1234", "ELedStripe", MAC, null, -60, null,
                new byte[]{0x00, (byte) 0xA2}, (short) 0x0102);
        TelinkMeshController controller = (TelinkMeshController) DeviceManager.getInstance().getController(device, false);
        // The light answers through the controller's BluetoothDevice, so it must be attached
        // before the screen connects.
        light.attach(controller.getBluetoothDevice());

        DeviceItem item = new DeviceItem(device);
        item.displayName = "Desk lamp";
        intent = new Intent(app, DeviceControlActivity.class).putExtra("item", item).putExtra("hide_disco_mode", false);
        reopen();
    }

    /** Leaves the screen, if open, and opens it again as the devices list does; it connects to the light. */
    protected void reopen()
    {
        if (screen != null) {
            // The old screen goes through pause, stop and destroy before the new one is built.
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        activity = screen.get();
        // Runs the start-up work queued by setup before the connection is reported, then idles
        // again so the screen can handle the connection.
        ShadowLooper.idleMainLooper();
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches only the activity's own fragments, not their children, and fails the test with the
     * class's name when none of them matches.
     */
    protected <T extends Fragment> T fragment(Class<T> type)
    {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
