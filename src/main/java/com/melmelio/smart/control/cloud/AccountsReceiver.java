package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmelio.core.cloud.AccountManager;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

/**
 * On an "authtoken" broadcast, logs out the Parse user when no "com.melmelio" account named after
 * their email is on the device.
 */
public class AccountsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("authtoken".equals(action)) {

            ParseUser currentUser = ParseUser.getCurrentUser();

            if (currentUser != null) {

                Account account = new Account(currentUser.getEmail(), "com.melmelio");

                // Account equality compares name and type, so this matches on the email plus
                // "com.melmelio".
                List<Account> accounts = Arrays.asList(AccountManager.getInstance(context).getAccountsByType("com.melmelio"));

                // Log out if the account is no longer registered on the device
                if (!accounts.contains(account)) {

                    ParseUser.logOutInBackground();
                }
            }
        }
    }
}
