/*
 * Saves a timer through the schedule tab's timer dialog and reads it back from the light. Clicking
 * the default program puts the dialog in the tab's child fragment manager. Save writes one
 * schedule to node 0x0102 and closes the dialog. A new read of "timer" then fills the adapter row
 * that the test emptied.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class TimerDialogFragmentTest extends LightScreenTest
{
    @Test
    public void aTimerSavedInItsDialogIsStoredOnTheLightAndReadBack()
    {
        ScheduleLightFragment schedules = fragment(ScheduleLightFragment.class);
        schedules.onScheduleClick(ScheduleTimer.getDefaultProgram());
        ShadowLooper.idleMainLooper();
        TimerDialogFragment dialog = (TimerDialogFragment) schedules.getChildFragmentManager().getFragments().get(0);
        dialog.mPowerState.setChecked(false);
        dialog.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isAdded() && light.node(0x0102).schedules.size() == 1);

        // Row 0 is cleared first, so the item checked below can only come from the read that
        // follows.
        schedules.mAdapter.replace(0, null);
        activity.getControllers().get(0).read("timer");
        ShadowLooper.idleMainLooper();
        ScheduleTimer stored = (ScheduleTimer) schedules.mAdapter.getItem(0);
        // mTimer is the static timer the dialog edited, so its timeout is the one that was saved.
        // The unchecked power switch gives turnOn false.
        assertTrue(stored.enabled && !stored.turnOn && stored.timeout == TimerDialogFragment.mTimer.timeout);
        // the default timer is the dialog's 2 minutes
        assertEquals(120, stored.timeout);
    }
}
