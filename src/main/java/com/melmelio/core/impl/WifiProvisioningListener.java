/*
 * Callback interface for provisioning progress: discovery start and stop with a status and
 * message, rescue credentials, network connection as MAC and IP, step ids, list updates and
 * errors.
 */
package com.melmelio.core.impl;

public interface WifiProvisioningListener {
    void discoveryStarted();

    void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus, String message);

    void initRescueMode(String deviceName, String devicePassword);

    void onConnectionToWifiNetwork(String mac, String ip);

    void onStopScanningWifiAPS();

    void onWifiNetworkInfosRequested();

    void onWifiProvisioningError(String errorMessage);

    void onCurrentStepUpdate(int stepId);

    void onWifiListUpdated();

    void onDeviceReachable();
}
