/*
 * Checks the debug dialog behind the version in the drawer footer: the text entered there becomes
 * the "target" key of the "awlogd" section in an ini file under the activity's files directory, a
 * second tap shows the stored value back in the dialog, and saving an empty text leaves no target
 * key.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.ini4j.Wini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DebugIpClickListenerTest
{
    @Test
    public void aTapOnTheVersionSetsTheLogTargetAndShowsItNextTime() throws Exception
    {
        SmartControlActivity main = Robolectric.buildActivity(SmartControlActivity.class).setup().get();
        main.footerView.findViewById(R.id.drawer_version).performClick();
        // The latest dialog is the one the tap just opened, and the cast fails the test if it is
        // not a support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the button's handler posted to the main looper before the file is read
        // back.
        ShadowLooper.idleMainLooper();

        // A new Wini is built for each check, so the asserts read what is on disk at that moment
        // rather than an earlier copy.
        File ini = new File(main.getFilesDir(), "_awLog.com.awox.kerialed.ini");
        assertEquals("127.0.0.1", new Wini(ini).get("awlogd", "target"));
        main.footerView.findViewById(R.id.drawer_version).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());

        ((EditText) dialog.findViewById(R.id.edit_text)).setText("");   // an empty target removes it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Wini.get gives null when the section holds no such key, so this checks that the key is
        // gone, not that it is blank.
        assertEquals(null, new Wini(ini).get("awlogd", "target"));
    }
}
