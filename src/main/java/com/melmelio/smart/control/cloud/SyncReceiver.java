/*
 * Handles Parse push broadcasts: it reads the changed model class and event type from the push
 * payload, logs the user out on a foreground removal of the User class, and otherwise requests a
 * sync for that class.
 */
package com.melmelio.smart.control.cloud;

import android.content.Context;
import android.content.Intent;

import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncReceiver extends ParsePushBroadcastReceiver {

	public static final String KEY_PARSE_DATA = "com.parse.Data";
	public static final String KEY_PARSE_CLASS = "model";
	public static final String KEY_EVENT_TYPE = "eventType";
	public static final String KEY_EVENT_TYPE_REMOVAL = "removal";

	@Override
	public void onReceive(Context context, Intent intent) {
		String modelState = null;
		String modelClass = null;
		if (intent.hasExtra(KEY_PARSE_DATA)) {
			try {
				// The payload is parsed as JSON; if "model" or "eventType" is missing, getString
				// throws and any value not yet read stays null.
				JSONObject json = new JSONObject(String.valueOf(intent.getExtras().get(KEY_PARSE_DATA)));
				modelClass = json.getString(KEY_PARSE_CLASS);
				modelState = json.getString(KEY_EVENT_TYPE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// a 'removal' notification for the user parse class forces a logout if the app is in the foreground and the account was not deleted
		if ((modelClass != null && modelClass.equals("User")) && (modelState != null && modelState.equals(KEY_EVENT_TYPE_REMOVAL)) && (LifecycleHandler.isAppInForeground && !AccountUtils.mDeletedAccount)) {
				AccountUtils.logOut(context);
		} else {
			// modelClass may be null here when the payload was absent or unreadable.
			SyncAdapter.requestSync(context, false, modelClass);
		}
	}
}
