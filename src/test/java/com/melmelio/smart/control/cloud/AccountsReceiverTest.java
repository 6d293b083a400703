/*
 * Checks that an "authtoken" broadcast signs the Parse user out only after the matching Android
 * account has been removed. The test first broadcasts while the account still exists and expects
 * the user to stay signed in. It then removes the account, broadcasts again and polls for up to 20
 * seconds until the current user is null.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.melmelio.smart.control.AppRun;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountsReceiverTest {

    @Test
    public void anAuthTokenBroadcastLogsOutOnlyWhenTheUsersAccountIsGone() throws Exception {
        // The nanoTime suffix gives each run a new address, so the server sign-up never meets a
        // user left by an earlier run.
        String email = "accounts" + System.nanoTime() + "@example.com";
        ParseRest.signIn(email, null);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("authtoken").setPackage(app.getPackageName()));
        // The lambda never becomes true, so this call serves only as a pause of up to 1000 ms for
        // the receiver to act.
        AppRun.waitFor(() -> false, 1000);
        assertNotNull(ParseUser.getCurrentUser());

        // The same name and type that ParseRest.signIn registered, so this removes exactly the
        // signed-in user's account.
        AccountManager.get(app).removeAccountExplicitly(new Account(email, "com.melmelio"));
        app.sendBroadcast(new Intent("authtoken").setPackage(app.getPackageName()));
        assertTrue(AppRun.waitFor(() -> ParseUser.getCurrentUser() == null, 20000));
    }
}
