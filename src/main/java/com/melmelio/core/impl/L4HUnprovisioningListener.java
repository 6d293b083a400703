package com.melmelio.core.impl;

/**
 * Interface for unprovisioning callback
 *
 */
public interface L4HUnprovisioningListener {

    /**
     * The method is called only when there is ACK from bridge
     */
    void onUnprovisioningSuccess(String deviceName);

    /**
     * The method is called if there are errors
     *
     * @param error      error description
     * @param deviceName device name to be unprovisioned
     */
    void onUnprovisioningError(final String error, final String deviceName);
}
