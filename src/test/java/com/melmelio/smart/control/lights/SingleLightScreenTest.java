package com.melmelio.smart.control.lights;


import android.app.Application;
import android.content.Intent;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.AppRun;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A single (non-mesh) Bluetooth light of a model, opened in DeviceControlActivity as the devices list does.
 * One test a class: the application starts Parse once a process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SingleLightScreenTest
{
    protected static final String MAC = "00:1A:22:33:44:55";
    protected DeviceController controller;
    protected DeviceControlActivity activity;

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshBluetooth(app);
    }

    /** The controller the app makes for a light of this model. */
    protected DeviceController controller(String model)
    {
        Device device = new Device(HardwareUtils.getUuid(MAC), model, model, MAC, null, -60, null, null);
        return controller = DeviceManager.getInstance().getController(device, false);
    }

    /** Opens the light's screen (which connects to it with its own controller) and returns its palette. */
    protected PaletteFragment open()
    {
        DeviceItem item = new DeviceItem(controller.getDevice());
        item.displayName = "Lamp";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("item", item);
        activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        controller = activity.getControllers().get(0);
        return tab(PaletteFragment.class);
    }

    /** The screen's tab of this class. */
    protected <T> T tab(Class<T> type)
    {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
