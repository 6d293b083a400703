package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

import java.util.Arrays;

public class DiscoFragmentTest extends LightScreenTest
{
    @Test
    public void theMicrophoneDrivesTheLightsColourWhileDiscoModeIsOnAndItsBrightnessInBrightnessMode() throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a tone alternating between a hundredth (-40 dB) and a tenth of full scale (-20 dB): once the recording has
        // seen both, -20 dB is the top of its range, a 360° hue, and -40 dB its bottom, a 0° hue: red either way
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int blocks;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) (blocks++ % 2 == 0 ? 328 : 3277));
                return size;
            }
        });
        DiscoFragment disco = fragment(DiscoFragment.class);
        disco.enableDiscoModeButton.performClick();
        for (int i = 0; i < 100 && (light.node(0x0102).color != 0xFFFF0000 || light.node(0x0102).disco != 30); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0xFFFF0000, light.node(0x0102).color);
        assertEquals(30, light.node(0x0102).disco);

        disco.enableDiscoModeButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, light.node(0x0102).disco);

        // brightness mode: a level under the noise floor (-50 dB) changes nothing; -35 dB within -80..-20 is 75 %
        // of the brightness of the light's mode (colour, which the disco colours put it in: 78 in 10..100)
        disco.mBrightnessModeCheckBox.performClick();
        int before = light.node(0x0102).colorBrightness;
        disco.updateAudioData(null, -55, -80, -20);
        ShadowLooper.idleMainLooper();
        assertEquals(before, light.node(0x0102).colorBrightness);
        disco.updateAudioData(null, -35, -80, -20);
        ShadowLooper.idleMainLooper();
        assertEquals(78, light.node(0x0102).colorBrightness);
    }
}
