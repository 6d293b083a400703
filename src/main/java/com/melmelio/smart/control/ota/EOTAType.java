package com.melmelio.smart.control.ota;

/**
 * The kind of firmware update GenericOTAActivity runs (extra OTA_TYPE).
 */
public enum EOTAType {
    MESH, NORDIC_DFU, PLUG
}
