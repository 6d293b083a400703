package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

import standin.MeshLight;

public class PaletteWhiteFragmentTest extends LightScreenTest
{
    @Test
    public void aWhiteTemperatureAndBrightnessSetOnThePaletteReachTheLight()
    {
        PaletteFragment palette = fragment(PaletteFragment.class);
        palette.onTemperatureChanged(palette.mColorTemperaturePicker, 40, true);
        palette.mBrightnessSeekBar.setProgress(60);
        palette.onStopTrackingTouch(palette.mBrightnessSeekBar);
        ShadowLooper.idleMainLooper();
        MeshLight.Node node = light.node(0x0102);
        // The mesh takes 0..127 for the white temperature and 1..127 for the brightness: 40 % and 60 %
        assertEquals("mode 0, temperature 51, brightness 77", "mode " + node.mode + ", temperature " + node.temperature
                + ", brightness " + node.whiteBrightness);
    }
}
