/*
 * Exercises the diffuser tab of a single device screen whose fan speed starts at 3. The speed read
 * on connection shows on the slider, the button toggles the fan off and on, and the on timer
 * carries the speed.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.melmelio.core.impl.BluetoothDeviceController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import standin.AwoxLight;

public class DiffuserFragmentTest extends SingleLightScreenTest
{
    @Test
    public void theFanIsTurnedOffAndOnAndGetsAnOnTimerFromTheDiffuserTab()
    {
        AwoxLight light = new AwoxLight();
        light.values.put(AwoxLight.FAN_SPEED, new byte[]{3});
        light.attach(((BluetoothDeviceController) controller("AL-Bc7")).getBluetoothDevice());
        open();
        DiffuserFragment diffuser = tab(DiffuserFragment.class);
        shadowOf(light.gatt).notifyConnection(MAC);
        ShadowLooper.idleMainLooper();
        // Fan speed 3 is shown as slider progress 60.
        assertEquals(60, diffuser.mSpeed.getProgress());

        diffuser.mImageButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, light.values.get(AwoxLight.FAN_SPEED)[0]);
        diffuser.mImageButton.performClick();
        ShadowLooper.idleMainLooper();
        // The second click restores speed 3, so turning the fan off keeps the earlier speed for
        // turning it back on.
        assertEquals(3, light.values.get(AwoxLight.FAN_SPEED)[0]);

        diffuser.mTimerOnDelay.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        int hour = (picker.getTimePicker().getHour() + 2) % 24, minute = picker.getTimePicker().getMinute();
        picker.getTimePicker().setHour(hour);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Byte 4 of the on timer value written to the device holds the speed the fan starts at.
        assertEquals("start speed 3", "start speed " + light.values.get(AwoxLight.FAN_TIMER_ON)[4]);
        assertEquals(String.format(Locale.US, "%02d:%02d", hour, minute), diffuser.mTimerOnTextView.getText().toString());
    }
}
