/*
 * Opens the main activity, taps Help in the drawer footer, and checks that the latest alert dialog
 * is showing with the title "Help".
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
    @Test
    public void helpInTheDrawerShowsTheHelpScreen()
    {
        SmartControlActivity main = Robolectric.buildActivity(SmartControlActivity.class).setup().get();
        main.footerView.findViewById(R.id.drawer_help).performClick();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals("Help", shadowOf(help).getTitle().toString());
    }
}
