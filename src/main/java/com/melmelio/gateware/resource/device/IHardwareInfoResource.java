package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.IGWResource;

/**
 * Resource describing the device hardware and firmware.
 */
public interface IHardwareInfoResource extends IGWResource {

    String getManufacturerName();

    String getModelName();

    String getFirmwareVersion();

    String getHwVersion();

    String getFwDate();
}
