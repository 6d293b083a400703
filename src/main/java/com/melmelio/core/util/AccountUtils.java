/*
 * Handles sign-out and app reset: checks network connectivity, logs the ParseUser out, turns off
 * automatic sync for that user's account, then wipes device, database and preference state and
 * relaunches the app. logOut leads into resetApp either after the background logout finishes or at
 * once when no user is signed in, and resetApp sets mIsLoggedOut so any later logOut call returns
 * immediately. Nothing in this file sets the flag back to false.
 */
package com.melmelio.core.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class AccountUtils {
	public static boolean mDeletedAccount  = false;
    public static boolean mIsLoggedOut = false;

    /**
     * True only when an active network exists and is connected or connecting; with no active
     * network it returns false.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void logOut(final Context context) {
        if (mIsLoggedOut) return;

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            // The email is read before logout, because the callback runs after the current user
            // has been cleared.
            final String email = currentUser.getEmail();
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    for (Account account : AccountManager.getInstance(context).getAccountsByType(ConfigHelper.ACCOUNT_TYPE)) {
                        // Only the first account whose name equals the email has automatic sync
                        // for HomeContract.AUTHORITY turned off.
                        if (account.name.equals(email)) {
                            ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                            break;
                        }
                    }
                    resetApp(context);
                }
            });
        } else {
            resetApp(context);
        }
    }

    public static void resetApp(Context context) {
        // Set first, so a logOut call made while the reset is running returns without starting
        // another logout.
        mIsLoggedOut = true;
        DeviceManager.getInstance().reset();
        DatabaseHelper.getInstance(context).clear();
        clearSharedPreferences(context);

        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK lets a non-activity context start the activity, and combined with CLEAR_TASK it
        // removes the existing activity stack, so the app restarts from its launch screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void clearSharedPreferences(Context context) {
        // This file holds the mesh credentials written by CredentialsUtils, so after a reset they
        // are generated again on the next getCredentialsWithInit.
        context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        // Only the room_migration key is removed here; other keys in this file remain.
        context.getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE).edit().remove("room_migration").apply();
        context.getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("com.melmelio.core.DelayedMeshOperationManager$Operation", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences(DelayedMeshOperationManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        // The in-memory mUuids collection is emptied along with the preference files.
        DelayedMeshOperationManager.mUuids.clear();
    }
}
