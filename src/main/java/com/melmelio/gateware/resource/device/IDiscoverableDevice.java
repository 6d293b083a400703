package com.melmelio.gateware.resource.device;

/**
 * Device found on the LAN, reachable at the address given by its URI resource.
 */
public interface IDiscoverableDevice extends IGWDevice {

    String getIP();

    String getPort();

    String getMessagePort();
}
