/*
 * Requests a sync when a connectivity broadcast does not report lost connectivity, or when
 * AccountUtils reports a network connection.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            // A missing EXTRA_NO_CONNECTIVITY defaults to true, so such intents sync only when
            // hasNetworkConnection is true.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)
                    || AccountUtils.hasNetworkConnection(context)) {
                SyncAdapter.requestSync(context, false, null);
            }
        }
    }
}
