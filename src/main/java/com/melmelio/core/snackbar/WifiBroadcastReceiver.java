/*
 * Singleton broadcast receiver that, on each broadcast, records the current Wi-Fi SSID and shows
 * or dismisses the SnackbarManager's internet snackbar depending on whether InternetUtils reports
 * internet access. setSnackbarManager must be called before any broadcast, because onReceive reads
 * snackbarManager without a check. The snackbar is tracked both in the mSnackbarInternet field and
 * in the manager's mSnackbars list, and list membership decides whether a new one is created.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.melmelio.core.util.InternetUtils;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    public SnackbarManager snackbarManager;
    /**
     * Last SSID that passed the filter; it keeps its old value while the device is on a device
     * access point or the SSID is unknown.
     */
    public String currentValidWifiSSID;

    public static WifiBroadcastReceiver instance;

    public static synchronized WifiBroadcastReceiver getInstance() {
        if (instance == null) {
            instance = new WifiBroadcastReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isInternetAvailable = InternetUtils.isInternetAvailable(context);

        String ssid = wifiManager.getConnectionInfo().getSSID();
        ssid = InternetUtils.removeQuote(ssid);

        // The remembered SSID changes only for a known SSID that is not a device access point.
        if ((ssid != null && !InternetUtils.isAwoxDeviceAccessPoint(ssid))
                && !"<unknown ssid>".equals(ssid)) {
            currentValidWifiSSID = ssid;
        }

        // When online, the snackbar is dismissed and removed from the list, but the field keeps
        // its reference.
        if (isInternetAvailable) {
            if (this.snackbarManager.mSnackbarInternet != null) {
                this.snackbarManager.mSnackbarInternet.dismiss();
                this.snackbarManager.mSnackbars.remove(this.snackbarManager.mSnackbarInternet);
            }
        } else if ((this.snackbarManager.mSnackbarInternet == null)
                || (!this.snackbarManager.mSnackbars.contains(this.snackbarManager.mSnackbarInternet))) {

            this.snackbarManager.mSnackbarInternet = this.snackbarManager.getSnackbarWifiService(wifiManager);
            // getSnackbarWifiService may return null; then nothing is shown and, with the field
            // null, the next offline broadcast tries again.
            if (this.snackbarManager.mSnackbarInternet != null) {
                this.snackbarManager.mSnackbars.add(this.snackbarManager.mSnackbarInternet);
                this.snackbarManager.mSnackbarInternet.show();
            }
        }
    }

    public void setSnackbarManager(SnackbarManager snackbarManager) {
        this.snackbarManager = snackbarManager;
        WifiManager wifiManager = (WifiManager)
                (snackbarManager.getActivity().getApplicationContext()).getSystemService(Context.WIFI_SERVICE);

        // Seeds currentValidWifiSSID with the same filter as onReceive, so it has a value before
        // the first broadcast; the Wi-Fi service is taken from the activity's application context.
        String currentWifiName = InternetUtils.removeQuote(wifiManager.getConnectionInfo().getSSID());
        if (currentWifiName != null && !InternetUtils.isAwoxDeviceAccessPoint(currentWifiName)
                && !"<unknown ssid>".equals(currentWifiName)) {
            currentValidWifiSSID = currentWifiName;
        }
    }
}
