/*
 * Checks a StriimLIGHT Color light from end to end. The StriimLight object is attached to the
 * Bluetooth device of the app's controller, then open() shows the screen. The light's colour must
 * be read into "color", and a colour picked on the palette must be written back to the entry keyed
 * (3, 2). The socket work runs on other threads, so each check polls with await before asserting.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melmelio.core.impl.BluetoothDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.StriimLight;

public class StriimLightScreenTest extends SingleLightScreenTest
{
    /** Lets the socket threads and the main looper run until condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // 500 rounds of 20 ms give the 10 s limit. A timeout returns without failing, so the
        // assertion that follows reports it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theLightsColourIsReadOverTheSocketAndAColourPickedReachesIt() throws Exception
    {
        StriimLight light = new StriimLight();
        light.set(3, 2, 0x10, 0x20, 0x30);
        light.attach(((BluetoothDeviceController) controller("StriimLIGHT Color")).getBluetoothDevice());
        PaletteFragment palette = open();
        await(() -> controller.getValues("color") != null);
        // The three stored bytes 0x10, 0x20 and 0x30 come back as one opaque int, 0xFF102030.
        assertEquals(0xFF102030, controller.getValues("color")[0]);

        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        // The test waits on the first byte only, then compares all three: 0xFF336699 is stored as
        // red, green and blue, without the alpha byte.
        await(() -> light.values.get(StriimLight.key(3, 2))[0] == 0x33);
        assertArrayEquals(new byte[]{0x33, 0x66, (byte) 0x99}, light.values.get(StriimLight.key(3, 2)));
    }
}
