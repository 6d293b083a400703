package com.melmelio.core.impl;

/**
 * It defines the contract for all devices that support to be controlled via the gateway module
 *
 */
public interface GatewareControllable {

    /**
     * @return The gateware controller for this device or null it does not exist.
     */
    GatewareController getGatewareController();

    /**
     * Define the gateware controller for that device
     * @param controller, The {@see GatewareController} to use or null if there is no controller for this device.
     */
    void setGatewareController(GatewareController controller);
}
