package com.melmelio.core.impl;

/**
 * Handle connexion to the Master-bridge
 */
public interface L4HProvisioningListener {


    /**
     * Triggered on success provisioning
     */
    void onL4HProvisioned();

    /**
     * Triggered on error during provisioning
     *
     * @param locusId, the failing locus
     */
    void onL4HProvisioningError(final String locusId);
}
