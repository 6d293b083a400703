/*
 * Connects a single light screen to a strip and writes a palette colour to it. It then switches
 * the strip off through the helper the devices list uses and reads the power state back.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melmelio.core.impl.BluetoothDeviceController;
import com.melmelio.smart.control.DeviceControlHelper;
import com.melmelio.smart.control.SimpleDeviceListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.EccoStrip;

public class EccoStripScreenTest extends SingleLightScreenTest
{
    @Test
    public void aColourPickedOnThePaletteAndPowerOffFromTheListReachTheStrip()
    {
        EccoStrip strip = new EccoStrip();
        strip.attach(((BluetoothDeviceController) controller("ELK_BLE")).getBluetoothDevice());
        PaletteFragment palette = open();
        shadowOf(strip.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        ShadowLooper.idleMainLooper();
        // The strip must stay out of white mode; Integer.toHexString of 0xFF336699 gives ff336699.
        assertEquals("colour ff336699", (strip.white ? "white" : "colour ") + Integer.toHexString(strip.color));

        // switched off by the devices list's power toggle; the state the strip notifies on a query shows it
        new DeviceControlHelper(new SimpleDeviceListener()).write(controller.getDevice(), "power_state", 0);
        ShadowLooper.idleMainLooper();
        // The read makes the strip notify its state, which the controller stores; both the strip
        // and the controller must hold 0.
        controller.read("power_state");
        ShadowLooper.idleMainLooper();
        assertEquals("0 0", strip.power + " " + controller.getValues("power_state")[0]);
    }
}
