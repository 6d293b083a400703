/*
 * Saves three schedules through the schedule dialog (a dawn simulator, a program and a presence
 * simulator) and reads each one back from the light. The private helpers are called in order: open
 * clicks a schedule and returns its dialog, and the test edits it. saveAndReadBack then saves,
 * clears that adapter slot and rereads the property, so a passing check shows the values came from
 * the light.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.smart.control.R;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class ScheduleDialogFragmentTest extends LightScreenTest
{
    @Test
    public void aDawnSimulatorAProgramAndAPresenceSimulatorSavedInTheDialogAreReadBackFromTheLight()
    {
        ScheduleLightFragment schedules = fragment(ScheduleLightFragment.class);
        ScheduleDialogFragment dialog = open(schedules, DawnSimulator.getDefaultDawnSimulator(true, 50));
        dialog.mOnOff.setChecked(false);
        dialog.fridayTextView.performClick();
        DawnSimulator dawn = (DawnSimulator) saveAndReadBack(schedules, dialog, 2, "dawn_simulator");
        // Days are indexed from Sunday at 0, so 5 is the Friday clicked and 1, Monday, stays
        // unset; the test never sets the duration, so 30 comes from the default.
        assertTrue(dawn.enabled && !dawn.endOn && dawn.dawnDuration == 30 && dawn.daysOfWeek[5] && !dawn.daysOfWeek[1]);

        dialog = open(schedules, Program.getDefaultProgram(true, -1));
        dialog.mOnOff.setChecked(false);
        dialog.sundayTextView.performClick();
        Program program = (Program) saveAndReadBack(schedules, dialog, 4, "program");
        assertTrue(program.enabled && !program.turnOn && program.daysOfWeek[0] && program.getStartTime().hourOfDay == 12);

        PresenceSimulator presence = PresenceSimulator.getDefaultPresenceSimulator(true, 50);
        dialog = open(schedules, presence);
        dialog.mRandomScheduler.setChecked(true);
        dialog.mondayTextView.performClick();
        PresenceSimulator stored = (PresenceSimulator) saveAndReadBack(schedules, dialog, 3, "presence_simulator");
        assertTrue(stored.randomSchedule && stored.daysOfWeek[1]);
        assertArrayEquals(presence.schedule, stored.schedule);
        // The three saves filled three separate schedules on the node.
        assertTrue(light.node(0x0102).schedules.size() == 3);
    }

    private ScheduleDialogFragment open(ScheduleLightFragment schedules, Object schedule)
    {
        schedules.onScheduleClick(schedule);
        ShadowLooper.idleMainLooper();
        // The dialog is the first child fragment of the schedules tab.
        return (ScheduleDialogFragment) schedules.getChildFragmentManager().getFragments().get(0);
    }

    private Object saveAndReadBack(ScheduleLightFragment schedules, ScheduleDialogFragment dialog, int slot, String property)
    {
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isAdded());
        // Emptied first so that the item returned below can only come from the read.
        schedules.mAdapter.replace(slot, null);
        activity.getControllers().get(0).read(property);
        ShadowLooper.idleMainLooper();
        return schedules.mAdapter.getItem(slot);
    }
}
