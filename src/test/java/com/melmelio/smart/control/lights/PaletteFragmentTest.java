/*
 * Picks a colour on the palette of the screen opened in setUp and checks that node 0x0102 of the
 * mesh light gets it, in mode 1.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class PaletteFragmentTest extends LightScreenTest
{
    @Test
    public void aColourPickedOnThePaletteReachesTheLightInColourMode()
    {
        PaletteFragment palette = fragment(PaletteFragment.class);
        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        ShadowLooper.idleMainLooper();
        assertEquals("colour ff336699 in mode 1", "colour " + Integer.toHexString(light.node(0x0102).color) + " in mode " + light.node(0x0102).mode);
    }
}
