package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

import standin.MeshLight;

public class PaletteWhiteFragmentTest extends LightScreenTest
{
    @Test
    public void theSliderAndAWhiteTemperatureSetOnThePaletteReachTheLightInWhiteMode()
    {
        PaletteFragment palette = fragment(PaletteFragment.class);
        MeshLight.Node node = light.node(0x0102);
        // The light is in white mode: the slider at 35 sets its white brightness (1..127)
        palette.mBrightnessSeekBar.setProgress(35);
        palette.onStopTrackingTouch(palette.mBrightnessSeekBar);
        ShadowLooper.idleMainLooper();
        assertEquals("white 45, colour 100", "white " + node.whiteBrightness + ", colour " + node.colorBrightness);

        palette.onTemperatureChanged(palette.mColorTemperaturePicker, 40, true);
        palette.mBrightnessSeekBar.setProgress(60);
        palette.onStopTrackingTouch(palette.mBrightnessSeekBar);
        ShadowLooper.idleMainLooper();
        // The mesh takes 0..127 for the white temperature and 1..127 for the brightness: 40 % and 60 %
        assertEquals("mode 0, temperature 51, brightness 77", "mode " + node.mode + ", temperature " + node.temperature
                + ", brightness " + node.whiteBrightness);
    }
}
