package com.melmelio.smart.control.common.model;

/**
 * A generic scanner base interface.
 */
public interface Scanner<T> {

    /**
     * Start the scan.
     *
     * @return true if scan was started
     */
    boolean startScan();

    /**
     * Stop the scan.
     *
     * @return true if scan was stopped
     */
    boolean stopScan();

    /**
     * Called when a scan result is received.
     *
     * @param scanResult the scan result
     */
    void onScan(T scanResult);
}
