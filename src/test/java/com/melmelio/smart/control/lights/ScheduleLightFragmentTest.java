package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.R;

import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;

public class ScheduleLightFragmentTest extends LightScreenTest
{
    @Test
    public void aNightlightSavedInItsDialogIsStoredOnTheLightAndShownOnTheReopenedScreen() throws Exception
    {
        ScheduleLightFragment schedules = fragment(ScheduleLightFragment.class);
        schedules.onScheduleClick(Nightlight.getDefaultNightlight(true, 50));
        ShadowLooper.idleMainLooper();
        ScheduleDialogFragment dialog = (ScheduleDialogFragment) schedules.getChildFragmentManager().getFragments().get(0);
        dialog.mondayTextView.performClick();
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isAdded() && light.node(0x0102).schedules.size() == 1);

        // Reopened once the scan has seen the light (firmware 2, which keeps schedules): the tab reads them all
        activity.getControllers().get(0).getDevice().scanRecord = light.scanRecord(0xA200);
        reopen();
        final ScheduleLightFragment reopened = fragment(ScheduleLightFragment.class);
        assertTrue(AppRun.waitFor(() -> reopened.mReadProgram, 5000));
        Nightlight stored = (Nightlight) reopened.mAdapter.getItem(1);
        assertTrue(stored.enabled && stored.daysOfWeek[1] && !stored.daysOfWeek[2]);
    }
}
