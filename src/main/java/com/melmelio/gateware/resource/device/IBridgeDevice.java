/*
 * Adds to the hardware-info and switchable contracts connect and disconnect commands that report
 * through a GWListener, the connection state, and a Set of ILightDevice.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;

import java.util.Set;

public interface IBridgeDevice extends IGWHardwareDevice, ISwitchableDevice {

    void connect(GWListener gwListener);

    void disconnect(GWListener gwListener);

    ConnectionState getConnectionState();

    Set<ILightDevice> getLights();

}
