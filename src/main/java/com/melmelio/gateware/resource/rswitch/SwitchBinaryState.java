package com.melmelio.gateware.resource.rswitch;

/**
 * This Class Defines the states for the Switch.
 */
public enum SwitchBinaryState
{
    /**
     * ON
     */
    On,
    /**
     * OFF
     */
    Off
}
