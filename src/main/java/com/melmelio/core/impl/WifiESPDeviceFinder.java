/*
 * Defines one call that implementers use to start device discovery.
 */
package com.melmelio.core.impl;

public interface WifiESPDeviceFinder {
    void startWifiESPDiscoveryProcess();
}
