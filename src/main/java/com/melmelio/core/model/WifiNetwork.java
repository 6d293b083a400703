/*
 * Scanned Wi-Fi network: SSID, signal strength and auth mode, with equality and hashing based only
 * on the SSID.
 */
package com.melmelio.core.model;

public class WifiNetwork {

    public String SSID;
    public int RSSI;
    public String auth;
    public static String OPEN_AUTH_STRING = "open";

    public WifiNetwork(String ssid, String auth, int rssi) {
        this.SSID = ssid;
        this.auth = auth;
        // The signal is stored as a positive value, so -65 becomes 65; setRSSI stores its argument
        // as given, without this conversion.
        this.RSSI = Math.abs(rssi);
    }

    public boolean isOpen() {
        // An exact, case-sensitive match against "open"; any other auth string counts as secured.
        return this.auth.equals(OPEN_AUTH_STRING);
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WifiNetwork)) {
            return false;
        }
        String otherSSID = ((WifiNetwork) o).SSID;
        // Networks with the same SSID are equal even when signal or auth differ, so duplicate scan
        // results collapse in sets and maps.
        return this.SSID == null ? otherSSID == null : this.SSID.equals(otherSSID);
    }

    @Override
    public int hashCode() {
        // Hashes the SSID alone, in step with equals.
        return this.SSID.hashCode();
    }

}
