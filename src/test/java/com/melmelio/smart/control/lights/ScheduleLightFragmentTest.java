/*
 * Saves a nightlight whose scene is a colour favourite from the phone's database, then reopens the
 * screen and checks the schedule read back from the light. The favourite row is inserted before
 * the dialog opens so that the scene dialog lists it. The scan record is replaced before reopening
 * so that the new screen reads the stored schedules.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TabHost;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.R;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import org.junit.Test;

/**
 * Shadow classes without any implementation methods leave the platform code of TabHost and TabSpec
 * to run.
 */
@Config(shadows = {ScheduleLightFragmentTest.PlatformTabHost.class, ScheduleLightFragmentTest.PlatformTabSpec.class})
public class ScheduleLightFragmentTest extends LightScreenTest
{
    /** The platform's TabHost and tabs for the scene dialog: Robolectric's shadows add no tab views and find the
     *  TabWidget of an Activity only, not of a dialog. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec
    {
    }

    @Test
    public void aNightlightWithAFavouriteSceneSavedInItsDialogIsStoredOnTheLightAndShownOnTheReopenedScreen() throws Exception
    {
        // A colour favourite kept on the phone (as the cloud brings it)
        ContentValues favorite = new ContentValues();
        favorite.put("uuid", "ember");
        favorite.put("name", "Ember glow");
        favorite.put("lightMode", 1);
        favorite.put("color", 0xFFFF6A00);
        favorite.put("colorBrightness", 80);
        // Mode 1 and brightness 80 here are what the stored nightlight must report at the end.
        DatabaseHelper.getInstance(activity).insert("favorites", favorite, true);

        ScheduleLightFragment schedules = fragment(ScheduleLightFragment.class);
        schedules.onScheduleClick(Nightlight.getDefaultNightlight(true, 50));
        ShadowLooper.idleMainLooper();
        ScheduleDialogFragment dialog = (ScheduleDialogFragment) schedules.getChildFragmentManager().getFragments().get(0);
        dialog.mondayTextView.performClick();
        // Its scene: the favourite, listed under the colour header
        dialog.mLayoutScene.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView favorites = ((SceneDialogFragment) dialog.getChildFragmentManager().getFragments().get(0)).getView().findViewById(R.id.list_favorites);
        // The list is measured and laid out at 1080 by 1920 so that it binds its rows; without
        // this, findViewHolderForAdapterPosition finds no holder. Position 1 is the favourite,
        // below its header.
        favorites.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        favorites.layout(0, 0, 1080, 1920);
        favorites.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        // Saving dismissed the dialog and stored one schedule on the node.
        assertTrue(!dialog.isAdded() && light.node(0x0102).schedules.size() == 1);

        // Reopened once the scan has seen the light (firmware 2, which keeps schedules): the tab reads them all
        activity.getControllers().get(0).getDevice().scanRecord = light.scanRecord(0xA200);
        reopen();
        final ScheduleLightFragment reopened = fragment(ScheduleLightFragment.class);
        // The tab reads the schedules after reopening; this waits until it flags the read as done,
        // up to the 5000 limit.
        assertTrue(AppRun.waitFor(() -> reopened.mReadProgram, 5000));
        // The nightlight is in adapter slot 1; Monday, index 1, must be set and Tuesday must not.
        Nightlight stored = (Nightlight) reopened.mAdapter.getItem(1);
        assertTrue(stored.enabled && stored.daysOfWeek[1] && !stored.daysOfWeek[2]);
        assertEquals("mode 1, brightness 80", "mode " + stored.mode + ", brightness " + stored.brightness);
    }
}
