/*
 * Drives the timers tab of a single light screen. A light is attached to the controller before the
 * screen opens, and the connection is reported only after the tab has been found. An on time
 * picked in the dialog must then reach the light and show on the tab.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.melmelio.core.impl.BluetoothDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import standin.LedeLight;

public class AlarmsLegacyFragmentTest extends SingleLightScreenTest
{
    @Test
    public void anOnTimerPickedOnTheTimersTabReachesTheLightAndIsShown()
    {
        LedeLight light = new LedeLight(false);
        light.attach(((BluetoothDeviceController) controller("SML-c9")).getBluetoothDevice());
        open();
        AlarmsLegacyFragment alarms = tab(AlarmsLegacyFragment.class);
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
        assertEquals("Disabled", alarms.mTimerOnTextView.getText().toString());

        alarms.mTimerOnDelay.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertFalse(picker.getCheckBox().isShown());
        // Two hours past the dialog's current hour, wrapping at midnight (23 becomes 1), so the
        // picked time differs from the one the dialog starts at; the minute is kept.
        int hour = (picker.getTimePicker().getHour() + 2) % 24, minute = picker.getTimePicker().getMinute();
        picker.getTimePicker().setHour(hour);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The light records the on alarm it received as {hour, minute}.
        assertArrayEquals(new int[]{hour, minute}, light.alarmOn);
        assertEquals(String.format(Locale.US, "%02d:%02d", hour, minute), alarms.mTimerOnTextView.getText().toString());
        assertTrue(alarms.mTimerOnClear.isEnabled());
    }
}
