/*
 * Connects a single light screen to a light and checks that a colour picked on the palette arrives
 * at it together with mode 1.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melmelio.core.impl.BluetoothDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.LedeLight;

public class LedeLightScreenTest extends SingleLightScreenTest
{
    @Test
    public void aColourPickedOnThePaletteReachesTheLight()
    {
        LedeLight light = new LedeLight(false);
        light.attach(((BluetoothDeviceController) controller("SML-c9")).getBluetoothDevice());
        PaletteFragment palette = open();
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();

        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        ShadowLooper.idleMainLooper();
        // Integer.toHexString of 0xFF336699 gives ff336699, so the expected text holds the full
        // ARGB value.
        assertEquals("mode 1, colour ff336699", "mode " + light.mode + ", colour " + Integer.toHexString(light.color));
    }
}
