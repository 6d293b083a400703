/*
 * Callbacks for Wi-Fi loss and for joining an access point or network.
 */
package com.melmelio.core.snackbar;

public interface WifiEventListener {
    void onWifiDisconnected();
    void onConnectionToAwoxAccessPoint(String ssid);
    void onConnectionToWifi(String ssid);
}
