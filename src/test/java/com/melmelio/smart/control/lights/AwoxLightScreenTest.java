/*
 * Checks a single light screen against a light of another kind. Its colour is read once the
 * connection is reported, a palette colour is written back to it, and the slider of the timers
 * tab's on timer dialog is turned into a fade time.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melmelio.core.impl.BluetoothDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AwoxLight;

public class AwoxLightScreenTest extends SingleLightScreenTest
{
    @Test
    public void theLightsColourIsReadOnConnectionAColourPickedReachesItAndTheOnTimerShowsItsFade()
    {
        AwoxLight light = new AwoxLight();
        light.values.put(AwoxLight.COLOR, new byte[]{0x10, 0x20, 0x30});
        light.attach(((BluetoothDeviceController) controller("SML_c9")).getBluetoothDevice());
        PaletteFragment palette = open();
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
        // The three colour bytes come back as an opaque ARGB int, so 10 20 30 becomes 0xFF102030.
        assertEquals(0xFF102030, controller.getValues("color")[0]);

        palette.onColorChanged(palette.mColorTemperaturePicker, 0xFF336699, true);
        ShadowLooper.idleMainLooper();
        // The written colour is the picked ARGB value without its alpha byte.
        assertArrayEquals(new byte[]{0x33, 0x66, (byte) 0x99}, light.values.get(AwoxLight.COLOR));

        // The timers tab's on timer shows the fade duration its slider picks (15 % of 10 minutes)
        tab(AlarmsLegacyFragment.class).mTimerOnDelay.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getSeekBar().setProgress(15);
        assertEquals("Turn on duration: 1 min 30 s", picker.getTextView().getText().toString());
    }
}
