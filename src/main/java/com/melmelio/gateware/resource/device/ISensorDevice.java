/*
 * Adds to the hardware-info contract a battery level, connection state and binary switch state,
 * plus connect and disconnect commands that report through a GWListener.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

public interface ISensorDevice extends IGWHardwareDevice {

    int getBatteryLevel();

    ConnectionState getConnectionState();

    SwitchBinaryState getState();

    void connect(GWListener gwListener);

    void disconnect(GWListener gwListener);
}
