/*
 * Singleton broadcast receiver that checks Wi-Fi availability through InternetUtils on each
 * broadcast it gets, and calls the registered WifiEventListener's onWifiDisconnected only when
 * Wi-Fi is unavailable. setListener must run before the first broadcast arrives, since onReceive
 * calls the listener directly.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmelio.core.util.InternetUtils;

public class WifiBroadcastListener extends BroadcastReceiver {
    public WifiEventListener listener;

    public static WifiBroadcastListener instance;

    public static synchronized WifiBroadcastListener getInstance() {
        if (instance == null) {
            instance =  new WifiBroadcastListener();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!InternetUtils.isWifiAvailable(context)) {
            listener.onWifiDisconnected();
        }
    }

    public void setListener(WifiEventListener listener) {
        this.listener = listener;
    }
}
