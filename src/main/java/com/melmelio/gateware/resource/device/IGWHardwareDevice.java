/*
 * Adds five string getters for hardware and firmware details to the generic device contract.
 */
package com.melmelio.gateware.resource.device;

public interface IGWHardwareDevice extends IGWDevice {

    String getManufacturerName();

    String getModelName();

    String getFirmwareVersion();

    String getHwVersion();

    String getFwDate();

}
