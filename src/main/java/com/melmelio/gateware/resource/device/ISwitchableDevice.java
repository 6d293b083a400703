package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;

/**
 * Device that can be powered on and off. The outcome goes to the given GWListener.
 */
public interface ISwitchableDevice extends IGWDevice {

    void powerOn(GWListener gwListener);

    void powerOff(GWListener gwListener);
}
