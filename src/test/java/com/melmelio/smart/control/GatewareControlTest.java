package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.smart.control.lights.PaletteFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Gateware;

/**
 * L4H devices found by the gateware (standin.Gateware) switched from the devices list (its power
 * toggle writes through DeviceControlHelper) and set as the light control screen does (connect,
 * then write on the device's controller).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewareControlTest
{
    @Before
    public void setUp()
    {
        AppRun.startGateware();
    }

    @After
    public void tearDown()
    {
        // The adapter and the scanner and manager singletons are cleared after each test, so the
        // next setUp builds them anew.
        BluetoothManagerCompat.mBluetoothAdapter = null;
        DeviceScanner.sInstance = null;
        DeviceManager.sInstance = null;
    }

    static JSONObject link(String di, int index) throws Exception
    {
        return Gateware.device(di).getJSONArray("links").getJSONObject(index);
    }

    @Test
    public void aPlugIsSwitchedFromTheDevicesListAndALightsBrightnessAndColourAreSet() throws Exception
    {
        new DeviceControlHelper(new SimpleDeviceListener()).write(
                DeviceManager.getInstance().getDeviceByUUID("5CCF7F0A0B0D"), "power_state", 1);
        // The idle runs the posted write before the gateway state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Link 1 of the actuator holds its power value, here the 1 just written.
        assertEquals(1, link("L4HActuator_5CCF7F0A0B0D", 1).getInt("value"));

        DeviceController light = DeviceManager.getInstance().getController(
                DeviceManager.getInstance().getDeviceByUUID("5CCF7F0A0B0C"), false);
        // The controller is connected before it is written to, as the light control screen does
        // it.
        light.connect();
        light.write("color_brightness", 25);
        light.write("color", Color.GREEN);
        shadowOf(Looper.getMainLooper()).idle();

        // A brightness of 25 per cent becomes a dimmingSetting of 32 on the gateway's 128 scale:
        // 25 × 128 / 100 = 32.
        assertEquals(32, link("L4HLight_5CCF7F0A0B0C", 2).getInt("dimmingSetting"));
        // Color.GREEN has red 0, green 255 and blue 0, which the gateway stores as the array
        // [0,255,0].
        assertEquals("[0,255,0]", link("L4HLight_5CCF7F0A0B0C", 3).getJSONArray("rgbValue").toString());
        // the update event the gateway sent brings the new state back into the app's model
        assertEquals(25, ((LightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey("5CCF7F0A0B0C")).getBrightness());
    }

    @Test
    public void aWifiLightsControlScreenShowsTheBrightnessTheGatewayReads()
    {
        Device device = DeviceManager.getInstance().getDeviceByUUID("5CCF7F0A0B0C");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra("item", new DeviceItem(device));
        DeviceControlActivity screen = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The palette is one fragment among several on the screen, so the list is searched; if no
        // PaletteFragment is found, the AssertionError below fails the test.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PaletteFragment) {
                // dimming 64 of 128
                assertEquals(50, ((PaletteFragment) fragment).mBrightnessSeekBar.getProgress());
                return;
            }
        }
        throw new AssertionError("no palette");
    }
}
