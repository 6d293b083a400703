package com.melmelio.core.cloud;

import android.accounts.Account;
import android.content.Context;

/**
 * Singleton around the platform account manager of the application context, used to find the
 * cloud accounts the sync adapter runs for.
 */
public class AccountManager {
	private static AccountManager sInstance = null;

	private final android.accounts.AccountManager mAccountManager;

	public static synchronized AccountManager getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new AccountManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private AccountManager(Context context) {
		mAccountManager = android.accounts.AccountManager.get(context);
	}

	public android.accounts.AccountManager getAccountManager() {
		return mAccountManager;
	}

	public Account[] getAccountsByType(String type) {
		return mAccountManager.getAccountsByType(type);
	}
}
