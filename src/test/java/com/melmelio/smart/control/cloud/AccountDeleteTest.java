/*
 * Checks that a locked account's delete menu item is disabled, and that confirming the delete for
 * an unlocked account finishes the screen with the delete flag set and removes the user from the
 * server.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;

import com.melmelio.smart.control.AppRun;
import com.melmelio.smart.control.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest {

    @Test
    public void aLockedAccountCannotBeDeletedAnUnlockedOneIsDeletedFromTheServer() throws Exception {
        // The lock field set on the user is what the account screen reads to disable its delete
        // item.
        ParseRest.signIn("locked" + System.nanoTime() + "@example.com", new JSONObject().put("lock", true));
        AccountActivity locked = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertFalse(shadowOf(locked).getOptionsMenu().findItem(R.id.menu_delete).isEnabled());

        String email = "delete" + System.nanoTime() + "@example.com";
        ParseRest.signIn(email, null);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(shadowOf(account).getOptionsMenu().findItem(R.id.menu_delete).isEnabled());
        shadowOf(account).clickMenuItem(R.id.menu_delete);
        ShadowLooper.idleMainLooper();
        // The delete item opens the confirmation dialog fragment, which is the first fragment once
        // the main looper has run.
        DeleteAccountDialogFragment confirm = (DeleteAccountDialogFragment) account.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.waitFor(account::isFinishing, 20000));
        // The result intent carries the delete flag so the screen that opened the account can
        // react to it.
        assertTrue(shadowOf(account).getResultIntent().getBooleanExtra(AccountActivity.KEY_ACTION_DELETE, false));
        // No user with this email is left on the server.
        assertEquals(0, ParseRest.find("_User", new JSONObject().put("email", email)).length());
    }
}
