package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class PaletteFragmentTest extends LightScreenTest
{
    @Test
    public void aColourPickedOnThePaletteReachesTheLight()
    {
        PaletteFragment palette = fragment(PaletteFragment.class);
        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF336699, light.node(0x0102).color);
    }
}
